/*
 * Builds a SPARQL ASK query from an INSERT/DELETE update. rewriteCautiousAskQuery rewrites the
 * delete pattern into causes and the insert pattern into effects with CauseEffectRewriter. For
 * each rdf:type effect and each class that getDifferentFromAxioms returns for its class, it emits
 * one alternative: the update's WHERE joined with the subject having that other class, narrowed by
 * filters for rdf:type causes of that class. Alternatives are joined by UNION. With none, or with
 * no inserts, the query is ASK over FILTER(False), which answers false.
 */
package at.tuwien.dbai.rewriter.incons;

import at.tuwien.dbai.rewriter.CauseEffectRewriter;
import at.tuwien.dbai.rewriter.Stopwatch;
import at.tuwien.dbai.rewriter.TripleStore;
import at.tuwien.dbai.rewriter.UtilFunctions;

import com.hp.hpl.jena.graph.Node;
import com.hp.hpl.jena.graph.NodeFactory;
import com.hp.hpl.jena.graph.Triple;
import com.hp.hpl.jena.query.Query;
import com.hp.hpl.jena.query.QueryExecution;
import com.hp.hpl.jena.query.QueryExecutionFactory;
import com.hp.hpl.jena.query.QueryFactory;
import com.hp.hpl.jena.sparql.algebra.op.OpBGP;
import com.hp.hpl.jena.sparql.core.BasicPattern;
import com.hp.hpl.jena.sparql.core.Quad;
import com.hp.hpl.jena.sparql.modify.request.UpdateModify;
import com.hp.hpl.jena.sparql.syntax.ElementGroup;
import com.hp.hpl.jena.sparql.util.FmtUtils;
import com.hp.hpl.jena.update.Update;
import com.hp.hpl.jena.update.UpdateFactory;
import com.hp.hpl.jena.update.UpdateRequest;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.io.FileUtils;

public class CautiousAsk {

	private TripleStore tripleStore;

	private ElementGroup whereClause;

	public CautiousAsk(TripleStore aTripleStore) {
		tripleStore = aTripleStore;
	}

	public Query rewriteCautiousAskQuery(UpdateRequest update) {
		// get all updates
		List<Update> updates = update.getOperations();
		// An empty request throws IndexOutOfBoundsException here, and a first operation that is
		// not an UpdateModify throws ClassCastException; later operations are ignored.
		UpdateModify updateMod = (UpdateModify) updates.get(0);

		List<Quad> deleteQuads = updateMod.getDeleteQuads();
		List<Quad> insertQuads = updateMod.getInsertQuads();

		CauseEffectRewriter rewriter = new CauseEffectRewriter(tripleStore.getOntTBox());

		// tplDeletef starts empty so that, without a delete pattern, the cause loop below adds no
		// filters.
		List<Triple> tplInsEff = null, tplDeletef = new ArrayList<Triple>();
		FaintHeartedSemantics.Substitution sub = null;

		if (deleteQuads != null && !deleteQuads.isEmpty()) {
			BasicPattern bgpDelete = BasicPattern.wrap(UtilFunctions.convertQuadToTriples(deleteQuads));
			Set<List<Triple>> rewDelete = rewriter.rewrite_caus(new OpBGP(bgpDelete));
			tplDeletef = rewriter.blankNodesToVars(UtilFunctions.flatten(rewDelete));
			// Stores the variables that occur in the rewritten causes but not in the original
			// delete pattern; they are read back from freeVars below.
			setVarsInWhere(getFreeVariables(bgpDelete.getList(), tplDeletef));
		}
		if (insertQuads != null && !insertQuads.isEmpty()) {
			BasicPattern bgpInsert = BasicPattern.wrap(UtilFunctions.convertQuadToTriples(insertQuads));
			tplInsEff = UtilFunctions.flatten(rewriter.rewrite_eff(new OpBGP(bgpInsert)));
			FaintHeartedSemantics.VarCollector vc = new FaintHeartedSemantics.VarCollector();
			updateMod.getWherePattern().visit(vc);
			HashSet<String> usedVars = new HashSet<String>(vc.getVars());
			// Free cause variables are added to the WHERE's variables so the Substitution avoids
			// both when renaming; substring(1) drops the leading question mark.
			for (Node n : freeVars)
				usedVars.add(n.toString().substring(1));
			sub = new FaintHeartedSemantics.Substitution(usedVars);
			tripleStore.getOntTBox().niClosure();
			updateMod.getWherePattern().visit(sub);
			String subWhere = sub.output.toString();
			String rewWhere = "";
			// create the where clause
			Node TYPE = NodeFactory.createURI("http://www.w3.org/1999/02/22-rdf-syntax-ns#type");
			for (Triple insTriple : tplInsEff) {
				// Only rdf:type effects can meet a different class, so other effects are skipped.
				if (!insTriple.predicateMatches(TYPE))
					continue;
				Node x = insTriple.getSubject();
				String xVal = x.isVariable() ? x.toString().substring(1) : x.toString();
				Node tClass = insTriple.getObject();
				Set<String> diffFrom = tripleStore.getOntTBox().getDifferentFromAxioms(tClass.getURI());
				for (String diffClass : diffFrom) {
					// the clash is a subject bound by the update's WHERE that has the disjoint type
					String clash = String.format("%s {%s a %s} ", updateMod.getWherePattern(), FmtUtils.stringForNode(x),
							UtilFunctions.addEnclosingURI(NodeFactory.createURI(diffClass).toString()));
					// the clash only counts if the deleted causes do not remove it
					for (Triple tdel : tplDeletef) {
						if (!tdel.predicateMatches(TYPE) || !tdel.objectMatches(NodeFactory.createURI(diffClass)))
							continue;
						Node z = tdel.getSubject();
						// Three cases for cause subject z against effect subject x. If both are
						// variables, the WHERE is copied with a Substitution given zName and xVal,
						// and no copy may match. If only z is a variable, no renamed WHERE row may
						// have z equal to x. If z is constant, the alternative fails when z equals
						// x and the renamed WHERE matches.
						if (z.isVariable() && x.isVariable()) {
							String zName = z.toString().substring(1);
							FaintHeartedSemantics.Substitution newSub = new FaintHeartedSemantics.Substitution(
									sub.getUsedVars(), zName, xVal);
							updateMod.getWherePattern().visit(newSub);
							clash += String.format("\n\t\t FILTER NOT EXISTS { %s } ", newSub.output.toString());
						} else if (z.isVariable()) {
							clash += String.format("\n\t\t FILTER NOT EXISTS { %s FILTER( ?%s = %s ) } ", subWhere,
									sub.getSub(z.getName()), FmtUtils.stringForNode(x));
						} else {
							// The comparison stays outside EXISTS: inside it ARQ takes x for unbound, as
							// subWhere does not bind it.
							clash += String.format("\n\t\t FILTER ( !( %s = %s && EXISTS { %s } ) ) ",
									FmtUtils.stringForNode(z), FmtUtils.stringForNode(x), subWhere);
						}
					}
					// UNION goes only between alternatives, so a single alternative yields just "{
					// ... }".
					if (!rewWhere.isEmpty())
						rewWhere += "\n UNION ";
					rewWhere += String.format("{ %s }", clash);
				}
			}
			if (rewWhere.isEmpty())
				rewWhere = "FILTER(False)";
			String strQuery = String.format("ASK WHERE { %s }", rewWhere);
			System.out.println("\n\n" + strQuery + "\n");
			return QueryFactory.create(strQuery);
		} else
			return QueryFactory.create("ASK WHERE { FILTER(False) }");
	}

