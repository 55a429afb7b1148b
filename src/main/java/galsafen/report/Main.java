/*
 * Command-line entry point: loads a properties file, builds jury members from keys starting with
 * "jury" and languages from keys starting with "lang", and hands both to one ReportGen. Each
 * subdirectory of the root that is not hidden, not named CVS and, when a "problem" property is
 * set, matches it exactly, is then processed with the same properties in the order listFiles
 * returns.
 */
package galsafen.report;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;

public class Main
{
	public static void main( String[] args ) throws IOException
	{
		if( args.length < 2 )
		{
			System.out.println( "Usage: java galsafen.report.Main <properties-file> <root-directory>" );
			System.exit( 1 );
		}

		final File propsFile = new File( args[0] );
		Properties props = new Properties();
		try( FileInputStream in = new FileInputStream(propsFile) )
		{
			props.load( in );
		}

		final LinkedList jury = new LinkedList();
		final List langs = new LinkedList();
		Enumeration names = props.propertyNames();
		StringTokenizer st;

		while( names.hasMoreElements() )
		{
			final String name = (String)names.nextElement();
			String s = props.getProperty(name);
			if( name.startsWith("jury") )
			{
				// Value is "first last"; extra tokens are ignored and fewer than two make
				// nextToken throw NoSuchElementException.
				st = new StringTokenizer(s, " ", false);
				Jury j = new Jury(st.nextToken(), st.nextToken());
				jury.add(j);
				System.out.println("Jury member " + j.getFullName() + " found");
			}
			else if( name.startsWith("lang") )
			{
				// Value is name,ext,compile command,binary extension,run command; fields cannot
				// contain commas and fewer than five fields make nextToken throw.
				st = new StringTokenizer(s, ",", false);
				Language l = new Language(st.nextToken(), st.nextToken(), st.nextToken(), st.nextToken(), st.nextToken());
				langs.add(l);
				System.out.println("Language \""+l.getName()+"\" found");
			}
		}

		// Array order follows propertyNames, which has no defined order, and it decides the scan
		// order in ReportGen.
		Jury[] jarr = (Jury[])jury.toArray(new Jury[jury.size()]);
		Language[] larr = (Language[])langs.toArray(new Language[langs.size()]);

		final String problem = props.getProperty("problem");
		ReportGen rg = new ReportGen(jarr, larr);

		final File root = new File(args[1]);
		File[] files = root.listFiles(new FileFilter()
		{		
			public boolean accept(File pathname)
			{
				return pathname.isDirectory() &&
					!(pathname.getName().startsWith(".")) &&
					!(pathname.getName().equalsIgnoreCase("CVS")) &&
					(problem==null || pathname.getName().equals(problem));
			}
		});

		for( int i=0; i<files.length; i++ )
		{
			// The ReportGen is reused, so every directory sees the same jury and languages.
			rg.generate(files[i], props);
		}
	}
}
