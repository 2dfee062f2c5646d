/*
 * Rewrites one SPARQL DELETE/INSERT ... WHERE request using the ontology TBox and applies it to
 * the triple store. The CauseEffectRewriter expands the DELETE template, and the INSERT template
 * is copied unchanged. The variables the expansion introduces go to freeVars, and the rewritten
 * triples absent from the original template go to newDelRewTriples. Walking the WHERE pattern lets
 * visit(ElementGroup) append those triples as an OPTIONAL union, leaving the result in
 * whereClause. The text is parsed again and run, followed by reduce, in one write transaction, so
 * both fields must be set before the walk.
 */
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

public class UpdateSemanticsRed1b implements ElementVisitor {
	private TripleStore tripleStore;
	public UpdateSemanticsRed1b(TripleStore tripleStore) {
		this.tripleStore = tripleStore;
	}
	
	
	public void executeSemanticsRed1b(UpdateRequest update){
		Stopwatch sw = new Stopwatch();
		sw.start();
		String strUpdate = "";
		List<Update> updates = update.getOperations();
		// Only the first operation is handled; one that is not an UpdateModify throws
		// ClassCastException.
		UpdateModify updateMod = (UpdateModify) updates.get(0);
		List<Quad> deleteQuads = updateMod.getDeleteQuads();
		List<Quad> insertQuads = updateMod.getInsertQuads();
		CauseEffectRewriter rewriter = new CauseEffectRewriter(tripleStore.getOntTBox());
		// Nothing is kept from an earlier update.
		setVarsInWhere(new ArrayList<Node>());
		// Reset together with freeVars so that triples from an earlier request are not appended
		// again; setNewTriples only adds to an existing list.
		newDelRewTriples = null;
		if(deleteQuads != null && deleteQuads.size() != 0) {
			// deleteTriples: list of template quads in the DELETE clause of the SPARQL Update request,
			// converted into triples (if it contains GRAPHs the algorithm will execute them as default)
			List<Triple> deleteTriples = UtilFunctions.convertQuadToTriples(deleteQuads);
			BasicPattern bgpDelete = BasicPattern.wrap(deleteTriples);
			Set<List<Triple>> rewDelete = rewriter.rewrite_caus(new OpBGP(bgpDelete));
			List<Triple> rewDeletef = rewriter.blankNodesToVars(UtilFunctions.flatten(rewDelete));
			strUpdate += "DELETE { " + UtilFunctions.createUpdate(rewDeletef);
			// SPARQL Update skips a template triple whose variables are unbound in a solution, so
			// the variables only the rewriting introduces are recorded for the WHERE clause.
			setVarsInWhere(getFreeVariables(bgpDelete.getList(), rewDeletef));
			setNewTriples(rewDeletef, deleteTriples);
		}
		if(insertQuads != null && insertQuads.size() != 0) {
			// insertTriples: list of template quads in the INSERT clause of the SPARQL Update request,
			// converted into triples (if it contains GRAPHs the algorithm will execute them as default)
			List<Triple> insertTriples = UtilFunctions.convertQuadToTriples(insertQuads);
			strUpdate += "INSERT { " + UtilFunctions.createUpdate(insertTriples);
		}
		// build the WHERE clause and add it to the already rewritten part.
		ElementWalker.walk(updateMod.getWherePattern(), this);
		// whereClause is set by visit(ElementGroup) during the walk; each visited group overwrites
		// it, so the group visited last decides the WHERE text.
		strUpdate += "WHERE " + whereClause.toString();
		sw.stop();
		System.out.println(sw.getTime()+"ms needed for rewriting update.");

	    System.out.println("The rewritten update:\n" + strUpdate);
	    UpdateRequest updateReq = UtilFunctions.createUpdate(strUpdate);
	    Dataset ds = tripleStore.getDataset();
	    // Commit happens only if both the update and reduce return normally; otherwise end() in
	    // the finally block closes the transaction uncommitted.
	    ds.begin(ReadWrite.WRITE);
	    try {
			tripleStore.runUpdate(updateReq);
			tripleStore.reduce();
			ds.commit();
	    } finally {
			ds.end();
	    }
	}
	
	public static void main(String[] args) throws IOException {
		System.out.println("Running SemRed1 (rew del + ins + reduce) ...");
		TripleStore ts = new TripleStore("./TDB/tdbReduce");
		ts.init("src/Ontologies/universityRDFS.owl", "RDF/XML");

		UpdateRequest update = UpdateFactory.create(UtilFunctions.readFile("src/Updates/lubm01a.ru"));
		Stopwatch sw = new Stopwatch();
		sw.start();
		UpdateSemanticsRed1b test = new UpdateSemanticsRed1b(ts);
		test.executeSemanticsRed1b(update);
		sw.stop();		
		System.out.println(sw.getTime() + "ms needed for update and reduce");
						
	}
	
