/*
 * Runs a SPARQL update followed by re-materialization as one write transaction on a TripleStore. A
 * command-line runner opens a store, optionally loads an ontology, reads one update file, then
 * times that call.
 */
package at.tuwien.dbai.rewriter;

import com.hp.hpl.jena.query.Dataset;
import com.hp.hpl.jena.query.ReadWrite;
import com.hp.hpl.jena.update.Update;
import com.hp.hpl.jena.update.UpdateFactory;
import com.hp.hpl.jena.update.UpdateRequest;

import java.io.IOException;
import java.util.List;

public class UpdateSemanticsMat0 {

	/**
	 * The field is static, so each construction replaces the store that every instance uses.
	 */
	private static TripleStore tripleStore;
	
	public UpdateSemanticsMat0(TripleStore tripleStore) {
		UpdateSemanticsMat0.tripleStore = tripleStore;
	}
	
	public void executeSemanticsMat0(UpdateRequest update) {
		Dataset ds = tripleStore.getDataset();
		
		//Execute UpdateRequest
		ds.begin(ReadWrite.WRITE);
		// Materialization happens inside the same transaction, so the commit covers the update and
		// the derived triples together. If either step throws, end() runs without commit and the
		// write is not kept.
		try {
			tripleStore.runUpdate(update);
			tripleStore.materialize();		
			ds.commit();
		} finally {
			ds.end();
		}
	}
	
	public static void main(String[] args) throws IOException {
		System.out.println("Running SemMat0 (original update + re-materialization) ...");
		String storeArg = "";
		String updateArg = "";
		String ontologyArg = null;
		String ontologyTypeArg = null;
		
		// The store directory comes first and the update file second.
		if(args.length >= 2) {
			if(args[0] !=  null) {
				storeArg = args[0];
				if(args[1] !=  null) {
					updateArg = args[1];
				} else {
					System.err.println("Update request is not specified as the second argument!");
					return;
				}
			} else {
				System.err.println("Triplestore is not specified as the first argument!");
				return;
			}
		} else {
			System.err.println("At least two arguments are needed!");
			return;
		}
		
		// The ontology is loaded only with exactly four arguments; three or five leave it
		// unloaded.
		if(args.length == 4) {
			if(args[2] !=  null && args[3] != null) {
				ontologyArg = args[2];
				ontologyTypeArg = args[3];
			}
			
		}
		
		TripleStore ts = new TripleStore(storeArg);		
		if(ontologyArg != null && ontologyTypeArg != null) {
			ts.init(ontologyArg, ontologyTypeArg);
		}
		UpdateRequest update = UpdateFactory.create(UtilFunctions.readFile(updateArg));
		
		UpdateSemanticsMat0 test = new UpdateSemanticsMat0(ts);
		List<Update> updates = update.getOperations();
		// Used only for printing. The request must contain at least one operation, of any kind.
		Update operation = updates.get(0);
		System.out.println("Update request:\n" + operation.toString());
		Stopwatch sw = new Stopwatch();
		sw.start();
		test.executeSemanticsMat0(update);
		sw.stop();
		System.out.println(sw.getTime() + "ms needed for update and materialization");
	}
	
	
}
