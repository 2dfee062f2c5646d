/*
 * Runs the inconsistency-handling update semantics in two ways. The first goes through
 * UpdateRewriter.main on TDB stores loaded from the disjointness ontology. The second applies the
 * CautiousSemantics and SafeRewriting rewritings directly to in-memory models materialized from
 * ABoxInc2.ttl. Each test then checks which short-form triples the store holds or lacks
 * afterwards. The fixed updates name alice and carol, the workers of dept0, so that alice's
 * Faculty type and the inserted Student type clash.
 */
package at.tuwien.dbai.rewriter;

import static at.tuwien.dbai.rewriter.TestStores.assertStore;
import static at.tuwien.dbai.rewriter.TestStores.newStoreDir;
import static at.tuwien.dbai.rewriter.TestStores.printed;
import static at.tuwien.dbai.rewriter.TestStores.triples;
import static at.tuwien.dbai.rewriter.TestStores.updateFile;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import at.tuwien.dbai.rewriter.incons.CautiousSemantics;
import at.tuwien.dbai.rewriter.incons.SafeRewriting;

import com.hp.hpl.jena.query.Dataset;
import com.hp.hpl.jena.query.QueryExecutionFactory;
import com.hp.hpl.jena.query.ReadWrite;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.tdb.TDBFactory;
import com.hp.hpl.jena.update.UpdateFactory;


import java.util.Set;

import org.junit.Test;

/**
 * The disjointness semantics. In universityRDFSAndDisjoints.ttl Faculty is disjoint with Student;
 * alice is a FullProfessor heading dept0, carol works for dept0 with no type of her own. In
 * ABoxInc2.ttl alice teaches course0, which bob and dave take, and dave teaches course1.
 */
public class DisjointnessSemanticsTest {

	static final String DISJOINTS = "src/Ontologies/universityRDFSAndDisjoints.ttl";
	static final String INC = "src/Ontologies/ABoxInc2.ttl";
	/**
	 * Only headOf is deleted, so alice's Faculty type still follows from her FullProfessor type
	 * and clashes with the inserted Student type.
	 */
	static final String CLASH = "DELETE { ?x ub:headOf ub:dept0 } INSERT { ?x a ub:Student } WHERE { ?x ub:worksFor ub:dept0 }";
	/**
	 * Deleting the Faculty type itself removes alice's clash with the inserted Student type.
	 */
	static final String RESOLVED = "DELETE { ?x a ub:Faculty } INSERT { ?x a ub:Student } WHERE { ?x ub:worksFor ub:dept0 }";

	/**
	 * The arguments are the semantics, the store kind, the store directory, the ontology and its
	 * format, and a file holding the update. The method returns what main printed.
	 */
	static String runMain(String semantics, String dir, String update) throws Exception {
		String[] args = { semantics, "tdb", dir, DISJOINTS, "TTL", updateFile(update) };
		return printed(false, () -> UpdateRewriter.main(args));
	}

	@Test
	public void braveInsertsAndDeletesTheClashingTypesWithTheirCauses() throws Exception {
		String dir = newStoreDir("brave");
		runMain("SemMat2Brave", dir, CLASH);
		// Brave gives both workers the Student type and removes alice's Faculty type together with
		// the triples it follows from. Her worksFor triple stays.
		assertStore(triples(dir), new String[] { "alice type Student", "carol type Student", "alice worksFor dept0" },
				new String[] { "alice type Faculty", "alice type FullProfessor", "alice teacherOf course0",
						"alice headOf dept0" });
	}

	@Test
	public void cautiousAskIsTrueOnlyWhereTheUpdateWouldClash() throws Exception {
		String clash = newStoreDir("cautious"), resolved = newStoreDir("cautious");
		// The cautious run prints an ASK query rather than changing the outcome. Here it must be
		// true only for the clashing update.
		assertTrue(ask(clash, runMain("SemMat2Cautious", clash, CLASH)));
		assertFalse(ask(resolved, runMain("SemMat2Cautious", resolved, RESOLVED)));
		// alice named in the insert, then her Faculty type deleted through a variable, or named in the delete
		String named = newStoreDir("cautious"), deleted = newStoreDir("cautious"), namedDeleted = newStoreDir("cautious");
		assertTrue(ask(named, runMain("SemMat2Cautious", named, "INSERT { ub:alice a ub:Student } WHERE { ub:alice ub:worksFor ub:dept0 }")));
		assertFalse(ask(deleted, runMain("SemMat2Cautious", deleted,
				"DELETE { ?x a ub:Faculty } INSERT { ub:alice a ub:Student } WHERE { ?x ub:headOf ub:dept0 }")));
		assertFalse(ask(namedDeleted, runMain("SemMat2Cautious", namedDeleted,
				"DELETE { ub:alice a ub:Faculty } INSERT { ?x a ub:Student } WHERE { ?x ub:worksFor ub:dept0 }")));
	}

	static boolean ask(String dir, String output) {
		// The query is cut from just before "ASK WHERE" up to the next "Ask:" line. If either
		// marker is missing, indexOf gives -1 and substring throws.
		String query = output.substring(output.indexOf("ASK WHERE"), output.indexOf("\nAsk:"));
		Dataset ds = TDBFactory.createDataset(dir);
		// A read transaction wraps the query, and end() sits in finally, so a failing query still
		// closes it.
		ds.begin(ReadWrite.READ);
		try {
			return QueryExecutionFactory.create(query, ds).execAsk();
		} finally {
			ds.end();
		}
	}

