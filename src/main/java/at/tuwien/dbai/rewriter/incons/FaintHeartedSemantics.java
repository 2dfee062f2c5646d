/*
 * Rewrites a SPARQL DELETE/INSERT request so that inserted rdf:type facts clashing with disjoint
 * classes of the ontology are only applied where no clash exists or the clash is removed by the
 * same update. rewriteSemMat2FaintHearted expands the deletion clause with CauseEffectRewriter and
 * stores its free variables in a shared field; it then expands the insertion clause, renames the
 * WHERE pattern through a Substitution visitor, and appends one FILTER per disjoint class.
 * VarCollector gathers the variable names that fresh names must avoid. The rewritten text is
 * parsed back into an UpdateRequest; a diagnostic SELECT is built and printed alongside it.
 */
package at.tuwien.dbai.rewriter.incons;

import at.tuwien.dbai.rewriter.CauseEffectRewriter;
import at.tuwien.dbai.rewriter.Stopwatch;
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
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.FileUtils;

/**
 * Class for rewriting an update request according to the faint-hearted
 * semantics.
 */
public class FaintHeartedSemantics implements ElementVisitor {
	/**
	 * Supplies the ontology TBox used for cause/effect expansion and for the disjointness lookups.
	 */
	private TripleStore tripleStore;

	public FaintHeartedSemantics(TripleStore tripleStore){
		this.tripleStore = tripleStore;
	}

