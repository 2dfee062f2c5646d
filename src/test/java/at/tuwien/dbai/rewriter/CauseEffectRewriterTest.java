/*
 * Checks CauseEffectRewriter against the small TBox built in the rewriter field. Effect lists
 * follow subClassOf, subPropertyOf and domain links transitively. Cause lists gain blank-node ends
 * for domain and range, which blankNodesToVars turns into distinct variables. Triples with a
 * variable or schema predicate come back alone. Results are flattened with UtilFunctions.flatten
 * and compared as the short strings that TestStores.shortForms gives, so a blank node shows as
 * "_".
 */
package at.tuwien.dbai.rewriter;

import static at.tuwien.dbai.rewriter.TestStores.UB;
import static at.tuwien.dbai.rewriter.TestStores.model;
import static at.tuwien.dbai.rewriter.TestStores.shortForms;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.hp.hpl.jena.graph.Node;
import com.hp.hpl.jena.graph.NodeFactory;
import com.hp.hpl.jena.graph.Triple;
import com.hp.hpl.jena.sparql.algebra.op.OpBGP;
import com.hp.hpl.jena.sparql.core.BasicPattern;
import com.hp.hpl.jena.vocabulary.RDF;
import com.hp.hpl.jena.vocabulary.RDFS;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;

/**
 * The effect and cause rules of CauseEffectRewriter under a small TBox.
 */
public class CauseEffectRewriterTest {

	static final Node X = NodeFactory.createVariable("x"), Y = NodeFactory.createVariable("y");

	/**
	 * The ABox triple about alice never enters a rewrite, because getModel copies only schema
	 * triples. JUnit 4 makes a new instance for each test, so every test starts with a fresh
	 * blank-variable counter.
	 */
	private final CauseEffectRewriter rewriter = new CauseEffectRewriter(new Ontology(model(
			"ub:Professor rdfs:subClassOf ub:Faculty . ub:Faculty rdfs:subClassOf ub:Person . "
			+ "ub:headOf rdfs:subPropertyOf ub:worksFor . ub:worksFor rdfs:domain ub:Person . "
			+ "ub:teaches rdfs:domain ub:Professor . ub:advises rdfs:range ub:Faculty . "
			+ "ub:alice ub:worksFor ub:dept0 .")));

	/**
	 * A local name gets the UB prefix, while a full URI such as RDF.type.getURI() is used as
	 * given.
	 */
	static Triple t(Node s, String p, Node o) {
		return Triple.create(s, NodeFactory.createURI(p.startsWith("http") ? p : UB + p), o);
	}

	static Node ub(String local) {
		return NodeFactory.createURI(UB + local);
	}

	static OpBGP bgp(Triple... triples) {
		return new OpBGP(BasicPattern.wrap(Arrays.asList(triples)));
	}

	static Set<String> set(String... triples) {
		return new HashSet<String>(Arrays.asList(triples));
	}

	@Test
	public void effectsFollowTheRulesTransitively() {
		// Professor to Faculty in one step, then Faculty to Person on the next pass over the
		// growing list; Person has no superclass, so the list stops at three.
		assertEquals(set("?x type Professor", "?x type Faculty", "?x type Person"),
				shortForms(UtilFunctions.flatten(rewriter.rewrite_eff(bgp(t(X, RDF.type.getURI(), ub("Professor")))))));
		// headOf gives worksFor, and the domain of worksFor gives ?x type Person; ?y gets no type,
		// as worksFor has no range here.
		assertEquals(set("?x headOf ?y", "?x worksFor ?y", "?x type Person"),
				shortForms(UtilFunctions.flatten(rewriter.rewrite_eff(bgp(t(X, "headOf", Y))))));
	}

	@Test
	public void causesGetNewEndsTurnedIntoFreshVariables() {
		List<Triple> causes = UtilFunctions.flatten(rewriter.rewrite_caus(bgp(t(X, RDF.type.getURI(), ub("Faculty")))));
		// teaches has the subclass Professor as its domain, advises the class itself as its range.
		assertEquals(set("?x type Faculty", "?x type Professor", "?x teaches _", "_ advises ?x"), shortForms(causes));
		List<Triple> vars = rewriter.blankNodesToVars(causes);
		Set<Node> fresh = new HashSet<Node>();
		for (Triple tr : vars) {
			assertFalse(tr.getSubject().isBlank() || tr.getObject().isBlank());
			for (Node n : new Node[] { tr.getSubject(), tr.getObject() })
				if (n.isVariable() && !n.equals(X))
					fresh.add(n);
		}
		// The teaches end and the advises end are two different blank nodes, so they must become
		// two variables.
		assertEquals(2, fresh.size());
		// The predicate is not rdf:type, so no domain or range cause applies; only the subproperty
		// headOf is added.
		assertEquals(set("?x worksFor ?y", "?x headOf ?y"),
				shortForms(UtilFunctions.flatten(rewriter.rewrite_caus(bgp(t(X, "worksFor", Y))))));
	}

	@Test
	public void freshVariablesAvoidTheNamesOfTheList() {
		// The counter of a fresh rewriter would first try bn1, so taking that name forces the
		// blank node onto another one.
		Node taken = NodeFactory.createVariable("bn1");
		List<Triple> vars = rewriter.blankNodesToVars(Arrays.asList(t(taken, "teaches", NodeFactory.createAnon())));
		assertTrue(vars.get(0).getObject().isVariable());
		assertFalse(vars.get(0).getObject().equals(taken));
	}

	@Test
	public void variableAndSchemaPredicatesAreTheirOwnOnlyRewriting() {
		Triple varPredicate = Triple.create(X, NodeFactory.createVariable("p"), ub("Professor"));
		Triple schema = Triple.create(ub("Professor"), RDFS.subClassOf.asNode(), Y);
		for (Triple tr : new Triple[] { varPredicate, schema }) {
			// Lists are compared exactly, so any extra derived triple would fail here.
			assertEquals(Arrays.asList(tr), UtilFunctions.flatten(rewriter.rewrite_eff(bgp(tr))));
			assertEquals(Arrays.asList(tr), UtilFunctions.flatten(rewriter.rewrite_caus(bgp(tr))));
		}
	}
}
