package at.tuwien.dbai.rewriter;

import com.hp.hpl.jena.graph.Node;
import com.hp.hpl.jena.graph.Triple;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.rdf.model.StmtIterator;
import com.hp.hpl.jena.util.iterator.ExtendedIterator;
import com.hp.hpl.jena.vocabulary.OWL;
import com.hp.hpl.jena.vocabulary.RDFS;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * View of the TBox of a store's model. Every method reads the model as it stands when it is
 * called, so schema triples added or deleted by an update are seen at once.
 */
public class Ontology {

	private static final Property[] SCHEMA = { RDFS.subClassOf, RDFS.subPropertyOf, RDFS.domain, RDFS.range };

	private Model model;
	// Class disjointness closed down the subClassOf hierarchy; null until niClosure() runs.
	private Map<String, Set<String>> disjointClosure = null;

	public Ontology(Model model) {
		this.model = model;
	}

	/**
	 * Returns a new model holding the rdfs:subClassOf, rdfs:subPropertyOf, rdfs:domain and
	 * rdfs:range triples of the store's model.
	 */
	public Model getModel() {
		Model schema = ModelFactory.createDefaultModel();
		for (Property p : SCHEMA)
			schema.add(model.listStatements(null, p, (RDFNode) null));
		return schema;
	}

	/**
	 * Returns the triples of the model that are not schema triples.
	 */
	public List<Triple> getAboxAxioms() {
		List<Triple> triples = new ArrayList<Triple>();
		ExtendedIterator<Triple> it = model.getGraph().find(Node.ANY, Node.ANY, Node.ANY);
		try {
			while (it.hasNext()) {
				Triple t = it.next();
				if (!isSchemaPredicate(t.getPredicate()))
					triples.add(t);
			}
		} finally {
			it.close();
		}
		return triples;
	}

	public static boolean isSchemaPredicate(Node predicate) {
		for (Property p : SCHEMA)
			if (p.asNode().equals(predicate))
				return true;
		return false;
	}

	/**
	 * Closes class disjointness down the subClassOf hierarchy: a class is disjoint with every
	 * class that it or one of its superclasses is declared disjoint with, in either direction.
	 */
	public void niClosure() {
		Map<String, Set<String>> direct = directDisjointness();
		Map<String, Set<String>> closure = new HashMap<String, Set<String>>();
		Set<String> classes = new HashSet<String>(direct.keySet());
		StmtIterator it = model.listStatements(null, RDFS.subClassOf, (RDFNode) null);
		while (it.hasNext()) {
			Statement st = it.next();
			if (st.getSubject().isURIResource())
				classes.add(st.getSubject().getURI());
		}
		for (String c : classes) {
			Set<String> disjoint = new HashSet<String>();
			for (String sup : superClasses(c))
				if (direct.containsKey(sup))
					disjoint.addAll(direct.get(sup));
			if (!disjoint.isEmpty())
				closure.put(c, disjoint);
		}
		disjointClosure = closure;
	}

	/**
	 * Returns the URIs of the classes disjoint with the given class: after niClosure() the
	 * closure, before it the declared owl:disjointWith axioms in either direction.
	 */
	public Set<String> getDifferentFromAxioms(String classURI) {
		Map<String, Set<String>> disjoint = disjointClosure != null ? disjointClosure : directDisjointness();
		Set<String> classes = disjoint.get(classURI);
		return classes != null ? classes : Collections.<String>emptySet();
	}

	private Map<String, Set<String>> directDisjointness() {
		Map<String, Set<String>> direct = new HashMap<String, Set<String>>();
		StmtIterator it = model.listStatements(null, OWL.disjointWith, (RDFNode) null);
		while (it.hasNext()) {
			Statement st = it.next();
			if (!st.getSubject().isURIResource() || !st.getObject().isURIResource())
				continue;
			String a = st.getSubject().getURI(), b = st.getObject().asResource().getURI();
			addTo(direct, a, b);
			addTo(direct, b, a);
		}
		return direct;
	}

	private static void addTo(Map<String, Set<String>> map, String key, String value) {
		if (!map.containsKey(key))
			map.put(key, new HashSet<String>());
		map.get(key).add(value);
	}

	// The class itself and every class it reaches over rdfs:subClassOf.
	private Set<String> superClasses(String classURI) {
		Set<String> found = new HashSet<String>();
		List<String> todo = new ArrayList<String>();
		todo.add(classURI);
		while (!todo.isEmpty()) {
			String c = todo.remove(todo.size() - 1);
			if (!found.add(c))
				continue;
			StmtIterator it = model.listStatements(model.createResource(c), RDFS.subClassOf, (RDFNode) null);
			while (it.hasNext()) {
				Statement st = it.next();
				if (st.getObject().isURIResource())
					todo.add(st.getObject().asResource().getURI());
			}
		}
		return found;
	}
}
