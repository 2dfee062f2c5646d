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
 * Rewrites one DELETE/INSERT/WHERE update against the store's TBox. DELETE triples are rewritten
 * by causality and INSERT triples by effect. The WHERE group is extended so that variables found
 * only in the rewritten DELETE template get bound. The class is its own ElementVisitor, and only
 * visit(ElementGroup) does any work.
 */
public class UpdateSemanticsMat2a implements ElementVisitor{

	private TripleStore tripleStore;
	
	/**
	 * These three are set only by rewriteSemMat2a. They stay null until it runs and keep the
	 * earlier values when a later update has no DELETE or INSERT part.
	 */
	private List<Triple> rewDelete; //the rewritten delete BGPs
	private List <Triple> rewInsert;
	private ElementGroup rewWhere;

	
	//Constructor
	public UpdateSemanticsMat2a (TripleStore tripleStore){
		this.tripleStore = tripleStore;
	}

	/**
	 * Method for rewriting  {DELETE; INSERT; WHERE }
	 * in the same fashion as in method executesemanticsMat 2a. 
	 * However no runupdate is done on the dataset, instead the updREquest gets returned.
	 * @param update
	 * @return UpdateRequest rewritten update
	 */
	public UpdateRequest rewriteSemMat2a (UpdateRequest update){
		//String variable to assemble the modify operation			
		String strUpdate = "";

		//Extract the Modify operation out of the UpdateRequest
		List<Update> updates = update.getOperations();
		// Only the first operation is rewritten. It must be a modify operation or the cast throws
		// ClassCastException, and an empty request throws IndexOutOfBoundsException.
		UpdateModify updateMod = (UpdateModify) updates.get(0);

		// extract delete, insert and where clause of the modify operation
		List<Quad> deleteQuads = updateMod.getDeleteQuads();
		// A null or empty list just leaves that template out of the rebuilt string. Blank nodes in
		// the rewritten DELETE triples become variables, since SPARQL 1.1 allows no blank nodes in
		// a DELETE template, while the INSERT triples keep theirs.
		List<Quad> insertQuads = updateMod.getInsertQuads();

		// Instantiate CauseEffectRewriter
		CauseEffectRewriter rewriter = new CauseEffectRewriter (tripleStore.getOntTBox());		
		// no free variables unless this update's DELETE part brings some
		setVarsInWhere(new ArrayList<Node>());

		//Only do for update queries containing delete statements
		if(deleteQuads != null && deleteQuads.size() != 0){
			// BasicPattern containing the delete triples
			BasicPattern bgpDelete = BasicPattern.wrap(UtilFunctions.convertQuadToTriples(deleteQuads));

			// Apply the causality rewriting step to the delete triples
			Set<List<Triple>> rewDelete = rewriter.rewrite_caus(new OpBGP (bgpDelete));

			//flatten and return the rewritten delete triples to Set of triples again
			List<Triple> rewDeletef = rewriter.blankNodesToVars((UtilFunctions.flatten(rewDelete)));
			//set the new delete triples as an instance variable
			this.rewDelete = rewDeletef;

			// build the delete template for the resulting update query
			strUpdate += ("DELETE { " + UtilFunctions.createUpdate(rewDeletef));

			//find all free variables in the Where clause
			setVarsInWhere(getFreeVariables(bgpDelete.getList(), rewDeletef));
		}	
		//Only do for update queries containing insert statements
		if(insertQuads != null && insertQuads.size() != 0){
			// BasicPattern containing the insert triples
			BasicPattern bgpInsert = BasicPattern.wrap(UtilFunctions.convertQuadToTriples(insertQuads));

			// Apply the effect rewriting step to the insert triples
			Set<List<Triple>> rewInsert = rewriter.rewrite_eff(new OpBGP (bgpInsert));

			//flatten and return the rewritten insert triples to Set of triples again
			List<Triple> rewInsertf = UtilFunctions.flatten(rewInsert);
			//set the new insert triples as an instance variable
			this.rewInsert = rewInsertf;

			// build insert template for the resulting update query
			strUpdate += ("INSERT { " + UtilFunctions.createUpdate(rewInsertf));
		}

		//update the Where pattern according to the free variables in the Where clause
		ElementWalker.walk(updateMod.getWherePattern(), this);
		//set the new where clause as an instance variable
		this.rewWhere = whereClause;

		// The walk must follow the DELETE branch, because visit(ElementGroup) reads the free
		// variables set there. Without a DELETE part, freeVars is empty. whereClause is only
		// assigned when the WHERE pattern contains a group.
		strUpdate += ("WHERE " + whereClause.toString());

		System.out.println("The rewritten update:\n "+strUpdate);
		UpdateRequest updateReq = UtilFunctions.createUpdate(strUpdate);
		return updateReq;
	}

