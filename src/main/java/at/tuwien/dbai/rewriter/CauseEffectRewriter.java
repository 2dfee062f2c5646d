package at.tuwien.dbai.rewriter;

import com.hp.hpl.jena.graph.Graph;
import com.hp.hpl.jena.graph.Node;
import com.hp.hpl.jena.graph.NodeFactory;
import com.hp.hpl.jena.graph.Triple;
import com.hp.hpl.jena.sparql.algebra.op.OpBGP;
import com.hp.hpl.jena.util.iterator.ExtendedIterator;
import com.hp.hpl.jena.vocabulary.RDF;
import com.hp.hpl.jena.vocabulary.RDFS;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Rewrites the triples of a basic graph pattern by their effects or their causes under the TBox
 * and the four RDFS rules of TripleStore.runRDFSABoxRules (subPropertyOf, subClassOf, domain and
 * range), followed transitively.
 */
public class CauseEffectRewriter {

	private static final Node TYPE = RDF.type.asNode();
	private static final Node SUBCLASS = RDFS.subClassOf.asNode();
	private static final Node SUBPROPERTY = RDFS.subPropertyOf.asNode();
	private static final Node DOMAIN = RDFS.domain.asNode();
	private static final Node RANGE = RDFS.range.asNode();

	private Ontology ontology;
	// Numbers the variables of blankNodesToVars, so that later calls on this rewriter use new names.
	private int blankVars = 0;

	public CauseEffectRewriter(Ontology ontology) {
		this.ontology = ontology;
	}

	/**
	 * One list per triple of the pattern: the triple and every triple the rules derive from it.
	 * Example: with :Professor subClassOf :Faculty, ?x a :Professor gives ?x a :Professor and
	 * ?x a :Faculty.
	 */
	public Set<List<Triple>> rewrite_eff(OpBGP bgp) {
		return rewrite(bgp, true);
	}

	/**
	 * One list per triple of the pattern: the triple and every triple the rules derive it from.
	 * The end of a cause that the triple does not fix is a new blank node, e.g. ?x :teaches _:b
	 * for ?x a :Faculty when :teaches has the domain :Faculty.
	 */
	public Set<List<Triple>> rewrite_caus(OpBGP bgp) {
		return rewrite(bgp, false);
	}

	/**
	 * Turns every blank node into a variable, the same blank node into the same variable. The
	 * names ?bn1, ?bn2, ... skip those of the list's other variables and of earlier calls.
	 */
	public List<Triple> blankNodesToVars(List<Triple> triples) {
		Set<String> used = new HashSet<String>();
		for (Triple t : triples)
			for (Node n : new Node[] { t.getSubject(), t.getPredicate(), t.getObject() })
				if (n.isVariable())
					used.add(n.getName().toUpperCase());
		Map<Node, Node> vars = new HashMap<Node, Node>();
		List<Triple> result = new ArrayList<Triple>();
		for (Triple t : triples)
			result.add(Triple.create(blankToVar(t.getSubject(), vars, used), t.getPredicate(),
					blankToVar(t.getObject(), vars, used)));
		return result;
	}

	private Node blankToVar(Node n, Map<Node, Node> vars, Set<String> used) {
		if (!n.isBlank())
			return n;
		if (!vars.containsKey(n)) {
			String name = "bn" + ++blankVars;
			while (used.contains(name.toUpperCase()))
				name = "bn" + ++blankVars;
			used.add(name.toUpperCase());
			vars.put(n, NodeFactory.createVariable(name));
		}
		return vars.get(n);
	}

	private Set<List<Triple>> rewrite(OpBGP bgp, boolean effects) {
		Graph tbox = ontology.getModel().getGraph();
		Set<List<Triple>> result = new LinkedHashSet<List<Triple>>();
		for (Triple triple : bgp.getPattern().getList()) {
			List<Triple> closure = new ArrayList<Triple>();
			closure.add(triple);
			// The list grows while it is walked, so every new triple is rewritten in turn.
			for (int i = 0; i < closure.size(); i++)
				for (Triple t : step(tbox, closure.get(i), effects, closure))
					if (!closure.contains(t))
						closure.add(t);
			result.add(closure);
		}
		return result;
	}

	/**
	 * The triples one rule derives from t (effects) or derives t from (causes). A triple with a
	 * variable or schema predicate has none.
	 */
	private List<Triple> step(Graph tbox, Triple t, boolean effects, List<Triple> found) {
		List<Triple> next = new ArrayList<Triple>();
		Node s = t.getSubject(), p = t.getPredicate(), o = t.getObject();
		if (!p.isURI() || Ontology.isSchemaPredicate(p))
			return next;
		if (effects) {
			for (Node q : objects(tbox, p, SUBPROPERTY))
				next.add(Triple.create(s, q, o));
			for (Node c : objects(tbox, p, DOMAIN))
				next.add(Triple.create(s, TYPE, c));
			for (Node c : objects(tbox, p, RANGE))
				next.add(Triple.create(o, TYPE, c));
			if (p.equals(TYPE) && o.isURI())
				for (Node d : objects(tbox, o, SUBCLASS))
					next.add(Triple.create(s, TYPE, d));
		} else {
			for (Node q : subjects(tbox, SUBPROPERTY, p))
				next.add(Triple.create(s, q, o));
			if (p.equals(TYPE) && o.isURI()) {
				for (Node d : subjects(tbox, SUBCLASS, o))
					next.add(Triple.create(s, TYPE, d));
				for (Node q : subjects(tbox, DOMAIN, o))
					next.add(withNewEnd(found, s, q, true));
				for (Node q : subjects(tbox, RANGE, o))
					next.add(withNewEnd(found, s, q, false));
			}
		}
		return next;
	}

	// x q _:b (or _:b q x), reusing the blank node of such a triple already found.
	private Triple withNewEnd(List<Triple> found, Node x, Node q, boolean xIsSubject) {
		for (Triple t : found)
			if (t.getPredicate().equals(q) && (xIsSubject ? t.getSubject().equals(x) && t.getObject().isBlank()
					: t.getObject().equals(x) && t.getSubject().isBlank()))
				return t;
		Node b = NodeFactory.createAnon();
		return xIsSubject ? Triple.create(x, q, b) : Triple.create(b, q, x);
	}

	private static List<Node> objects(Graph g, Node s, Node p) {
		List<Node> nodes = new ArrayList<Node>();
		ExtendedIterator<Triple> it = g.find(s, p, Node.ANY);
		while (it.hasNext()) {
			Node n = it.next().getObject();
			if (n.isURI())
				nodes.add(n);
		}
		return nodes;
	}

	private static List<Node> subjects(Graph g, Node p, Node o) {
		List<Node> nodes = new ArrayList<Node>();
		ExtendedIterator<Triple> it = g.find(Node.ANY, p, o);
		while (it.hasNext()) {
			Node n = it.next().getSubject();
			if (n.isURI())
				nodes.add(n);
		}
		return nodes;
	}
}
