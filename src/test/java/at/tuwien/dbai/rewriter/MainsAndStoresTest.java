/*
 * Runs the program's entry points, either in-process or through fork, and checks the triples the
 * stores hold afterwards. The stores include TDB directories, some at fixed paths that the mains
 * choose themselves, and local Sesame repositories. A Sesame repository is shut down after each
 * query, within a time limit. TripleStore.naiveReduce is checked separately on an in-memory model.
 */
package at.tuwien.dbai.rewriter;

import static at.tuwien.dbai.rewriter.TestStores.assertStore;
import static at.tuwien.dbai.rewriter.TestStores.dumped;
import static at.tuwien.dbai.rewriter.TestStores.fork;
import static at.tuwien.dbai.rewriter.TestStores.newStoreDir;
import static at.tuwien.dbai.rewriter.TestStores.printed;
import static at.tuwien.dbai.rewriter.TestStores.triples;
import static at.tuwien.dbai.rewriter.TestStores.updateFile;
import static at.tuwien.dbai.rewriter.UpdateRewriterTest.ONTOLOGY;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;

import java.io.File;

import org.apache.commons.lang3.StringUtils;
import org.junit.Test;

/**
 * The Sesame store, SemALL, the classes' own mains, and TripleStore's reduction.
 */
public class MainsAndStoresTest {

	static final String ALICE_TYPES = "SELECT ?t WHERE { <" + TestStores.UB + "alice> a ?t }";

	/**
	 * What runQuery prints on a local Sesame store, which is shut down afterwards: at once, as the
	 * store's calls leave no connection open, which would hold the shutdown back for 20 s.
	 */
	static String sesameQuery(TripleStoreSesame store, String query) throws Exception {
		// The output is captured before shutDown, since the repository cannot be queried after it.
		String printed = printed(false, () -> store.runQuery(query));
		long start = System.currentTimeMillis();
		store.getRepository().shutDown();
		// The shutdown must finish within 10 s, well inside the 20 s that an open connection would
		// add.
		assertTrue(System.currentTimeMillis() - start < 10000);
		return printed;
	}

	@Test
	public void semMat2OnSesameRunsTheUpdateText() throws Exception {
		String dir = newStoreDir("sesame");
		// The update file is the same lubm03.ru run by SemMat2 on a Sesame store in the directory.
		fork(UpdateRewriter.class.getName(), "SemMat2", "sesame", dir, ONTOLOGY, "RDF/XML", "src/Updates/lubm03.ru");
		String types = sesameQuery(new TripleStoreSesame(dir, false, true), ALICE_TYPES);
		// Alice gains Student and keeps FullProfessor.
		assertTrue(types, types.contains("univ#Student"));
		assertTrue(types, types.contains("univ#FullProfessor"));
	}

	@Test
	public void localSesameStoreWithInferenceAnswersWithTheDerivedTypes() throws Exception {
		TripleStoreSesame store = new TripleStoreSesame(newStoreDir("sesameInf"), true, true);
		store.init(ONTOLOGY, org.openrdf.rio.RDFFormat.RDFXML);
		// The update is run as text directly on the store, without any rewriting.
		store.runUpdate("PREFIX ub: <" + TestStores.UB + "> DELETE DATA { ub:alice ub:teacherOf ub:course0 }");
		String types = sesameQuery(store, ALICE_TYPES);
		// Faculty and Person are not asserted for alice, so they come from the store's inference.
		assertTrue(types, types.contains("univ#Faculty") && types.contains("univ#Person"));
		assertFalse(types, types.contains("univ#Course"));
	}

	@Test
	public void semAllRunsEveryBranchToTheEnd() throws Exception {
		String dir = newStoreDir("SemALL");
		// The DELETE names a schema triple as well as the Faculty type.
		UpdateRewriter.main(new String[] { "SemALL", "tdb", dir, "src/Ontologies/universityRDFSAndDisjoints.ttl", "TTL",
				updateFile("DELETE { ub:FullProfessor rdfs:subClassOf ub:Faculty . ?x a ub:Faculty } "
						+ "INSERT { ?x a ub:Student } WHERE { ?x ub:headOf ub:dept0 }") });
		// The last branch, SemRed1', deleted the causes of alice's Faculty type on a reduced store.
		assertStore(triples(dir), new String[] { "alice type Student", "alice headOf dept0" },
				new String[] { "alice type FullProfessor", "alice teacherOf course0", "alice worksFor dept0" });
		// SemALL also fills a store at the directory name with "Imp" appended, where alice's
		// Person type remains.
		assertTrue(triples(dir + "Imp").contains("alice type Person"));
	}

