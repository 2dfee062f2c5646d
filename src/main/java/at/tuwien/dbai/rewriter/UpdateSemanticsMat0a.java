/*
 * Rewrites a single SPARQL modify request into a new update string and runs it on the shared
 * store. The delete template is kept as written, while the insert template is expanded by
 * CauseEffectRewriter using the store's TBox. Both are then joined with the request's WHERE
 * pattern, parsed again and executed inside one write transaction.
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

public class UpdateSemanticsMat0a {
	
	/**
	 * Static, so every instance uses whichever store the most recent constructor call passed in.
	 */
	private static TripleStore tripleStore;

	public UpdateSemanticsMat0a(TripleStore tripleStore) {
		UpdateSemanticsMat0a.tripleStore = tripleStore;
		
	}
	
	public void executeSemanticsMat0a(UpdateRequest update) {
		Stopwatch sw = new Stopwatch();
		sw.start();
		String strUpdate = "";
		List<Update> updates = update.getOperations();
		// Only the first operation is used and any later ones are ignored; a first operation that
		// is not a modify fails here with a ClassCastException.
		UpdateModify updateMod = (UpdateModify) updates.get(0);
		List<Quad> deleteQuads = updateMod.getDeleteQuads();
		List<Quad> insertQuads = updateMod.getInsertQuads();
		
		if (deleteQuads != null && deleteQuads.size() != 0)	 {
			List<Triple> deleteTriples = convertQuadToTriples(deleteQuads);
			strUpdate += "DELETE { " + createUpdate(deleteTriples);
		}
		
		if (insertQuads != null && insertQuads.size() != 0)	 {
			BasicPattern bgpInsert = BasicPattern.wrap(convertQuadToTriples(insertQuads));
			CauseEffectRewriter rewriter = new CauseEffectRewriter(tripleStore.getOntTBox());
			// rewrite_eff returns a set of triple lists, and flatten merges them into one list so
			// all of them go into a single INSERT block.
			Set<List<Triple>> rewInsert = rewriter.rewrite_eff(new OpBGP(bgpInsert));
			List<Triple> rewInsertf = UtilFunctions.flatten(rewInsert);
			strUpdate += "INSERT { " + createUpdate(rewInsertf);
		}
		
		strUpdate += "WHERE " + updateMod.getWherePattern(); 
		// The timing stops here, so it covers only building the rewritten text, not parsing or
		// execution.
		sw.stop();
		System.out.println(sw.getTime() + "ms needed for rewriting update.");
		System.out.println("Rewritten update:\n " + strUpdate);
		
		UpdateRequest updateReq = createUpdate(strUpdate);
		
		Dataset ds = tripleStore.getDataset();
		ds.begin(ReadWrite.WRITE);
		// If runUpdate throws, commit is skipped and end() in the finally block still closes the
		// transaction.
		try {
			tripleStore.runUpdate(updateReq);
			ds.commit();
		} finally {
			ds.end();
		}
	}


	public static void main(String[] args) throws IOException {
		System.out.println("Running SemMat0a (original delete + rewritten insert) ...");
	
		TripleStore ts = new TripleStore("./TDB/tdbMat10");
		ts.init("src/Ontologies/familyABox.ttl", "N3");
		UpdateRequest update = UpdateFactory.create(readFile("src/Updates/lubm03.ru"));
		UpdateSemanticsMat0a test = new UpdateSemanticsMat0a(ts);
		Stopwatch sw = new Stopwatch();
		sw.start();
		test.executeSemanticsMat0a(update);
		sw.stop();
		System.out.println(sw.getTime()+"ms needed for update");
	}
}
