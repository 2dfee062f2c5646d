package at.tuwien.dbai.rewriter;

import com.hp.hpl.jena.graph.Node;
import com.hp.hpl.jena.graph.Triple;
import com.hp.hpl.jena.query.Dataset;
import com.hp.hpl.jena.query.ReadWrite;
import com.hp.hpl.jena.sparql.core.Quad;
import com.hp.hpl.jena.sparql.core.Var;
import com.hp.hpl.jena.sparql.modify.request.UpdateModify;
import com.hp.hpl.jena.update.Update;
import com.hp.hpl.jena.update.UpdateFactory;
import com.hp.hpl.jena.update.UpdateRequest;

import java.io.IOException;
import java.util.List;

/**
 *
 * This class rewrites SPARQL DELETE Updates of a rdfs:subClassOf or
 * rdfs:subPropertyOf triple so that the relation from the subject to the
 * object and to everything reaching the object over that relation is deleted.
 *
 *
 */
public class UpdateSemanticsMatOutCut{

  // TripleStore object to physically apply the rules
  // and check with which rules the current Update can be rewritten.
  private TripleStore tripleStore;
  
  /**
   * Initialize TripleStore
   *
   * @param tripleStore The triple store to work on.
   */
  public UpdateSemanticsMatOutCut(TripleStore tripleStore) {
    this.tripleStore = tripleStore;
  }
  
  
  /**
     * <p>This method executes the following steps:</p>
   * 
   * <li> 1) A DELETE Update is built that removes s p ?X for every ?X
   * reaching the object via p*</li>
   * <li> 2) The rewritten Update is run over the Triple Store</li>
   * <li> 3) The TBox is materialized</li>
   *
   * @param update The correct rewritten update request
   *               of deletion and insertion is produced
     *            
   *
   */
  public void executeSemanticsMatOutCut(UpdateRequest update){

    // Start measuring rewriting time
	  Stopwatch sw = new Stopwatch();
	  // Only the first operation and its first deleted triple are used; others are ignored. An
	  // empty request or an empty delete part fails before the update is built.
	  sw.start();

    // Get update operations (query may include multiple BasicUpdates)
    List<Update> updates = update.getOperations();

    // rdfs:subClassOf rdfs:subPropertyOf cut (descendants transitive property)
    UpdateModify updateMod = (UpdateModify) updates.get(0);

    // Get all triples that are to be deleted
    List<Quad> deleteQuads = updateMod.getDeleteQuads();

    // We are using only subPropertyOf and subClassOf so we use the first one
    Triple delTboxTriple = deleteQuads.get(0).asTriple();

    // Initialize variable "?X" to be used in rewritten query
    Node var = Var.createVariable("X");
    
    // Holds the predicate that will be added to the path
    String pathPredicate = "";

    // Distinguish whether we have subClass of or subPropertyOf query
    if(delTboxTriple.getPredicate().toString().indexOf("subClassOf") != -1){

      // We have delete of subClassOf
      pathPredicate = "(rdfs:subClassOf)*";

    }
    else if(delTboxTriple.getPredicate().toString().indexOf("subPropertyOf") != -1){

      // We have delete of subPropertyOf
      pathPredicate = "(rdfs:subPropertyOf)*";

    }

    // Triple pattern to be deleted
    String deleteTriple = "<" + delTboxTriple.getSubject() +"> <" + delTboxTriple.getPredicate() + "> " + var;

    // Create rewritten update string
    String updateStr = "DELETE { " + deleteTriple + " . } INSERT {} ";
    
    // Adding where clause to the Update
    String whereClause = " WHERE { "
            + deleteTriple + " . "+
            var + " " + pathPredicate + " " + "<" + delTboxTriple.getObject() + "> . "
            + "}";

    // Example: deleting <A> rdfs:subClassOf <B> gives DELETE { <A> <subClassOf> ?X } WHERE { <A>
    // <subClassOf> ?X . ?X (rdfs:subClassOf)* <B> }. This removes A's link to B, through the
    // zero-length path, and to every ?X that reaches B over subClassOf. The kind of relation is
    // chosen by a substring of the predicate, and subClassOf is tested first.
    updateStr += whereClause;
    
    // This timing covers only building the update string.
    sw.stop();
    System.out.println(sw.getTime() + "ms needed for rewriting update.");

    System.out.println("Rewritten update:\n" + updateStr);

    // Turn update string into update request
    UpdateRequest updateReq = UtilFunctions.createUpdate(updateStr);

    // Execute Update over Triple Store
    Dataset ds = tripleStore.getDataset();
    // The update and the TBox materialization share one write transaction, so both are committed
    // together.
    ds.begin(ReadWrite.WRITE);
    try {
      // Apply the update
      tripleStore.runUpdate(updateReq);

      // Reason only over TBox - cut 
      tripleStore.materializeTBox();
    
      ds.commit();
    } finally {
      ds.end();
    }

  }
  /**
   *
   * <p>main method for schema/ontology query</p>
   *
   * @param args
   *
   * @throws IOException
   *
   */
  public static void main(String[] args) throws IOException {

    System.out.println("Running SemMatOutboundCut (rew delete + materialization) ...");

    String storeArg = "";
    String updateArg = "";
    String ontologyArg = null;
    String ontologyTypeArg = null;

    if(args.length >= 2){
      if(args[0] != null) storeArg = args[0];
      else{
        System.err.println("Triplestore is not specified as the first argument!");
        return;
      }
      if(args[1] != null) updateArg = args[1];
      else{
        System.err.println("Update query is not specified as the second argument!");
        return;
      }

      // The ontology is loaded only when exactly four arguments are given.
      if(args.length == 4 && args[2] != null && args[3] != null){
        ontologyArg = args[2];
        ontologyTypeArg = args[3];
      }
    }
    else{
      System.err.println("At least two arguments are needed!");
      return;
    }

    // Initialize TripleStore
    TripleStore ts = new TripleStore(storeArg);

    // Load ontology if needed
    if(ontologyArg != null && ontologyTypeArg != null) ts.init(ontologyArg,ontologyTypeArg);

    // Read update query
    UpdateRequest update = UpdateFactory.create(UtilFunctions.readFile(updateArg));

    // Initialize StopWatch
    Stopwatch sw = new Stopwatch();
    // This timing covers rewriting, the update and TBox materialization, but not reading the
    // update file.
    sw.start();

    // Rewrite Update
    UpdateSemanticsMatOutCut test = new UpdateSemanticsMatOutCut(ts);
    test.executeSemanticsMatOutCut(update);

    sw.stop();
    System.out.println(sw.getTime() + "ms needed for update and materialize");

  }

}