	@Test
	public void mainWithArgumentsRunsOnTheStoreItNames() throws Exception {
		String dir = newStoreDir("Red0");
		// The arguments are the store directory, the update file, the ontology and its format.
		UpdateSemanticsRed0.main(new String[] { dir, "src/Updates/lubm01a.ru", ONTOLOGY, "RDF/XML" });
		assertStore(triples(dir), new String[] { "alice type FullProfessor" },
				new String[] { "alice teacherOf course0", "alice type Faculty" });
		String unopened = newStoreDir("Red0");
		// With only one argument, main prints its usage message.
		assertTrue(printed(true, () -> UpdateSemanticsRed0.main(new String[] { unopened }))
				.contains("At least two arguments are needed!"));
		// The usage check comes before any store is opened, so the directory is never created.
		assertFalse(new File(unopened).exists());
		// a request other than DELETE/INSERT ... WHERE runs too
		String mat0 = newStoreDir("Mat0");
		UpdateSemanticsMat0.main(new String[] { mat0, updateFile("INSERT DATA { ub:carol a ub:Student }"), ONTOLOGY, "RDF/XML" });
		// Carol's Person type appears as well, so the inserted Student type was materialized
		// further.
		assertStore(triples(mat0), new String[] { "carol type Student", "carol type Person" }, NONE);
	}

	static final String[] NONE = {};

	/**
	 * The fork passes no arguments, so each main works on its own fixed store path, which is then
	 * dumped.
	 */
	static void assertMain(Class<?> main, String store, String[] present, String[] absent) throws Exception {
		fork(main.getName());
		assertStore(dumped(store), present, absent);
	}

	@Test
	public void fixedPathMainsChangeTheStoresTheyName() throws Exception {
		String[] student = { "alice type Student" };
		assertMain(UpdateSemanticsMat0a.class, "TDB/tdbMat10", student, new String[] { "alice type Faculty" });
		assertMain(UpdateSemanticsMat1a.class, "TDB/tdbMat1a", student, NONE);
		assertMain(UpdateSemanticsMat1aR.class, "TDB/tdbMat1aR", student, NONE);
		assertMain(UpdateSemanticsMat1b.class, "TDB/tdbMatA", student, new String[] { "alice type Person" });
		// tdbMatB has no run of its own; it is checked after the Mat1b main.
		assertStore(dumped("TDB/tdbMatB"), new String[] { "alice type Student", "alice type Person" }, NONE);
		assertMain(UpdateSemanticsMat2a.class, "TDB/tdbMat26", student,
				new String[] { "alice type Professor", "alice teacherOf course0" });
		assertMain(UpdateSemanticsMat2b.class, "TDB/tdbMat22", new String[] { "alice type Faculty" },
				new String[] { "alice teacherOf course0" });
		String[] reduced = { "alice teacherOf course0", "alice type Faculty" };
		// Red1 and Red1b both name TDB/tdbReduce and are held to the same triples.
		assertMain(UpdateSemanticsRed1.class, "TDB/tdbReduce", new String[] { "alice type FullProfessor" }, reduced);
		assertMain(UpdateSemanticsRed1b.class, "TDB/tdbReduce", new String[] { "alice type FullProfessor" }, reduced);
		assertMain(TripleStore.class, "TDB/tdbMat38", new String[] { "alice type Professor" },
				new String[] { "alice type Faculty", "alice worksFor dept0" });

		// The seven lubmUpdateInc updates, the last turning bob's takesCourse into teacherOf.
		assertMain(at.tuwien.dbai.rewriter.incons.BraveSemantics.class, "TDB/tdbMat1",
				new String[] { "bob type Faculty", "bob teacherOf course0" }, new String[] { "bob type Student" });
		assertMain(at.tuwien.dbai.rewriter.incons.FaintHeartedSemantics.class, "TDB/tdbMat1",
				new String[] { "bob type Student" }, new String[] { "bob takesCourse course0", "bob teacherOf course0" });
		// CautiousAsk prints one timing line per ask, one for each of the seven updates.
		assertEquals(7, StringUtils.countMatches(fork(at.tuwien.dbai.rewriter.incons.CautiousAsk.class.getName()),
				"ms needed for ask query"));
		// updateInc.ru on ABoxInc2.ttl: bob takes alice's course0; dave takes it too but teaches course1.
		assertMain(at.tuwien.dbai.rewriter.incons.CautiousSemantics.class, "TDB/tdbMat1",
				new String[] { "bob type Student" }, new String[] { "bob takesCourse course0" });
		assertMain(at.tuwien.dbai.rewriter.incons.SafeRewriting.class, "TDB/tdbMat1",
				new String[] { "bob type Student", "dave takesCourse course0" }, new String[] { "dave type Student" });

		// TripleStoreSesame's own main fills the tdbSesNoInf repository that is then queried.
		fork(TripleStoreSesame.class.getName());
		String types = sesameQuery(new TripleStoreSesame("tdbSesNoInf", false, true), ALICE_TYPES);
		assertTrue(types, types.contains("univ#Faculty"));
	}

	@Test
	public void naiveReduceRemovesWhatTheOtherTriplesImply() {
		Model model = ModelFactory.createDefaultModel();
		TripleStore ts = new TripleStore(model);
		ts.init(ONTOLOGY, "RDF/XML");
		ts.materialize();
		// Reduction runs on a materialized store, so the derived triples are there to be removed.
		ts.naiveReduce();
		assertStore(triples(model), new String[] { "alice type FullProfessor", "alice headOf dept0" },
				new String[] { "alice type Faculty", "alice worksFor dept0", "course0 type Course" });
	}
}
