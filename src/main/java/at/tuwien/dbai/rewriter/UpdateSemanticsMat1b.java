/*
 * Applies a modify request to a store kept as two TDB datasets by grounding its templates rather
 * than rewriting them. Each present template is filled in from the WHERE pattern's solutions while
 * a read transaction is open on the second dataset. Write transactions on both datasets then
 * bracket the removals, insertions and re-materialization, and both are committed. main prepares
 * and materializes the store, times one update, and afterwards runs a query under a read
 * transaction on the second dataset.
 */
package at.tuwien.dbai.rewriter;

import static at.tuwien.dbai.rewriter.UtilFunctions.convertQuadToTriples;
import static at.tuwien.dbai.rewriter.UtilFunctions.readFile;

import com.hp.hpl.jena.graph.Node;
import com.hp.hpl.jena.graph.Triple;
import com.hp.hpl.jena.query.Dataset;
import com.hp.hpl.jena.query.QuerySolution;
import com.hp.hpl.jena.query.ReadWrite;
import com.hp.hpl.jena.query.ResultSet;
import com.hp.hpl.jena.sparql.core.BasicPattern;
import com.hp.hpl.jena.sparql.core.Quad;
import com.hp.hpl.jena.sparql.modify.request.UpdateModify;
import com.hp.hpl.jena.sparql.syntax.Element;
import com.hp.hpl.jena.update.Update;
import com.hp.hpl.jena.update.UpdateFactory;
import com.hp.hpl.jena.update.UpdateRequest;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class UpdateSemanticsMat1b {
	private TripleStore tripleStore;

	public UpdateSemanticsMat1b(TripleStore tripleStore) {
		this.tripleStore = tripleStore;
	}
	
	public void executeSemanticsMat1b(UpdateRequest update) {
		Stopwatch sw = new Stopwatch();
		sw.start();
		List<Update> updates = update.getOperations();
		UpdateModify updateMod = (UpdateModify) updates.get(0);
		List<Quad> deleteQuads = updateMod.getDeleteQuads();
		List<Quad> insertQuads = updateMod.getInsertQuads();
		// Null means the template was absent or empty, and its step is skipped in the write phase.
		List<Triple> ABoxDel = null;
		List<Triple> ABoxIns = null;
		
		if (deleteQuads != null && deleteQuads.size() != 0)	{
			BasicPattern bgpDelete = BasicPattern.wrap(convertQuadToTriples(deleteQuads));
			
			Dataset dsRead = tripleStore.getDataset2();
			dsRead.begin(ReadWrite.READ);
			ABoxDel = instantiateBGPs(bgpDelete, updateMod.getWherePattern());
			dsRead.end();
		}
		
		if (insertQuads != null && insertQuads.size() != 0)	 {
			BasicPattern bgpInsert = BasicPattern.wrap(convertQuadToTriples(insertQuads));
			
			Dataset dsRead = tripleStore.getDataset2();
			dsRead.begin(ReadWrite.READ);
			ABoxIns = instantiateBGPs(bgpInsert, updateMod.getWherePattern());
			dsRead.end();
		}
		
		sw.stop();
		System.out.println(sw.getTime() + "ms needed for rewriting update.");
		
		Dataset ds = tripleStore.getDataset();
		ds.begin(ReadWrite.WRITE);
		// Both datasets are opened for writing before any change is made, and the finally block
		// ends both whether or not the commits ran.
		Dataset dsImp = tripleStore.getDataset2();
		dsImp.begin(ReadWrite.WRITE);
		try {
			// Removal precedes insertion, so a triple produced by both templates remains
			// afterwards.
			if (ABoxDel != null)
				tripleStore.removeTriples(ABoxDel);
			if (ABoxIns != null)
				tripleStore.addTriples(ABoxIns);
		
			// Re-materialize the store
			tripleStore.materialize();
			ds.commit();
			dsImp.commit();
		} finally {
			ds.end();
			dsImp.end();
		}
	}

	/**
	 * Grounds the template over a SELECT * of the WHERE pattern: subject and object variables
	 * bound in a solution are substituted and predicates are kept. No duplicate check is made, so
	 * two solutions yielding the same ground triple put it in the list twice. Zero solutions give
	 * an empty list.
	 */
	private List<Triple> instantiateBGPs(BasicPattern bgps, Element where) {
		String strWhereQuery = "SELECT * WHERE " + where.toString();
		ResultSet rs = tripleStore.getResultsFromQuery(strWhereQuery);
		
		List<Triple> newTriples = new ArrayList<Triple>();
		while (rs.hasNext()) {
			QuerySolution sol = rs.nextSolution();
			List<Triple> triples = bgps.getList();
			for (Triple bgpTriple : triples) {
				Node subject = bgpTriple.getSubject();
				Node predicate = bgpTriple.getPredicate();
				Node object = bgpTriple.getObject();
				if (bgpTriple.getSubject().isVariable() && sol.contains(bgpTriple.getSubject().toString()))
					subject = sol.get(bgpTriple.getSubject().toString()).asNode();
				if (bgpTriple.getObject().isVariable() && sol.contains(bgpTriple.getObject().toString()))
					object = sol.get(bgpTriple.getObject().toString()).asNode();
				
				newTriples.add(Triple.create(subject, predicate, object));
			}
		 }
		return newTriples;
	}
	
	public static void main(String[] args) throws IOException {
		System.out.println("Running SemMat1b (orig delete + orig insert + re-materialization) ...");
		
		TripleStore ts = new TripleStore("./TDB/tdbMatA", "./TDB/tdbMatB");
		ts.init("src/Ontologies/Universities0-9.owl", "RDF/XML");
		// The update's WHERE is matched against the implicit store, which materialize() fills.
		ts.materialize();
	
		UpdateRequest update = UpdateFactory.create(readFile("src/Updates/lubm03.ru"));
		UpdateSemanticsMat1b test = new UpdateSemanticsMat1b(ts);
		Stopwatch sw = new Stopwatch();
		sw.start();
		test.executeSemanticsMat1b(update);
		sw.stop();
		System.out.println(sw.getTime()+"ms needed for update and materialization");
		
		String query = readFile("src/Queries/lubm1.rq");
		ts.getDataset2().begin(ReadWrite.READ);
		ts.runQuery(query);
		ts.getDataset2().end();
	}
}
