/*
 * A Jena syntax visitor that copies an element tree and, in each path block, renames the subject
 * of the first triple pattern to a given variable when that subject is a variable. Container
 * elements (groups, unions, optionals, named graphs, exists, not exists, minus and service) visit
 * their children and wrap each child's result, read from the shared output field, in a new element
 * of the same kind. A caller visits the root element and then reads output.
 */
package at.tuwien.dbai.rewriter.incons;

import com.hp.hpl.jena.graph.Node;
import com.hp.hpl.jena.graph.NodeFactory;
import com.hp.hpl.jena.sparql.core.TriplePath;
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

import java.util.Iterator;
import java.util.List;

public class SubstituteFirstSubject implements ElementVisitor{
	
	/**
	 * Rebuilt element from the latest visit; the enclosing visit reads it right after each child,
	 * and the caller reads it after visiting the root.
	 */
	Element		output = null;
	String var = null;
	
	/**
	 * Accepts the name with or without a leading ?, so ?x and x both give x, the bare name that
	 * createVariable takes.
	 */
	public SubstituteFirstSubject(String var) {
    	if (var.startsWith("?")) {
    		this.var = var.substring(1);
        }
    	else {
    		this.var = var;
    	}
    }
	
	public void visit(ElementTriplesBlock el) {
        // Copied unchanged, as are the filters, assignments, bindings, data and subqueries below.
        output = el ;
    }
	
	public void visit(ElementPathBlock el) {
        ElementPathBlock		newBlock = new ElementPathBlock() ;
        Iterator<TriplePath>			pathElts = el.patternElts() ;
        // Counts from zero in every block, so in { ?a :p ?b . ?b :q ?c } with var x only ?a
        // becomes ?x, giving ?x :p ?b . ?b :q ?c. Each block nested in a union or optional has its
        // own first triple. A constant first subject is left as it is, and the next triple is not
        // tried instead.
        int i = 0;
        while(pathElts.hasNext()) {
            TriplePath			tp = pathElts.next() ;
            Node s = tp.getSubject() ;
            Node o = tp.getObject() ;
            
            if (s.isVariable() && i == 0) {
            	s = NodeFactory.createVariable(this.var);
            }
           
            // Each pattern is rebuilt from its subject, path and object, and the other
            // triples are copied unchanged.
            newBlock.addTriplePath(new TriplePath(s,tp.getPath(),o));
            i++;
        }
        output = newBlock ;
    }
	
	public void visit(ElementFilter el) {
        output = el ;
    }

    public void visit(ElementAssign el) {
        output = el ;
    }

    public void visit(ElementBind el) {
        output = el ;
    }

    public void visit(ElementData el) {
        output = el ;
    }

    /**
     * Each branch is visited in turn and its output is taken before the next visit overwrites it.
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

    /**
     * The group keeps its children in order, so the path block that comes first stays first in the
     * copy.
     */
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
