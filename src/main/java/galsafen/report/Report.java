/*
 * Collects test results per solution and writes them as one HTML page. addSolution must come
 * before addTestResult for the same Program, since results are appended to the list it creates.
 * Solutions are keyed by Program identity, as Program defines no equals. The page lists solutions
 * in HashMap iteration order and each solution's results in insertion order.
 */
package galsafen.report;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import pcms2.services.Outcome;

public class Report
{
	private Map solutions = new HashMap();
	public void addSolution( Program program, Jury jury )
	{
		Data data = new Data();
		data.program = program;
		data.jury = jury;
		data.testResults = new LinkedList();
		// Adding the same Program again replaces its entry and drops its earlier results.
		solutions.put(program, data);
	}
	public void addTestResult( Program program, TestResult testResult )
	{
		Data data = (Data)solutions.get(program);
		// For a Program never added, data is null and this throws NullPointerException.
		data.testResults.add(testResult);
	}

	private class Data
	{
		Program program;
		Jury jury;
		List testResults;
	}

	public void exportToHTML( File file ) throws FileNotFoundException
	{
		// Overwrites the file; PrintWriter swallows write errors, so only opening it can fail.
		PrintWriter pw = new PrintWriter( new FileOutputStream( file ) );

		pw.println("<html>");
		pw.println("<head>");
		pw.println("<style type=\"text/css\">");
		pw.println("h1 {");
		pw.println("    font-family: helvetica;");
		pw.println("    font-size: 18pt;");
		pw.println("}");
		pw.println("h2 {");
		pw.println("    font-family: helvetica;");
		pw.println("    font-size: 16pt;");
		pw.println("}");
		pw.println("table.main {");
		pw.println("    border-collapse: collapse;");
		pw.println("}");
		pw.println("th {");
		pw.println("    text-align: left;");
		pw.println("}");
		pw.println("td, table, th {");
		pw.println("    border: 1pt solid gray;");
		pw.println("    padding: 1pt 10pt 1pt 10pt;");
		pw.println("}");
		pw.println("</style>");
		pw.println("</head>");
		pw.println("<body>");
		// The heading uses the name of the directory that holds the report file, which for
		// ReportGen is the problem directory.
		pw.println("<h1>Report for problem \"" + file.getParentFile().getName() + "\"</h1>");

		Iterator solutionIt = solutions.keySet().iterator();
		while( solutionIt.hasNext() )
		{
			Program program = (Program)solutionIt.next();
			Data data = (Data)solutions.get(program);
			// getBinary is null until compile has run on this program.
			pw.println("<h2>Results of testing \"" + program.getBinary().getName() + "\"</h2>");
			pw.println("<table class=\"main\">");
			pw.println("<tr><th>Test</th><th>Time</th><th>Memory</th><th>Input size</th><th>Output size</th><th>Outcome</th><th>Comment</th></tr>");
			Iterator testIt = data.testResults.iterator();
			while( testIt.hasNext() )
			{
				TestResult tr = (TestResult)testIt.next();
				pw.print("<tr ");
				// Row colour is chosen by outcome; time and memory limit share one colour, and any
				// other outcome, such as a compilation error, gets no bgcolor and leaves "<tr >".
				if( tr.outcome.is(Outcome.ACCEPTED) )
					pw.print("bgcolor=\"#e0ffe0\"");
				else if( tr.outcome.is(Outcome.TIME_LIMIT_EXCEEDED) )
					pw.print("bgcolor=\"#d0e0ff\"");
				else if( tr.outcome.is(Outcome.MEMORY_LIMIT_EXCEEDED) )
					pw.print("bgcolor=\"#d0e0ff\"");
				else if( tr.outcome.is(Outcome.WRONG_ANSWER) )
					pw.print("bgcolor=\"#ffd0d0\"");
				else if( tr.outcome.is(Outcome.PRESENTATION_ERROR) )
					pw.print("bgcolor=\"#ffa0a0\"");
				else if( tr.outcome.is(Outcome.RUNTIME_ERROR) )
					pw.print("bgcolor=\"#ffa0ff\"");
				pw.print(">");
				pw.print("<td>" + tr.test.getTest().getName() + "</td>");
				pw.print("<td>" + tr.time + " ms</td>");
				// Integer division by 1024, e.g. 5000 bytes shows as 4 K.
				pw.print("<td>" + tr.memory/1024 + " K</td>");
				pw.print("<td>" + tr.test.getTest().length() + " bytes</td>");
				// output holds whatever ReportGen stored, which it sets only for accepted runs.
				pw.print("<td>" + tr.output + " bytes</td>");
				pw.print("<td>" + tr.outcome.getShortName() + "</td>");
				pw.print("<td>" + tr.outcome.getComment() + "</td>");
				pw.println("</tr>");
			}

			pw.println("</table>");
		}

		pw.println("</body>");
		pw.println("</html>");

		pw.close();
	}
}
