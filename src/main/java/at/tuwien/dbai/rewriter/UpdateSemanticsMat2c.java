package at.tuwien.dbai.rewriter;

import com.hp.hpl.jena.graph.Node;
import com.hp.hpl.jena.graph.Triple;
import com.hp.hpl.jena.query.Dataset;
import com.hp.hpl.jena.query.ReadWrite;
import com.hp.hpl.jena.sparql.algebra.op.OpBGP;
import com.hp.hpl.jena.sparql.core.BasicPattern;
import com.hp.hpl.jena.sparql.core.Quad;
import com.hp.hpl.jena.sparql.core.Var;
import com.hp.hpl.jena.sparql.modify.request.UpdateModify;
import com.hp.hpl.jena.sparql.syntax.ElementAssign;
import com.hp.hpl.jena.sparql.syntax.ElementBind;
import com.hp.hpl.jena.sparql.syntax.ElementData;
import com.hp.hpl.jena.sparql.syntax.ElementDataset;
import com.hp.hpl.jena.sparql.syntax.ElementExists;
import com.hp.hpl.jena.sparql.syntax.ElementFilter;
import com.hp.hpl.jena.sparql.syntax.ElementGroup;
import com.hp.hpl.jena.sparql.syntax.ElementMinus;
import com.hp.hpl.jena.sparql.syntax.ElementNamedGraph;
import com.hp.hpl.jena.sparql.syntax.ElementNotExists;
import com.hp.hpl.jena.sparql.syntax.ElementOptional;
import com.hp.hpl.jena.sparql.syntax.ElementPathBlock;
import com.hp.hpl.jena.sparql.syntax.ElementService;
import com.hp.hpl.jena.sparql.syntax.ElementSubQuery;
import com.hp.hpl.jena.sparql.syntax.ElementTriplesBlock;
import com.hp.hpl.jena.sparql.syntax.ElementUnion;
import com.hp.hpl.jena.sparql.syntax.ElementVisitor;
import com.hp.hpl.jena.sparql.syntax.ElementWalker;
import com.hp.hpl.jena.update.Update;
import com.hp.hpl.jena.update.UpdateFactory;
import com.hp.hpl.jena.update.UpdateRequest;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * <p>This class rewrites SPARQL DELETE/INSERT Updates by rewriting the
 * triples of the DELETE part with the cause-effect rewriter.</p>
 *
 * <p>Variables introduced by the rewriting are bound in the WHERE part
 * of the Update.</p>
 *
 * <p>Finally Update query is executed over the triple store and data
 * are materialized.</p>
 *
 */
public class UpdateSemanticsMat2c implements ElementVisitor{

  // TripleStore object to physically apply the rules
  // and check with which rules the current Update can be rewritten.
  private TripleStore tripleStore;

  /**
   * Initialize TripleStore
   *
   * @param tripleStore The triple store to work on.
   */
  public UpdateSemanticsMat2c(TripleStore tripleStore) {
    this.tripleStore = tripleStore;
  }

