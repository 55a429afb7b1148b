/*
 * Drives Main end to end. Each test writes problem directories under a temporary root and writes a
 * properties file with jury, language and limit settings. It then calls Main.main with both paths
 * and reads back the generated report.html, answer files and generated tests. The checker runs
 * through sh, Java sources through javac.
 */
package galsafen.report;

import static org.junit.Assert.*;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs Main on small problem roots with shell and Java solutions and reads what it writes.
 */
public class ReportTest
{
	/**
	 * Shell checker: cmp compares its second and third arguments byte for byte, and one echo
	 * writes a result element to its fourth. On a match it gives outcome accepted with text ok,
	 * otherwise wrong-answer with differ; the quote inside r closes the attribute, giving <result
	 * outcome="accepted">ok</result>.
	 */
	private static final String CHECKER = "if cmp -s \"$2\" \"$3\"; then r='accepted\">ok'; else r='wrong-answer\">differ'; fi\n" +
		"echo \"<result outcome=\\\"$r</result>\" > \"$4\"\n";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private File root()
	{
		// The root sits one level below the temporary folder, so the properties file that run
		// creates in the folder stays outside the tree Main scans.
		return new File(folder.getRoot(), "root");
	}

	private File write( String path, String text ) throws IOException
	{
		File file = new File(root(), path);
		// Creates missing parents, so a path such as sum/tests/01 builds both the problem and its
		// tests directory.
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes());
		return file;
	}

	private String read( String path ) throws IOException
	{
		return new String(Files.readAllBytes(new File(root(), path).toPath()));
	}

	private void run( String extra ) throws IOException
	{
		// A fresh file on each call, so extra settings from one run never carry over to the next.
		File props = folder.newFile();
		// Each lang entry gives a name, source extension, compile command, binary extension and
		// run command. A binary takes the base name plus the binary extension, as s_bk.java
		// becomes s_bk.class, while shell sources compile with true and serve as their own binary.
		// Solutions ending in _al write the .a answers.
		Files.write(props.toPath(), ("jury1=Ann Lee\njury2=Bob Kay\njury3=Carl Ray\njury4=Dan Fox\n" +
			"lang1=Shell,sh,true,sh,sh !.sh\nlang2=Java,java,javac !,class,java -cp . !\n" +
			"lang3=Checker,dpr,true,dpr,sh !.dpr\n" +
			"time-limit=10000\nmemory-limit=1000000000\nrerun-tle-with-time-limit=10000\nmodel-solution=al\n" + extra).getBytes());
		Main.main(new String[] { props.getPath(), root().getPath() });
	}

	/**
	 * The row of a test in the section of the given binary: time, memory, input size, output size,
	 * outcome and comment.
	 */
	private String[] row( String problem, String binary, String test ) throws IOException
	{
		String html = read(problem + "/report.html");
		// Only the text from this binary's heading to the next table end is searched, so a row
		// with the same test number under another binary is never matched.
		int start = html.indexOf("<h2>Results of testing \"" + binary + "\"</h2>");
		assertTrue(binary + " has no section", start >= 0);
		String section = html.substring(start, html.indexOf("</table>", start));
		// The test name goes into the pattern unescaped; the names used here are digits only.
		Matcher m = Pattern.compile("<tr [^>]*><td>" + test + "</td><td>(\\d+) ms</td><td>(\\d+) K</td>" +
			"<td>(\\d+) bytes</td><td>(\\d+) bytes</td><td>(\\w+)</td><td>(.*)</td></tr>").matcher(section);
		assertTrue(binary + " has no row " + test, m.find());
		return new String[] { m.group(1), m.group(2), m.group(3), m.group(4), m.group(5), m.group(6) };
	}

	private String verdict( String problem, String binary, String test ) throws IOException
	{
		String[] cells = row(problem, binary, test);
		// Trimming makes an empty comment give just the outcome, as OK, while a checker comment
		// gives OK ok.
		return (cells[4] + " " + cells[5]).trim();
	}

	@Test
	public void startSkipsHiddenAndCvsAndHonoursProblem() throws IOException
	{
		// Hidden .a and CVS get the same files as a and b, so only their names can cause them to
		// be skipped.
		for( String dir : new String[] { "a", ".a", "CVS", "b" } )
		{
			// Input and output files default to the problem directory name, here a.in and a.out.
			write(dir + "/" + dir + "_al.sh", "cat " + dir + ".in > " + dir + ".out\n");
			write(dir + "/tests/01", "7\n");
		}
		run("");
		assertEquals("OK", verdict("a", "a_al.sh", "01"));
		assertEquals("7\n", read("a/tests/01.a"));
		assertFalse(new File(root(), ".a/report.html").exists());
		assertFalse(new File(root(), "CVS/report.html").exists());

		// Reports are deleted first so that the second run, limited to b, can be seen to write b
		// alone.
		new File(root(), "a/report.html").delete();
		new File(root(), "b/report.html").delete();
		run("problem=b\n");
		assertFalse(new File(root(), "a/report.html").exists());
		assertEquals("OK", verdict("b", "b_al.sh", "01"));
	}

	@Test
	public void solutionsAreRunCheckedAndAnswered() throws IOException
	{
		// The model solution adds and s_bk multiplies. On 01 (2 2) both print 4 and pass. On 02,
		// generated as 40 2, the answer is 42 while s_bk prints 80 and the checker marks it wrong.
		write("sum/sum_al.sh", "read a b < sum.in; echo $((a+b)) > sum.out\n");
		write("sum/s_bk.java", "import java.util.Scanner; import java.io.*;\n" +
			"public class s_bk { public static void main(String[] x) throws Exception {\n" +
			"Scanner s = new Scanner(new File(\"sum.in\")); PrintWriter w = new PrintWriter(\"sum.out\");\n" +
			"w.println(s.nextInt() * s.nextInt()); w.close(); } }\n");
		write("sum/checks.dpr", CHECKER);
		write("sum/tests/01", "2 2\n");
		write("sum/tests/do02.sh", "echo 40 2\n");
		run("");
		assertEquals("42\n", read("sum/tests/02.a"));
		assertEquals("4\n", read("sum/tests/01.a"));
		assertEquals("OK ok", verdict("sum", "sum_al.sh", "01"));
		String[] wrong = row("sum", "s_bk.class", "02");
		// Test 02's input "40 2\n" is 5 bytes, s_bk's output "80\n" is 3 bytes, and the outcome is
		// WA with the checker's differ.
		assertArrayEquals(new String[] { "5", "3", "WA", "differ" }, Arrays.copyOfRange(wrong, 2, 6));
		// Memory is in K, so more than 1000 checks that a JVM's peak is reported and not a
		// near-zero value.
		assertTrue("memory of a JVM", Long.parseLong(wrong[1]) > 1000);
		assertEquals("OK ok", verdict("sum", "s_bk.class", "01"));
	}

	@Test
	public void checkerFailuresGiveFail() throws IOException
	{
		write("f/f_al.sh", "echo 1 > f.out\n");
		write("f/tests/01", "1\n");
		// A checker that exits nonzero without a result gives FL with its exit code; one that
		// writes text that is not XML gives FL with a parse comment.
		write("f/check.dpr", "exit 1\n");
		write("x/x_al.sh", "echo 1 > x.out\n");
		write("x/tests/01", "1\n");
		write("x/checkx.dpr", "echo 'not xml' > \"$4\"\n");
		run("");
		assertEquals("FL Exit code: 1", verdict("f", "f_al.sh", "01"));
		assertEquals("FL Cannot parse checker outcome", verdict("x", "x_al.sh", "01"));
	}

	@Test
	public void generatorsRunWhenNewerAndWipeKeepsHandWrittenTests() throws IOException
	{
		write("g/g_al.sh", "cat g.in > g.out\n");
		write("g/tests/01", "hand\n");
		// A generator's standard output becomes the test named by its number, here 02.
		File generator = write("g/tests/gen02.sh", "echo generated\n");
		run("");
		assertEquals("generated\n", read("g/tests/02"));
		assertEquals("generated\n", read("g/tests/02.a"));

		File test = write("g/tests/02", "stale\n");
		// Dating the hand-written 02 a second after the generator makes it newer, so the next run
		// keeps it instead of regenerating.
		test.setLastModified(generator.lastModified() + 1000);
		run("");
		assertEquals("stale\n", read("g/tests/02"));

		// Wiping regenerates tests that have a generator; 01 has none and keeps its text.
		run("wipe-tests=yes\n");
		assertEquals("generated\n", read("g/tests/02"));
		assertEquals("hand\n", read("g/tests/01"));
	}

	@Test
	public void limitsAndErrorsFollowProblemProperties() throws IOException
	{
		// These override the global settings: 300 ms, a TL rerun at 600 ms, 30,000,000 bytes, and
		// in.txt/out.txt in place of lim.in/lim.out.
		write("lim/problem.properties", "time-limit=300\nrerun-tle-with-time-limit=600\nmemory-limit=30000000\n" +
			"input-file=in.txt\noutput-file=out.txt\n");
		write("lim/lim_al.sh", "cat in.txt > out.txt\n");
		write("lim/lim_bk.sh", "while :; do :; done\n");
		write("lim/lim_cr.sh", "exit 3\n");
		// A 50,000,000-character string passes the 30,000,000-byte limit.
		write("lim/lim_df.sh", "x=$(head -c 50000000 /dev/zero | tr '\\0' a)\n");
		// l_al.java fails to compile and l_bk.bad names a compiler that does not exist; both
		// report CE under their binary names.
		write("lim/l_al.java", "class broken {\n");
		write("lim/l_bk.bad", "x\n");
		write("lim/tests/01", "1\n");
		run("lang4=Broken,bad,no-such-compiler !,out,./!.out\n");
		assertEquals("1\n", read("lim/tests/01.a"));
		String[] slow = row("lim", "lim_bk.sh", "01");
		assertEquals("TL", slow[4]);
		// A TL is rerun with the larger limit, so the reported time is at least 600 ms, not 300.
		assertTrue("rerun time " + slow[0], Long.parseLong(slow[0]) >= 600);
		assertEquals("ML", verdict("lim", "lim_df.sh", "01"));
		assertEquals("RE Exit code: 3", verdict("lim", "lim_cr.sh", "01"));
		assertEquals("CE", verdict("lim", "l_al.class", "01"));
		assertEquals("CE", verdict("lim", "l_bk.out", "01"));
	}
}
