/*
 * Wraps one source file and its Language so it can be compiled and run through the pcms2 native
 * invoker. compile must run before any execute, because it sets binary, whose parent directory is
 * the working directory for runs. Time and memory limits live on the instance and are read on each
 * execute. The correctness flag marks the model solution, whose output ReportGen saves as the
 * expected answer.
 */
package galsafen.report;

import java.io.File;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;

import pcms2.invoke.ni.nt.InvocationRequestNT;
import pcms2.invoke.ni.nt.InvocationResultNT;
import pcms2.invoke.ni.nt.InvokeNT;
import pcms2.invoke.ni.nt.OutputFileImpl;
import pcms2.services.Outcome;
import pcms2.services.invoke.NativeInvokeService;

public class Program
{
	private File source;
	private Language language;
	private File binary;
	private boolean isCorrect;
	private long timeLimit;
	private long memoryLimit;
	public Program( File source, Language language )
	{
		this.source = source;
		this.language = language;
		isCorrect = false;
	}
	public long getTimeLimit()
	{
		return timeLimit;
	}
	public void setTimeLimit( long timeLimit )
	{
		this.timeLimit = timeLimit;
	}
	public long getMemoryLimit()
	{
		return memoryLimit;
	}
	public void setMemoryLimit( long memoryLimit )
	{
		this.memoryLimit = memoryLimit;
	}
	public Outcome compile()
	{
		final String commandLine = language.getCommandLine();
		StringBuffer cmd = new StringBuffer();
		// Every '!' becomes the source file name, e.g. "cc !" with source "a.c" gives "cc a.c".
		for( int i=0; i<commandLine.length(); i++ )
		{
			if( commandLine.charAt(i) == '!' )
				cmd.append(source.getName());
			else
				cmd.append( commandLine.charAt(i) );
		}

		// The first space-separated token is the executable and the rest are its arguments; an
		// empty command makes nextToken throw.
		StringTokenizer st = new StringTokenizer( cmd.toString(), " " );
		final String executable = st.nextToken();
		List args = new LinkedList();
		while( st.hasMoreTokens() )
			args.add(st.nextToken());
		// The compiler runs with the source's directory as its working directory, so relative
		// names resolve there.
		final NativeInvokeService.Request request =
			new NativeInvokeService.Request(
				executable, (String[])args.toArray( new String[args.size()] ), source.getParentFile(), false );
		final InvocationRequestNT ir = new InvocationRequestNT(
			request, null, null, InvokeNT.DEFAULT_IDLENESS_LIMIT, InvokeNT.DEFAULT_REQUIRED_UTILIZATION );
		final InvokeNT invoker = new InvokeNT();
		final InvocationResultNT res = new InvocationResultNT();
		System.out.println("Compiling \"" + source.getName() + "\" using command line \"" + cmd + "\"...");
		invoker.invoke( ir, null, res );

		// ACCEPTED from the invoker is not enough: the binary named base name + "." + exeExt must
		// also exist, or the outcome becomes COMPILATION_ERROR. binary is set whatever the outcome,
		// so a failed compile still names its solution.
		String binName = getSourceNameOnly() + "." + language.getExeExt();
		binary = new File(source.getParentFile(), binName);
		if( res.outcome.is(Outcome.ACCEPTED) )
		{
			if( binary.exists() )
				System.out.println("Compilation succeeded");
			else
			{
				System.out.println("Compilation failed, binary file \"" + binName +
					"\" not found");
				res.outcome = Outcome.COMPILATION_ERROR;
			}
		}
		else
		{
			System.out.println("Compilation failed, invoker outcome is " +
				res.outcome);
		}
		return res.outcome;
	}
	private String getSourceNameOnly()
	{
		// Strips from the last dot, so "a.b.pas" gives "a.b"; a name with no dot makes
		// substring(0, -1) throw.
		return source.getName().substring( 0, source.getName().lastIndexOf('.'));
	}
	public Outcome execute(File redirectOutput, TestResult tr, String[] args )
	{
		final String commandLine = language.getExeCmd();
		StringBuffer cmd = new StringBuffer();
		// In the run command '!' becomes the base name and '@' the source's directory, e.g. "java
		// -cp @ !" for /p/A.java gives "java -cp /p A".
		for( int i=0; i<commandLine.length(); i++ )
		{
			if( commandLine.charAt(i) == '!' )
				cmd.append( getSourceNameOnly() );
			else if( commandLine.charAt(i) == '@' )
				cmd.append( source.getParent() );
			else
				cmd.append( commandLine.charAt(i) );
		}

		StringTokenizer st = new StringTokenizer( cmd.toString(), " " );
		final String executable = st.nextToken();
		List argslist = new LinkedList();
		while( st.hasMoreTokens() )
			argslist.add(st.nextToken());
		// Caller arguments are appended after those taken from the run command.
		argslist.addAll(Arrays.asList(args));

		final NativeInvokeService.Request request =
			new NativeInvokeService.Request(
				executable, (String[])argslist.toArray( new String[argslist.size()] ), binary.getParentFile(),
				true,
				timeLimit,
				memoryLimit,
				0,
				null,
				new OutputFileImpl(redirectOutput),
				null,
				false,
				null,
				null,
				null );
		final InvocationRequestNT ir = new InvocationRequestNT(
			request, null, null, InvokeNT.DEFAULT_IDLENESS_LIMIT, InvokeNT.DEFAULT_REQUIRED_UTILIZATION );
		final InvokeNT invoker = new InvokeNT();
		final InvocationResultNT res = new InvocationResultNT();
		System.out.println("Running \"" + binary.getName() + "\" in \"" + binary.getParentFile() + "\"...");
		invoker.invoke( ir, null, res );
		// Any non-zero exit code replaces the invoker's outcome, even a time-limit one, with
		// RUNTIME_ERROR carrying the code in its comment.
		if( res.exitCode != 0 )
			res.outcome = Outcome.RUNTIME_ERROR.derive("Exit code: "+ res.exitCode);
		System.out.println("Invocation completed, outcome is " + res.outcome);
		
		// Time and memory are copied even when the run fails; a second run on the same TestResult
		// overwrites them.
		if( tr != null )
		{
			tr.time = res.timeConsumed;
			tr.memory = res.memoryConsumed;
		}
		
		return res.outcome;
	}
	/**
	 * The overloads pass null for what they omit and an empty argument list.
	 */
	public Outcome execute( File redirectOutput )
	{
		return execute(redirectOutput, null, new String[0]);
	}
	public Outcome execute( TestResult testResult )
	{
		return execute(null, testResult, new String[0]);
	}
	public Outcome execute( String[] args )
	{
		return execute(null, null, args);
	}
	public Outcome execute()
	{
		return execute(null, null, new String[0]);
	}
	public File getSource()
	{
		return source;
	}
	public File getBinary()
	{
		return binary;
	}
	public void setCorrect( boolean correct )
	{
		isCorrect = correct;
	}
	public boolean isCorrect()
	{
		return isCorrect;
	}
}
