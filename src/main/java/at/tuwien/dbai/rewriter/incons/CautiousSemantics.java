/*
 * Rewrites an INSERT/DELETE update into one that deletes the rewritten causes and inserts the
 * rewritten effects, under a WHERE built as text. For each rdf:type effect and each class from
 * getDifferentFromAxioms, the WHERE gets alternatives. One is the original pattern where the
 * effect's subject lacks that class. For each rdf:type cause there is another: the pattern joined
 * with a renamed copy whose cause subject equals the effect's subject. The class is also its own
 * ElementVisitor: walking the WHERE calls visit(ElementGroup), which ties each free delete
 * variable stored by setVarsInWhere to some data triple, so those variables must be set before the
 * walk. The nested Substitute copies a pattern under fresh variable names, so the copy sits beside
 * the original without sharing bindings.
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
import com.hp.hpl.jena.sparql.core.Var;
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
import com.hp.hpl.jena.sparql.syntax.ElementWalker;
import com.hp.hpl.jena.sparql.util.FmtUtils;
import com.hp.hpl.jena.update.Update;
import com.hp.hpl.jena.update.UpdateFactory;
import com.hp.hpl.jena.update.UpdateRequest;
import com.hp.hpl.jena.vocabulary.RDF;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.io.FileUtils;

public class CautiousSemantics implements ElementVisitor {

	private TripleStore tripleStore;

	private ElementGroup whereClause;

	public CautiousSemantics(TripleStore aTripleStore) {
		tripleStore = aTripleStore;
	}

	public UpdateRequest rewriteSemMat2Cautious(UpdateRequest update) {
		String strUpdate = "";

		// get all updates
		List<Update> updates = update.getOperations();
		// Only the first operation is read, and it must be an UpdateModify or the cast throws.
		UpdateModify updateMod = (UpdateModify) updates.get(0);

		List<Quad> deleteQuads = updateMod.getDeleteQuads();
		List<Quad> insertQuads = updateMod.getInsertQuads();

		CauseEffectRewriter rewriter = new CauseEffectRewriter(tripleStore.getOntTBox());

		BasicPattern bgpDelete = BasicPattern.wrap(UtilFunctions.convertQuadToTriples(deleteQuads));
		Set<List<Triple>> rewDelete = rewriter.rewrite_caus(new OpBGP(bgpDelete));
		List<Triple> rewDeletef = rewriter.blankNodesToVars(UtilFunctions.flatten(rewDelete));
		// Free variables are those in subject or object position of the rewritten causes that the
		// original delete pattern lacks.
		setVarsInWhere(getFreeVariables(bgpDelete.getList(), rewDeletef));

		BasicPattern bgpInsert = BasicPattern.wrap(UtilFunctions.convertQuadToTriples(insertQuads));
		List<Triple> rewInsert = UtilFunctions.flatten(rewriter.rewrite_eff(new OpBGP(bgpInsert)));

		tripleStore.getOntTBox().niClosure();

		// The WHERE's text, after trimBracketsWhere, is spliced into every alternative below.
		String where = UtilFunctions.trimBracketsWhere(updateMod.getWherePattern().toString());
		String rewWhere = "";

		// create the where clause
		for (Triple insTriple : rewInsert) {
			if (!insTriple.predicateMatches(NodeFactory.createURI("http://www.w3.org/1999/02/22-rdf-syntax-ns#type"))) {
				continue;
			}
			Node tClass = insTriple.getObject();
			Set<String> diffFrom = tripleStore.getOntTBox().getDifferentFromAxioms(tClass.getURI());
			for (String diffClass : diffFrom) {

				// Each alternative begins with "\nUNION"; the first of these is cut off after the
				// loop.
				rewWhere += ("\nUNION\n { " + where + ". FILTER NOT EXISTS {" + FmtUtils.stringForNode(insTriple.getSubject()) + " "
						+ UtilFunctions.addEnclosingURI(RDF.type.toString()) + " "
						+ UtilFunctions.addEnclosingURI(NodeFactory.createURI(diffClass).toString()) + "} }");

				// Collects names already given to copies for this class; each Substitute adds its
				// own, so successive copies get distinct names. Example: the first copy renames ?x
				// to ?x1, the second to ?x11.
				HashSet<String> usedVars = new HashSet<String>();

				Substitute s = null;
				for (Triple causes : rewDeletef) {
					if (causes.getPredicate()
							.matches(NodeFactory.createURI("http://www.w3.org/1999/02/22-rdf-syntax-ns#type"))) {
						s = new Substitute(usedVars);
						updateMod.getWherePattern().visit(s);
						usedVars.addAll(s.used);
						Node z = causes.getSubject();
						// freshVar on z returns the copy's name for z if z occurs in the WHERE,
						// otherwise a new name. The filter then compares that binding with the
						// effect's subject.
						rewWhere += ("\nUNION\n {" + where + " . "
								+ UtilFunctions.trimBracketsWhere(s.output.toString()) + " . " + "FILTER ("
								+ (z.isVariable() ? "?" + s.freshVar(z.getName()) : FmtUtils.stringForNode(z)) + " = "
								+ FmtUtils.stringForNode(insTriple.getSubject()) + ") }");
					}
				}
			}
		}
		// drop the leading "\nUNION" of the first alternative; without one nothing can clash
		rewWhere = rewWhere.isEmpty() ? "{" + where + "}" : "{" + rewWhere.substring(6, rewWhere.length()) + "}";
		System.out.println(rewWhere);
		strUpdate += "DELETE { " + UtilFunctions.createUpdate(rewDeletef);
		// Sets the free variables again just before the walk, because visit(ElementGroup) reads
		// them.
		setVarsInWhere(getFreeVariables(bgpDelete.getList(), rewDeletef));

		strUpdate += "INSERT { " + UtilFunctions.createUpdate(rewInsert);

		// Each ElementGroup the walker meets overwrites whereClause; visit(ElementGroup) ignores
		// its argument, so the result depends only on the free variables.
		ElementWalker.walk(updateMod.getWherePattern(), this);
		// whereClause follows the alternatives in the same group, so its patterns join each of
		// them.
		strUpdate += "WHERE {" + rewWhere + whereClause.toString() + "\n}";
		System.out.println(strUpdate);

		return UtilFunctions.createUpdate(strUpdate);
	}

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

	private List<Node> freeVars = new ArrayList<Node>();

	public List<Node> getVarsInWhere() {
		return freeVars;
	}

	public void setVarsInWhere(List<Node> freeVars) {
		this.freeVars = freeVars;
	}

	/**
	 * Elements other than groups leave whereClause unchanged.
	 */
	@Override
	public void visit(ElementTriplesBlock el) {
	}

	@Override
	public void visit(ElementPathBlock el) {
	}

	@Override
	public void visit(ElementFilter el) {
	}

	@Override
	public void visit(ElementAssign el) {
	}

	@Override
	public void visit(ElementBind el) {
	}

	@Override
	public void visit(ElementData el) {
	}

	@Override
	public void visit(ElementUnion el) {
	}

	@Override
	public void visit(ElementOptional el) {

	}

	/**
	 * For each free variable ?x of the delete clause, adds a where clause
	 * ensuring that its instantiations come from the data: a union of
	 * { ?x ?Ai ?Bi }, { ?Ai ?x ?Bi } and { ?Ai ?Bi ?x } with fresh variables.
	 */
	@Override
	public void visit(ElementGroup el) {
		// orig stays empty when there are no free variables, so only an empty group is appended to
		// the WHERE.
		ElementGroup orig = new ElementGroup();
		if (getVarsInWhere().size() != 0) {
			ElementGroup innerGroupOfUnions = null;
			ElementGroup outerGroup = new ElementGroup();
			ElementUnion union = null;
			ElementTriplesBlock tripleBlock1 = null;
			ElementTriplesBlock tripleBlock2 = null;
			ElementTriplesBlock tripleBlock3 = null;
			List<Node> vars = getVarsInWhere();
			// Each variable gets its own ?Ai and ?Bi so the groups for different variables do not
			// join on them. Example: free variables ?y then ?z give a union over ?A1, ?B1 for ?y
			// and one over ?A2, ?B2 for ?z.
			int i = 1;
			for (Node var : vars) {
				innerGroupOfUnions = new ElementGroup();
				union = new ElementUnion();
				tripleBlock1 = new ElementTriplesBlock();
				tripleBlock2 = new ElementTriplesBlock();
				tripleBlock3 = new ElementTriplesBlock();

				Node firstVar = NodeFactory.createVariable("A" + i);
				Node secondVar = NodeFactory.createVariable("B" + i);
				Triple firstTriple = Triple.create(var, firstVar, secondVar);
				Triple secondTriple = Triple.create(firstVar, var, secondVar);
				Triple thirdTriple = Triple.create(firstVar, secondVar, var);
				tripleBlock1.addTriple(firstTriple);
				tripleBlock2.addTriple(secondTriple);
				tripleBlock3.addTriple(thirdTriple);

				union.addElement(tripleBlock1);
				union.addElement(tripleBlock2);
				union.addElement(tripleBlock3);

				innerGroupOfUnions.addElement(union);
				outerGroup.addElement(innerGroupOfUnions);

				i++;
			}
			orig.addElement(outerGroup);
		}
		whereClause = orig;
	}

	@Override
	public void visit(ElementDataset arg0) {

	}

	@Override
	public void visit(ElementNamedGraph arg0) {

	}

	@Override
	public void visit(ElementExists arg0) {

	}

	@Override
	public void visit(ElementNotExists arg0) {

	}

	@Override
	public void visit(ElementMinus arg0) {

	}

	@Override
	public void visit(ElementService arg0) {

	}

	@Override
	public void visit(ElementSubQuery arg0) {

	}

	/**
	 * Starts from an empty TDB directory, prints the working directory, loads and materializes the
	 * N3 data, rewrites one update and runs it in a write transaction that is committed and then
	 * ended.
	 */
	public static void main(String[] args) throws IOException {
		FileUtils.deleteDirectory(new File("./TDB/tdbMat1"));
		TripleStore ts = new TripleStore("./TDB/tdbMat1");
		System.out.println(new File("").getAbsolutePath());
		ts.init("src/Ontologies/ABoxInc2.ttl", "N3");
		ts.materialize();

		UpdateRequest update = UpdateFactory.create(UtilFunctions.readFile("src/Updates/updateInc.ru"));

		CautiousSemantics test = new CautiousSemantics(ts);
		UpdateRequest rewUpdate = test.rewriteSemMat2Cautious(update);
		ts.getDataset().begin(ReadWrite.WRITE);
		ts.runUpdate(rewUpdate);
		ts.getDataset().commit();
		ts.getDataset().end();

	}

	/**
	 * Copies a pattern and renames the variables in subject and object positions, and those of
	 * filters and bindings, to names outside `used`. Predicates stay as they are. Within one
	 * instance, a given original name always maps to the same new name.
	 */
	static class Substitute implements ElementVisitor {

		/**
		 * Result of the latest visit. Composite visits read it right after visiting each child,
		 * before visiting the next.
		 */
		Element output = null;
		/**
		 * Maps each original name to its new name, so repeated occurrences of a variable share one
		 * name.
		 */
		HashMap<String, String> freshNames = new HashMap<String, String>();
		/**
		 * Names no new name may take; each new name is added as it is made.
		 */
		HashSet<String> used = new HashSet<String>();
		/**
		 * Renames variables inside expressions through freshVar, so they match the renamed triple
		 * variables; other nodes pass through.
		 */
		NodeTransform rename = n -> n.isVariable() ? Var.alloc(freshVar(n.getName())) : n;

		/**
		 * Tries the name with suffix "1" and, while it is in used, appends another "1": with x1
		 * used, "x" becomes "x11". The result is remembered for later calls.
		 */
		String freshVar(String var) {
			if (freshNames.containsKey(var))
				return freshNames.get(var);
			String suffix = "1";
			while (used.contains(var + suffix)) {
				int s = suffix.length() - 1;
				if (suffix.charAt(s) == 'Z')
					suffix += '0';
				else
					suffix = suffix.substring(0, s) + suffix.charAt(s) + 1;
			}
			freshNames.put(var, var + suffix);
			used.add(freshNames.get(var));
			return freshNames.get(var);
		}

		/**
		 * The given names are added to this instance's own set.
		 */
		public Substitute(Collection<String> used) {
			this.used.addAll(used);
		}

		@Override
		public void visit(ElementBind arg0) {
			// Both the bound variable and its expression are renamed.
			output = new ElementBind((Var) rename.convert(arg0.getVar()), NodeTransformLib.transform(rename, arg0.getExpr()));
		}

		@Override
		public void visit(ElementDataset arg0) {

		}

		@Override
		public void visit(ElementFilter arg0) {
			output = new ElementFilter(NodeTransformLib.transform(rename, arg0.getExpr()));
		}

		@Override
		public void visit(ElementTriplesBlock arg0) {

		}

		@Override
		public void visit(ElementPathBlock arg0) {
			ElementPathBlock newBlock = new ElementPathBlock();
			for (Iterator<TriplePath> pathElts = arg0.patternElts(); pathElts.hasNext();) {
				TriplePath tp = pathElts.next();
				Node s = tp.getSubject(), o = tp.getObject();
				// substring(1) drops the question mark before renaming; the same holds for the
				// object below.
				if (s.isVariable())
					s = NodeFactory.createVariable(freshVar(s.toString().substring(1)));
				if (o.isVariable())
					o = NodeFactory.createVariable(freshVar(o.toString().substring(1)));
				// Path elements are rebuilt with their path, which is the predicate of a plain triple.
				newBlock.addTriplePath(new TriplePath(s, tp.getPath(), o));
			}
			output = newBlock;
		}

		@Override
		public void visit(ElementAssign arg0) {
			// Assignments are kept as they are, without renaming.
			output = arg0;
		}

		@Override
		public void visit(ElementData arg0) {
			// Inline data is kept as it is, so its variables keep their names.
			output = arg0;
		}

		@Override
		public void visit(ElementUnion arg0) {
			// Branches are copied in order, each taken from output right after its visit.
			ElementUnion newUnion = new ElementUnion();
			for (Element elt : arg0.getElements()) {
				elt.visit(this);
				newUnion.addElement(output);
			}
			output = newUnion;
		}

		@Override
		public void visit(ElementOptional arg0) {
			Element optionalPart = arg0.getOptionalElement();
			optionalPart.visit(this);
			output = new ElementOptional(output);
		}

		@Override
		public void visit(ElementGroup arg0) {
			List<Element> elts = arg0.getElements();
			ElementGroup gr = new ElementGroup();
			for (Element elt : elts) {
				elt.visit(this);
				gr.addElement(output);
			}
			output = gr;
		}

		@Override
		public void visit(ElementNamedGraph arg0) {
			Element elt = arg0.getElement();
			elt.visit(this);
			// The graph name is kept even when it is a variable.
			output = new ElementNamedGraph(arg0.getGraphNameNode(), output);
		}

		@Override
		public void visit(ElementExists arg0) {
			Element elt = arg0.getElement();
			elt.visit(this);
			output = new ElementExists(output);
		}

		@Override
		public void visit(ElementNotExists arg0) {
			Element elt = arg0.getElement();
			elt.visit(this);
			output = new ElementNotExists(output);
		}

		@Override
		public void visit(ElementMinus arg0) {
			Element elt = arg0.getMinusElement();
			elt.visit(this);
			output = new ElementMinus(output);
		}

		@Override
		public void visit(ElementService arg0) {
			Element elt = arg0.getElement();
			elt.visit(this);
			// The service node and silent flag are kept as they are.
			output = new ElementService(arg0.getServiceNode(), output, arg0.getSilent());
		}

		@Override
		public void visit(ElementSubQuery arg0) {
			// Subqueries are kept as they are, without renaming.
			output = arg0;
		}

	}
}
