/*
 * Runs each update semantics of UpdateRewriter on a fresh store built from the university ontology
 * and checks which facts about alice and the class hierarchy are present or absent afterwards.
 * Most tests go through UpdateRewriterTest.run, which calls main with a new TDB directory and
 * returns the default graph as local-name triples. SemMat1b reads a second store as well. The
 * SemMat2a test and the repeated-update test drive the semantics classes directly on one
 * TripleStore. The two cut tests write their update to a temporary file first.
 */
package at.tuwien.dbai.rewriter;

import static at.tuwien.dbai.rewriter.TestStores.assertStore;
import static at.tuwien.dbai.rewriter.TestStores.newStoreDir;
import static at.tuwien.dbai.rewriter.TestStores.printed;
import static at.tuwien.dbai.rewriter.TestStores.triples;
import static at.tuwien.dbai.rewriter.TestStores.updateFile;
import static at.tuwien.dbai.rewriter.UpdateRewriterTest.ONTOLOGY;
import static at.tuwien.dbai.rewriter.UpdateRewriterTest.UPDATE;
import static at.tuwien.dbai.rewriter.UpdateRewriterTest.run;
import static org.junit.Assert.assertFalse;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.update.UpdateFactory;
import com.hp.hpl.jena.update.UpdateRequest;

import org.junit.Test;

/**
 * Each RDFS semantics of UpdateRewriter run from its start on universityRDFS.owl, where alice is
 * a FullProfessor who teaches course0 and heads dept0. lubm03.ru deletes her Faculty type and
 * inserts Student; lubm01a.ru deletes her teacherOf triple and inserts Faculty.
 */
public class RdfsSemanticsTest {

	/**
	 * Used by the SemMat1a, SemMat1aR and SemRed0 tests; the other store tests use lubm03.ru.
	 */
	static final String TEACHER_UPDATE = "src/Updates/lubm01a.ru";
	/**
	 * The SemMat2, SemMat2', SemMat2c, SemRed1 and SemRed1' tests expect none of these facts to
	 * remain. The direct SemMat2a test expects all of them before the rewritten update runs and
	 * none after.
	 */
	static final String[] CAUSES = { "alice type FullProfessor", "alice type Professor", "alice type Faculty",
			"alice teacherOf course0" };
	/**
	 * The WHERE clause is empty, so this deletes one subClassOf edge unconditionally. updateFile
	 * prepends the ub: and rdfs: prefixes it uses.
	 */
	static final String CUT = "DELETE { ub:FullProfessor rdfs:subClassOf ub:Faculty } WHERE { }";

	@Test
	public void semMat0aRewritesOnlyTheInsert() throws Exception {
		// Unlike SemMat0 in UpdateRewriterTest, the deleted Faculty type is not re-derived here,
		// while the inserted Student still yields Person.
		assertStore(run("SemMat0a", UPDATE), new String[] { "alice type Student", "alice type Person",
				"alice type FullProfessor" }, new String[] { "alice type Faculty" });
	}

	@Test
	public void semMat1aRemovesTheConsequencesOfTheDeletedFacts() throws Exception {
		assertStore(run("SemMat1a", TEACHER_UPDATE), new String[] { "alice type Faculty" },
				new String[] { "alice teacherOf course0", "course0 type Course" });
	}

	@Test
	public void semMat1aRDeletesTheEffectsAndRematerializes() throws Exception {
		// The only difference from SemMat1a is the extra expectation that Person is derived from
		// the inserted Faculty type.
		assertStore(run("SemMat1aR", TEACHER_UPDATE), new String[] { "alice type Faculty", "alice type Person" },
				new String[] { "alice teacherOf course0", "course0 type Course" });
	}

	@Test
	public void semMat1bKeepsInferencesInTheImplicitStore() throws Exception {
		// main is called directly rather than through run, because the results sit in two
		// directories: the explicit store and the same path with "Imp" appended.
		String dir = newStoreDir("SemMat1b");
		UpdateRewriter.main(new String[] { "SemMat1b", "tdb", dir, ONTOLOGY, "RDF/XML", UPDATE });
		assertStore(triples(dir), new String[] { "alice type Student", "alice type FullProfessor" },
				new String[] { "alice type Person" });
		// The implied store carries the derived Person, which the explicit store above must not
		// hold.
		assertStore(triples(dir + "Imp"), new String[] { "alice type Student", "alice type Person" }, new String[0]);
	}

	@Test
	public void semMat2DeletesTheCausesBoundThroughAnyTerm() throws Exception {
		// headOf dept0 survives although alice's professor types are removed, so only the listed
		// causes are deleted.
		assertStore(run("SemMat2", UPDATE), new String[] { "alice type Student", "alice type Person",
				"alice headOf dept0" }, CAUSES);
	}

	@Test
	public void semMat2PrimeDeletesTheCausesBoundThroughOptional() throws Exception {
		// Person is not required here, unlike with SemMat2.
		assertStore(run("SemMat2'", UPDATE), new String[] { "alice type Student", "alice headOf dept0" }, CAUSES);
	}

	@Test
	public void semMat2cDeletesTheCausesThenMaterializes() throws Exception {
		assertStore(run("SemMat2c", UPDATE), new String[] { "alice type Student", "alice type Person" }, CAUSES);
	}

