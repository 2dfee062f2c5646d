/*
 * Executes a modify request on the store by turning its templates into ground triples instead of
 * rewriting them. The delete and insert templates are each filled in from the WHERE pattern's
 * solutions under a read transaction. The deletions are then extended with the facts that the
 * store's RDFS ABox rules derive from them. Afterwards one write transaction removes the
 * deletions, adds the insertions, re-materializes the store and commits.
 */
package at.tuwien.dbai.rewriter;

import static at.tuwien.dbai.rewriter.UtilFunctions.convertQuadToTriples;
import static at.tuwien.dbai.rewriter.UtilFunctions.readFile;

import com.hp.hpl.jena.graph.Graph;
import com.hp.hpl.jena.graph.GraphUtil;
import com.hp.hpl.jena.graph.Node;
import com.hp.hpl.jena.graph.Triple;
import com.hp.hpl.jena.query.Dataset;
import com.hp.hpl.jena.query.QuerySolution;
import com.hp.hpl.jena.query.ReadWrite;
import com.hp.hpl.jena.query.ResultSet;
import com.hp.hpl.jena.rdf.model.InfModel;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.sparql.core.BasicPattern;
import com.hp.hpl.jena.sparql.core.Quad;
import com.hp.hpl.jena.sparql.graph.GraphFactory;
import com.hp.hpl.jena.sparql.modify.request.UpdateModify;
import com.hp.hpl.jena.sparql.syntax.Element;
import com.hp.hpl.jena.update.Update;
import com.hp.hpl.jena.update.UpdateFactory;
import com.hp.hpl.jena.update.UpdateRequest;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class UpdateSemanticsMat1a {
	private TripleStore tripleStore;

	public UpdateSemanticsMat1a(TripleStore tripleStore) {
		this.tripleStore = tripleStore;
		
	}
	
	public void executeSemanticsMat1a(UpdateRequest update) {
		Stopwatch sw = new Stopwatch();
		sw.start();
		List<Update> updates = update.getOperations();
		UpdateModify updateMod = (UpdateModify) updates.get(0);
		List<Quad> deleteQuads = updateMod.getDeleteQuads();
		List<Quad> insertQuads = updateMod.getInsertQuads();
		// These stay null when the matching template is absent or empty, and the write phase then
		// skips that step.
		List<Triple> ABoxDel = null;
		List<Triple> ABoxIns = null;
		
		if (deleteQuads != null && deleteQuads.size() != 0)	{
			BasicPattern bgpDelete = BasicPattern.wrap(convertQuadToTriples(deleteQuads));
			Dataset dsRead = tripleStore.getDataset();
			dsRead.begin(ReadWrite.READ);
			ABoxDel = instantiateBGPs(bgpDelete, updateMod.getWherePattern());
			dsRead.end();
			
			// The instantiated deletions go into a fresh in-memory graph, so the model handed to
			// the rules holds only them and not the whole store.
			Graph g = GraphFactory.createDefaultGraph();
			for (Triple delTriple : ABoxDel) 
				g.add(delTriple);
			Model modABoxDel = ModelFactory.createModelForGraph(g);

			InfModel infABoxDelm = tripleStore.runRDFSABoxRules(modABoxDel);
			// Only the deductions model is added, that is, the triples the rules inferred beyond
			// the instantiated ones, so the delete set covers the stated facts and their
			// consequences.
			ABoxDel.addAll(getTriples(infABoxDelm.getDeductionsModel()));
		}
		
		if (insertQuads != null && insertQuads.size() != 0)	{
			BasicPattern bgpInsert = BasicPattern.wrap(convertQuadToTriples(insertQuads));
			
			Dataset dsRead = tripleStore.getDataset();
			dsRead.begin(ReadWrite.READ);
			ABoxIns = instantiateBGPs(bgpInsert, updateMod.getWherePattern());
			dsRead.end();
		}
		sw.stop();
		System.out.println(sw.getTime() + "ms needed for rewriting update.");
		
		Dataset ds = tripleStore.getDataset();
		ds.begin(ReadWrite.WRITE);
		try {
			// Deletions are applied before insertions, so a triple that appears in both lists ends
			// up present.
			if (ABoxDel != null)
				tripleStore.removeTriples(ABoxDel);
			if (ABoxIns != null)
				tripleStore.addTriples(ABoxIns);
		
			// Re-materialize the store
			tripleStore.materialize();
			ds.commit();
		} finally {
			ds.end();
		}
	}

	/**
	 * Copies every triple of the model's underlying graph into a new list, in iteration order.
	 */
	private List<Triple> getTriples(Model model) {
		List<Triple> triples = new ArrayList<Triple>();
		Iterator<Triple> iterator = GraphUtil.findAll(model.getGraph());
		while (iterator.hasNext())
			triples.add(iterator.next());
		return triples;
	}

	/**
	 * Runs the WHERE pattern as a SELECT * query. For each solution it copies every template
	 * triple, replacing subject and object variables with their bound values; the predicate is
	 * kept as written and unbound variables stay variables. Example: template {?x :p ?y} with two
	 * solutions both binding x=a, y=b yields the single triple (a :p b), because the contains
	 * check drops repeats. That check is a linear scan, so cost grows with the square of the
	 * output size, and no solutions give an empty list.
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
				
				Triple newTriple = Triple.create(subject, predicate, object);
				if (!newTriples.contains(newTriple))
					newTriples.add(newTriple);
			}
		 }
		return newTriples;
	}
	
	public static void main(String[] args) throws IOException {
		System.out.println("Running SemMat1a (mat delete + orig insert + re-materialization) ...");
		
		TripleStore ts = new TripleStore("./TDB/tdbMat1a");
		ts.init("src/Ontologies/universityRDFS.owl", "RDF/XML");
		UpdateRequest update = UpdateFactory.create(readFile("src/Updates/lubm03.ru"));
		System.out.println("Original update:\n" +  update.toString());
		UpdateSemanticsMat1a test = new UpdateSemanticsMat1a(ts);
		Stopwatch sw = new Stopwatch();
		sw.start();
		test.executeSemanticsMat1a(update);
		sw.stop();
		System.out.println(sw.getTime()+"ms needed for update and materialization");
	}

}