  /**
   *
   * <p>This method executes with the following steps:</p>
   *
   * <li> 1) The DELETE part of the Update is rewritten and its blank nodes
   * are turned into variables</li>
   * <li> 2) Variables of the rewritten DELETE part that are not in the
   * original DELETE part are collected</li>
   * <li> 3) The INSERT part is kept as it is</li>
   * <li> 4) The WHERE part is extended so that every collected variable
   * occurs in some triple</li>
   * <li> 5) The rewritten Update is run over the Triple Store</li>
   * <li> 6) And the data are materialized.</li>
   *
   * @param update The correct deletion update statement from which a new process
   *               of deletion and insertion is produced
   *
   */
  public void executeSemanticsMat2c(UpdateRequest update) {

    // Initialize StopWatch for measuring time
    Stopwatch sw = new Stopwatch();
    sw.start();

    // The string is built in the order DELETE, INSERT, WHERE, which is the order SPARQL requires.
    // Either of the first two parts is left out when it has no triples.
    String strUpdate = "";

    // Get update operations (query may include multiple BasicUpdates)
    List<Update> updates = update.getOperations();

    // Only the first operation of the request is used, and it must be a DELETE/INSERT
    // (UpdateModify). Any further operations are ignored, and an empty request or another update
    // type fails here.
    UpdateModify updateMod = (UpdateModify) updates.get(0);

    // Get all triples that are to be deleted
    List<Quad> deleteQuads = updateMod.getDeleteQuads();
    List<Quad> insertQuads = updateMod.getInsertQuads();
    
    // Initialize new rewriting instance
    CauseEffectRewriter rewriter = new CauseEffectRewriter(tripleStore.getOntTBox());
    // No free variables unless this update's delete part brings some
    setVarsInWhere(new ArrayList<Node>());

    // Rewrite the delete part of the update, if there is one
    if(deleteQuads != null && deleteQuads.size() != 0){

      // Construct triples from quads (graphs are ignored)
      List<Triple> deleteTriples = UtilFunctions.convertQuadToTriples(deleteQuads);

      // Convert list of triples into basic pattern
      BasicPattern bgpDelete = BasicPattern.wrap(deleteTriples);

      // Rewrite caus is invoked - return all resulting triples in a set
      Set<List<Triple>> rewDelete = rewriter.rewrite_caus(new OpBGP(bgpDelete));

      // Flatten the rewritings and turn blank nodes into variables
      List<Triple> rewDeletef = rewriter.blankNodesToVars(UtilFunctions.flatten(rewDelete));

      // Write delete part of Update
      strUpdate += "DELETE { " + UtilFunctions.createUpdate(rewDeletef);

      // This must run before the WHERE walk below, because visit(ElementGroup) reads the free
      // variables to decide which unions to add.
      setVarsInWhere(getFreeVariables(bgpDelete.getList(), rewDeletef));

    }

    // Insert triples are kept unchanged; as with the delete part, their graph names are dropped.
    if(insertQuads != null && insertQuads.size() != 0){

      // Construct triples from quads (graphs are ignored)
      List<Triple> insertTriples = UtilFunctions.convertQuadToTriples(insertQuads);

      strUpdate += "INSERT { " + UtilFunctions.createUpdate(insertTriples);

    }


    // Walk the where clause
    ElementWalker.walk(updateMod.getWherePattern(),this);

    // whereClause is assigned only in visit(ElementGroup). ElementWalker visits nested groups
    // before their parent, so the outermost group is visited last and its result is the one kept.
    strUpdate += "WHERE " + whereClause.toString();

    // This timing covers only the rewriting, not running the update or materializing.
    sw.stop();
    System.out.println(sw.getTime() + "ms needed for rewriting update.");

    System.out.println("Rewritten update:\n " + strUpdate);

    // Turn update string into update request
    UpdateRequest updateReq = UtilFunctions.createUpdate(strUpdate);

    // Execute Update over Triple Store
    Dataset ds = tripleStore.getDataset();
    // The update and the materialization run in one write transaction, so both are committed
    // together, or given up together if one throws.
    ds.begin(ReadWrite.WRITE);
    try {

      // Apply the update
      tripleStore.runUpdate(updateReq);

      // Materialize
      tripleStore.materialize();

      ds.commit();
    } finally {
      ds.end();
    }

  }

  private List<Triple> newDelRewTriples = null;

  public List<Triple> getNewDelRewTriples(){
    return newDelRewTriples;
  }

  /**
   * Get the variables that occur in the rewritten delete triples
   * but not in the original delete triples.
   *
   * @param deleteBGPs the set of triples from the Delete part of the update
   * @param rewDeleteBGPs the set of triples from the rewriting of the Delete part of the update
   *
   * @return freeVars
   *
   */
  private List<Node> getFreeVariables(List<Triple> deleteBGPs, List<Triple> rewDeleteBGPs){

    // Example: original delete { ?a :p ?b } and rewritten { ?a :p ?b . ?a :q ?c } give [?c].
    List<Node> freeVars = new ArrayList();

    // Get list of variables from delete triples
    List<Node> delVars = getVariables(deleteBGPs);
    // Get list of variables from rewritten delete triples
    List<Node> rewDelVars = getVariables(rewDeleteBGPs);

    for(Node var: rewDelVars){
      // Every occurrence is kept, so a variable that appears in several rewritten triples is
      // listed more than once.
      if(!delVars.contains(var)) freeVars.add(var);
    }

    return freeVars;
  }

  /**
   * Get all subject and object variables from a Set of triples
   *
   * @param triples the set of triples to get the variables from
   *
   * @return vars
   *
   */
  private List<Node> getVariables(List<Triple> triples){

    List<Node> vars = new ArrayList();
    for(Triple triple: triples){

      // Only subject and object positions are collected, so a variable that appears only as a
      // predicate is never reported.
      if(triple.getSubject().isVariable()) vars.add(triple.getSubject());
      if(triple.getObject().isVariable()) vars.add(triple.getObject());

    }

    return vars;
  }

  // Variable freeVars which keeps all free variables that are
  // in the rewritten delete but not in the original delete
  private List<Node> freeVars = new ArrayList();

  // Initialize whereClause which is an element group that
  // contains the group of all the triples in the WHERE clause
  private ElementGroup whereClause;

  /**
   * Get variables that will be included in the WHERE clause of the
   * rewritten Update
   *
   *
   * @return a list of variables that will be included in where clause
   *
   */
  public List<Node> getVarsInWhere(){
    return freeVars;
  }

