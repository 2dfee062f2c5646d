/*
 * Runs UpdateRewriter.main with the six arguments a user gives: semantics, store kind, store
 * directory, ontology file, its syntax and update file. It then reads the default graph left in
 * that TDB directory. The constants and run are shared with RdfsSemanticsTest.
 */
package at.tuwien.dbai.rewriter;

import static at.tuwien.dbai.rewriter.TestStores.newStoreDir;
import static at.tuwien.dbai.rewriter.TestStores.printed;
import static at.tuwien.dbai.rewriter.TestStores.triples;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Set;

import org.junit.Test;

/**
 * Runs UpdateRewriter.main as a user does and reads the store it leaves.
 */
public class UpdateRewriterTest {

	static final String ONTOLOGY = "src/Ontologies/universityRDFS.owl";
	static final String UPDATE = "src/Updates/lubm03.ru";

	/**
	 * newStoreDir appends a nanosecond stamp, so each call starts from an empty store.
	 */
	static Set<String> run(String semantics, String update) throws Exception {
		String dir = newStoreDir(semantics);
		UpdateRewriter.main(new String[] { semantics, "tdb", dir, ONTOLOGY, "RDF/XML", update });
		return triples(dir);
	}

	@Test
	public void wrongArgumentCountPrintsUsageAndOpensNoStore() throws Exception {
		final String dir = newStoreDir("args");
		// Only five arguments; the usage text goes to standard error, which printed(true, ...)
		// captures.
		String usage = printed(true, () -> UpdateRewriter.main(new String[] { "SemMat0", "tdb", dir, ONTOLOGY, "RDF/XML" }));
		assertTrue(usage.contains("Please specify six arguments"));
		// The directory must not appear, so argument checking happens before any store is opened.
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