	public UpdateRequest rewriteSemMat2FaintHearted(final UpdateRequest update) {
		final List<Update> updates = update.getOperations();
		
		/*
		 * Retrieve the deleted and inserted quads
		 */
		List<Quad> deleteQuads, insertQuads;
		
		// Only the first operation is read, and it must be an UpdateModify or the cast throws
		// ClassCastException.
		final UpdateModify updateMod = (UpdateModify) updates.get(0);
		deleteQuads = updateMod.getDeleteQuads();
		insertQuads = updateMod.getInsertQuads();
		
		CauseEffectRewriter rewriter = new CauseEffectRewriter(tripleStore.getOntTBox());
		
		BasicPattern bgpDelete=null;
		Set<List<Triple>> rewDelete = null;		
		List<Triple> tplInsEff = new ArrayList<Triple>();
		List<Triple> tplInsEffSub = new ArrayList<Triple>();
		List<Triple> tplDeletef = new ArrayList<Triple>();
		Substitution subIns = null;
		
		/*
		 * Rewrite the clause for deletion
		 */
		if (deleteQuads!=null && !deleteQuads.isEmpty()){
			bgpDelete = BasicPattern.wrap(UtilFunctions.convertQuadToTriples(deleteQuads));
			rewDelete = rewriter.rewrite_caus(new OpBGP(bgpDelete));
			// Blank nodes in the flattened causal rewriting become variables, so they can be
			// compared with the original deletion variables when free variables are computed.
			tplDeletef = rewriter.blankNodesToVars(UtilFunctions.flatten(rewDelete));
			// This stores the free variables in a field that the insertion branch reads, so the
			// deletion clause has to be handled first. With no deletion clause, the field keeps
			// whatever value it already held.
			setVarsInWhere(getFreeVariables(bgpDelete.getList(),tplDeletef));
		}
		
		/*
		 * Rewrite the clause for insertion
		 */
		if (insertQuads!=null && !insertQuads.isEmpty()){
			BasicPattern bgpInsert = BasicPattern.wrap(UtilFunctions.convertQuadToTriples(insertQuads));
			tplInsEff = UtilFunctions.flatten(rewriter.rewrite_eff(new OpBGP(bgpInsert)));	

			// The names collected here, plus the free variables, become prohibited names, so no
			// fresh name can capture a variable already in the WHERE pattern.
			VarCollector vc = new VarCollector();
			updateMod.getWherePattern().visit(vc);
			HashSet<String> usedVars = new HashSet<>(vc.getVars());

			for (Node n:freeVars){
				// substring(1) drops the leading '?' of the variable's text form, matching the
				// bare names VarCollector returns.
				usedVars.add(n.toString().substring(1));
			}

			subIns = new Substitution(usedVars);

			// Renaming the insertion effects first records each mapping in subIns, so the WHERE
			// pattern visited below reuses the same images and the INSERT template stays bound to
			// the renamed pattern.
			for (Triple t:tplInsEff){
				tplInsEffSub.add(subIns.subTriple(t));
			}
			// Called on the TBox before the disjointness axioms are read below.
			tripleStore.getOntTBox().niClosure();
			
			updateMod.getWherePattern().visit(subIns);
			
			String rewWhere = subIns.output.toString();
			Node TYPE = NodeFactory.createURI(RDF.type.getURI());
			
			// Seeded with every name subIns has taken, including its fresh images, so later
			// renamings cannot collide with the renamed WHERE pattern.
			Substitution sub = new Substitution(subIns.getUsedVars());
			
			
			for(Triple insTriple:tplInsEff){
				// Only rdf:type effects are checked, since getDifferentFromAxioms is keyed by
				// class URI.
				if (!insTriple.predicateMatches(TYPE))
					continue;
				
				Node x = insTriple.getSubject();
				String xVal = x.isVariable() ? x.toString().substring(1) : x.toString(); 
				Node tClass = insTriple.getObject();
				
				// Each class returned here yields one FILTER on the renamed WHERE pattern; with an
				// empty set no filter is added for this triple.
				Set<String> diffFrom = tripleStore.getOntTBox().getDifferentFromAxioms(tClass.getURI());
				
				for(String diffClass:diffFrom){
					// Example: a WHERE pattern that uses ?x gets the image "X1", which gives
					// NOT EXISTS {?X1 rdf:type <D>}. A clash is accepted only if this condition
					// or one of the alternatives below holds; all sit in one FILTER, which sees ?X1.
					String noClash = String.format("\n NOT EXISTS {?%s %s %s}" , subIns.getSub(xVal),
							UtilFunctions.addEnclosingURI(RDF.type.toString()),
							UtilFunctions.addEnclosingURI(NodeFactory.createURI(diffClass).toString()));
					
					for (Triple tdel:tplDeletef){
						// Only deletions that remove the conflicting class D count as resolving
						// the clash.
						if(tdel.predicateMatches(TYPE) && tdel.objectMatches(NodeFactory.createURI(diffClass))){
							Substitution newSub = null;
							Node z = tdel.getSubject();
							if(z.isVariable()){
								String zName = z.toString().substring(1);
								// The getSub call for noClash already created the mapping for xVal,
								// so passing create=false here returns that name and not null.
								newSub = new Substitution(sub.getUsedVars(), zName, subIns.getSub(xVal, false));
								updateMod.getWherePattern().visit(newSub);									
								// This alternative allows the clash when the same individual also loses
								// the conflicting type through the deletion clause.
								noClash += String.format("\n || EXISTS { %s } ", newSub.output.toString());
							} else {
								newSub = new Substitution(sub.getUsedVars());
								updateMod.getWherePattern().visit(newSub);
								// The comparison stays outside EXISTS: inside it ARQ takes ?X1 for
								// unbound, as the renamed WHERE does not bind it.
								noClash += String.format("\n || ( ?%s = %s && EXISTS { %s } ) ", subIns.getSub(xVal,false),
										FmtUtils.stringForNode(z), newSub.output.toString());
							}
							// Chaining keeps each later Substitution away from names created by
							// earlier ones, since newSub was seeded with sub's used names.
							sub = newSub;
						}
					}
					// Every filter is appended to the renamed pattern, so all of them restrict the
					// OPTIONAL branch built below.
					rewWhere += String.format("\n . FILTER ( %s )" , noClash);
				}
			}
			String strBindFreeVars = "";
			for (Triple triple:tplDeletef){
				Node subj = triple.getSubject();
				Node obj = triple.getObject();
				// && binds tighter than ||, so the triple is kept when its variable subject or its
				// variable object is a free variable.
				if (subj.isVariable()&& freeVars.contains(subj) || obj.isVariable()&& freeVars.contains(obj)){
					strBindFreeVars +=  String.format("\n OPTIONAL {%s <%s> %s}", FmtUtils.stringForNode(subj), triple.getPredicate(), FmtUtils.stringForNode(obj));
				}
			}
			
			// The result has two branches: the renamed, filtered pattern wrapped in OPTIONAL, and
			// the original WHERE pattern followed by OPTIONAL triples that bind the free deletion
			// variables.
			rewWhere = String.format("{OPTIONAL {%s}} \n UNION {{%s} %s}" , rewWhere, updateMod.getWherePattern().toString(), strBindFreeVars);
			String strInsTpl = "";
			String strDelTpl = "";
			
			for(Triple t:tplInsEffSub){				
				if (t.predicateMatches(TYPE)){		
					if(t.getSubject().isVariable()){
						// Each piece has the form `, <subject>, " a <class tail> "` for fn:concat;
						// the leading comma of the whole list is stripped below.
						strInsTpl += String.format(", %s, \" a %s \"", t.getSubject().toString(), lastElt(t.getObject().toString()));
					} else{
						strInsTpl += String.format(", \" %s a %s \"", lastElt(t.getSubject().toString()), lastElt(t.getObject().getURI()));
					}								
				}			
			}
			if(!strInsTpl.isEmpty())
				strInsTpl = strInsTpl.substring(1);			
			
			for (Triple t:tplDeletef){
				if (t.predicateMatches(TYPE)){					
					if(t.getSubject().isVariable()){
						strDelTpl += String.format(", %s, \" a %s \"", t.getSubject().toString(), lastElt(t.getObject().toString()));
					} else{
						strDelTpl += String.format(", \" %s a %s \"", lastElt(t.getSubject().toString()), lastElt(t.getObject().getURI()));
					}					
				}
			}

			if(!strDelTpl.isEmpty())
				strDelTpl = strDelTpl.substring(1);

			// When a list is empty its "%s" slot still consumes the empty argument, so the format
			// always receives exactly three arguments; the query is printed, not executed here.
			String testQuery = String.format(
					"\n\n" +
					"prefix : <http://example.org/>\n" +
					"prefix owl: <http://www.w3.org/2002/07/owl#>\n" +
					"prefix fn: <http://www.w3.org/2005/xpath-functions#>\n" +
					"SELECT DISTINCT" + 
					(strInsTpl.isEmpty() ? "%s" : "(fn:concat(\"INSERT {\", %s, \"}\") as ?Ins)\n") + 					
					(strDelTpl.isEmpty() ? "%s" : "     (fn:concat(\"DELETE {\", %s, \"}\") as ?Del) \n") +						
					" WHERE {%s}\n", strInsTpl, strDelTpl, rewWhere);
			System.out.println(testQuery);
			

			// The DELETE template uses the unrenamed deletion triples, while the INSERT template
			// uses the renamed effects that match the OPTIONAL branch.
			String strDelete = tplDeletef.isEmpty()?"":"DELETE {" + UtilFunctions.createUpdate(tplDeletef) + "\n";						
			String strInsert = tplInsEffSub.isEmpty()?"":"INSERT {" + UtilFunctions.createUpdate(tplInsEffSub) + "\n";

			String strUpdate = strDelete + strInsert + String.format("WHERE {%s}", rewWhere); 

			// The assembled text is parsed again, so any syntax error in the generated strings
			// surfaces here.
			return UtilFunctions.createUpdate(strUpdate);
		}		
		// Reached when there is no insertion clause; the request is returned as given, though a
		// deletion clause still updated the free variables.
		return update;
	}
	
	
	String lastElt(String URI){
		if (URI==null) URI="";
		int lastSlash = URI.lastIndexOf('/');
		if (lastSlash<0)
			return URI;
		return URI.substring(lastSlash).replaceAll("#>", "");
	}
	