	@Test
	public void rewriteSemMat2aReturnsTheUpdateWithoutRunningIt() throws Exception {
		// An in-memory model backs the store, so triples(data) reads the same graph without a TDB
		// directory.
		Model data = ModelFactory.createDefaultModel();
		TripleStore ts = new TripleStore(data);
		ts.init(ONTOLOGY, "RDF/XML");
		// Materializing first puts the derived Professor and Faculty types into data, so CAUSES
		// holds before the update.
		ts.materialize();
		UpdateRequest rewritten = new UpdateSemanticsMat2a(ts)
				.rewriteSemMat2a(UpdateFactory.create(UtilFunctions.readFile(UPDATE)));
		// Rewriting alone must leave the data untouched: the causes are still there and Student
		// has not been inserted.
		assertStore(triples(data), CAUSES, new String[] { "alice type Student" });
		ts.runUpdate(rewritten);
		assertStore(triples(data), new String[] { "alice type Student" }, CAUSES);
	}

	@Test
	public void aSecondUpdateOnTheSameRewriterKeepsNothingOfTheFirst() throws Exception {
		// The update has no DELETE part, so its rewriting has no cause patterns to join, and a
		// UNION or OPTIONAL in the output could only come from an earlier call.
		String insertOnly = "PREFIX ub: <" + TestStores.UB + "> INSERT { ?x a ub:Student } WHERE { ?x ub:worksFor ub:dept0 }";
		TripleStore ts = new TripleStore(newStoreDir("again"));
		ts.init(ONTOLOGY, "RDF/XML");
		ts.materialize();
		UpdateSemanticsMat2a mat2a = new UpdateSemanticsMat2a(ts);
		mat2a.rewriteSemMat2a(UpdateFactory.create(UtilFunctions.readFile(UPDATE)));
		// The second call on the same instance must not carry over the UNION built for lubm03.ru.
		assertFalse(mat2a.rewriteSemMat2a(UpdateFactory.create(insertOnly)).toString().contains("UNION"));
		UpdateSemanticsMat2b mat2b = new UpdateSemanticsMat2b(ts);
		mat2b.executeSemanticsMat2b(UpdateFactory.create(UtilFunctions.readFile(UPDATE)));
		// This semantics prints rather than returns its rewriting, so standard output is captured
		// and searched.
		assertFalse(printed(false, () -> mat2b.executeSemanticsMat2b(UpdateFactory.create(insertOnly))).contains("OPTIONAL"));
		UpdateSemanticsMat2c mat2c = new UpdateSemanticsMat2c(ts);
		mat2c.executeSemanticsMat2c(UpdateFactory.create(UtilFunctions.readFile(UPDATE)));
		assertFalse(printed(false, () -> mat2c.executeSemanticsMat2c(UpdateFactory.create(insertOnly))).contains("UNION"));
		UpdateSemanticsRed1 red1 = new UpdateSemanticsRed1(ts);
		red1.executeSemanticsRed1(UpdateFactory.create(UtilFunctions.readFile(UPDATE)));
		assertFalse(printed(false, () -> red1.executeSemanticsRed1(UpdateFactory.create(insertOnly))).contains("UNION"));
		UpdateSemanticsRed1b red1b = new UpdateSemanticsRed1b(ts);
		red1b.executeSemanticsRed1b(UpdateFactory.create(UtilFunctions.readFile(UPDATE)));
		assertFalse(printed(false, () -> red1b.executeSemanticsRed1b(UpdateFactory.create(insertOnly))).contains("OPTIONAL"));
	}

	@Test
	public void semMatInCutCutsTheSubclassesOnTheWayUp() throws Exception {
		// Cutting FullProfessor below Faculty with SemMatInCut also removes Professor subClassOf
		// Faculty but keeps FullProfessor subClassOf Professor.
		assertStore(run("SemMatInCut", updateFile(CUT)), new String[] { "FullProfessor subClassOf Professor" },
				new String[] { "FullProfessor subClassOf Faculty", "Professor subClassOf Faculty" });
	}

	@Test
	public void semMatOutCutCutsTheSuperclassesOnTheWayDown() throws Exception {
		// The mirror case: Professor subClassOf Faculty stays, while FullProfessor loses its edge
		// to Professor too.
		assertStore(run("SemMatOutCut", updateFile(CUT)), new String[] { "Professor subClassOf Faculty" },
				new String[] { "FullProfessor subClassOf Faculty", "FullProfessor subClassOf Professor" });
	}

	@Test
	public void semRed0RunsTheUpdateThenReduces() throws Exception {
		// After the update and the reduction, Faculty is absent again although lubm01a.ru inserts
		// it, while FullProfessor remains.
		assertStore(run("SemRed0", TEACHER_UPDATE), new String[] { "alice type FullProfessor" },
				new String[] { "alice teacherOf course0", "alice type Faculty" });
	}

	@Test
	public void semRed1DeletesTheCausesOnAReducedStore() throws Exception {
		// The same expectations as SemMat2', without the derived Person.
		assertStore(run("SemRed1", UPDATE), new String[] { "alice type Student", "alice headOf dept0" }, CAUSES);
	}

	@Test
	public void semRed1PrimeDeletesTheCausesBoundThroughOptional() throws Exception {
		assertStore(run("SemRed1'", UPDATE), new String[] { "alice type Student", "alice headOf dept0" }, CAUSES);
	}
}