	/**
	 * Method for enforcing update semantics with materialized triple store.
	 * DELETE and INSERT triples get rewritten according to their causal/effect
	 * relations. The WHERE clause gets extended with triple patterns binding the
	 * free variables of the rewritten delete pattern.
	 * @param update
	 */
	public void executeSemanticsMat2a (UpdateRequest update){
		//timer setup
		Stopwatch sw = new Stopwatch();
		sw.start();
		//String variable to assemble the modify operation			
		String strUpdate = "";

		//Extract the Modify operation out of the UpdateRequest
		List<Update> updates = update.getOperations();
		// Same precondition as in rewriteSemMat2a: the first operation must be a modify operation.
		UpdateModify updateMod = (UpdateModify) updates.get(0);

		// extract delete, insert and where clause of the modify operation
		List<Quad> deleteQuads = updateMod.getDeleteQuads();
		List<Quad> insertQuads = updateMod.getInsertQuads();

		// Instantiate CauseEffectRewriter
		CauseEffectRewriter rewriter = new CauseEffectRewriter (tripleStore.getOntTBox());		
		setVarsInWhere(new ArrayList<Node>());

		//Only do for update queries containing delete statements
		if(deleteQuads != null && deleteQuads.size() != 0){
			// BasicPattern containing the delete triples
			BasicPattern bgpDelete = BasicPattern.wrap(UtilFunctions.convertQuadToTriples(deleteQuads));

			// Apply the causality rewriting step to the delete triples
			Set<List<Triple>> rewDelete = rewriter.rewrite_caus(new OpBGP (bgpDelete));

			//flatten and return the rewritten delete triples to Set of triples again
			List<Triple> rewDeletef = rewriter.blankNodesToVars((UtilFunctions.flatten(rewDelete)));

			// build the delete template for the resulting update query
			strUpdate += ("DELETE { " + UtilFunctions.createUpdate(rewDeletef));

			//find all free variables in the Where clause
			setVarsInWhere(getFreeVariables(bgpDelete.getList(), rewDeletef));}
		//Only do for update queries containing insert statements
		if(insertQuads != null && insertQuads.size() != 0){
			// BasicPattern containing the insert triples
			BasicPattern bgpInsert = BasicPattern.wrap(UtilFunctions.convertQuadToTriples(insertQuads));

			// Apply the effect rewriting step to the insert triples
			Set<List<Triple>> rewInsert = rewriter.rewrite_eff(new OpBGP (bgpInsert));

			//flatten and return the rewritten insert triples to Set of triples again
			List<Triple> rewInsertf = UtilFunctions.flatten(rewInsert);

			// build insert template for the resulting update query
			strUpdate += ("INSERT { " + UtilFunctions.createUpdate(rewInsertf));
		}

		//update the Where pattern according to the free variables in the Where clause
		ElementWalker.walk(updateMod.getWherePattern(), this);

		strUpdate += ("WHERE " + whereClause.toString());
		//timer
		sw.stop();
		// This time covers only the rewriting; parsing and running the update below are not
		// counted.
		System.out.println(sw.getTime() + "ms needed for rewriting update.");

		System.out.println("The rewritten update:\n "+strUpdate);
		// Unlike rewriteSemMat2a, this stores no rewDelete, rewInsert or rewWhere, so the getters
		// still return values from an earlier rewrite.
		UpdateRequest updateReq = UtilFunctions.createUpdate(strUpdate);
		//Run the Rewritten update against the triple store
		Dataset ds = tripleStore.getDataset();
		// The rewritten update runs inside one write transaction on the store's dataset, committed
		// after runUpdate returns and ended, so given up, if it throws.
		ds.begin(ReadWrite.WRITE);
		try {
			tripleStore.runUpdate(updateReq);

			ds.commit();
		} finally {
			ds.end();
		}
	}


