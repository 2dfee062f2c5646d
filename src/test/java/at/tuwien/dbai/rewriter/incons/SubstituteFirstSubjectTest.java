/*
 * Runs SubstituteFirstSubject over a parsed query pattern and compares its output with the
 * expected query.
 */
package at.tuwien.dbai.rewriter.incons;

import static org.junit.Assert.assertEquals;

import com.hp.hpl.jena.query.QueryFactory;

import org.junit.Test;

public class SubstituteFirstSubjectTest {

	@Test
	public void renamesTheFirstSubjectOfEachTripleBlock() {
		SubstituteFirstSubject sub = new SubstituteFirstSubject("?z");
		// the other elements of a group are copied as they are
		String rest = " FILTER (?b != 1) BIND (?b AS ?e) { SELECT ?i WHERE { ?i <urn:v> ?a } } VALUES ?b { 1 } }";
		QueryFactory.create("SELECT * WHERE { ?a <urn:p> ?b . ?a <urn:q> ?c OPTIONAL { ?d <urn:r>/<urn:s> ?a } "
				+ "GRAPH ?g { ?f <urn:t> ?a } SERVICE SILENT <urn:svc> { ?h <urn:u> ?a }" + rest).getQueryPattern().visit(sub);
		// In the expected pattern, only the first subject of each triple block becomes ?z. This
		// applies inside OPTIONAL, GRAPH and SERVICE, and to property paths.
		assertEquals(QueryFactory.create("SELECT * WHERE { ?z <urn:p> ?b . ?a <urn:q> ?c OPTIONAL { ?z <urn:r>/<urn:s> ?a } "
				+ "GRAPH ?g { ?z <urn:t> ?a } SERVICE SILENT <urn:svc> { ?z <urn:u> ?a }" + rest).getQueryPattern().toString(),
				sub.output.toString());
	}
}