  /**
   * Set the variables that will be included in the WHERE clause of the
   * rewritten Update
   *
   * @param freeVars The free variables existing in the BGPs of the rewritten
   *                 delete part
   *
   */
  public void setVarsInWhere(List<Node> freeVars){

    // Replaces the list rather than adding to it; the last call before the WHERE walk decides
    // which unions are added.
    this.freeVars = freeVars;

  }

  /**
   *
   * <p>main method for deletion semantics rewriting</p>
   *
   * @param args
   *
   * @throws IOException
   *
   */
  public static void main(String[] args) throws IOException {

    System.out.println("Running SemMat2c (rew delete + materialize ...");

    String storeArg = "";
    String updateArg = "";
    String ontologyArg = null;
    String ontologyTypeArg = null;

    // Arguments are the store location and the update file, optionally followed by an ontology and
    // its type.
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

      // The ontology is loaded only when exactly four arguments are given; with three, or more
      // than four, it is ignored.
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

    // Initialize rewriter
    UpdateSemanticsMat2c test = new UpdateSemanticsMat2c(ts);

    // Initialize StopWatch
    Stopwatch sw = new Stopwatch();
    // This timing covers rewriting, the update and materialization, but not reading the update
    // file.
    sw.start();

    // Rewrite Update
    test.executeSemanticsMat2c(update);

    sw.stop();
    System.out.println(sw.getTime() + "ms needed for update and materialization");

  }

  /**
   * Only ElementGroup is handled; every other element type is left unchanged.
   */
  @Override
  public void visit(ElementTriplesBlock etb){ }

  @Override
  public void visit(ElementPathBlock el) {}

  @Override
  public void visit(ElementFilter ef) {}

  @Override
  public void visit(ElementAssign ea) {}

  @Override
  public void visit(ElementBind el) {}

  @Override
  public void visit(ElementData ed) {}

  @Override
  public void visit(ElementUnion eu) {}

  @Override
  public void visit(ElementOptional eo) {}

  /**
   * Wraps the original group and, for each free variable, appends a union that binds that variable
   * in the subject, predicate or object position of some stored triple.
   */
  @Override
  public void visit(ElementGroup eg) {

    // We first hold all elements of the where clause
    // for later reconstruction
    ElementGroup orig = new ElementGroup();
    // The original group is nested as a single element rather than having its elements copied.
    orig.addElement(eg);

    // Build inner elements to be added to the where clause
    // of the Update's where clause
    ElementGroup innerGroupOfUnions = null;
    ElementGroup outerGroup = new ElementGroup();
    ElementUnion union = null;
    ElementTriplesBlock tripleBlock1 = null;
    ElementTriplesBlock tripleBlock2 = null;
    ElementTriplesBlock tripleBlock3 = null;

    // Make sure there are free variables here
    if ( getVarsInWhere().size() != 0 ) {
      List<Node> vars = getVarsInWhere();
      for(Node var: vars) {

        // Initialize BGPs
        innerGroupOfUnions = new ElementGroup();
        union = new ElementUnion();
        tripleBlock1 = new ElementTriplesBlock();
        tripleBlock2 = new ElementTriplesBlock();
        tripleBlock3 = new ElementTriplesBlock();

        // The same names ?xs, ?xp and ?xo are used for every free variable, so their bindings are
        // shared across all the unions.
        Node subjectVar = Var.createVariable("xs");
        Node predicateVar = Var.createVariable("xp");
        Node objectVar = Var.createVariable("xo");

        // Create triple [ ] p o
        Triple firstTriple = Triple.create(var,predicateVar,objectVar);

        // Create triple s [ ] o
        Triple secondTriple = Triple.create(subjectVar,var,objectVar);

        // Create triple s p [ ]
        Triple thirdTriple = Triple.create(subjectVar,predicateVar,var);

        tripleBlock1.addTriple(firstTriple);
        tripleBlock2.addTriple(secondTriple);
        tripleBlock3.addTriple(thirdTriple);

        // Add BGPs in the instantiated union container
        union.addElement(tripleBlock1);
        union.addElement(tripleBlock2);
        union.addElement(tripleBlock3);

        // Add union's triples
        innerGroupOfUnions.addElement(union);

        // Collect the group of each variable's union in one outer group
        outerGroup.addElement(innerGroupOfUnions);

      }

      // Appending the unions after the original pattern joins them with it, so every free variable
      // must also match some triple.
      orig.addElement(outerGroup);

    }

    // Add all the original elements and the newly computed unions
    // to the Update's where clause
    whereClause = orig;

  }

  @Override
  public void visit(ElementDataset ed) {}

  @Override
  public void visit(ElementNamedGraph eng) {}

  @Override
  public void visit(ElementExists ee) {}

  @Override
  public void visit(ElementNotExists ene) {}

  @Override
  public void visit(ElementMinus em) {}

  @Override
  public void visit(ElementService es) {}

  @Override
  public void visit(ElementSubQuery esq) {}

}