	String lastElt(String URI) {
		if (URI == null)
			URI = "";
		int lastSlash = URI.lastIndexOf('/');
		if (lastSlash < 0)
			return URI;
		else
			return URI.substring(lastSlash).replaceAll("#>", "");
	}

	/**
	 * Only subject and object positions count, and a variable is listed once per occurrence in the
	 * rewritten triples.
	 */
	private List<Node> getFreeVariables(List<Triple> deleteBGPs, List<Triple> rewDeleteBGPs) {
		List<Node> freeVars = new ArrayList<Node>();
		List<Node> delVars = getVariables(deleteBGPs);
		List<Node> rewDelVars = getVariables(rewDeleteBGPs);
		for (Node var : rewDelVars) {
			if (!delVars.contains(var)) {
				freeVars.add(var);
			}
		}
		return freeVars;
	}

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

	/**
	 * Written by setVarsInWhere only when there is a delete pattern; otherwise the value from an
	 * earlier call on this instance stays.
	 */
	private List<Node> freeVars = new ArrayList<Node>();

	public List<Node> getVarsInWhere() {
		return freeVars;
	}

	public void setVarsInWhere(List<Node> freeVars) {
		this.freeVars = freeVars;
	}

	/**
	 * Starts from an empty TDB directory, loads and materializes the ontology, then for each of
	 * the seven update files times rewriting and execAsk together; the answer is not kept.
	 */
	public static void main(String[] args) throws IOException {
		FileUtils.deleteDirectory(new File("./TDB/tdbMat1"));
		TripleStore ts = new TripleStore("./TDB/tdbMat1");
		ts.init("src/Ontologies/UniversitiesInc0-4.owl", "RDF/XML");
		ts.materialize();

		for (int i = 1; i <= 7; i++) {
			UpdateRequest update = UpdateFactory
					.create(UtilFunctions.readFile("src/Updates/lubmUpdateInc" + i + ".ru"));
			Stopwatch sw = new Stopwatch();
			sw.start();

			// rewrite update + execute
			CautiousAsk test = new CautiousAsk(ts);
			Query query = test.rewriteCautiousAskQuery(update);
			QueryExecution qexec = QueryExecutionFactory.create(query, ts.getDataset());
			qexec.execAsk();
			qexec.close();
			sw.stop();
			System.out.println(sw.getTime() + "ms needed for ask query");
		}
	}
}
