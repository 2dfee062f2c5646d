/*
 * Rewrites both templates of a single modify request through one CauseEffectRewriter built from
 * the store's TBox. It joins them with the WHERE pattern into a new update string and parses that
 * back into a request. The rewritten request then runs in one write transaction together with a
 * full re-materialization of the store. If either step throws, commit is skipped and end() closes
 * the transaction.
 */
package at.tuwien.dbai.rewriter;

import static at.tuwien.dbai.rewriter.UtilFunctions.convertQuadToTriples;
import static at.tuwien.dbai.rewriter.UtilFunctions.createUpdate;
import static at.tuwien.dbai.rewriter.UtilFunctions.readFile;

import com.hp.hpl.jena.graph.Triple;
import com.hp.hpl.jena.query.Dataset;
import com.hp.hpl.jena.query.ReadWrite;
import com.hp.hpl.jena.sparql.algebra.op.OpBGP;
import com.hp.hpl.jena.sparql.core.BasicPattern;
import com.hp.hpl.jena.sparql.core.Quad;
import com.hp.hpl.jena.sparql.modify.request.UpdateModify;
import com.hp.hpl.jena.update.Update;
import com.hp.hpl.jena.update.UpdateFactory;
import com.hp.hpl.jena.update.UpdateRequest;

import java.io.IOException;
import java.util.List;
import java.util.Set;

public class UpdateSemanticsMat1aR {
	private TripleStore tripleStore;

	public UpdateSemanticsMat1aR(TripleStore tripleStore) {
		this.tripleStore = tripleStore;
	}
	
	public void executeSemanticsMat1aR(UpdateRequest update) {
		
		Stopwatch sw = new Stopwatch();
		sw.start();
		String strUpdate = "";
		List<Update> updates = update.getOperations();
		// Only the first operation in the request is read; it must be a modify operation or the
		// cast throws.
		UpdateModify updateMod = (UpdateModify) updates.get(0);
		
		// Created once and reused for both the delete and the insert template.
		CauseEffectRewriter rewriter = new CauseEffectRewriter(tripleStore.getOntTBox());
		List<Quad> deleteQuads = updateMod.getDeleteQuads();
		List<Quad> insertQuads = updateMod.getInsertQuads();

		if (deleteQuads != null && deleteQuads.size() != 0) {					
			BasicPattern bgpDelete = BasicPattern.wrap(convertQuadToTriples(deleteQuads));
					
			Set<List<Triple>> rewDelete = rewriter.rewrite_eff(new OpBGP(bgpDelete));					
			// The set of triple lists is flattened into one list so that a single DELETE block
			// holds them all.
			List<Triple> rewDeletef = UtilFunctions.flatten(rewDelete);
			strUpdate += "DELETE { " + createUpdate(rewDeletef);
		}
				
		if (insertQuads != null && insertQuads.size() != 0) {			
			BasicPattern bgpInsert = BasicPattern.wrap(convertQuadToTriples(insertQuads));	
			Set<List<Triple>> rewInsert = rewriter.rewrite_eff(new OpBGP(bgpInsert));					
			List<Triple> rewInsertf = UtilFunctions.flatten(rewInsert);				
			strUpdate += "INSERT { " + createUpdate(rewInsertf);
		}
	
		strUpdate += "WHERE " + updateMod.getWherePattern().toString(); 
		// The timing stops before parsing and execution, so it reports the rewriting cost only.
		sw.stop();
		System.out.println(sw.getTime() + "ms for rewriting update.");			
		
		System.out.println("The rewritten update:\n " + strUpdate);
		// This overload takes the assembled text and returns a parsed request, unlike the list
		// overload above whose result is concatenated into the string.
		UpdateRequest rewUpdate = createUpdate(strUpdate);
		
		Dataset ds = tripleStore.getDataset();
		ds.begin(ReadWrite.WRITE);
		try {
			tripleStore.runUpdate(rewUpdate);
			// Re-materialize the store
			tripleStore.materialize();
			ds.commit();
		} finally {
			ds.end();
		}
		
	}
	
	public static void main(String[] args) throws IOException {
		System.out.println("Running SemMat1aR (rew delete + rew insert + re-materialization) ...");
		TripleStore ts = new TripleStore("./TDB/tdbMat1aR");
		ts.init("src/Ontologies/universityRDFS.owl", "RDF/XML");
		UpdateRequest update = UpdateFactory.create(readFile("src/Updates/lubm03.ru"));
		System.out.println("Original update:\n" +  update.toString());
		UpdateSemanticsMat1aR test = new UpdateSemanticsMat1aR(ts);
		Stopwatch sw = new Stopwatch();
		sw.start();
		test.executeSemanticsMat1aR(update);
		sw.stop();
		System.out.println(sw.getTime()+"ms needed for update and materialization");	
	}
}
