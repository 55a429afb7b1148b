package galsafen.report;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class FileUtils
{
	/**
	 * Copies from over to, replacing it. False when the copy fails.
	 */
	public static boolean copyFile( File from, File to )
	{
		try
		{
			Files.copy( from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING );
			return true;
		}
		catch( IOException e )
		{
			System.out.println("Warning, cannot copy \"" + from + "\" to \"" + to + "\"");
			return false;
		}
	}
}
