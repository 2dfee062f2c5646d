package at.tuwien.dbai.rewriter;

import com.hp.hpl.jena.graph.Node;
import com.hp.hpl.jena.graph.Triple;
import com.hp.hpl.jena.query.Dataset;
import com.hp.hpl.jena.query.ReadWrite;
import com.hp.hpl.jena.sparql.algebra.op.OpBGP;
import com.hp.hpl.jena.sparql.core.BasicPattern;
import com.hp.hpl.jena.sparql.core.Quad;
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
 * Like UpdateSemanticsMat2a, but free variables are not bound to arbitrary terms. Instead, the new
 * triples of the rewritten DELETE template are added to WHERE as an OPTIONAL union. They bind the
 * variables where such triples exist and leave other solutions in place.
 */
public class UpdateSemanticsMat2b implements ElementVisitor{

	private TripleStore tripleStore;


	//Constructor
	public UpdateSemanticsMat2b (TripleStore tripleStore){
		this.tripleStore = tripleStore;
	}


	/**
	 * Method for enforcing update semantics with materialized triple store.
	 * DELETE and INSERT triples get rewritten according to their causal/effect
	 * relations. WHERE clause with OPTIONAL triples gets also rewritten according 
	 * to rewritten delete pattern.
	 * @param update
	 */
	public void executeSemanticsMat2b (UpdateRequest update){
		//timer setup
		Stopwatch sw = new Stopwatch();
		sw.start();

		//String variable to assemble the modify operation			
		String strUpdate = "";

		//Extract the Modify operation out of the UpdateRequest
		List<Update> updates = update.getOperations();
		// Only the first operation is rewritten, and it must be a modify operation or the cast
		// throws.
		UpdateModify updateMod = (UpdateModify) updates.get(0);

		// extract delete, insert and where clause of the modify operation
		List<Quad> deleteQuads = updateMod.getDeleteQuads();
		List<Quad> insertQuads = updateMod.getInsertQuads();

		// Instantiate CauseEffectRewriter
		CauseEffectRewriter rewriter = new CauseEffectRewriter (tripleStore.getOntTBox());		
		// Nothing is kept from an earlier update.
		setVarsInWhere(new ArrayList<Node>());
		newDelRewTriples = null;

		//Only do for update queries containing delete statements
		if(deleteQuads != null && deleteQuads.size() != 0){
			// Kept in its own variable so setNewTriples can compare the rewritten triples against
			// the original ones.
			List<Triple> deleteTriples = UtilFunctions.convertQuadToTriples(deleteQuads);

			// BasicPattern containing the delete triples
			BasicPattern bgpDelete = BasicPattern.wrap(deleteTriples);

			// Apply the causality rewriting step to the delete triples
			Set<List<Triple>> rewDelete = rewriter.rewrite_caus(new OpBGP (bgpDelete));

			//flatten and return the rewritten delete triples to Set of triples again
			List<Triple> rewDeletef = rewriter.blankNodesToVars(UtilFunctions.flatten(rewDelete));


			// build the delete template for the resulting update query
			strUpdate += ("DELETE { " + UtilFunctions.createUpdate(rewDeletef));

			//find all free variables in the Where clause
			setVarsInWhere(getFreeVariables(bgpDelete.getList(), rewDeletef));

			// Must run before the walk below, which reads newDelRewTriples.
			setNewTriples(rewDeletef, deleteTriples);
		}	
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
		// WHERE is only extended when there are both new delete triples and free variables;
		// otherwise the original group is used unchanged.
		strUpdate += ("WHERE " + whereClause.toString());

		//queryRewritingTime
		sw.stop();
		// This time covers only the rewriting, not the run below.
		System.out.println(sw.getTime() + "ms needed for rewriting update.");

		System.out.println("Rewritten update:\n "+strUpdate);
		UpdateRequest updateReq = UtilFunctions.createUpdate(strUpdate);

		//Run the Rewritten update against the triple store
		Dataset ds = tripleStore.getDataset();
		// The rewritten update runs in one write transaction, committed after runUpdate returns and
		// ended, so given up, if it throws.
		ds.begin(ReadWrite.WRITE);
		try {
			tripleStore.runUpdate(updateReq);

			ds.commit();
		} finally {
			ds.end();
		}
	}

	/**
	 * Stays null until a new triple is found, and visit(ElementGroup) treats null as none. Each
	 * call of executeSemanticsMat2b starts it anew.
	 */
	private List <Triple> newDelRewTriples = null; // includes all rewritten delete triples that occur after the rewriting step and not a part of the deleteTriple List <Triple> deleteTriples

    /**
     * Returns the rewritten delete triples that are not part of the original delete pattern.
     * @return List of new rewritten delete triples
     */
	public List<Triple> getNewDelRewTriples() {
		return newDelRewTriples;
	}

	/**
	 * Called in the methode executeSemanticsMat2b, so that "instance variable" newDelRewTriples gets the correct values.
	 * @param rewDeletef
	 * @param originalDel
	 */
	private void setNewTriples(List<Triple> rewDeletef, List<Triple> originalDel){
		// Comparison uses Triple equality, so a rewritten triple that differs from an original
		// only in variable names counts as new. Duplicates in rewDeletef are each added.
		for(Triple rewTriple : rewDeletef){
			if(!originalDel.contains(rewTriple)){
				if(newDelRewTriples == null){
					newDelRewTriples = new ArrayList <Triple> ();
					newDelRewTriples.add(rewTriple);
				} else newDelRewTriples.add(rewTriple);
			}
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
		// Variables of the rewritten DELETE triples absent from the original ones, in rewritten
		// order, once per occurrence.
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
	 * Extracts the variables of a List of triples.
	 * @param triples
	 * @return List<Node>vars variables contained in triples
	 */
	private List <Node> getVariables (List<Triple> triples){
		// Only subjects and objects are collected; duplicates are kept.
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
		TripleStore ts = new TripleStore ("./TDB/tdbMat22");
		ts.init("src/Ontologies/universityRDFS.owl", "RDF/XML");
		ts.materialize();
		UpdateRequest update = UpdateFactory.create(UtilFunctions.readFile("src/Updates/lubm01a.ru"));

		UpdateSemanticsMat2b test = new UpdateSemanticsMat2b(ts);

		//Execute Update and test for the running time
		Stopwatch sw = new Stopwatch();

		sw.start();
		test.executeSemanticsMat2b(update);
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
	 * Enhances the original Element group with an OPTIONAL union of triple blocks,
	 * one for each new rewritten delete triple.
	 */
	@Override
	public void visit(ElementGroup el) {
		// The original group is nested unchanged inside a new group.
		ElementGroup orig = new ElementGroup();
		orig.addElement(el);
		// Example: with new triples t1 and t2 the result is { orig OPTIONAL { { t1 } UNION { t2 }
		// } }.
		if(getNewDelRewTriples() != null){
			// With no free variables the new triples are not added, even when some exist.
			if (getVarsInWhere().size() != 0){
				ElementGroup outerGroup = new ElementGroup();
				ElementUnion union = null;
				ElementTriplesBlock tripleBlock = null;
				union = new ElementUnion();
				for (Triple triple : getNewDelRewTriples()){
					tripleBlock = new ElementTriplesBlock();
					tripleBlock.addTriple(triple);
					union.addElement(tripleBlock);
				}
				outerGroup.addElement(union);
				ElementOptional elemOptional = new ElementOptional (outerGroup);
				orig.addElement(elemOptional);
	
			}
		} 
		// Every group reached by the walk overwrites whereClause; the last one visited is kept.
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
}
