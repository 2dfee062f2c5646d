/*
 * Rewrites one DELETE/INSERT…WHERE update so that it can run on a materialized store. The delete
 * triples are expanded into their causes and the insert triples into their effects through
 * CauseEffectRewriter. For each inserted rdf:type triple, the classes returned by
 * getDifferentFromAxioms produce conflicting type triples, and their causes are added to the
 * deletes. The class implements ElementVisitor only to rebuild the WHERE group, adding OPTIONAL
 * patterns for delete variables that the inserts do not bind. rewDeletef and freeVars are filled
 * during rewriteSemMat2Brave before the walk reads them.
 */
package at.tuwien.dbai.rewriter.incons;

import at.tuwien.dbai.rewriter.CauseEffectRewriter;
import at.tuwien.dbai.rewriter.Stopwatch;
import at.tuwien.dbai.rewriter.TripleStore;
import at.tuwien.dbai.rewriter.UtilFunctions;

import com.hp.hpl.jena.graph.Node;
import com.hp.hpl.jena.graph.NodeFactory;
import com.hp.hpl.jena.graph.Triple;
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

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.io.FileUtils;

public class BraveSemantics implements ElementVisitor{
	
	private TripleStore tripleStore;
	private ElementGroup whereClause;
	/**
	 * Delete triples after rewriting; this field is never cleared, so a second call on the same
	 * instance keeps the earlier deletes.
	 */
	private List<Triple> rewDeletef = new ArrayList<Triple>();
	
	public BraveSemantics(TripleStore tripleStore) {
		this.tripleStore = tripleStore;
	}
	
	public UpdateRequest rewriteSemMat2Brave(UpdateRequest update){
		String strUpdate = "";
		List<Update> updates = update.getOperations();
		// Only the first operation is rewritten, and it has to be an UpdateModify or the cast
		// throws ClassCastException.
		UpdateModify updateMod = (UpdateModify) updates.get(0);
		List<Quad> deleteQuads = updateMod.getDeleteQuads();
		List<Quad> insertQuads = updateMod.getInsertQuads();
		CauseEffectRewriter rewriter = new CauseEffectRewriter(tripleStore.getOntTBox());

		// When there are no deletes, this step is skipped and rewDeletef receives only the
		// conflict deletes added below.
		if (deleteQuads != null && !(deleteQuads.size() == 0)) {
			BasicPattern bgpDelete = BasicPattern.wrap(UtilFunctions.convertQuadToTriples(deleteQuads));
			Set<List<Triple>> rewDelete = rewriter.rewrite_caus(new OpBGP(bgpDelete));
			rewDeletef = rewriter.blankNodesToVars(UtilFunctions.flatten(rewDelete));			
		}
		
		BasicPattern bgpInsert = BasicPattern.wrap(UtilFunctions.convertQuadToTriples(insertQuads));
		List<Triple> rewInsert = UtilFunctions.flatten(rewriter.rewrite_eff(new OpBGP(bgpInsert)));

		//Find all the inconsistent updates and add them to deletes
		tripleStore.getOntTBox().niClosure();		
		for (Triple insTriple : rewInsert){
			// Inserting (?x rdf:type A), where B is returned for A, builds (?x rdf:type B) and
			// adds its causes to the deletes. getURI requires the object to be a URI node.
			if (insTriple.predicateMatches(NodeFactory.createURI("http://www.w3.org/1999/02/22-rdf-syntax-ns#type"))){
				Node tClass = insTriple.getObject();
				Set<String> diffFrom = tripleStore.getOntTBox().getDifferentFromAxioms(tClass.getURI());
				for(String diffClass:diffFrom){
					Triple newTriple = Triple.create(insTriple.getSubject(), insTriple.getPredicate(), NodeFactory.createURI(diffClass));
					if (!rewDeletef.contains(newTriple)){
						List<Triple> list = new ArrayList<Triple>();
						list.add(newTriple);
						
						List<Triple> newList = rewriter.blankNodesToVars(UtilFunctions.flatten(rewriter.rewrite_caus(new OpBGP(BasicPattern.wrap(list)))));
						rewDeletef.addAll(newList);
					}	
				}			
			}
		}


		// setVarsInWhere has to run before the walk, because visit(ElementGroup) reads freeVars to
		// decide which OPTIONAL blocks to add.
		strUpdate += "DELETE { " + UtilFunctions.createUpdate(rewDeletef);
		setVarsInWhere(getFreeVariables(rewInsert, rewDeletef));
		strUpdate += "INSERT { " + UtilFunctions.createUpdate(rewInsert);		
		ElementWalker.walk(updateMod.getWherePattern(), this);
		strUpdate += "WHERE " + whereClause.toString();
		return UtilFunctions.createUpdate(strUpdate);
	}
	
