/*
 * Rewrites a single DELETE/INSERT/WHERE update against the triple store's TBox and guards it with
 * filters built from pairs of inserted type assertions. rewriteSafe expands the delete template
 * with rewrite_caus and the insert template with rewrite_eff. For each pair of inserted rdf:type
 * triples whose classes pairOfDisjointness links, it runs the nested Substitute visitor over the
 * where pattern to build a FILTER NOT EXISTS clause. The rewritten templates, the where pattern
 * and these filters are joined into update text and turned back into an UpdateRequest. main shows
 * the call order: build and materialize the store, rewrite, then run the result inside a write
 * transaction.
 */
package at.tuwien.dbai.rewriter.incons;

import at.tuwien.dbai.rewriter.CauseEffectRewriter;
import at.tuwien.dbai.rewriter.TripleStore;
import at.tuwien.dbai.rewriter.UtilFunctions;

import com.hp.hpl.jena.graph.Node;
import com.hp.hpl.jena.graph.NodeFactory;
import com.hp.hpl.jena.graph.Triple;
import com.hp.hpl.jena.query.ReadWrite;
import com.hp.hpl.jena.sparql.algebra.op.OpBGP;
import com.hp.hpl.jena.sparql.core.BasicPattern;
import com.hp.hpl.jena.sparql.core.Quad;
import com.hp.hpl.jena.sparql.core.TriplePath;
import com.hp.hpl.jena.sparql.graph.NodeTransform;
import com.hp.hpl.jena.sparql.graph.NodeTransformLib;
import com.hp.hpl.jena.sparql.modify.request.UpdateModify;
import com.hp.hpl.jena.sparql.syntax.Element;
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
import com.hp.hpl.jena.update.Update;
import com.hp.hpl.jena.update.UpdateFactory;
import com.hp.hpl.jena.update.UpdateRequest;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.io.FileUtils;

public class SafeRewriting {

	/**
	 * The store's TBox both drives the cause/effect rewriter and answers the class pair test in
	 * pairOfDisjointness.
	 */
	private TripleStore tripleStore;

	public SafeRewriting(TripleStore tripleStore) {
		this.tripleStore = tripleStore;
	}

	/**
	 * Expect an update of the form:
	 * DELETE { ... } INSERT { ... } WHERE { ... }
	 */
	public UpdateRequest rewriteSafe(UpdateRequest update) {

		// Collects only the filter text at first; after the loop that text moves to filters and
		// this variable is reused for the whole update.
		String strUpdate = "";

		/* Rewrite delete/insert */
		List<Update> updates = update.getOperations();
		// Only the first operation is read, and it must be an UpdateModify or the cast throws
		// ClassCastException; any further operations in the request are not carried into the
		// result.
		UpdateModify updateMod = (UpdateModify) updates.get(0);

		List<Quad> deleteQuads = updateMod.getDeleteQuads();
		List<Quad> insertQuads = updateMod.getInsertQuads();

		CauseEffectRewriter rewriter = new CauseEffectRewriter(
				this.tripleStore.getOntTBox());

		// The delete template goes through rewrite_caus, its set of triple lists is flattened into
		// one list, and blank nodes become variables, since SPARQL Update does not allow blank
		// nodes in a DELETE template.
		BasicPattern bgpDelete = BasicPattern.wrap(UtilFunctions.convertQuadToTriples(deleteQuads));
		Set<List<Triple>> rewDelete = rewriter.rewrite_caus(new OpBGP(bgpDelete));
		List<Triple> rewDeletef = rewriter.blankNodesToVars(UtilFunctions.flatten(rewDelete));

		// The insert template goes through rewrite_eff and is flattened with blank nodes kept; the
		// filter loop below reads this expanded list, so rdf:type triples added by the rewriting
		// also take part.
		BasicPattern bgpInsert = BasicPattern.wrap(UtilFunctions.convertQuadToTriples(insertQuads));
		List<Triple> rewInsert = UtilFunctions.flatten(rewriter.rewrite_eff(new OpBGP(bgpInsert)));

		/* Build negated filters from the where pattern. */

		for(Triple insTriple : rewInsert) {
			// If insTriple is type assertion
			if (insTriple.predicateMatches(NodeFactory.createURI("http://www.w3.org/1999/02/22-rdf-syntax-ns#type"))) {
				// Every ordered pair is tried, including a triple paired with itself, so a class
				// pair listed in both directions yields filters for each order.
				for(Triple insTriple2 : rewInsert) {
					// If insTriple2 is a type assertion disjoint with insTriple
					if (insTriple2.predicateMatches(NodeFactory.createURI("http://www.w3.org/1999/02/22-rdf-syntax-ns#type")) &&
						 pairOfDisjointness(insTriple.getObject().toString(), insTriple2.getObject().toString())) {
						if (insTriple.getSubject().isVariable()) {
							// With ?x a A and ?y a B inserted and B listed for A, s1 puts ?y
							// wherever ?x is subject or object in the where pattern, so the filter
							// drops any solution under which the pattern also matches with ?y in
							// ?x's place.
							Substitute s1 = new Substitute(insTriple.getSubject().toString(), insTriple2.getSubject());
							// The visitor builds new elements into s1.output instead of editing
							// the where pattern, so the same pattern still feeds s2 and the final
							// WHERE clause.
							updateMod.getWherePattern().visit(s1);
							strUpdate += "FILTER NOT EXISTS {"+s1.output+"}";
							// A constant second subject renames nothing, so its filter would drop every
							// solution; s1 already puts that constant in the first subject's place.
							if (insTriple2.getSubject().isVariable()) {
								Substitute s2 = new Substitute(insTriple2.getSubject().toString(), insTriple.getSubject());
								updateMod.getWherePattern().visit(s2);
								strUpdate += " . FILTER NOT EXISTS {"+s2.output+"}";
							}
						}
						else {
							// Two constants clash only when they are the same individual.
							if (insTriple2.getSubject().isVariable() || insTriple2.getSubject().equals(insTriple.getSubject())) {
								// Here the first subject is a constant, so only the second subject
								// is replaced, by that constant.
								Substitute s2 = new Substitute(insTriple2.getSubject().toString(), insTriple.getSubject());
								updateMod.getWherePattern().visit(s2);
								strUpdate += "FILTER NOT EXISTS {"+s2.output+"}";
							}
						}
					}
				}
			}
		}

		// The filter text is saved before strUpdate is overwritten with the DELETE clause.
		String filters = strUpdate;
		strUpdate = "DELETE { " +UtilFunctions.createUpdate(rewDeletef);
		strUpdate += "INSERT { " +UtilFunctions.createUpdate(rewInsert);

        // The where pattern's string form is followed by the filters, and both sit inside one more
        // pair of braces, so each filter applies to the whole pattern.
        strUpdate += "WHERE {"+updateMod.getWherePattern()+filters+"\n}";

        // The final update text is printed to standard output on every call.
        System.out.println(strUpdate);

		// This String overload of UtilFunctions.createUpdate receives the finished text, while the
		// list overload above built the two templates.
		return UtilFunctions.createUpdate(strUpdate);
	}

