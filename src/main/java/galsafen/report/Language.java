/*
 * Immutable record of one language entry: its name, source extension, compile command, binary
 * extension and run command, parsed by Main from a comma-separated property and used by Program to
 * build and run solutions.
 */
package galsafen.report;

public class Language
{
	private final String name;
	private final String ext;
	/**
	 * Every '!' in this command is replaced by the source file name when compiling.
	 */
	private final String commandLine;
	private final String exeExt;
	private final String exeCmd;
	public Language( String name, String ext, String commandLine, String exeExt, String exeCmd )
	{
		this.name = name;
		this.ext = ext;
		this.commandLine = commandLine;
		this.exeExt = exeExt;
		this.exeCmd = exeCmd;
	}
	public String getName()
	{
		return name;
	}
	public String getExt()
	{
		return ext;
	}
	public String getCommandLine()
	{
		return commandLine;
	}
	public String getExeExt()
	{
		return exeExt;
	}
	public String getExeCmd()
	{
		return exeCmd;
	}
}