	@Test
	public void faintHeartedInsertsOnlyWhereNoClashArises() throws Exception {
		String dir = newStoreDir("faint");
		runMain("SemMat2FaintHearted", dir, CLASH);
		// Carol, who has no clash, gets Student. Alice keeps Faculty and gets no Student, yet the
		// DELETE part still removed her headOf triple.
		assertStore(triples(dir), new String[] { "carol type Student", "alice type Faculty" },
				new String[] { "alice type Student", "alice headOf dept0" });
		// alice's Faculty type named in the delete, which lifts her clash
		String deleted = newStoreDir("faint");
		runMain("SemMat2FaintHearted", deleted, "DELETE { ub:alice a ub:Faculty } INSERT { ?x a ub:Student } WHERE { ?x ub:worksFor ub:dept0 }");
		// Naming alice's Faculty type in the DELETE lets her take the Student type as well.
		assertStore(triples(deleted), new String[] { "alice type Student", "carol type Student" }, new String[] { "alice type Faculty" });
	}

	/**
	 * The TripleStore writes into the model passed in, so the returned model holds the loaded data
	 * with its materialized consequences.
	 */
	static Model materialized(String data) {
		Model model = ModelFactory.createDefaultModel();
		TripleStore ts = new TripleStore(model);
		ts.init(data, "TTL");
		ts.materialize();
		return model;
	}

	@Test
	public void cautiousRewritingAppliesTheUpdateOnlyWhereNoClashArises() throws Exception {
		Model model = materialized(INC);
		// A second TripleStore over the same model runs the rewritten update on it.
		TripleStore ts = new TripleStore(model);
		ts.runUpdate(new CautiousSemantics(ts).rewriteSemMat2Cautious(UpdateFactory.create(
				"PREFIX ub: <" + TestStores.UB + "> DELETE { ?x ub:takesCourse ?c } INSERT { ?x a ub:Student } "
						+ "WHERE { ?x ub:takesCourse ?c }")));
		// Bob gets Student and loses his course, while dave, who teaches course1, is left as he
		// was.
		assertStore(triples(model), new String[] { "bob type Student", "dave takesCourse course0" },
				new String[] { "bob takesCourse course0", "dave type Student" });
	}

	/** The cautious rewriting of the update run on ABoxInc2.ttl, where eve also takes dave's course1. */
	static Set<String> cautious(String update) {
		Model model = materialized(INC);
		// nothing follows from it, so it is added after the materialization
		model.add(TestStores.model("ub:eve ub:takesCourse ub:course1 ."));
		TripleStore ts = new TripleStore(model);
		ts.runUpdate(new CautiousSemantics(ts).rewriteSemMat2Cautious(UpdateFactory.create("PREFIX ub: <" + TestStores.UB + "> " + update)));
		return triples(model);
	}

	@Test
	public void cautiousRewritingTakesConstantsFiltersPathsAndUpdatesThatCannotClash() {
		// With bob named as a constant, the update applies to him alone.
		assertStore(cautious("DELETE { ub:bob ub:takesCourse ?c } INSERT { ub:bob a ub:Student } WHERE { ub:bob ub:takesCourse ?c }"),
				new String[] { "bob type Student" }, new String[] { "bob takesCourse course0" });
		// A delete with no insert cannot clash, so both takesCourse triples go.
		assertStore(cautious("DELETE { ?x ub:takesCourse ?c } WHERE { ?x ub:takesCourse ?c }"), new String[0],
				new String[] { "bob takesCourse course0", "dave takesCourse course0" });
		// dave would lose his Faculty type only in eve's solution, which the filter excludes
		assertStore(cautious("DELETE { ?y a ub:Faculty } INSERT { ?x a ub:Student } WHERE { ?x ub:takesCourse ?c . "
				+ "?y ub:teacherOf ?c FILTER (?y != ub:dave) }"), new String[] { "bob type Student", "dave type Faculty" },
				new String[] { "dave type Student", "alice type Faculty" });
		// through the path eve's solution takes it, so he becomes a Student
		assertStore(cautious("DELETE { ?y a ub:Faculty } INSERT { ?x a ub:Student } WHERE { ?x ub:takesCourse/^ub:teacherOf ?y }"),
				new String[] { "dave type Student", "bob type Student" }, new String[] { "dave type Faculty", "alice type Faculty" });
	}

	@Test
	public void safeRewritingSkipsSolutionsWhoseSubjectsCouldTakeBothTypes() throws Exception {
		Model model = materialized(INC);
		TripleStore ts = new TripleStore(model);
		// The update is read from updateInc.ru, the same file the forked mains use.
		ts.runUpdate(new SafeRewriting(ts).rewriteSafe(
				UpdateFactory.create(UtilFunctions.readFile("src/Updates/updateInc.ru"))));
		assertStore(triples(model), new String[] { "bob type Student", "alice type Faculty", "dave takesCourse course0" },
				new String[] { "bob takesCourse course0", "dave type Student" });
		// an insert alone, naming bob, with a constant in the WHERE pattern
		Model named = materialized(INC);
		TripleStore store = new TripleStore(named);
		// Only an insert is run here, and its WHERE pattern holds the constant course0.
		store.runUpdate(new SafeRewriting(store).rewriteSafe(UpdateFactory.create("PREFIX ub: <" + TestStores.UB + "> "
				+ "INSERT { ub:bob a ub:Student . ?y a ub:Faculty } WHERE { ?y ub:teacherOf ub:course0 }")));
		// Bob gains Student and keeps his course, since nothing is deleted.
		assertStore(triples(named), new String[] { "bob type Student", "bob takesCourse course0" }, new String[0]);
	}
}