	/**
	 * Collects the subject and object variables of the rewritten triples that are absent from the
	 * original DELETE triples, keeping repeats. Example: original [?x p o] and rewritten [?x p o,
	 * ?x q ?v] give [?v].
	 */
	private List<Node> getFreeVariables(List<Triple> deleteBGPs, List<Triple> rewDeleteBGPs) {
		List<Node> freeVars = new ArrayList<Node>();
		List<Node> delVars = getVariables(deleteBGPs);
		List<Node> rewDelVars = getVariables(rewDeleteBGPs);
		for(Node var : rewDelVars)
			if(!delVars.contains(var))
				freeVars.add(var);
		return freeVars;
	}
	
	private List<Node> getVariables(List<Triple> triples) {
		List<Node> vars = new ArrayList<Node>();
		for(Triple triple : triples) {
			if(triple.getSubject().isVariable())
				vars.add(triple.getSubject());
			if(triple.getObject().isVariable())
				vars.add(triple.getObject());
		}
		return vars;
	}
	
	private List<Node> freeVars = new ArrayList<Node>();
		
	public List<Node> getVarsInWhere() {
		return freeVars;
	}
	
	public void setVarsInWhere(List<Node> freeVars) {
		this.freeVars = freeVars;
	}	
	/**
	 * Rewritten delete triples not found in the original DELETE template; null when there are
	 * none, and reset for each request.
	 */
	private List<Triple> newDelRewTriples = null;
	private ElementGroup whereClause;
	
	public List<Triple> getNewDelRewTriples() {
		return newDelRewTriples;
	}
	
	// collects the rewritten delete triples that are not part of the original DELETE clause
	private void setNewTriples(List<Triple> rewDeletef, List<Triple> deleteTriples) {
		// Keeps the order of rewDeletef and keeps duplicates; if every rewritten triple already
		// occurs in deleteTriples, the field stays null. Example: deleteTriples [T1] and
		// rewDeletef [T1, T2, T2] give [T2, T2].
		for(Triple rewTriple : rewDeletef) {
			if(!deleteTriples.contains(rewTriple))
				if(newDelRewTriples == null) {
					newDelRewTriples = new ArrayList<Triple>();
					newDelRewTriples.add(rewTriple);
				}
				else
					newDelRewTriples.add(rewTriple);
				
		}
	}
	
	@Override
	public void visit(ElementTriplesBlock element) {
	}

	@Override
	public void visit(ElementPathBlock element) {
	}

	@Override
	public void visit(ElementFilter element) {
	}

	@Override
	public void visit(ElementAssign element) {
	}

	@Override
	public void visit(ElementBind element) {
	}

	@Override
	public void visit(ElementData element) {
	}

	@Override
	public void visit(ElementUnion element) {
	}

	@Override
	public void visit(ElementOptional element) {
	}

	@Override
	public void visit(ElementGroup element) {
		ElementGroup orig = new ElementGroup();
		orig.addElement(element);
		// The free-variable list only decides whether anything is appended, while the patterns
		// come from newDelRewTriples. That list is non-null here because a triple holding a free
		// variable cannot equal an original DELETE triple, whose variables would all be in the
		// original set.
		if(getVarsInWhere().size() != 0) {
			ElementGroup outerGroup = new ElementGroup();
			ElementUnion union = null;
			ElementTriplesBlock tripleBlock = null;
			union = new ElementUnion();
			// Each new triple becomes its own union branch, so [T2, T3] gives { T2 } UNION { T3 },
			// and a single triple gives a one-branch union.
			for(Triple triple : getNewDelRewTriples()) {	
				tripleBlock = new ElementTriplesBlock();			
				tripleBlock.addTriple(triple);
				union.addElement(tripleBlock);
			}
			outerGroup.addElement(union);
			// OPTIONAL keeps every solution of the original pattern even when no branch matches; a
			// matching branch binds the free variables, and a DELETE template triple whose
			// variables stay unbound is skipped.
			ElementOptional elemOptional = new ElementOptional(outerGroup);
			orig.addElement(elemOptional);
		}
		whereClause = orig;		
	}

	@Override
	public void visit(ElementDataset element) {
	}

	@Override
	public void visit(ElementNamedGraph element) {
	}

	@Override
	public void visit(ElementExists element) {
	}

	@Override
	public void visit(ElementNotExists element) {
	}

	@Override
	public void visit(ElementMinus element) {
	}

	@Override
	public void visit(ElementService element) {
	}

	@Override
	public void visit(ElementSubQuery element) {
	}

}