	/**
	 * Returns the variables in WHERE clause of rewritten delete triples
	 * that are not also in the original delete pattern.
	 * @param deleteBGPs
	 * @param rewDeleteBGPs
	 * @return List<Node> freeVars containing the free variables in the where clause
	 */
	private List<Node> getFreeVariables (List<Triple> deleteBGPs, List<Triple> rewDeleteBGPs){
		// Example: original ?x :p ?y rewritten into ?x :p ?y and ?z :q ?x gives [?z]. The order
		// follows the rewritten triples, and a variable is listed once per occurrence, so ?z in
		// two new triples appears twice.
		List<Node> freeVars = new ArrayList<Node>();

		//get variables in delete and rewirtten delete pattern
		List <Node> delVars = getVariables(deleteBGPs);
		List <Node> rewDelVars = getVariables(rewDeleteBGPs);

		//check which variables need to be bound in WHERE clause
		for (Node var : rewDelVars){
			if (!delVars.contains(var)){
				freeVars.add(var);
			}
		}

		return freeVars;
	}

	/**
	 * Extracts the variables of triples.
	 * @param triples
	 * @return List<Node>vars variables contained in triples
	 */
	private List <Node> getVariables (List<Triple> triples){
		// Only subjects and objects are collected, so a variable used only as a predicate is never
		// reported. Duplicates are kept.
		List<Node> vars = new ArrayList<Node>();

		for(Triple triple : triples){
			//if the subject is a variable, add to the variables list
			if (triple.getSubject().isVariable()) vars.add(triple.getSubject());
			//if the object is a variable, add to the variables list
			if (triple.getObject().isVariable()) vars.add(triple.getObject());
		}
		return vars;
	}

	//Instance variable for the free variables in the Where clause
	private List <Node> freeVars = new ArrayList <Node>();
	//Where clause built by visit(ElementGroup)
	private ElementGroup whereClause;
	/**
	 * Getter Method for the free variables in the where clause
	 * @return freeVars free variables in the Where clause
	 */
	public List<Node> getVarsInWhere(){
		// Returns the internal list itself, not a copy.
		return freeVars;
	}

	/**
	 * Setter Method for the free variables in the where clause
	 * @param freeVars free variables in the Where clause
	 */
	public void setVarsInWhere(List <Node> freeVars){
		this.freeVars = freeVars;
	}

	/**
	 * Main method for testing the rewriting algorithm.
	 * @param args
	 * @throws IOException
	 */
	public static void main (String [] args) throws IOException{
		TripleStore ts = new TripleStore ("./TDB/tdbMat26");
		ts.clear();
		ts.init("src/Ontologies/familyABox.ttl", "N3");
		ts.materialize();
		UpdateRequest update = UpdateFactory.create(UtilFunctions.readFile("src/Updates/lubm01.ru"));
		UpdateRequest update2 = UpdateFactory.create(UtilFunctions.readFile("src/Updates/lubm02.ru"));
		UpdateRequest update3 = UpdateFactory.create(UtilFunctions.readFile("src/Updates/lubm03.ru"));

		UpdateSemanticsMat2a test = new UpdateSemanticsMat2a(ts);
		
		//Execute Update and test for the running time
		Stopwatch sw = new Stopwatch();

		sw.start();
		test.executeSemanticsMat2a(update3);
		sw.stop();
		System.out.println(sw.getTime() + "ms needed for update");
	}

	@Override
	public void visit(ElementTriplesBlock el) {
	}

	@Override
	public void visit(ElementPathBlock el) {
	}

	@Override
	public void visit(ElementFilter el) {
	}

	@Override
	public void visit(ElementAssign el) {
	}