	/**
	 * Difference between the variables in the rewriting of the deletion triples
	 * and the variables in the deletion triples
	 * 
	 * @param deleteBGPs
	 * @param rewDeleteBGPs
	 * @return the set of variables that are not in the deletion clause, but are in the rewritten version
	 */
	private List<Node> getFreeVariables (List<Triple> deleteBGPs, List<Triple> rewDeleteBGPs){
		// Example: deletion {?x a :C} rewritten to {?x :p ?y} gives [?y]. Duplicates occur when a
		// new variable appears in several rewritten triples, because both lists may repeat
		// entries.
		List<Node> freeVars = new ArrayList <Node>();
		List<Node> delVars = getVariables(deleteBGPs), 
				rewDelVars = getVariables(rewDeleteBGPs);
		
		for (Node var: rewDelVars){
			if (!delVars.contains(var))
				freeVars.add(var);
		}	
		return freeVars;
	}
	
	private List<Node> getVariables (List<Triple> triples){
		// Predicates are skipped; only subject and object variables are collected, in order and
		// with repeats.
		List<Node> vars = new ArrayList <Node>();
		
		for (Triple triple : triples) {
			if (triple.getSubject().isVariable())
				vars.add(triple.getSubject());
			if (triple.getObject().isVariable())
				vars.add(triple.getObject());			
		}
		return vars;
	}
	
