/*
 * Runs a benchmark of update semantics. Six command-line arguments name a semantics, a store type,
 * a store directory, an initial ontology with its type, and one SPARQL file. A .ru file is parsed
 * into an update request and a .rq file is kept as query text. A TripleStore, or for "sesame" a
 * TripleStoreSesame, is opened first. Then each branch whose semantics name matches, or every
 * branch under "SemALL", runs in source order: most of them reset the store, run each update
 * through their semantics and print the elapsed milliseconds. All branches use ts, except SemMat1b
 * under SemALL, which uses its own store.
 */
package at.tuwien.dbai.rewriter;

import at.tuwien.dbai.rewriter.incons.BraveSemantics;
import at.tuwien.dbai.rewriter.incons.CautiousAsk;
import at.tuwien.dbai.rewriter.incons.FaintHeartedSemantics;

import com.hp.hpl.jena.query.Query;
import com.hp.hpl.jena.query.QueryExecution;
import com.hp.hpl.jena.query.QueryExecutionFactory;
import com.hp.hpl.jena.query.ReadWrite;
import com.hp.hpl.jena.update.UpdateFactory;
import com.hp.hpl.jena.update.UpdateRequest;

import java.io.File;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.openrdf.rio.RDFFormat;

public class UpdateRewriter {
	
