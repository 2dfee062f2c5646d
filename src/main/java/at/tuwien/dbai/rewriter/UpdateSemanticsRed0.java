package at.tuwien.dbai.rewriter;

import com.hp.hpl.jena.query.Dataset;
import com.hp.hpl.jena.query.ReadWrite;
import com.hp.hpl.jena.update.UpdateFactory;
import com.hp.hpl.jena.update.UpdateRequest;

import java.io.IOException;

/**
 *
 *
 * This class performs SEM delete update and executes reduce
 * without any preprocess of the update query.
 *
 *
 */
public class UpdateSemanticsRed0{
  
  // TripleStore object to physically apply the rules
  // and check with which rules the current Update can be rewritten.
  private TripleStore tripleStore;

  /**
   * Initialize TripleStore
   *
   * @param tripleStore The triple store to work on.
   */
  public UpdateSemanticsRed0(TripleStore tripleStore) {
    this.tripleStore = tripleStore;
  }

  /**
   * <p>This method executes the following steps:</p>
   *
   * <li> 1) Run SEM delete Update as-is.</li>
   * <li> 2) Run reduce without any preprocessing</li>
   *
   * @param update The update statement to run as it is
   *
   */
  public void executeSemanticsRed0(UpdateRequest update){

    // Execute Update over Triple Store
    Dataset ds = tripleStore.getDataset();
    // The update runs unchanged, and reduce runs afterwards in the same write transaction. Reduce
    // therefore sees the data after the deletion, and both are committed together.
    ds.begin(ReadWrite.WRITE);
    try {
      // Apply the update
      tripleStore.runUpdate(update);

      // Reduce data based on the TBox of the Triple Store
      tripleStore.reduce();

      ds.commit();
    } finally {
      ds.end();
    }

  }

  /**
   *
   * <p>main method for Deletion/Insertion Updates</p>
   *
   * @param args
   *
   * @throws IOException
   *
   */
  public static void main(String[] args) throws IOException {

    System.out.println("Running SemRed0 (update + reduce) ...");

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

      // The ontology is loaded only when exactly four arguments are given; it supplies the TBox
      // that reduce works from.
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
    // This timing covers the update and reduce, but not store setup or reading the update file.
    sw.start();

    // Run update and reduce
    UpdateSemanticsRed0 test = new UpdateSemanticsRed0(ts);
    test.executeSemanticsRed0(update);

    sw.stop();
    System.out.println(sw.getTime() + "ms needed for update and reduce");

  }

}