	/**
	 * Free variables of the latest deletion rewriting; read by the insertion branch and by
	 * visit(ElementGroup).
	 */
	private List<Node> freeVars = new ArrayList<Node>();

	/**
	 * @return the freeVars
	 */
	public List<Node> getVarsInWhere() {
		return freeVars;
	}

	/**
	 * @param freeVars the freeVars to set
	 */
	public void setVarsInWhere(List<Node> freeVars) {
		this.freeVars = freeVars;
	}
	
	
	@Override
	public void visit(ElementTriplesBlock triplesBlock) {}
	@Override
	public void visit(ElementPathBlock pathBlock) {}
	@Override
	public void visit(ElementFilter filter) {}
	@Override
	public void visit(ElementAssign assign) {}
	@Override
	public void visit(ElementBind bind) {}
	@Override
	public void visit(ElementData data) {}
	@Override
	public void visit(ElementUnion union) {}
	@Override
	public void visit(ElementOptional optional) {}

	private ElementGroup whereClause;
	@Override
	public void visit(ElementGroup group) {
		// The group passed in is never read; the result depends only on the free variables. For
		// free variables [?y, ?z] it builds {?y ?A1 ?B1} UNION {?A1 ?y ?B1} UNION {?A1 ?B1 ?y},
		// then the same with ?z, ?A2, ?B2. With none it stores an empty group.
		ElementGroup orig = new ElementGroup();
		
		if(getVarsInWhere().size()!=0) {
			ElementGroup innerGroupOfUnions = null;
			ElementGroup outerGroup = new ElementGroup();
			ElementUnion union = null;
			ElementTriplesBlock tripleBlock1 = null;
			ElementTriplesBlock tripleBlock2 = null;
			ElementTriplesBlock tripleBlock3 = null;
			List<Node> vars = getVarsInWhere();
			
			int i = 1;
			
			// each free variable may occur as subject, predicate or object
			for (Node var: vars){
				innerGroupOfUnions = new ElementGroup();
				union = new ElementUnion();
				
				tripleBlock1 = new ElementTriplesBlock();
				tripleBlock2 = new ElementTriplesBlock();
				tripleBlock3 = new ElementTriplesBlock();
				
				// The counter gives each free variable its own A/B pair, so the unions of
				// different free variables never share filler variables.
				Node firstVar = NodeFactory.createVariable("A"+i);
				Node secondVar = NodeFactory.createVariable("B"+i);
				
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
		this.whereClause = orig;
	}

	@Override
	public void visit(ElementDataset dataset) {}
	@Override
	public void visit(ElementNamedGraph namedGraph) {}
	@Override
	public void visit(ElementExists exists) {}
	@Override
	public void visit(ElementNotExists notExists) {}
	@Override
	public void visit(ElementMinus minus) {}
	@Override
	public void visit(ElementService service) {}
	@Override
	public void visit(ElementSubQuery subQuery) {}

	/**
	 * Test Cases
	 */
	public static void main(String[] args) throws IOException{
		// The on-disk store is removed first so each run starts from an empty TDB directory.
		FileUtils.deleteDirectory(new File("./TDB/tdbMat1"));				
		TripleStore ts = new TripleStore("./TDB/tdbMat1");
		for (int i=1; i<=7; i++){
			System.out.println(" i = " + i);
			// Clearing and re-materializing before each update makes the seven test updates
			// independent of one another.
			ts.clear();
			ts.init("src/Ontologies/universityRDFSAndDisjoints.ttl",  "N3");
			ts.materialize();

			UpdateRequest update = UpdateFactory.create(UtilFunctions.readFile("src/Updates/lubmUpdateInc"+i+".ru"));

			// The timing covers both the rewriting and the transactional execution of the
			// rewritten update.
			Stopwatch sw = new Stopwatch();
			sw.start();

			FaintHeartedSemantics test = new FaintHeartedSemantics(ts);
			UpdateRequest rewUpdate = test.rewriteSemMat2FaintHearted(update);			
			
			ts.getDataset().begin(ReadWrite.WRITE);
			ts.runUpdate(rewUpdate);
			ts.getDataset().commit();
			ts.getDataset().end();
			
			sw.stop();			
			System.out.println(sw.getTime()+"ms needed for executing the update");			
			
		}
	}
	
	/**
	 * Renames variables in SPARQL syntax trees; each visit leaves its result in output, and
	 * composite visits read output right after visiting each child, so a child's result must be
	 * taken before the next child is visited.
	 */
	public static class Substitution implements ElementVisitor {
		Element output = null;
		/**
		 * Keys are upper-cased original names; values are their images.
		 */
		HashMap<String,String> freshNames = new HashMap<String, String>();
		/**
		 * Upper-cased names that must not be chosen as fresh names; it grows with every image
		 * created.
		 */
		HashSet<String> used = new HashSet<String>();
		// renames a variable as subTriple does, for paths, filters and bindings
		NodeTransform rename = n -> n.isVariable() ? Var.alloc(getSub(n.getName())) : n;
		
		/**
		 * Generates a fresh name for var and ensures that the result is not contained in
		 * usedNames.
		 */
		public static String freshVar(Set<String> usedNames, String var) {
			// The suffix counts 1 to 9 and then appends '0' instead of carrying; if X1 through X9
			// are taken for "x", the next candidates are X90, X91, and so on.
			var = var.toUpperCase();
			String suffix = "1";
			while(usedNames.contains(var+suffix)) {
				int lastChar = suffix.length()-1;
				if(suffix.charAt(lastChar)=='9') {
					suffix += '0';
				} else {
					char ch = suffix.charAt(lastChar);
					ch++;
					suffix = suffix.substring(0,lastChar)+ch;
				}
			}
			return var+suffix;
		}
		
		/**
		 * Get the substitution for var, generating a fresh one if there is none yet.
		 * @param var
		 * @return
		 */
		public String getSub(String var) {
			return getSub(var, true);
		}
				
		public String getSub(String var, boolean create) {
			// Lookups ignore case, so ?x and ?X share one image.
			var = var.toUpperCase();
			if(freshNames.containsKey(var))
				return freshNames.get(var);
			// With create false an unmapped name gives null, letting callers read an existing
			// image without creating one.
			if(create) {
				String fresh = freshVar(used, var);
				freshNames.put(var,fresh);
				used.add(fresh.toUpperCase());
				return fresh;
			} else
				return null;
		}
		
		public Set<String> getUsedVars() {
			return used;
		}
		
		public final void setSub(String var, String varImage) {
			Map<String, String> sub = new HashMap<String, String>();
			sub.put(var,varImage);
			setSub(sub);
		}
		
		/**
		 * Add some substitution(s)
		 * @param sub
		 */
		public final void setSub(Map<String, String> sub) {
			for(String key:sub.keySet()) {
				String val = sub.get(key);
				// A null or empty image is replaced by a fresh name; the image itself keeps its
				// case while its upper-cased form is marked used.
				if(val==null || val.isEmpty())
					val = freshVar(used, key);
				used.add(val.toUpperCase());
				freshNames.put(key.toUpperCase(),val);
			}
		}
		
		/**
		 * Only subject and object variables are renamed, and each call may add new mappings as a
		 * side effect.
		 */
		public Triple subTriple(Triple t) {
			Node s = t.getSubject();
			Node o = t.getObject();
		    if(s.isVariable())
		    	s = NodeFactory.createVariable(getSub(s.toString().substring(1)));
		    if(o.isVariable())
		    	o = NodeFactory.createVariable(getSub(o.toString().substring(1)));
		    return Triple.create(s, t.getPredicate(), o);
		}
		
		/**
		 * Names in prohibitedNames are never chosen as fresh names.
		 * @param prohibitedNames
		 */
		public Substitution(Collection<String> prohibitedNames) {
			// Prohibited names are upper-cased, matching the case-insensitive checks in freshVar.
			for(String s:prohibitedNames)
				used.add(s.toUpperCase());
		}

		/**
		 * Presets one mapping; the insertion branch uses it to give the deletion's subject
		 * variable the same image as the inserted subject.
		 */
		public Substitution(Collection<String> prohibitedNames, String var, String varImage) {
			this(prohibitedNames);
			this.setSub(var, varImage);
		}
		
		public Substitution(Collection<String> prohibitedNames, Map<String,String> sub) {
			this(prohibitedNames);
			this.setSub(sub);
		}
		
		@Override
		public void visit(ElementBind bind) {
			// Both the bound variable and the expression's variables are renamed through the
			// shared mapping.
			output = new ElementBind((Var) rename.convert(bind.getVar()), NodeTransformLib.transform(rename, bind.getExpr()));
		}

		@Override
		public void visit(ElementDataset dataset) {

		}

		@Override
		public void visit(ElementFilter filter) {
			output = new ElementFilter(NodeTransformLib.transform(rename, filter.getExpr()));
		}

		@Override
		public void visit(ElementTriplesBlock triplesBlock) {

		}

		@Override
		public void visit(ElementPathBlock pathBlock) {

			ElementPathBlock newBlock = new ElementPathBlock();
			Iterator<TriplePath> pathElts = pathBlock.patternElts();
			while(pathElts.hasNext()) {
				TriplePath tp = pathElts.next();
				newBlock.addTriplePath(new TriplePath(rename.convert(tp.getSubject()), tp.getPath(), rename.convert(tp.getObject())));
			}
			output = newBlock;

		}

		@Override
		public void visit(ElementAssign assign) {
			// Assignments, inline data and subqueries are passed through unchanged, so variables
			// inside them keep their names.
			output = assign;
		}

		@Override
		public void visit(ElementData data) {
			output = data;
		}

		@Override
		public void visit(ElementUnion union) {
			ElementUnion newUnion = new ElementUnion();

			// Each branch is visited in turn and its output collected before the next visit
			// overwrites it.
			for(Element elt:union.getElements()) {
				elt.visit(this);
				newUnion.addElement(this.output);
			}
			output = newUnion;
		}

		@Override
		public void visit(ElementOptional optional) {
			Element optionalPart = optional.getOptionalElement();
			optionalPart.visit(this);
			// The optional part is renamed first and then rewrapped, keeping OPTIONAL semantics.
			output = new ElementOptional(this.output);
		}

		@Override
		public void visit(ElementGroup group) {
			List<Element> elts = group.getElements();

			ElementGroup gr = new ElementGroup();
			for(Element elt:elts) {
				elt.visit(this);
				gr.addElement(this.output);
			}
			output = gr;

		}

		@Override
		public void visit(ElementNamedGraph namedGraph) {
			Element elt = namedGraph.getElement();
			elt.visit(this);
			// The graph name node is kept as is; only the inner pattern is renamed.
			output = new ElementNamedGraph(namedGraph.getGraphNameNode(), output);
		}

		@Override
		public void visit(ElementExists exists) {
			Element elt = exists.getElement();
			elt.visit(this);
			output = new ElementExists(output);
		}

		@Override
		public void visit(ElementNotExists notExists) {
			Element elt = notExists.getElement();
			elt.visit(this);
			output = new ElementNotExists(output);
		}

		@Override
		public void visit(ElementMinus minus) {
			Element elt = minus.getMinusElement();
			elt.visit(this);
			output = new ElementMinus(output);
		}

		@Override
		public void visit(ElementService service) {
			Element elt = service.getElement();
			elt.visit(this);
			output = new ElementService(service.getServiceNode(), output, service.getSilent());
		}

		@Override
		public void visit(ElementSubQuery subQuery) {
			output = subQuery;
		}
		
	}
	
	/**
	 * Collects bare variable names, without '?', from a pattern tree into one set, so repeats
	 * collapse.
	 */
	public static class VarCollector implements ElementVisitor {
		
		HashSet<String> vars = new HashSet<String>();
		
		public Set<String> getVars() {
			return vars;
		}
		
		public VarCollector(){
		}

		@Override
		public void visit(ElementBind bind) {
			// Only variables mentioned in the expression are added; the bound variable itself is
			// not.
			for(Var v:bind.getExpr().getVarsMentioned())
				vars.add(v.getVarName());
		}

		@Override
		public void visit(ElementDataset dataset) {
			dataset.getPatternElement().visit(this);
		}

		@Override
		public void visit(ElementFilter filter) {
			for(Var v:filter.getExpr().getVarsMentioned()) {
				vars.add(v.getVarName());
			}
		}

		@Override
		public void visit(ElementTriplesBlock triplesBlock) {
			// As in getVariables, predicate variables are not collected.
			Iterator<Triple> pathElts = triplesBlock.patternElts();
			while(pathElts.hasNext()) {
				Triple t = pathElts.next(); 
				if(t.getSubject().isVariable())
					vars.add(t.getSubject().toString().substring(1));
				if(t.getObject().isVariable())
					vars.add(t.getObject().toString().substring(1));
			}
		}

		@Override
		public void visit(ElementPathBlock pathBlock) {
			Iterator<TriplePath> pathElts = pathBlock.patternElts();
			while(pathElts.hasNext()) {
				TriplePath tp = pathElts.next();
				if(tp.getSubject().isVariable())
					vars.add(tp.getSubject().toString().substring(1));
				if(tp.getObject().isVariable())
					vars.add(tp.getObject().toString().substring(1));
			}
		}

		@Override
		public void visit(ElementAssign assign) {
			for(Var v:assign.getExpr().getVarsMentioned()) {
				vars.add(v.getVarName());
			}
		}

		@Override
		public void visit(ElementData data) {
			for(Var v:data.getVars()) {
				vars.add(v.getVarName());
			}
		}

		@Override
		public void visit(ElementUnion union) {
			for(Element e:union.getElements())
				e.visit(this);
		}

		@Override
		public void visit(ElementOptional optional) {
			Element optionalPart = optional.getOptionalElement();
			optionalPart.visit(this);
		}

		@Override
		public void visit(ElementGroup group) {

			for(Element e:group.getElements())
				e.visit(this);
		}

		@Override
		public void visit(ElementNamedGraph namedGraph) {
			// TODO: General graphs not supported

		}

		@Override
		public void visit(ElementExists exists) {
			// TODO: General EXISTS not implemented

		}

		@Override
		public void visit(ElementNotExists notExists) {
			// TODO: general NOT EXISTS not implemented

		}

		@Override
		public void visit(ElementMinus minus) {
			// MINUS bodies are walked, so their variables are also treated as used names.
			minus.getMinusElement().visit(this);
		}

		@Override
		public void visit(ElementService service) {
			// TODO: general SERVICE ignored

		}

		@Override
		public void visit(ElementSubQuery subQuery) {
			// Subquery patterns are walked as well; the projection list itself is not read.
			subQuery.getQuery().getQueryPattern().visit(this);
		}

	}
}
