/*
 * Checks that Ontology splits a model into the four RDFS schema predicates and everything else,
 * re-reading the model on each call. It also checks how getDifferentFromAxioms answers before and
 * after niClosure.
 */
package at.tuwien.dbai.rewriter;

import static at.tuwien.dbai.rewriter.TestStores.UB;
import static at.tuwien.dbai.rewriter.TestStores.model;
import static at.tuwien.dbai.rewriter.TestStores.shortForms;
import static at.tuwien.dbai.rewriter.TestStores.triples;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.vocabulary.RDFS;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import org.junit.Test;

/**
 * The TBox view of a model: schema and ABox split, class disjointness and its closure.
 */
public class OntologyTest {

	@Test
	public void modelHoldsTheSchemaAsItStandsNowAndAboxTheRest() {
		Model m = model("ub:Professor rdfs:subClassOf ub:Faculty . ub:headOf rdfs:subPropertyOf ub:worksFor . "
				+ "ub:teaches rdfs:domain ub:Faculty . ub:teaches rdfs:range ub:Course . "
				+ "ub:alice a ub:Professor . ub:Faculty owl:disjointWith ub:Student .");
		Ontology ontology = new Ontology(m);
		assertEquals(new HashSet<String>(Arrays.asList("Professor subClassOf Faculty", "headOf subPropertyOf worksFor",
				"teaches domain Faculty", "teaches range Course")), triples(ontology.getModel()));
		// owl:disjointWith is not a schema predicate here, so it lands among the ABox triples.
		assertEquals(new HashSet<String>(Arrays.asList("alice type Professor", "Faculty disjointWith Student")),
				shortForms(ontology.getAboxAxioms()));
		m.removeAll(null, RDFS.subClassOf, null);
		// Four schema triples minus the removed subClassOf one leave three, because each getModel
		// call copies the model as it stands then.
		assertEquals(3, ontology.getModel().size());
	}

	@Test
	public void disjointnessHoldsBothWaysAndClosesDownTheHierarchy() {
		Ontology ontology = new Ontology(model("ub:Professor rdfs:subClassOf ub:Faculty . "
				+ "ub:Faculty owl:disjointWith ub:Student ."));
		assertEquals(Collections.singleton(UB + "Faculty"), ontology.getDifferentFromAxioms(UB + "Student"));
		// Before the closure, only declared axioms count, so Professor inherits nothing from
		// Faculty.
		assertTrue(ontology.getDifferentFromAxioms(UB + "Professor").isEmpty());
		ontology.niClosure();
		assertEquals(Collections.singleton(UB + "Student"), ontology.getDifferentFromAxioms(UB + "Professor"));
		assertEquals(Collections.singleton(UB + "Student"), ontology.getDifferentFromAxioms(UB + "Faculty"));
		// The closure goes only downward: Student has no subclass link to Professor, so it stays
		// disjoint with Faculty alone.
		assertEquals(Collections.singleton(UB + "Faculty"), ontology.getDifferentFromAxioms(UB + "Student"));
		// A class with no disjointness gives an empty set, not null.
		assertTrue(ontology.getDifferentFromAxioms(UB + "Course").isEmpty());
	}
}
