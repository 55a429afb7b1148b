/*
 * Builds the report for one problem directory. Limits and file names come from the global
 * properties, overridden by problem.properties in the directory. It then finds jury solutions and
 * a checker, compiles them, finds tests, runs every solution on every test and writes report.html.
 * Solutions are looked up as <problem>_<initials>.<ext> and <first letter>_<initials>.<ext>, with
 * a model solution placed at the front of its scan's list. The report field is replaced on each
 * generate call and shared with scanForSolutions, which registers each solution it finds in it.
 */
package galsafen.report;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

import pcms2.services.Outcome;

public class ReportGen
{
	Jury[] jury;
	Language[] langs;
	Report report;

	public ReportGen( Jury[] jury, Language[] langs )
	{
		this.jury = jury;
		this.langs = langs;
	}

	public void generate( File directory, Properties properties )
	{
		System.out.println("Creating report for directory \"" + directory + "\"");
		String name = directory.getName();
		// These three keys must be present in the global properties or parseLong throws; the
		// numbers are passed to the invoker unchanged.
		long timeLimit = Long.parseLong( properties.getProperty("time-limit") );
		long memoryLimit = Long.parseLong( properties.getProperty("memory-limit") );
		long rerunTimeLimit = Long.parseLong( properties.getProperty("rerun-tle-with-time-limit") );
		String inFile = directory.getName() + ".in";
		String outFile = directory.getName() + ".out";
		String model = properties.getProperty("model-solution");
		// Only "yes", in any case, turns wiping on.
		boolean wipeTests = "yes".equalsIgnoreCase(properties.getProperty("wipe-tests"));

		report = new Report();
		
		// Each key in problem.properties defaults to the value already held, so missing keys keep
		// the global setting; every assignment follows load, so an IOException from opening or
		// loading leaves all global values in place.
		File overrideProperties = new File( directory, "problem.properties" );
		if( overrideProperties.exists() )
		{
			System.out.println("File \"problem.properties\" found, using properties from it");
			Properties props = new Properties();
			try( FileInputStream in = new FileInputStream(overrideProperties) )
			{
				props.load( in );
				timeLimit = Long.parseLong( props.getProperty("time-limit", Long.toString(timeLimit)) );
				memoryLimit = Long.parseLong( props.getProperty("memory-limit", Long.toString(memoryLimit)) );
				rerunTimeLimit = Long.parseLong( props.getProperty("rerun-tle-with-time-limit", Long.toString(rerunTimeLimit)) );
				inFile = props.getProperty("input-file", inFile);
				outFile = props.getProperty("output-file", outFile);
				{
					// wipe-tests overrides only when present, since the check below would
					// otherwise turn a missing key into false.
					String s = props.getProperty("wipe-tests");
					if( s != null )
						wipeTests = "yes".equalsIgnoreCase(s);
				}
				model = props.getProperty("model-solution", model);
			}
			catch( IOException e )
			{
				System.out.println("Warning, IO Exception when trying to read \"problem.properties\" file"); 
			}
		}

		System.out.println("Using time-limit = " + timeLimit + ", memory-limit = " + memoryLimit);
		System.out.println("Using input-file = \"" + inFile + "\" output-file = \"" + outFile + "\"");

		System.out.println("Searching for jury solutions...");

		List toTest = new LinkedList();
		System.out.println("Trying to use long solution names...");
		toTest.addAll( scanForSolutions(directory, name, model) );
		// A one-character name is its own short name, so it is scanned once.
		if( name.length() > 1 )
		{
			System.out.println("Trying to use short solution names...");
			// For problem "tree" this tries t_<initials>.<ext> after tree_<initials>.<ext>.
			toTest.addAll( scanForSolutions(directory, "" + name.charAt(0), model) );
		}
		System.out.println("Totally " + toTest.size() + " solutions found");

		System.out.println("Compiling solutions...");
		Iterator it = toTest.iterator();
		while( it.hasNext() )
		{
			Program solution = (Program)it.next();
			// Compile outcomes are ignored here; a missing binary is caught per test below.
			solution.compile();
		}

		System.out.println("Searching for checker...");
		Program checker = null;
		// Only a language with extension dpr is used for the checker; check.dpr,
		// check<problem>.dpr and check<first letter>.dpr are tried in that order, and the first
		// language with a match wins.
		for( int i=0; i<langs.length; i++ )
		{
			Language lang = langs[i];
			if( lang.getExt().equalsIgnoreCase("dpr") )
			{
				File checkerFile = new File(directory, "check.dpr");
				if( checkerFile.exists() )
				{
					checker = new Program(checkerFile, lang);
					break;
				}
				checkerFile = new File(directory, "check" + name + ".dpr");
				if( checkerFile.exists() )
				{
					checker = new Program(checkerFile, lang);
					break;
				}
				checkerFile = new File(directory, "check" + name.charAt(0) + ".dpr");
				if( checkerFile.exists() )
				{
					checker = new Program(checkerFile, lang);
					break;
				}
			}
		}
		if( checker == null )
			System.out.println("Checker not found, testing without checker");
		else
		{
			System.out.println("Checker found: \"" + checker.getSource().getName() + "\"");
			Outcome outcome = checker.compile();
			// A checker that fails to compile is dropped and testing continues without one.
			if( !outcome.is(Outcome.ACCEPTED) )
			{
				System.out.println("Checker compilation failed, testing without checker");
				checker = null;
			}
		}

		System.out.println("Searching for tests...");
		List tests = new LinkedList();
		// Numbers 1 to 99 are all probed, so gaps are skipped rather than ending the search, and
		// wipeTest runs on each number before exists is checked.
		for( int i=1; i<=99; i++ )
		{
			Test test = new Test( i, directory, langs );
			if( wipeTests )
				test.wipeTest();
			if( test.exists() )
			{
				System.out.println("Found test \"" + test.getTest().getName() + "\"");
				tests.add( test );
			}
		}
		System.out.println("Totally found " + tests.size() + " tests");

		Iterator programIt = toTest.iterator();
		while( programIt.hasNext() )
		{
			Program program = (Program)programIt.next();
			Iterator testIt = tests.iterator();
			while( testIt.hasNext() )
			{
				Test test = (Test)testIt.next();
				// Limits are reset before each test because a time-limit rerun raises the time
				// limit on the same Program.
				program.setTimeLimit(timeLimit);
				program.setMemoryLimit(memoryLimit);
				// Each test is copied to the shared input file name, so solutions must run one at
				// a time in this directory.
				test.export( new File(directory, inFile) );
				System.out.println( "Running \"" + program.getBinary().getName() +
					"\" on test \"" + test.getTest().getName() + "\"" );
				TestResult testResult = new TestResult();
				// A binary that compile did not find is a compilation error on every test.
				Outcome outcome = program.getBinary().exists() ? program.execute( testResult ) : Outcome.COMPILATION_ERROR;
				testResult.test = test;
				File outputFile = new File(directory, outFile);
				// The rerun with the larger limit only refreshes time and memory in testResult;
				// outcome stays TIME_LIMIT_EXCEEDED whatever the rerun returns.
				if( outcome.is(Outcome.TIME_LIMIT_EXCEEDED) )
				{
					program.setTimeLimit( rerunTimeLimit );
					System.out.println( "Running \"" + program.getBinary().getName() +
						"\" on test \"" + test.getTest().getName() +
						"\" with increased time limit" );
					program.execute( testResult );
				}
				if( outcome.is(Outcome.ACCEPTED) )
					testResult.output = outputFile.length();
				// The model solution's accepted output is imported as the test's answer before the
				// checker sees this run.
				if( outcome.is(Outcome.ACCEPTED) && program.isCorrect() )
				{
					System.out.println( "Saving program output as canonical answer..." );
					test.importAnswer( outputFile );
				}
				// Only accepted runs reach the checker, whose outcome replaces ACCEPTED; without a
				// checker ACCEPTED stands unchecked.
				if( outcome.is(Outcome.ACCEPTED) && checker != null )
				{
					System.out.println( "Checking program output" );
					outcome = test.checkOutput( checker, outputFile );
				}
				testResult.outcome = outcome;
				report.addTestResult( program, testResult );
			}
		}

		System.out.println("Generating report...");
		// Only FileNotFoundException can arise; the report is then lost but generate still returns
		// normally.
		try
		{
			report.exportToHTML( new File(directory, "report.html") );
		}
		catch( FileNotFoundException e )
		{
			System.out.println("Warning, IO Exception while generating report");
			e.printStackTrace();
		}

		System.out.println("Generating report completed");
	}

	private List scanForSolutions( File directory, String prefix, String model )
	{
		// Order is jury order then language order, except model-solution matches, which are pushed
		// to the front.
		final LinkedList result = new LinkedList();
		for( int i=0; i<jury.length; i++ )
		{
			final Jury juryMember = jury[i];
			for( int j=0; j<langs.length; j++ )
			{
				Language lang = langs[j];
				final File file = new File(directory, prefix + "_" + juryMember.getInitials() +
					"." + lang.getExt());
				if( file.exists() )
				{
					System.out.println("Found file \"" + file.getName() + "\" - solution by " +
						juryMember.getFullName());
					Program program = new Program(file, lang);
					// Initials are compared ignoring case; a null model matches no one.
					if( juryMember.getInitials().equalsIgnoreCase( model ) )
					{
						program.setCorrect( true );
						result.addFirst( program );
					}
					else
					{
						result.addLast( program );
					}

					// Relies on generate having created report before scanning.
					report.addSolution(program, juryMember);
				}
			}
		}
		return result;
	}
}