	public static void main(String[] args)
			throws IOException {

		// Create a new triple store and materialize it.
		FileUtils.deleteDirectory(new File("./TDB/tdbMat1"));
		TripleStore ts = new TripleStore("./TDB/tdbMat1");
		// The Turtle data file is read with the N3 reader, whose syntax covers Turtle.
		ts.init("src/Ontologies/ABoxInc2.ttl", "N3");
		ts.materialize();

		// Retrieve the Update
		UpdateRequest update = UpdateFactory.create(UtilFunctions.readFile("src/Updates/updateInc.ru"));
		SafeRewriting test =  new SafeRewriting(ts);
		UpdateRequest rewUpdate = test.rewriteSafe(update);
		// The rewritten update runs inside a write transaction that is committed and then ended,
		// which releases the transaction.
		ts.getDataset().begin(ReadWrite.WRITE);
		ts.runUpdate(rewUpdate);
		ts.getDataset().commit();
		ts.getDataset().end();
	}

	/**
	 * Returns true only when classQ is among the classes that the TBox's getDifferentFromAxioms
	 * lists for classP, compared as strings, and false on an empty set; the test is directional,
	 * so it is symmetric only if the axioms are.
	 */
	private boolean pairOfDisjointness (String classP, String classQ){
		Set<String> diffClasses = this.tripleStore.getOntTBox().getDifferentFromAxioms(classP);
		for (String diffClass : diffClasses) {
			if (diffClass.equals(classQ)) return true;
		}
		return false;
	}

	/**
	 * Replaces var by substitute, a variable or a constant, wherever it is the subject or object of
	 * a triple pattern, and in filters and bindings. A variable at the other end of that triple
	 * gets a fresh name, so it does not join with the rest of the pattern.
	 */
	static class Substitute implements ElementVisitor {
	    /**
	     * Holds the element rebuilt by the latest visit; container visits read it right after
	     * visiting each child, so it is valid only straight after a visit call.
	     */
	    Element		output = null;

	    /**
	     * Remembers the fresh name given to each original variable, so every occurrence of one
	     * variable gets the same new name within one Substitute.
	     */
	    HashMap<String,String> freshNames = new HashMap<String,String>();
	    /**
	     * Names already taken; only the Collection constructor seeds it, and freshVar adds each
	     * name it hands out.
	     */
	    HashSet<String> used = new HashSet<String>();
	    String var = null;
	    Node substitute = null;
	    /**
	     * Reads var and substitute when applied, so it uses the values set in the constructor; it
	     * serves filter and bind expressions, where no fresh renaming happens.
	     */
	    NodeTransform rename = n -> n.isVariable() && n.getName().equals(var) ? substitute : n;