	@Override
	public void visit(ElementBind el) {
	}

	@Override
	public void visit(ElementData el) {
	}

	@Override
	public void visit(ElementUnion el) {
	}

	@Override
	public void visit(ElementOptional el) {
	}

	/**
	 * Enhances the original Element group with, for each free variable, a union of triple blocks
	 * binding that variable as subject, predicate or object.
	 */
	@Override
	public void visit(ElementGroup el) {
		// The original group is nested unchanged inside a new group, and the extra patterns are
		// joined after it.
		ElementGroup orig = new ElementGroup();
		orig.addElement(el);
		if (getVarsInWhere().size() != 0){
			ElementGroup innerGroupOfUnions = null;
			ElementGroup outerGroup = new ElementGroup();
			ElementUnion union = null;
			ElementTriplesBlock tripleBlock1 =null, tripleBlock2 =null, tripleBlock3 =null;

			List <Node> vars = getVarsInWhere();
			// i numbers the helper variables per free variable so each union gets its own pair.
			// Example: the first free ?z yields { ?z ?A1 ?B1 } UNION { ?A1 ?z ?B1 } UNION { ?A1
			// ?B1 ?z }, and the second uses ?A2 and ?B2. The union binds the variable to every
			// term occurring in any position of any triple.
			int i = 1;
			for(Node var : vars){
				//instantiate the union block
				innerGroupOfUnions = new ElementGroup();
				union = new ElementUnion();
				//instantiate the triple blocks, is needed because they ahve to contain different triples.
				tripleBlock1 = new ElementTriplesBlock();
				tripleBlock2 = new ElementTriplesBlock();
				tripleBlock3 = new ElementTriplesBlock();

				//Create suitable new Variables
				Node firstVar = Var.createVariable("A"+i);
				Node secondVar = Var.createVariable("B"+i);

				//instantiate the triples to be added to the where clause
				Triple firstTriple = Triple.create(var, firstVar, secondVar);
				Triple secondTriple = Triple.create(firstVar, var, secondVar);
				Triple thirdTriple = Triple.create(firstVar, secondVar, var);

				//add the triples to the different blocks
				tripleBlock1.addTriple(firstTriple);
				tripleBlock2.addTriple(secondTriple);
				tripleBlock3.addTriple(thirdTriple);

				//add them to the union structure
				union.addElement(tripleBlock1);
				union.addElement(tripleBlock2);
				union.addElement(tripleBlock3);
				innerGroupOfUnions.addElement(union);
				// Each free variable's union sits in its own group and these groups are joined, so
				// n free variables give the cross product of their bindings.
				outerGroup.addElement(innerGroupOfUnions);
				i++;
			}

			orig.addElement(outerGroup);
		}

		// Every group reached by the walk overwrites whereClause; the value kept is the one from
		// the last group visited.
		whereClause = orig;		
	}

	@Override
	public void visit(ElementDataset el) {
	}

	@Override
	public void visit(ElementNamedGraph el) {
	}

	@Override
	public void visit(ElementExists el) {
	}

	@Override
	public void visit(ElementNotExists el) {
	}

	@Override
	public void visit(ElementMinus el) {
	}

	@Override
	public void visit(ElementService el) {
	}

	@Override
	public void visit(ElementSubQuery el) {
	}
	
    /**
     * Returns the original delete pattern rewritten according to the causality rules.
     * @return List<Triple> rewritten delete pattern
     */
	public List<Triple> getRewDelete() {
		return rewDelete;
	}

	public void setRewDelete(List<Triple> rewDelete) {
		this.rewDelete = rewDelete;
	}

    /**
     * Returns the original insert pattern rewritten according to the effect rules.
     * @return List<Triple> rewritten insert pattern
     */
	public List<Triple> getRewInsert() {
		return rewInsert;
	}

	public void setRewInsert(List<Triple> rewInsert) {
		this.rewInsert = rewInsert;
	}

	public ElementGroup getRewWhere() {
		return rewWhere;
	}

	public void setRewWhere(ElementGroup rewWhere) {
		this.rewWhere = rewWhere;
	}

}
