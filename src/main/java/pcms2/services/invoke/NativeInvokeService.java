package pcms2.services.invoke;

import java.io.File;

import pcms2.invoke.ni.nt.OutputFileImpl;
import pcms2.services.Outcome;

/**
 * Runs one program and tells how it ended.
 */
public interface NativeInvokeService {
    Result invoke(Request request);

    /**
     * A program to run in a directory. Limits are in milliseconds of CPU time and bytes, 0 meaning
     * none. Values that this project always passes as 0, null or false are not kept.
     */
    class Request {
        public final String executable;
        public final String[] arguments;
        public final File directory;
        public final long timeLimit;
        public final long memoryLimit;
        public final OutputFileImpl outputFile;

        public Request(String executable, String[] arguments, File directory, boolean flag) {
            this(executable, arguments, directory, flag, 0, 0, 0, null, null, null, false, null, null, null);
        }

        public Request(String executable, String[] arguments, File directory, boolean flag,
                long timeLimit, long memoryLimit, long unused7, Object unused8, OutputFileImpl outputFile,
                Object unused10, boolean unused11, Object unused12, Object unused13, Object unused14) {
            this.executable = executable;
            this.arguments = arguments;
            this.directory = directory;
            this.timeLimit = timeLimit;
            this.memoryLimit = memoryLimit;
            this.outputFile = outputFile;
        }
    }

    /**
     * How a program ended: time in milliseconds of CPU, memory as peak bytes.
     */
    class Result {
        public final Outcome outcome;
        public final boolean terminated;
        public final int exitCode;
        public final long timeConsumed;
        public final long memoryConsumed;

        public Result(Outcome outcome, boolean terminated, int exitCode, long timeConsumed, long memoryConsumed) {
            this.outcome = outcome;
            this.terminated = terminated;
            this.exitCode = exitCode;
            this.timeConsumed = timeConsumed;
            this.memoryConsumed = memoryConsumed;
        }
    }
}