	    /**
	     * Tries the suffix 1 first, so y becomes y1 unless y1 is already in used, and records the
	     * result in both collections.
	     */
	    String freshVar(String var) {
	        if (freshNames.containsKey(var))
	            return freshNames.get(var);
	        String suffix = "1";
	        while (used.contains(var+suffix)) {
	            int lastChar = suffix.length()-1;
	            if (suffix.charAt(lastChar)=='Z') suffix = suffix + '0';
	            else suffix = suffix.substring(0,lastChar) + suffix.charAt(lastChar) + 1;
	        }

            freshNames.put(var,var+suffix);
            used.add(freshNames.get(var));
            return freshNames.get(var);
	    }

	    public Substitute(Collection<String> used) {
	        this.used.addAll(used);
	    }

	    public Substitute(String var, Node substitute) {
	    	// Names are compared without the leading "?" that the callers pass.
	    	this.var = var.replaceFirst("^\\?", "");
	    	this.substitute = substitute;
	    }

	    public void visit(ElementTriplesBlock el) {

	    }

	    /**
	     * For ?x :p ?y with var x and substitute ?z, the triple becomes ?z :p ?y1; for ?w :q ?x it
	     * becomes ?w1 :q ?z. Only subject and object are checked, and the path is kept.
	     */
	    public void visit(ElementPathBlock el) {
	        ElementPathBlock		newBlock = new ElementPathBlock() ;
	        Iterator<TriplePath>			pathElts = el.patternElts() ;
	        while(pathElts.hasNext()) {
	            TriplePath			tp = pathElts.next() ;
	            Node s = tp.getSubject() ;
	            Node o = tp.getObject() ;

	            if (s.isVariable() && s.getName().equals(this.var) ) {
	            	s = this.substitute;
	            	if (o.isVariable())
	            		o = NodeFactory.createVariable(freshVar(o.toString().substring(1)));
	            }

	            // Runs after the subject case; if the subject was substituted, a variable object
	            // has already been renamed fresh and no longer matches var.
	            if (o.isVariable() && o.getName().equals(this.var) ) {
	            	o = this.substitute;
	            	if (s.isVariable())
	            		s = NodeFactory.createVariable(freshVar(s.toString().substring(1)));

	            }

	            newBlock.addTriplePath(new TriplePath(s,tp.getPath(),o));
	        }
	        output = newBlock ;
	    }

	    public void visit(ElementFilter el) {
	        // Filter expressions get only the plain replacement of var, not the fresh renaming
	        // used in triple patterns.
	        output = new ElementFilter(NodeTransformLib.transform(rename, el.getExpr())) ;
	    }

	    /**
	     * Assignments, data blocks and subqueries are passed through unchanged.
	     */
	    public void visit(ElementAssign el) {
	        output = el ;
	    }

	    public void visit(ElementBind el) {
	        // The bound variable is kept even if it equals var; only the expression is rewritten.
	        output = new ElementBind(el.getVar(), NodeTransformLib.transform(rename, el.getExpr())) ;
	    }

	    public void visit(ElementData el) {
	        output = el ;
	    }

	    /**
	     * Each branch is visited in turn and its output is taken before the next visit overwrites
	     * it.
	     */
	    public void visit(ElementUnion el) {
	        ElementUnion			newUnion = new ElementUnion() ;
	        for(Element elt : el.getElements()) {
	            elt.visit(this) ;
	            newUnion.addElement(output) ;
	        }
	        output = newUnion ;
	    }

	    public void visit(ElementOptional el) {
	        Element			optionalPart = el.getOptionalElement() ;
	        optionalPart.visit(this) ;
	        output = new ElementOptional(output) ;
	    }

	    public void visit(ElementGroup el) {
	        List<Element>			elts = el.getElements() ;
	        ElementGroup			gr = new ElementGroup() ;
	        for(Element elt : elts) {
	            elt.visit(this) ;
	            gr.addElement(output) ;
	        }
	        output = gr ;
	    }

	    public void visit(ElementNamedGraph el) {
	        Element			elt = el.getElement() ;
	        elt.visit(this) ;
	        output = new ElementNamedGraph(el.getGraphNameNode(), output) ;
	    }

	    public void visit(ElementExists el) {
	        Element			elt = el.getElement() ;
	        elt.visit(this) ;
	        output = new ElementExists(output) ;
	    }

	    public void visit(ElementNotExists el) {
	        Element			elt = el.getElement() ;
	        elt.visit(this) ;
	        output = new ElementNotExists(output) ;
	    }

	    public void visit(ElementMinus el) {
	        Element			elt = el.getMinusElement() ;
	        elt.visit(this) ;
	        output = new ElementMinus(output) ;

	    }

	    public void visit(ElementService el) {
	        Element			elt = el.getElement() ;
	        elt.visit(this) ;
	        output = new ElementService(el.getServiceNode(), output, el.getSilent()) ;

	    }

	    public void visit(ElementSubQuery el) {
	        output = el ;
	    }

	    public void visit(ElementDataset el) {
	    }
	}


}
