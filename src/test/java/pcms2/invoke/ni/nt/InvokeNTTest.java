/*
 * Runs sh -c scripts through InvokeNT in a temporary directory and checks the Result. The cases
 * cover the working directory and redirected output, a CPU time limit that ends the process, a
 * death by signal, and a program that cannot start.
 */
package pcms2.invoke.ni.nt;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import pcms2.services.Outcome;
import pcms2.services.invoke.NativeInvokeService.Request;
import pcms2.services.invoke.NativeInvokeService.Result;

public class InvokeNTTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Result run(String script, long timeLimit, File output) {
        // A null output still gets an OutputFileImpl, whose null file leaves standard output
        // unredirected.
        return new InvokeNT().invoke(new Request("sh", new String[] {"-c", script}, folder.getRoot(), true,
                timeLimit, 0, 0, null, new OutputFileImpl(output), null, false, null, null, null));
    }

    @Test
    public void runsInDirectoryWithOutputAndLimits() throws Exception {
        File output = new File(folder.getRoot(), "out");
        Result result = run("pwd; exit 3", 0, output);
        // A nonzero exit still counts as accepted; only the code is reported.
        assertTrue(result.outcome.is(Outcome.ACCEPTED));
        assertEquals(3, result.exitCode);
        assertEquals(folder.getRoot().getCanonicalPath() + "\n", new String(Files.readAllBytes(output.toPath())));

        result = run("while :; do :; done", 200, null);
        assertTrue(result.outcome.is(Outcome.TIME_LIMIT_EXCEEDED));
        assertTrue(result.terminated);
        assertTrue(result.timeConsumed >= 200);

        // The shell sends itself SIGSEGV, so it ends by signal and gives a runtime error.
        assertTrue(run("kill -SEGV $$", 0, null).outcome.is(Outcome.RUNTIME_ERROR));
        // A missing executable yields FAIL rather than an exception.
        assertTrue(new InvokeNT().invoke(new Request("no-such-program", new String[0], folder.getRoot(), false))
                .outcome.is(Outcome.FAIL));
    }
}
