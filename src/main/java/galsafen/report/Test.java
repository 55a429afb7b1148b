/*
 * Manages one numbered test of a problem. Its input and answer files sit in the problem's tests
 * directory, named by the number padded to at least two digits. The input can be rebuilt by a
 * generator program when the generator source is newer than the input. A checker program judges a
 * contestant output and writes an XML verdict, which is parsed into an Outcome; a checker that
 * does not finish normally, or XML that cannot be read, is reported as FAIL.
 */
package galsafen.report;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.crimson.tree.TextNode;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import pcms2.services.Outcome;

public class Test {
	private int number;
	private File problemDir;
	/**
	 * Languages are tried in array order when looking for a generator, so earlier entries win.
	 */
	private Language[] langs;
	
	/**
	 * One builder is shared by every Test and built once when the class loads; a configuration
	 * error there is rethrown as RuntimeException, so the class fails to initialize.
	 */
	private static final DocumentBuilder documentBuilder;
	static {
		DocumentBuilder build;
		try {
			build = DocumentBuilderFactory.newInstance().newDocumentBuilder();			
		} catch (ParserConfigurationException e) {
			throw new RuntimeException(e.getClass()+": "+e.getMessage());
		} catch (FactoryConfigurationError e) {
			throw new RuntimeException(e.getClass()+": "+e.getMessage());
		}
		// never load external entities referenced by checker output
		build.setEntityResolver(new EntityResolver() {
			public InputSource resolveEntity(String publicId, String systemId) {
				return new InputSource(new StringReader(""));
			}
		});
		documentBuilder = build;
	}	
	
	public Test(int number, File problemDir, Language[] langs) {
		this.number = number;
		this.problemDir = problemDir;
		this.langs = langs;
	}
	
	public File getTest() {
		// The name is number/10 followed by number%10, so 7 gives "07", 42 gives "42" and 123
		// gives "123".
		return new File(new File(problemDir, "tests"), ""+(number/10)+(number%10));
	}
	
	public File getAnswer() {
		return new File(new File(problemDir, "tests"), ""+(number/10)+(number%10)+".a");
	}
	
	private Program getGenerator() {
		File g;
		// For each language a do-prefixed source is preferred over a gen-prefixed one, and the
		// first existing file in language order wins.
		for(int i=0; i<langs.length; i++) {
			Language lang = langs[i];
			String name = "do"+(number/10)+(number%10)+"."+lang.getExt();
			g = new File(new File(problemDir, "tests"), name);
			if(g.exists()) return new Program(g, lang);
			name = "gen"+(number/10)+(number%10)+"."+lang.getExt();
			g = new File(new File(problemDir, "tests"), name);
			if(g.exists()) return new Program(g, lang);			
		}
		return null; //no generator
	}
	
	public boolean generate() {
		File testFile = getTest();
		Program generator = getGenerator();
		// Regenerates only when the generator source is newer than the test file; a missing test
		// file has lastModified 0, so any existing generator source triggers generation.
		if(generator==null || generator.getSource().lastModified()<=testFile.lastModified()) return false;
		System.out.println("Generating test "+testFile.getName());
		// The generator is compiled before each run, and only an ACCEPTED run counts as a
		// successful generation.
		generator.compile();
		Outcome outcome = generator.execute(testFile);
		return outcome.is(Outcome.ACCEPTED);
	}
	
	public boolean canGenerate() {
		return getGenerator()!=null;
	}
	
	/**
	* Checks whether test file exists
	* and tries to generate it if it's possible
	* 
	* @return true if test exists or was
	*          successfully generated,
	*         false - otherwize
	*/
	public boolean exists() {
		// generate() runs first, so asking whether the test exists may rebuild it; a skipped or
		// failed generation still returns true when an older file is on disk.
		if(generate()) return true;
		File testFile = getTest();
		if(testFile.exists()) return true;
		return false;
	}
			
	public boolean export(File toWhat) {
		// The generation result is ignored: whatever test file is on disk afterwards is copied,
		// and the copy's result is returned.
		generate();
		File testFile = getTest();
		if(testFile.exists())
			return FileUtils.copyFile(testFile, toWhat);
		else
			return false;
	}
	
	public void importAnswer(File fromWhat) {
		File answerFile = getAnswer();
		FileUtils.copyFile(fromWhat, answerFile);
	}
	
	public void wipeTest() {
		File testFile = getTest();
		// The input is deleted only when a generator can rebuild it, while the answer is always
		// deleted; the second message names the test file, not the answer file.
		if(canGenerate() && testFile.delete())
			System.out.println("Deleted generated test \""+testFile.getName()+"\"");
		File answerFile = getAnswer();
		if(answerFile.delete())
			System.out.println("Deleted answer for test \""+testFile.getName()+"\"");
	}
	
	public Outcome checkOutput(Program checker, File output) {
		// Checker arguments are, in order, the input, the contestant output, the expected answer,
		// the verdict file name and a trailing flag.
		String[] args = new String[]{getTest().getAbsolutePath(), output.getAbsolutePath(), getAnswer().getAbsolutePath(), "result.xml", "-appes"};
		Outcome outcome = checker.execute(args);
		// A non-ACCEPTED run means the checker itself did not finish normally, so it becomes FAIL
		// carrying the checker's comment.
		if(!outcome.is(Outcome.ACCEPTED))//check failed
			return Outcome.FAIL.derive(outcome.getComment());			
		else {//check succeeded
			// The verdict file is looked up beside the checker binary and deleted once it has been
			// parsed.
			File resultXML = new File(checker.getBinary().getParentFile(), "result.xml");
			outcome = extractOutcome(resultXML);
			resultXML.delete();
			return outcome;
		}
	}
	
	private Outcome extractOutcome(File file) {
		Document document;
		try {
			document = documentBuilder.parse(file);
		} catch (SAXException e) {
			return Outcome.FAIL.derive("Cannot parse checker outcome");
		} catch (IOException e) {
			return Outcome.FAIL.derive("Cannot read checker outcome");
		}
		Element element = document.getDocumentElement();
		// A missing attribute gives an empty name, which parse maps to UNKNOWN because no outcome
		// is registered under it.
		String outcomeName = element.getAttribute("outcome");
		NodeList childs = element.getChildNodes();
		StringBuffer outcomeComment = new StringBuffer();
		// Only direct text children of the root form the comment; text inside nested elements is
		// skipped.
		for(int i=0; i<childs.getLength(); i++) {
			Node node = childs.item(i);
			if(node.getNodeType()==Node.TEXT_NODE) {
				TextNode tnode = (TextNode)node;				
				outcomeComment.append(tnode.getText());				
			}
		}
		// This derive replaces any comment that parse attached, so for an unregistered name such
		// as "foo" the result is UNKNOWN carrying the text comment, and "foo" is dropped.
		return Outcome.parse(outcomeName).derive(outcomeComment.toString());
	}
	
}
