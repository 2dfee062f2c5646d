/*
 * Rewrites one SPARQL DELETE/INSERT ... WHERE request using the ontology TBox and applies it to
 * the triple store. The CauseEffectRewriter expands the DELETE template, and the INSERT template
 * is copied unchanged. Variables that the expansion introduces are stored in freeVars. Walking the
 * WHERE pattern lets visit(ElementGroup) append, for each such variable, a union that binds it to
 * some term in the data, and leaves the result in whereClause. The assembled text is parsed again
 * and run, followed by reduce, in one write transaction, so freeVars must be set before the walk
 * and whereClause read only after it.
 */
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

public class UpdateSemanticsRed1 implements ElementVisitor {
	private TripleStore tripleStore;
	public UpdateSemanticsRed1(TripleStore tripleStore) {
		this.tripleStore = tripleStore;
	}
	
	
	public void executeSemanticsRed1(UpdateRequest update){
		Stopwatch sw = new Stopwatch();
		sw.start();
		String strUpdate = "";
		List<Update> updates = update.getOperations();
		// Only the first operation of the request is handled and any further ones are ignored; a
		// first operation that is not an UpdateModify throws ClassCastException here.
		UpdateModify updateMod = (UpdateModify) updates.get(0);
		List<Quad> deleteQuads = updateMod.getDeleteQuads();
		List<Quad> insertQuads = updateMod.getInsertQuads();
		CauseEffectRewriter rewriter = new CauseEffectRewriter(tripleStore.getOntTBox());
		// Nothing is kept from an earlier update.
		setVarsInWhere(new ArrayList<Node>());
		// With an empty or absent DELETE template no rewriting happens and freeVars stays empty,
		// so the WHERE pattern is used unaltered.
		if(deleteQuads != null && deleteQuads.size() != 0) {
			// template quads in the DELETE clause of the SPARQL Update request,
			// converted into triples (if it contains GRAPHs the algorithm will execute them as default)
			BasicPattern bgpDelete = BasicPattern.wrap(UtilFunctions.convertQuadToTriples(deleteQuads));
			Set<List<Triple>> rewDelete = rewriter.rewrite_caus(new OpBGP(bgpDelete));
			// rewrite_caus yields a set of triple lists; flatten merges them into one list, which
			// after blankNodesToVars feeds both the DELETE template and the free-variable search.
			List<Triple> rewDeletef = rewriter.blankNodesToVars(UtilFunctions.flatten(rewDelete));
			strUpdate += "DELETE { " + UtilFunctions.createUpdate(rewDeletef);
			// SPARQL Update skips a template triple whose variables are unbound in a solution, so
			// variables that appear only in the rewritten triples must be bound by the WHERE
			// clause; they are recorded here for visit(ElementGroup).
			setVarsInWhere(getFreeVariables(bgpDelete.getList(), rewDeletef));
		}
		if(insertQuads != null && insertQuads.size() != 0) {
			// insertTriples: list of template quads in the INSERT clause of the SPARQL Update request,
			// converted into triples (if it contains GRAPHs the algorithm will execute them as default)
			List<Triple> insertTriples = UtilFunctions.convertQuadToTriples(insertQuads);
			strUpdate += "INSERT { " + UtilFunctions.createUpdate(insertTriples);
		}
		// build the WHERE clause and add it to the already rewritten part.
		ElementWalker.walk(updateMod.getWherePattern(), this);
		// whereClause is filled in by visit(ElementGroup) during the walk above; each visited
		// group overwrites it, so the group visited last decides the WHERE text.
		strUpdate += "WHERE " + whereClause.toString();
		sw.stop();
		System.out.println(sw.getTime()+"ms needed for rewriting update.");

	    System.out.println("The rewritten update:\n" + strUpdate);
	    UpdateRequest updateReq = UtilFunctions.createUpdate(strUpdate);
	    Dataset ds = tripleStore.getDataset();
	    // Update and reduce share one write transaction: commit runs only if both return normally,
	    // otherwise end() in the finally block closes the transaction without committing.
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
		UpdateSemanticsRed1 test = new UpdateSemanticsRed1(ts);
		test.executeSemanticsRed1(update);
		sw.stop();		
		System.out.println(sw.getTime() + "ms needed for update and reduce");
						
	}
	
	/**
	 * Returns the subject and object variables of the rewritten triples that never occur in the
	 * original DELETE triples; predicate positions are not examined. Example: original [?x p o]
	 * and rewritten [?x p o, ?x q ?v, ?v r ?x] give [?v]. Repeats are not removed, so ?v found in
	 * two new triples would be listed twice and get two unions in visit(ElementGroup).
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
	private ElementGroup whereClause;
		
	public List<Node> getVarsInWhere() {
		return freeVars;
	}
	
	public void setVarsInWhere(List<Node> freeVars) {
		this.freeVars = freeVars;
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

	/**
	 * Wraps the visited group in a new group and, when free variables exist, appends one group per
	 * variable holding a three-way union, so every solution of the original pattern is joined with
	 * terms each variable can take.
	 */
	@Override
	public void visit(ElementGroup element) {
		ElementGroup orig = new ElementGroup();
		orig.addElement(element);
		if(getVarsInWhere().size() != 0) {
			ElementGroup innerGroupOfUnions = null;
			ElementGroup outerGroup = new ElementGroup();
			ElementUnion union = null;
			ElementTriplesBlock tripleBlock1 = null, tripleBlock2 = null, tripleBlock3 = null;
			List<Node> vars = getVarsInWhere();
			// Counter i gives each free variable its own helper variables ?A1/?B1, ?A2/?B2, and so
			// on, so the unions for different variables do not share bindings.
			int i = 1;
			// bind each free variable to subject, predicate or object of some triple
			for(Node var : vars) {
				innerGroupOfUnions = new ElementGroup();
				union = new ElementUnion();
				tripleBlock1 = new ElementTriplesBlock();
				tripleBlock2 = new ElementTriplesBlock();
				tripleBlock3 = new ElementTriplesBlock();
				Node firstVar = Var.createVariable("A"+i);
				Node secondVar = Var.createVariable("B"+i);
				// For the first free variable ?v this yields { ?v ?A1 ?B1 } UNION { ?A1 ?v ?B1 }
				// UNION { ?A1 ?B1 ?v }, matching ?v against any subject, predicate or object in
				// the store.
				Triple firstTriple = Triple.create(var, firstVar, secondVar);
				Triple secondTriple = Triple.create(firstVar, var, secondVar);
				Triple thirdTriple = Triple.create(firstVar, secondVar, var);
				
				tripleBlock1.addTriple(firstTriple);
				tripleBlock2.addTriple(secondTriple);
				tripleBlock3.addTriple(thirdTriple);
				
				union.addElement(tripleBlock1);
				union.addElement(tripleBlock2);
				union.addElement(tripleBlock3);
				innerGroupOfUnions.addElement(union);
				outerGroup.addElement(innerGroupOfUnions);
				i++;
			}
			orig.addElement(outerGroup);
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
