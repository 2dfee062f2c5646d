package at.tuwien.dbai.rewriter.incons;

import static org.junit.Assert.assertEquals;

import com.hp.hpl.jena.query.QueryFactory;

import org.junit.Test;

public class SubstituteFirstSubjectTest {

	@Test
	public void renamesTheFirstSubjectOfEachTripleBlock() {
		SubstituteFirstSubject sub = new SubstituteFirstSubject("?z");
		QueryFactory.create("SELECT * WHERE { ?a <urn:p> ?b . ?a <urn:q> ?c OPTIONAL { ?d <urn:r> ?a } }")
				.getQueryPattern().visit(sub);
		assertEquals(QueryFactory.create("SELECT * WHERE { ?z <urn:p> ?b . ?a <urn:q> ?c OPTIONAL { ?z <urn:r> ?a } }")
				.getQueryPattern().toString(), sub.output.toString());
	}
}