	/**
	 * Arguments, in order: semantics name, store type ("tdb" or "sesame"), store directory,
	 * ontology file, ontology type passed to TripleStore.init, and the path of one .ru or .rq
	 * file. Any other count prints the usage text and returns before any store is opened.
	 */
	public static void main(String[] args) throws IOException {
		System.out.println("Running Main Entry - Update Rewriter ...");
		// Stays null for any store type other than "tdb" unless the semantics is SemALL.
		TripleStore ts = null;
		// SemALL's store with an implicit store beside it, for the SemMat1b branch.
		TripleStore tsMat1b = null;
		// Set only when the store type is "sesame" and the semantics is neither SemALL nor
		// SemMat1b, and only the SemMat2 branch reads it.
		TripleStoreSesame tss = null;
		
		String expStoreDir = "";
		String impStoreDir = "";
		String storeType = "";
		String updateSemantics = "";
		String initOntology = "";
		String initOntologyType = "";
		String lubmUpdatesDir = "";
				
		// Holds at most one parsed request, because a single file path is read, so each per-update
		// loop below runs once or not at all.
		List<UpdateRequest> benchmarkUpdates = new LinkedList<UpdateRequest>();
		List<String> benchmarkSelects = new LinkedList<String>();
		
		List<String> sesameUpdates = new LinkedList<String>();
		
		System.out.println("-------------------------------Initialize the arguments---------------------------------");
		// Example: "SemMat0 tdb /data/store onto.owl TYPE /q/u1.ru" fills all six fields; five or
		// seven arguments fall through to the usage message.
		if(args.length == 6) {
			if(args[0] !=  null) {
				updateSemantics = args[0];
				if(args[1] !=  null) {
					storeType = args[1];
					if(args[2] != null) {
						expStoreDir = args[2];
						if(args[3] != null) {
							initOntology = args[3];
							if(args[4] != null) {
								initOntologyType = args[4];
								if(args[5] != null) {
									lubmUpdatesDir = args[5];
								} else {
									System.err.println("LubmUpdatesDir is not specified as the sixth argument!");
									return;
								}
							} else {
								System.err.println("InitOntologyType is not specified as the fifth argument!");
								return;
							}								
						} else {
							System.err.println("InitOntology is not specified as the fourth argument!");
							return;
						}								
					}else {
						System.err.println("ExplicitStoreDir is not specified as the third argument!");
						return;
					}
				}else {
					System.err.println("StoreType is not specified as the second argument!");
					return;
				}					
			} else {
				System.err.println("UpdateSemantics is not specified as the first argument!");
				return;
			}
		} else {
			System.err.println("Number of arguments is not valid! Please specify six arguments in this order:\n-UpdateSemantics\n-StoreType\n-ExplicitStoreDir\n-InitOntology\n-InitOntologyType\n-LubmUpdatesDir\n");
			return;
		}
		System.out.println("Done!");
		
		
		System.out.println("-------------------------------Initialize LUBM updates---------------------------------");
		// The test matches a substring, so "u1.ru" qualifies, and so does any path with ".ru"
		// elsewhere in it. A read failure prints its stack trace and leaves both update lists
		// empty, so the update loops below run zero times.
		if(lubmUpdatesDir.contains(".ru")) {
			try {
				// The Sesame list holds the update's text, which tss.runUpdate parses itself.
				String update = UtilFunctions.readFile(lubmUpdatesDir);
				sesameUpdates.add(update);
				UpdateRequest updateReq = UpdateFactory.create(update);
				benchmarkUpdates.add(updateReq);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		System.out.println("Done!");
		
		
		System.out.println("-------------------------------Initialize LUBM queries---------------------------------");
		// Query text is only collected here: a path such as "q1.rq" lands in this list, while a
		// ".ru" path lands in the update lists.
		if(lubmUpdatesDir.contains(".rq")) {
			try {
				benchmarkSelects.add(UtilFunctions.readFile(lubmUpdatesDir));
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		System.out.println("Done!");
		
		
		System.out.println("-------------------------------Initialize Triple Store---------------------------------");
		// SemALL opens the explicit store and a second store that pairs it with the "Imp"
		// directory, without deleting either directory first.
		if(updateSemantics.equals("SemALL")) {
			ts = new TripleStore(expStoreDir);
			// Example: expStoreDir "/data/store" gives the implicit directory "/data/storeImp".
			tsMat1b = new TripleStore(expStoreDir, expStoreDir+"Imp");
		}else if(!updateSemantics.equals("SemMat1b")){
			if(storeType.equals("tdb")) {	
				File expTripleStoreDir = new File(expStoreDir);
				// Deleting first means that data left in this directory by an earlier run is gone
				// before the store is created.
				FileUtils.deleteDirectory(expTripleStoreDir);
				ts = new TripleStore(expStoreDir);
			}
			if(storeType.equals("sesame")) {	
				tss = new TripleStoreSesame(expStoreDir, false, true); 
			}									
		} else {
			// SemMat1b uses the explicit/implicit pair, and with a type other than "tdb" no store
			// is opened.
			if(storeType.equals("tdb")) {
				ts = new TripleStore(expStoreDir, expStoreDir+"Imp");
			}				
		}
		System.out.println("Done!");
		

		System.out.println("-------------------------------Initialize Update Semantics---------------------------------");
		// Most branches share this pattern: clear, load and materialize before starting the
		// stopwatch, so the time covers only the semantics call and every update starts from the
		// same materialized state. Under SemALL this also discards what the previous branch wrote.
		if(updateSemantics.equals("SemMat0") || updateSemantics.equals("SemALL")) {
			System.out.println("Running SemMat0 (original update + re-materialization) ...");
			UpdateSemanticsMat0 inst = new UpdateSemanticsMat0(ts);
			for(UpdateRequest update : benchmarkUpdates) {
				ts.clear();
				ts.init(initOntology, initOntologyType);
				ts.materialize();
				System.out.println(update.toString());
				Stopwatch sw = new Stopwatch();
				sw.start();
				// UpdateSemanticsMat0 begins and ends its own write transaction, so none is begun
				// here.
				inst.executeSemanticsMat0(update);
				sw.stop();
				System.out.println("Update: " + sw.getTime() + "ms needed for update and materialization" + "\n");
				System.out.println("----------------------------------------------------------------------------------------");
			}				
		}
		if(updateSemantics.equals("SemMat0a") || updateSemantics.equals("SemALL")) {
			System.out.println("Running SemMat0a (original delete + rewritten insert) ...");
			UpdateSemanticsMat0a inst = new UpdateSemanticsMat0a(ts);
			for(UpdateRequest update : benchmarkUpdates) {
				ts.clear();
				ts.init(initOntology, initOntologyType);
				ts.materialize();
				System.out.println(update.toString());
				Stopwatch sw = new Stopwatch();
				sw.start();
				inst.executeSemanticsMat0a(update);
				sw.stop();
				System.out.println("Update: " + sw.getTime() + "ms needed for rewritten update" + "\n");
				System.out.println("----------------------------------------------------------------------------------------");
			}				
		}
		if(updateSemantics.equals("SemMat1a") || updateSemantics.equals("SemALL")) {
			System.out.println("Running SemMat1a (mat delete + orig insert + re-materialization) ...");
			UpdateSemanticsMat1a inst = new UpdateSemanticsMat1a(ts);
			for(UpdateRequest update : benchmarkUpdates) {
				ts.clear();
				ts.init(initOntology, initOntologyType);
				ts.materialize();
				System.out.println(update.toString());
				Stopwatch sw = new Stopwatch();
				sw.start();
				inst.executeSemanticsMat1a(update);
				sw.stop();
				System.out.println("Update: " + sw.getTime() + "ms needed for update and materialization" + "\n");
				System.out.println("----------------------------------------------------------------------------------------");
			}				
		}
		if(updateSemantics.equals("SemMat1aR") || updateSemantics.equals("SemALL")) {
			System.out.println("Running SemMat1aR (rew delete + rew insert + re-materialization) ...");
			UpdateSemanticsMat1aR inst = new UpdateSemanticsMat1aR(ts);
			for(UpdateRequest update : benchmarkUpdates) {
				ts.clear();
				ts.init(initOntology, initOntologyType);
				ts.materialize();
				System.out.println(update.toString());
				Stopwatch sw = new Stopwatch();
				sw.start();
				inst.executeSemanticsMat1aR(update);
				sw.stop();
				System.out.println("Update: " + sw.getTime() + "ms needed for update and materialization" + "\n");
				System.out.println("----------------------------------------------------------------------------------------");
			}				
		}
		
		if(updateSemantics.equals("SemMat1b") || updateSemantics.equals("SemALL")) {
			System.out.println("Running SemMat1b (orig delete + orig insert + re-materialization) ...");
			// Under SemALL this takes the paired store built during setup, and for SemMat1b alone
			// ts is already that pair.
			TripleStore ts1b = tsMat1b != null ? tsMat1b : ts;
			UpdateSemanticsMat1b inst = new UpdateSemanticsMat1b(ts1b);
			for(UpdateRequest update : benchmarkUpdates) {
				ts1b.clear();
				ts1b.init(initOntology, initOntologyType);
				ts1b.materialize();
				System.out.println(update.toString());
				Stopwatch sw = new Stopwatch();
				sw.start();
				inst.executeSemanticsMat1b(update);
				sw.stop();
				System.out.println("Update: " + sw.getTime() + "ms needed for update and materialization" + "\n");
				System.out.println("----------------------------------------------------------------------------------------");
				System.out.println("Running LUBM select queries after update...");
			}				
		}
		if(updateSemantics.equals("SemMat2") || updateSemantics.equals("SemALL")) {
			System.out.println("Running SemMat2a (rew delete + rew insert) ...");
			// ts is null when the Sesame store was chosen, so the two blocks are alternatives: the
			// Jena path goes through UpdateSemanticsMat2a and the Sesame path runs the update
			// text.
			if(ts != null) {
				UpdateSemanticsMat2a inst = new UpdateSemanticsMat2a(ts);
				for(UpdateRequest update : benchmarkUpdates) {
					ts.clear();
					ts.init(initOntology, initOntologyType);
					ts.materialize();
					System.out.println(update.toString());
					Stopwatch sw = new Stopwatch();
					sw.start();
					inst.executeSemanticsMat2a(update);
					sw.stop();
					System.out.println("Update: " + sw.getTime() + "ms needed for update" + "\n");
					System.out.println("----------------------------------------------------------------------------------------");
					System.out.println("Running LUBM select queries after update...");
				}				
			} 
			if(tss != null) {
				// The Sesame store is loaded once as RDF/XML, whatever initOntologyType says, and
				// is not reset between updates, so each update sees the result of the ones before
				// it.
				tss.init(initOntology, RDFFormat.RDFXML);
				for(String update : sesameUpdates) {
					System.out.println(update);
					Stopwatch sw = new Stopwatch();
					sw.start();
					tss.runUpdate(update);
					sw.stop();
					System.out.println("Update: " + sw.getTime() + "ms needed for update" + "\n");
					System.out.println("----------------------------------------------------------------------------------------");
				}
			}
		}
		// The argument must contain the apostrophe literally ("SemMat2'") to select this branch.
		if(updateSemantics.equals("SemMat2'") || updateSemantics.equals("SemALL")) {
			System.out.println("Running SemMat2b (rew delete + rew insert) ...");
			UpdateSemanticsMat2b inst = new UpdateSemanticsMat2b(ts);
			for(UpdateRequest update : benchmarkUpdates) {
				ts.clear();
				ts.init(initOntology, initOntologyType);
				ts.materialize();
				System.out.println(update.toString());
				Stopwatch sw = new Stopwatch();
				sw.start();
				inst.executeSemanticsMat2b(update);
				sw.stop();
				System.out.println("Update: " + sw.getTime() + "ms needed for update" + "\n");
				System.out.println("----------------------------------------------------------------------------------------");
				System.out.println("Running LUBM select queries after update...");
			}				
		} 
		
		if(updateSemantics.equals("SemMat2c") || updateSemantics.equals("SemALL")) {
			System.out.println("Running SemMat2c (rew delete + materialize ...");
			UpdateSemanticsMat2c inst = new UpdateSemanticsMat2c(ts);
			for(UpdateRequest update : benchmarkUpdates) {
				ts.clear();
				ts.init(initOntology, initOntologyType);
				ts.materialize();
				System.out.println(update.toString());
				Stopwatch sw = new Stopwatch();
				sw.start();
				inst.executeSemanticsMat2c(update);
				sw.stop();
				System.out.println("Update: " + sw.getTime() + "ms needed for update" + "\n");
				System.out.println("----------------------------------------------------------------------------------------");
				System.out.println("Running LUBM select queries after update...");
			}				
		} 
		
		
		if(updateSemantics.equals("SemMat2Brave") || updateSemantics.equals("SemALL")) {
			System.out.println("Running SemMat2Brave...");
			BraveSemantics inst = new BraveSemantics(ts);
			for(UpdateRequest update : benchmarkUpdates) {
				ts.clear();
				ts.init(initOntology, initOntologyType);
				ts.materialize();
				System.out.println(update.toString());
				Stopwatch sw = new Stopwatch();
				sw.start();
				// The stopwatch is already running, so the reported figure includes the rewriting
				// and the printing of the rewritten request.
				UpdateRequest rewUpdate = inst.rewriteSemMat2Brave(update);
				System.out.println(rewUpdate.toString());
				// Here this loop owns the write transaction around the rewritten request: commit
				// keeps the change, and end closes the transaction before the next reset.
				ts.getDataset().begin(ReadWrite.WRITE);
				ts.runUpdate(rewUpdate);
				ts.getDataset().commit();
				ts.getDataset().end();
				sw.stop();
				System.out.println("Update: " + sw.getTime() + "ms needed for update" + "\n");
				System.out.println("----------------------------------------------------------------------------------------");
			}				
		} 

		
		if(updateSemantics.equals("SemMat2Cautious") || updateSemantics.equals("SemALL")) {
			System.out.println("Running SemMat2Cautious...");
			// The store is cleared, loaded and materialized once. ASK only reads, so every update's
			// query sees the same state. The ASK result is discarded and only the elapsed time is
			// reported.
			ts.clear();
			ts.init(initOntology, initOntologyType);
			ts.materialize();
			CautiousAsk test = new CautiousAsk(ts);
			for(UpdateRequest update : benchmarkUpdates) {
				System.out.println(update.toString());
				Stopwatch sw = new Stopwatch();
				sw.start();	
				// Rewriting the update into an ASK query is timed together with its execution.
				Query query = test.rewriteCautiousAskQuery(update);
				QueryExecution qexec = QueryExecutionFactory.create(query, ts.getDataset());
				// The query execution is created before the read transaction begins and closed
				// before it ends.
				ts.getDataset().begin(ReadWrite.READ);
				qexec.execAsk();
				qexec.close();
				ts.getDataset().end();
				sw.stop();
				System.out.println("Ask: " + sw.getTime() + "ms needed for query execution\n");
				System.out.println("----------------------------------------------------------------------------------------");
			}				
		}
		
		
		if(updateSemantics.equals("SemMat2FaintHearted") || updateSemantics.equals("SemALL")) {
			System.out.println("Running SemMat2FaintHearted...");
			FaintHeartedSemantics test = new FaintHeartedSemantics(ts);
			for(UpdateRequest update : benchmarkUpdates) {
				ts.clear();
				ts.init(initOntology, initOntologyType);
				ts.materialize();
				System.out.println(update.toString());
				Stopwatch sw = new Stopwatch();
				sw.start();
				// Timing and transaction handling match the Brave branch, except that the
				// rewritten request is not printed.
				UpdateRequest rewUpdate = test.rewriteSemMat2FaintHearted(update);
				ts.getDataset().begin(ReadWrite.WRITE);
				ts.runUpdate(rewUpdate);
				ts.getDataset().commit();
				ts.getDataset().end();
				sw.stop();
				System.out.println("Update: " + sw.getTime() + "ms needed for update" + "\n");
				System.out.println("----------------------------------------------------------------------------------------");
			}				
		} 
		
		//MatInbound
		if(updateSemantics.equals("SemMatInCut") || updateSemantics.equals("SemALL")) {
			System.out.println("Running SemMatInboundCut (rew delete + materialization) ...");
			UpdateSemanticsMatInCut inst1 = new UpdateSemanticsMatInCut(ts);
			for(UpdateRequest update : benchmarkUpdates) {
				ts.clear();
				ts.init(initOntology, initOntologyType);
				// Only materializeTBox runs before timing, so the two Cut branches start from a
				// state where only that step has been applied, not the full materialize used by
				// the branches above.
				ts.materializeTBox();
				System.out.println(update.toString());
				Stopwatch sw = new Stopwatch();
				sw.start();
				inst1.executeSemanticsMatInCut(update);
				sw.stop();
				System.out.println("Update: " + sw.getTime() + "ms needed for update and materialization");
				System.out.println("----------------------------------------------------------------------------------------");
			}				
		} 
		//MatOutbound
		if(updateSemantics.equals("SemMatOutCut") || updateSemantics.equals("SemALL")) {
			System.out.println("Running SemMatOutboundCut (rew delete + materialization) ...");
			UpdateSemanticsMatOutCut inst1 = new UpdateSemanticsMatOutCut(ts);
			for(UpdateRequest update : benchmarkUpdates) {
				ts.clear();
				ts.init(initOntology, initOntologyType);
				ts.materializeTBox();
				System.out.println(update.toString());
				Stopwatch sw = new Stopwatch();
				sw.start();
				inst1.executeSemanticsMatOutCut(update);
				sw.stop();
				System.out.println("Update: " + sw.getTime() + "ms needed for update and materialization");
				System.out.println("----------------------------------------------------------------------------------------");
			}				
		} 
		
		//Reduce
		if(updateSemantics.equals("SemRed0") || updateSemantics.equals("SemALL")) {
			System.out.println("Running SemRed0 (update + reduce) ...");
			UpdateSemanticsRed0 inst1 = new UpdateSemanticsRed0(ts);
			for(UpdateRequest update : benchmarkUpdates) {
				ts.clear();
				ts.init(initOntology, initOntologyType);
				// The Red branches start from a store after reduce() instead of a materialized
				// one.
				ts.reduce();
				System.out.println(update.toString());
				Stopwatch sw = new Stopwatch();
				sw.start();
				inst1.executeSemanticsRed0(update);
				sw.stop();
				System.out.println("Update: " + sw.getTime() + "ms needed for update and reduce");
				System.out.println("----------------------------------------------------------------------------------------");
			}				
		} 
		
		if(updateSemantics.equals("SemRed1") || updateSemantics.equals("SemALL")) {
			
			System.out.println("Running SemRed1 (rew del + ins + reduce) ...");
			UpdateSemanticsRed1 inst1 = new UpdateSemanticsRed1(ts);
			for(UpdateRequest update : benchmarkUpdates) {
				ts.clear();
				ts.init(initOntology, initOntologyType);
				ts.reduce();
				System.out.println(update.toString());
				Stopwatch sw = new Stopwatch();
				sw.start();
				inst1.executeSemanticsRed1(update);
				sw.stop();
				System.out.println("Update: " + sw.getTime() + "ms needed for rewritten update and reduce");
				System.out.println("----------------------------------------------------------------------------------------");
			}				
		} 
		
		// As with SemMat2', the apostrophe is part of the required name "SemRed1'".
		if(updateSemantics.equals("SemRed1'") || updateSemantics.equals("SemALL")) {
			System.out.println("Running SemRed1b (rew del + ins + reduce) ...");
			UpdateSemanticsRed1b inst1 = new UpdateSemanticsRed1b(ts);
			for(UpdateRequest update : benchmarkUpdates) {
				ts.clear();
				ts.init(initOntology, initOntologyType);
				ts.reduce();
				System.out.println(update.toString());
				Stopwatch sw = new Stopwatch();
				sw.start();
				inst1.executeSemanticsRed1b(update);
				sw.stop();
				System.out.println("Update: " + sw.getTime() + "ms needed for rewritten update and reduce");
				System.out.println("----------------------------------------------------------------------------------------");
			}				
		} 
	}	
}