	/**
	 * Returns the delete variables that do not appear in the inserts, without duplicates. With
	 * deletes (?x type B), (?x p ?y) and insert (?x type A), the result is [?y].
	 */
	private List<Node> getFreeVariables(List<Triple> insertBGPs,
			List<Triple> rewDeleteBGPs) {
		List<Node> freeVars = new ArrayList<Node>();
		List<Node> insVars = getVariables(insertBGPs);
		List<Node> rewDelVars = getVariables(rewDeleteBGPs);
		for(Node var:rewDelVars)
		{
			if ((!insVars.contains(var) && (!freeVars.contains(var))))
			{
				freeVars.add(var);
			}
		}
		return freeVars;
	}
	
	/**
	 * Only subjects and objects are collected, so predicate variables are ignored; duplicates are
	 * kept.
	 */
	private List<Node> getVariables(List<Triple> triples) {
		List<Node> vars = new ArrayList<Node>();
		for (Triple triple : triples) {
			if (triple.getSubject().isVariable()) {
				vars.add(triple.getSubject());
			}
			if (triple.getObject().isVariable()) {
				vars.add(triple.getObject());
			}
		}
		return vars;
	}
	
	private Set<Node> freeVars = new HashSet<Node>();

	public Set<Node> getVarsInWhere() {
		return freeVars;
	}

	public void setVarsInWhere(Collection<Node> freeVars) {
		this.freeVars = new HashSet<Node>(freeVars);
	}
	
	public void visit(ElementTriplesBlock arg0) {}

	public void visit(ElementPathBlock arg0) {}

	public void visit(ElementFilter arg0) {}

	public void visit(ElementAssign arg0) {}

	public void visit(ElementBind arg0) {}

	public void visit(ElementData arg0) {}

	public void visit(ElementUnion arg0) {}

	public void visit(ElementOptional arg0) {}

	/**
	 * The original group is nested inside a new one, followed by one OPTIONAL per delete triple
	 * whose subject or object is a free variable. This lets those variables be bound where data
	 * matches without filtering out solutions where it does not. ElementWalker visits child groups
	 * before their parent, so the last assignment to whereClause, which is the one that sticks,
	 * comes from the outermost group.
	 */
	public void visit(ElementGroup arg0) {
		ElementGroup orig = new ElementGroup();
		orig.addElement(arg0);
		for (Triple triple : rewDeletef) {
			Node subj = triple.getSubject();
			Node obj = triple.getObject();
			if ((subj.isVariable() && freeVars.contains(subj)) || 
					(obj.isVariable() && freeVars.contains(obj))) {
					ElementTriplesBlock tripleBlock = new ElementTriplesBlock();
					tripleBlock.addTriple(triple);
					ElementOptional elemOptional = new ElementOptional(tripleBlock);
					orig.addElement(elemOptional);
				}
		}
		whereClause = orig;
	}

	public void visit(ElementDataset arg0) {}

	public void visit(ElementNamedGraph arg0) {}

	public void visit(ElementExists arg0) {}

	public void visit(ElementNotExists arg0) {}

	public void visit(ElementMinus arg0) {}

	public void visit(ElementService arg0) {}

	public void visit(ElementSubQuery arg0) {}

	/**
	 * Starts from a freshly deleted TDB directory. For each of the seven update files, it
	 * initializes and materializes the store, rewrites the update, runs it and prints the
	 * rewritten text and the time taken.
	 */
	public static void main(String[] args) throws IOException {
		FileUtils.deleteDirectory(new File("./TDB/tdbMat1"));
		TripleStore ts = new TripleStore("./TDB/tdbMat1");
		for (int i = 1; i <= 7; i++) {
			System.out.println(" i = " + i);
			ts.init("src/Ontologies/UniversitiesInc0-4.owl","RDF/XML");
			ts.materialize();

			UpdateRequest update = UpdateFactory.create(UtilFunctions.readFile("src/Updates/lubmUpdateInc" + i + ".ru"));

			Stopwatch sw = new Stopwatch();
			sw.start();
			
			BraveSemantics test = new BraveSemantics(ts);
			UpdateRequest rewUpdate = test.rewriteSemMat2Brave(update);
			System.out.println(rewUpdate.toString());
			// The rewritten update runs inside a TDB write transaction and is committed before
			// end() releases it.
			ts.getDataset().begin(ReadWrite.WRITE);
			ts.runUpdate(rewUpdate);
			ts.getDataset().commit();
			ts.getDataset().end();
			sw.stop();
			System.out.println(sw.getTime() + "ms needed for executing the update");
		}
	}	
}
