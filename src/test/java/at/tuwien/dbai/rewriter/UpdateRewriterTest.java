package at.tuwien.dbai.rewriter;

import static at.tuwien.dbai.rewriter.TestStores.newStoreDir;
import static at.tuwien.dbai.rewriter.TestStores.triples;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.Set;

import org.junit.Test;

/**
 * Runs UpdateRewriter.main as a user does and reads the store it leaves.
 */
public class UpdateRewriterTest {

	static final String ONTOLOGY = "src/Ontologies/universityRDFS.owl";
	static final String UPDATE = "src/Updates/lubm03.ru";

	static Set<String> run(String semantics, String update) throws Exception {
		String dir = newStoreDir(semantics);
		UpdateRewriter.main(new String[] { semantics, "tdb", dir, ONTOLOGY, "RDF/XML", update });
		return triples(dir);
	}

	@Test
	public void wrongArgumentCountPrintsUsageAndOpensNoStore() throws Exception {
		String dir = newStoreDir("args");
		PrintStream err = System.err;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		System.setErr(new PrintStream(buffer, true));
		try {
			UpdateRewriter.main(new String[] { "SemMat0", "tdb", dir, ONTOLOGY, "RDF/XML" });
		} finally {
			System.setErr(err);
		}
		assertTrue(buffer.toString().contains("Please specify six arguments"));
		assertFalse(new File(dir).exists());
	}

	@Test
	public void semMat0RunsTheUpdateAndRematerializes() throws Exception {
		Set<String> store = run("SemMat0", UPDATE);
		// Deleted, but re-derived from alice a Professor and alice teacherOf course0.
		assertTrue(store.contains("alice type Faculty"));
		assertTrue(store.contains("alice type Student"));
		assertTrue(store.contains("alice type FullProfessor"));
	}
}
