/*
 * Static helpers for the update rewriter. They build RDFS rule reasoners over an ABox model with
 * the TBox bound as schema, substitute query-solution bindings into basic graph patterns, and turn
 * triple lists into SPARQL update text that is then parsed with the rdf and rdfs prefixes
 * prepended. The two createUpdate overloads are meant to be used in sequence: the list form
 * returns a body that ends in a closing brace, so the caller writes the opening "KEYWORD {" before
 * it, and the string form parses the assembled request. No state is shared, since every method is
 * static.
 */
package at.tuwien.dbai.rewriter;

import com.hp.hpl.jena.graph.Node;
import com.hp.hpl.jena.graph.Triple;
import com.hp.hpl.jena.query.Query;
import com.hp.hpl.jena.query.QueryFactory;
import com.hp.hpl.jena.query.QuerySolution;
import com.hp.hpl.jena.query.ResultSet;
import com.hp.hpl.jena.rdf.model.InfModel;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.reasoner.Reasoner;
import com.hp.hpl.jena.reasoner.rulesys.GenericRuleReasoner;
import com.hp.hpl.jena.reasoner.rulesys.Rule;
import com.hp.hpl.jena.sparql.core.BasicPattern;
import com.hp.hpl.jena.sparql.core.Quad;
import com.hp.hpl.jena.update.UpdateFactory;
import com.hp.hpl.jena.update.UpdateRequest;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class UtilFunctions {
	/**
	 * Prepends the rdfs and rdf prefix declarations so the given query text can use both prefixes
	 * without declaring them; QueryFactory.create throws on a syntax error.
	 */
	private static Query createQuery(String query){
		StringBuffer strQuery = new StringBuffer();
		strQuery.append("PREFIX rdfs: <http://www.w3.org/2000/01/rdf-schema#> ");
		strQuery.append("PREFIX rdf: <http://www.w3.org/1999/02/22-rdf-syntax-ns#> ");
		strQuery.append(query);
		Query retQuery = QueryFactory.create(strQuery.toString());
		return retQuery;
	}
	
	/**
	 * Drops exactly the first and last character without checking what they are, so "{ ?s ?p ?o }"
	 * becomes " ?s ?p ?o ". An empty string makes substring(1, -1) throw.
	 */
	public static String trimBracketsWhere(String whereClause) {
		return whereClause.substring(1, whereClause.length()-1);
	}
	
	/**
	 * The four rules cover subproperty, subclass, domain and range entailment for instance data.
	 * Unlike runRDFSABoxTBoxRules, no rule derives new subClassOf or subPropertyOf triples.
	 */
	public static InfModel runRDFSABoxRules(Model ontABox, Ontology ontTBox) {
		
		String rule1 = "[rule1: (?P <http://www.w3.org/2000/01/rdf-schema#subPropertyOf> ?Q), (?S ?P ?O) -> (?S, ?Q, ?O)]";
		String rule2 = "[rule2: (?C <http://www.w3.org/2000/01/rdf-schema#subClassOf> ?D), "
						+ "(?S <http://www.w3.org/1999/02/22-rdf-syntax-ns#type> ?C) -> "
						+ "(?S, <http://www.w3.org/1999/02/22-rdf-syntax-ns#type>, ?D)]";
		String rule3 = "[rule3: (?P <http://www.w3.org/2000/01/rdf-schema#domain> ?C), (?S ?P ?O) -> "
						+ "(?S, <http://www.w3.org/1999/02/22-rdf-syntax-ns#type> , ?C)]";
		String rule4 = "[rule4: (?P <http://www.w3.org/2000/01/rdf-schema#range> ?C), (?S ?P ?O) -> "
						+ "(?O, <http://www.w3.org/1999/02/22-rdf-syntax-ns#type> , ?C)]";
		
		List<Rule> rules = new ArrayList<Rule>();
		rules.add(Rule.parseRule(rule1));
		rules.add(Rule.parseRule(rule2));
		rules.add(Rule.parseRule(rule3));
		rules.add(Rule.parseRule(rule4));
		
		Reasoner ruleReasoner = new GenericRuleReasoner(rules);
		// bindSchema returns a new reasoner rather than changing the existing one, so the result
		// has to be reassigned or the TBox would not be used.
		ruleReasoner = ruleReasoner.bindSchema(ontTBox.getModel());
		InfModel ontABoxInf = ModelFactory.createInfModel(ruleReasoner, ontABox);
		return ontABoxInf;
	}
	
	public static Model runRDFSABoxTBoxRules(Model ontABox, Ontology ontTBox) {
		
		String rule1 = "[rule1: (?P <http://www.w3.org/2000/01/rdf-schema#subPropertyOf> ?Q), (?S ?P ?O) -> (?S ?Q ?O)]";
		String rule2 = "[rule2: (?C <http://www.w3.org/2000/01/rdf-schema#subClassOf> ?D), "
						+ "(?S <http://www.w3.org/1999/02/22-rdf-syntax-ns#type> ?C) -> "
						+ "(?S <http://www.w3.org/1999/02/22-rdf-syntax-ns#type> ?D)]";
		String rule3 = "[rule3: (?P <http://www.w3.org/2000/01/rdf-schema#domain> ?C), (?S ?P ?O) -> "
						+ "(?S <http://www.w3.org/1999/02/22-rdf-syntax-ns#type>  ?C)]";
		String rule4 = "[rule4: (?P <http://www.w3.org/2000/01/rdf-schema#range> ?C), (?S ?P ?O) -> "
						+ "(?O <http://www.w3.org/1999/02/22-rdf-syntax-ns#type> ?C)]";
		// Rules 5 and 6 make subPropertyOf and subClassOf transitive. For example, A subClassOf B
		// and B subClassOf C yield A subClassOf C, so the returned model also holds TBox closure
		// facts.
		String rule5 = "[rule5: (?P <http://www.w3.org/2000/01/rdf-schema#subPropertyOf> ?Q), "
				       + "(?Q <http://www.w3.org/2000/01/rdf-schema#subPropertyOf> ?R)" 
				        + " -> (?P <http://www.w3.org/2000/01/rdf-schema#subPropertyOf> ?R)]";
		String rule6 = "[rule6: (?C <http://www.w3.org/2000/01/rdf-schema#subClassOf> ?D), "
		                       + "(?D <http://www.w3.org/2000/01/rdf-schema#subClassOf> ?E)" 
		                        + " -> (?C <http://www.w3.org/2000/01/rdf-schema#subClassOf> ?E)]";
		
		List<Rule> rules = new ArrayList<Rule>();
		rules.add(Rule.parseRule(rule1));
		rules.add(Rule.parseRule(rule2));
		rules.add(Rule.parseRule(rule3));
		rules.add(Rule.parseRule(rule4));
		rules.add(Rule.parseRule(rule5));
		rules.add(Rule.parseRule(rule6));
		
		Reasoner ruleReasoner = new GenericRuleReasoner(rules);
		ruleReasoner = ruleReasoner.bindSchema(ontTBox.getModel());
		InfModel ontABoxInf = ModelFactory.createInfModel(ruleReasoner, ontABox);
		return ontABoxInf;
	}
	
	public static String addEnclosingURI(String tripleElem) {
		return new StringBuilder("<").append(tripleElem).append(">").toString();
	}

	/**
	 * The ResultSet is consumed. For each solution, every pattern triple has its subject and
	 * object variables replaced when the solution binds them; the predicate is left unchanged and
	 * unbound variables stay as variables. Pattern (?x rdf:type C) with solutions x=a and x=b
	 * yields two triples. Duplicates are removed with List.contains, so the cost grows with the
	 * square of the output size.
	 */
	public static List<Triple> instantiateBGPs(BasicPattern bgps, ResultSet rs) {
		List<Triple> newTriples = new ArrayList<Triple>();
		while (rs.hasNext()) {
			QuerySolution sol = rs.nextSolution();
			List<Triple> triples = bgps.getList();
			for (Triple bgpTriple : triples) {
				Node subject = bgpTriple.getSubject();
				Node predicate = bgpTriple.getPredicate();
				Node object = bgpTriple.getObject();
				if (bgpTriple.getSubject().isVariable()
						&& sol.contains(bgpTriple.getSubject().toString())) {
					subject = sol.get(bgpTriple.getSubject().toString())
							.asNode();
				}
				if (bgpTriple.getObject().isVariable()
						&& sol.contains(bgpTriple.getObject().toString())) {
					object = sol.get(bgpTriple.getObject().toString())
							.asNode();
				}
				Triple newTriple = Triple.create(subject, predicate, object);
				if (!newTriples.contains(newTriple))
					newTriples.add(newTriple);
			}
		}
		return newTriples;

	}
	
	/**
	 * URI subjects and objects are written in angle brackets, while other nodes such as variables
	 * or literals use toString. The predicate is always bracketed, and each triple ends with ". ".
	 * For example, (?x, rdf:type, C) becomes "?x <…#type>  <C>. " and then " }\n".
	 */
	public static String createUpdate(List<Triple> rewUpdate) {
		String strUpdate = "";
		// An empty list yields only the closing brace of the caller's template, so it stays empty.
		if (rewUpdate.size() == 0) {
			return strUpdate + " }\n";
		}
		for (Triple triple : rewUpdate) {
			if (triple.getSubject().isURI()) {
				strUpdate += "<" + triple.getSubject() + ">";
			} else {
				strUpdate += triple.getSubject().toString();
			}
			strUpdate += " ";
			strUpdate += "<" + triple.getPredicate() + "> ";
			if (triple.getObject().isURI()) {
				strUpdate += " <" + triple.getObject() + ">";
			} else {
				strUpdate += triple.getObject().toString();
			}
			strUpdate += ". ";
		}
		strUpdate += " }\n";
		return strUpdate;
	}

	
	/**
	 * Any parse error from UpdateFactory.create propagates to the caller.
	 */
	public static UpdateRequest createUpdate(String strUpdate){
		StringBuffer updateStr = new StringBuffer();
		updateStr.append("PREFIX rdfs: <http://www.w3.org/2000/01/rdf-schema#> ");
		updateStr.append("PREFIX rdf: <http://www.w3.org/1999/02/22-rdf-syntax-ns#> ");

		updateStr.append(strUpdate);
		UpdateRequest update = UpdateFactory.create(updateStr.toString());
		return update;
	}
	
	
	/**
	 * asTriple discards the graph component, so quads from different graphs become plain triples.
	 */
	public static List<Triple> convertQuadToTriples(List<Quad> quads) {
		List<Triple> answer = new ArrayList<Triple>();
		for (Quad quad : quads) {
			answer.add(quad.asTriple());
		}
		return answer;
	}
	
	/**
	 * Lines are joined without any separator, so the line breaks in the file are lost. The read
	 * time is printed to standard output.
	 */
	public static String readFile(String path) throws IOException{
		 Stopwatch sw = new Stopwatch();
			sw.start();
		 BufferedReader br = new BufferedReader(new FileReader(path));
		 String line;
		 String result = "";
		 while ((line = br.readLine()) != null) {
		   result += line;
		 }
		 br.close();
		 sw.stop();
		 System.out.println(sw.getTime() + "ms for query file reading");
		 return result;
	}
	
	/**
	 * Merges all lists into one, keeping the first occurrence of each triple. Order across lists
	 * follows the Set's iteration order.
	 */
	public static List<Triple> flatten(Set<List<Triple>> ucq){
		List<Triple> ans = new ArrayList<Triple>();
		for(List<Triple> triples:ucq){
			for(Triple triple:triples) {
				if(!ans.contains(triple))
					ans.add(triple);
			}
		}
		return ans;
	}
}
