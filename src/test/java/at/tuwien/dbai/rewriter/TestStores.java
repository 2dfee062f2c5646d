package at.tuwien.dbai.rewriter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.hp.hpl.jena.graph.Node;
import com.hp.hpl.jena.graph.Triple;
import com.hp.hpl.jena.query.Dataset;
import com.hp.hpl.jena.query.ReadWrite;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.tdb.TDBFactory;
import com.hp.hpl.jena.util.iterator.ExtendedIterator;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Helpers for the tests: triples written by local names, e.g. "alice type Faculty".
 */
public class TestStores {

	public static final String UB = "http://example.org/univ#";

	/** The default graph of a TDB store, read in its own transaction. */
	public static Set<String> triples(String dir) {
		Dataset ds = TDBFactory.createDataset(dir);
		ds.begin(ReadWrite.READ);
		try {
			return triples(ds.getDefaultModel());
		} finally {
			ds.end();
		}
	}

	public static Set<String> triples(Model model) {
		Set<String> result = new TreeSet<String>();
		ExtendedIterator<Triple> it = model.getGraph().find(Node.ANY, Node.ANY, Node.ANY);
		while (it.hasNext())
			result.add(shortForm(it.next()));
		return result;
	}

	public static Set<String> shortForms(Collection<Triple> triples) {
		Set<String> result = new TreeSet<String>();
		for (Triple t : triples)
			result.add(shortForm(t));
		return result;
	}

	public static String shortForm(Triple t) {
		return local(t.getSubject()) + " " + local(t.getPredicate()) + " " + local(t.getObject());
	}

	private static String local(Node n) {
		if (n.isBlank())
			return "_";
		if (!n.isURI())
			return n.toString();
		String s = n.getURI();
		return s.substring(Math.max(s.lastIndexOf('#'), s.lastIndexOf('/')) + 1);
	}

	/** A Turtle text with the prefixes ub:, rdfs: and owl: declared. */
	public static Model model(String turtle) {
		Model m = ModelFactory.createDefaultModel();
		m.read(new StringReader("@prefix ub: <" + UB + "> . @prefix rdfs: <http://www.w3.org/2000/01/rdf-schema#> . "
				+ "@prefix owl: <http://www.w3.org/2002/07/owl#> . " + turtle), null, "TTL");
		return m;
	}

	/** A new directory name under target/ that does not exist yet. */
	public static String newStoreDir(String name) {
		File parent = new File("target/test-stores");
		parent.mkdirs();
		return new File(parent, name + System.nanoTime()).getPath();
	}

	/** A new .ru file holding the update, with the prefixes ub: and rdfs: declared. */
	public static String updateFile(String update) throws IOException {
		File file = new File(newStoreDir("update") + ".ru");
		FileUtils.writeStringToFile(file, "PREFIX ub: <" + UB + "> PREFIX rdfs: <http://www.w3.org/2000/01/rdf-schema#> "
				+ update);
		return file.getPath();
	}

	/** Fails unless the store holds every triple of present and none of absent. */
	public static void assertStore(Set<String> store, String[] present, String[] absent) {
		for (String t : present)
			assertTrue(t + " missing from " + store, store.contains(t));
		for (String t : absent)
			assertFalse(t + " still in " + store, store.contains(t));
	}

	/** A step of a test that may throw. */
	public interface Step {
		void run() throws Exception;
	}

	/** What the step printed to standard error when err is true, else to standard output. */
	public static String printed(boolean err, Step step) throws Exception {
		PrintStream old = err ? System.err : System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		PrintStream capture = new PrintStream(buffer, true);
		if (err)
			System.setErr(capture);
		else
			System.setOut(capture);
		try {
			step.run();
		} finally {
			if (err)
				System.setErr(old);
			else
				System.setOut(old);
		}
		return buffer.toString();
	}

	/** Runs a main in a JVM of its own from the project's root and returns what it printed. */
	public static String fork(String mainClass, String... args) throws Exception {
		List<String> command = new ArrayList<String>(Arrays.asList(
				System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"), mainClass));
		command.addAll(Arrays.asList(args));
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		String output = IOUtils.toString(process.getInputStream());
		assertEquals(output, 0, process.waitFor());
		return output;
	}

	/** The triples of a TDB store as TDB's own dump tool prints them, in a JVM of its own. */
	public static Set<String> dumped(String dir) throws Exception {
		Set<String> result = new TreeSet<String>();
		Matcher m = Pattern.compile("<[^>]*[#/]([^>#/]*)> <[^>]*[#/]([^>#/]*)> <[^>]*[#/]([^>#/]*)> \\.")
				.matcher(fork("tdb.tdbdump", "--loc", dir));
		while (m.find())
			result.add(m.group(1) + " " + m.group(2) + " " + m.group(3));
		return result;
	}
}
