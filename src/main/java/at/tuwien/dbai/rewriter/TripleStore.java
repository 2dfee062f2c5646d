/*
 * Gives one place to load RDF data, derive RDFS consequences, strip redundant triples and run
 * SPARQL, over either Jena TDB datasets or an in-memory model. Each constructor fills ontABox with
 * the asserted triples and ontTBox with the schema view, and the reasoning methods bind ontTBox's
 * model as the rule schema, so ontTBox must be set before materialize, materializeTBox or
 * naiveReduce is called. Updates and graph edits act on ontABox, while the query methods read from
 * dataset2 when it exists and otherwise from dataset. TDB transactions are not opened here except
 * in the read-only constructor; callers such as main begin and end them around the work.
 */
package at.tuwien.dbai.rewriter;

import com.hp.hpl.jena.graph.Graph;
import com.hp.hpl.jena.graph.Triple;
import com.hp.hpl.jena.query.Dataset;
import com.hp.hpl.jena.query.Query;
import com.hp.hpl.jena.query.QueryExecution;
import com.hp.hpl.jena.query.QueryExecutionFactory;
import com.hp.hpl.jena.query.QueryFactory;
import com.hp.hpl.jena.query.ReadWrite;
import com.hp.hpl.jena.query.ResultSet;
import com.hp.hpl.jena.query.ResultSetFactory;
import com.hp.hpl.jena.rdf.model.InfModel;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.reasoner.Reasoner;
import com.hp.hpl.jena.reasoner.rulesys.GenericRuleReasoner;
import com.hp.hpl.jena.reasoner.rulesys.Rule;
import com.hp.hpl.jena.tdb.TDBFactory;
import com.hp.hpl.jena.update.UpdateAction;
import com.hp.hpl.jena.update.UpdateRequest;
import com.hp.hpl.jena.util.FileManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;

/**
 * This class is used for uniform triple queries in either a Jena TDB store or in a in-memory ontology
 */

public class TripleStore {
	
	//@ Attributes
	private String defaultNameSpace = "http://data.example/ns/sch#";
	private Ontology ontTBox = null;
	private com.hp.hpl.jena.rdf.model.Model ontABox = null; 	
	/**
	 * Separate target for materialize: when set, inferred triples go here instead of back into
	 * ontABox.
	 */
	private com.hp.hpl.jena.rdf.model.Model ontABoxImp = null;
	private Dataset dataset = null;
    /**
     * When non-null, runQuery and getResultsFromQuery query this dataset instead of dataset.
     */
    private Dataset dataset2 = null;
	private String directory = null;
	private String dirStoreImp = null;
    private org.openrdf.repository.sail.SailRepository owlimRep = null;	

	/**
	 * Creates a new triple store from a TDB directory and an ontology
	 * 
	 * @param directory
	 * @param tbox
	 * @param tdb
	 */
	public TripleStore(String directory, Ontology tbox, boolean tdb) throws IOException {
		// If either argument is null, nothing is opened and every field keeps its default.
		if(directory != null && tbox != null) {
			this.directory = directory;
			dataset = TDBFactory.createDataset(this.directory);
			this.ontABox = dataset.getDefaultModel();		
			this.ontTBox = tbox;
		}
	}
	
	public org.openrdf.repository.sail.SailRepository getOwlimRep()
    {
        return owlimRep;
    }

    public void setOwlimRep( org.openrdf.repository.sail.SailRepository owlimRep )
    {
        this.owlimRep = owlimRep;
    }
	
	/**
	 * Loads the model and the ontology from a TDB store
	 * @param directory
	 */
	public TripleStore(String directory) {
		if(directory != null) {
			dataset = TDBFactory.createDataset(directory);
			this.ontABox = dataset.getDefaultModel();
			this.ontTBox = new Ontology(this.ontABox);
		}
	}
	
	/**
	 * Creates Store from model
	 */
	public TripleStore(Model model){
		if(model != null){
			this.ontABox = model;
			this.ontTBox = new Ontology(this.ontABox);
		}		
	}
	
	/**
	 * Loads the model and the ontology from a TDB store
	 * @param directory      -- location of TDB store
	 * @param readOnly       -- read only access to triple store
	 */
	public TripleStore(String directory, boolean readOnly) {
		// When readOnly is false nothing is opened and all fields stay null; otherwise a READ
		// transaction is begun on the dataset and stays open.
		if(directory != null && readOnly) {
			dataset = TDBFactory.createDataset(directory);
			dataset.begin(ReadWrite.READ) ;
			this.ontABox = dataset.getDefaultModel();
			this.ontTBox = new Ontology(this.ontABox);
		}
	}
	
	
	/**
	 * Loads the model for all Axioms and loads the ontology for TBox Axioms from a TDB store
	 * @param dirExpStore
	 * @param dirImpStore
	 */
	public TripleStore(String dirExpStore, String dirImpStore) {
		try{
		if(dirExpStore != null && dirImpStore != null){
			this.directory = dirExpStore;
			this.dirStoreImp = dirImpStore;
			dataset = TDBFactory.createDataset(this.directory);
			dataset2 = TDBFactory.createDataset(this.dirStoreImp);
			this.ontABox = dataset.getDefaultModel();
			this.ontABoxImp = dataset2.getDefaultModel();
			// The schema is taken from the explicit store only; the implicit store is kept apart
			// so materialize can write into it.
			this.ontTBox = new Ontology(this.ontABox);
		}
	  }catch(Exception ex){
		  ex.printStackTrace();
	  }
	}
	
	/**
	 * Loads the model for all Axioms from a TDB store and uses the given ontology for TBox Axioms
	 * @param dirExpStore
	 * @param dirImpStore
	 * @param tbox
	 */
	public TripleStore(String dirExpStore, String dirImpStore, Ontology tbox) throws IOException {
		if(dirExpStore != null && dirImpStore != null && tbox != null){
			this.directory = dirExpStore;
			this.dirStoreImp = dirImpStore;
			dataset = TDBFactory.createDataset(this.directory);
			dataset2 = TDBFactory.createDataset(this.dirStoreImp);
			this.ontABox = dataset.getDefaultModel();
			this.ontABoxImp = dataset2.getDefaultModel();			
			this.ontTBox = tbox;
		}
	}
	
	/**
	 * Loads the model for all ABox Axioms from a file name and an ontology 
	 * @param abox
	 * @param tbox
	 */
	public TripleStore(String abox, Ontology tbox){
		if(abox != null && tbox != null){
			ontABox = ModelFactory.createOntologyModel();
			// assume all relative URIs would start with the following name space
			InputStream inFamilyInstance = FileManager.get().open(abox);
			ontABox.read(inFamilyInstance, defaultNameSpace);
			IOUtils.closeQuietly(inFamilyInstance);
			this.ontTBox = tbox;
		}
	}
	
	
	/**
	 * Reads the file into the ABox model and rebuilds ontTBox from it
	 * @param source      -- data file location
	 * @param type        -- RDF file format
	 */
	public void init(String source, String type){
		// Triples are added to the existing ontABox, then ontTBox is rebuilt from the combined
		// model, replacing any Ontology passed to a constructor.
		FileManager.get().readModel(this.ontABox, source, type);
		this.ontTBox = new Ontology(this.ontABox);
	}
	
	public void materializeTBox(){
		// The inference model holds the asserted triples plus the derived ones, so adding it back
		// puts the derived triples, including hierarchy closure triples from rules 5 and 6, into
		// ontABox.
		ontABox.add(runRDFSABoxTBoxRules(ontABox));
	}
	
	public void materialize(){		
		// Inference always reads ontABox; only the destination of the result depends on whether an
		// implicit store exists.
		if(ontABoxImp == null){
			ontABox.add(runRDFSABoxRules(ontABox));
		}else
			ontABoxImp.add(runRDFSABoxRules(ontABox));
	}
	
	public Dataset getDataset() {
		return dataset;
	}
	
	public Dataset getDataset2() {
		return dataset2;
	}

	public void setDataset(Dataset dataset) {
		this.dataset = dataset;
	}
	
	public Ontology getOntTBox() {
		return ontTBox;
	}
	/**
	 * Run RDFS Rules on ABox Axioms
	 * 
	 * @param ontABox
	 * @return
	 */
	public InfModel runRDFSABoxRules(Model ontABox)
	{
		// Example: with (P domain C) in the schema and (s P o) in the data, rule3 derives (s type
		// C); rule4 would derive (o type C) from a range triple.
		String rule1 = "[rule1: (?P <http://www.w3.org/2000/01/rdf-schema#subPropertyOf> ?Q), (?S ?P ?O) -> (?S, ?Q, ?O)]";
		String rule2 = "[rule2: (?C <http://www.w3.org/2000/01/rdf-schema#subClassOf> ?D), (?S <http://www.w3.org/1999/02/22-rdf-syntax-ns#type> ?C) -> (?S, <http://www.w3.org/1999/02/22-rdf-syntax-ns#type>, ?D)]";
		String rule3 = "[rule3: (?P <http://www.w3.org/2000/01/rdf-schema#domain> ?C), (?S ?P ?O) -> (?S, <http://www.w3.org/1999/02/22-rdf-syntax-ns#type> , ?C)]";
		String rule4 = "[rule4: (?P <http://www.w3.org/2000/01/rdf-schema#range> ?C), (?S ?P ?O) -> (?O, <http://www.w3.org/1999/02/22-rdf-syntax-ns#type> , ?C)]";   

		List<Rule> rules = new ArrayList<Rule>();
		rules.add(Rule.parseRule(rule1));
		rules.add(Rule.parseRule(rule2));
		rules.add(Rule.parseRule(rule3));
		rules.add(Rule.parseRule(rule4));

		Reasoner ruleReasoner = new GenericRuleReasoner(rules);

		// bindSchema makes the TBox triples available to the rules, so schema triples need not be
		// in ontABox itself.
		ruleReasoner = ruleReasoner.bindSchema(this.ontTBox.getModel());

		// Returns a live inference model over ontABox; derived triples are computed from the base
		// model and schema rather than stored.
		InfModel ontABoxInf = ModelFactory.createInfModel(ruleReasoner, ontABox);
		return ontABoxInf ;
	}
	
	/**
	 * Run RDFS Rules on ABox Axioms, including TBox
	 * 
	 * @param ontABox
	 * @return
	 */
	public Model runRDFSABoxTBoxRules(Model ontABox)
	{

		String rule1 = "[rule1: (?P <http://www.w3.org/2000/01/rdf-schema#subPropertyOf> ?Q), (?S ?P ?O) -> (?S ?Q ?O)]";
		String rule2 = "[rule2: (?C <http://www.w3.org/2000/01/rdf-schema#subClassOf> ?D), (?S <http://www.w3.org/1999/02/22-rdf-syntax-ns#type> ?C) -> (?S <http://www.w3.org/1999/02/22-rdf-syntax-ns#type> ?D)]";
		String rule3 = "[rule3: (?P <http://www.w3.org/2000/01/rdf-schema#domain> ?C), (?S ?P ?O) -> (?S <http://www.w3.org/1999/02/22-rdf-syntax-ns#type>  ?C)]";
		String rule4 = "[rule4: (?P <http://www.w3.org/2000/01/rdf-schema#range> ?C), (?S ?P ?O) -> (?O <http://www.w3.org/1999/02/22-rdf-syntax-ns#type> ?C)]";   
		// Rules 5 and 6 close the property and class hierarchies, so for A subClassOf B and B
		// subClassOf C the output also contains A subClassOf C.
		String rule5 = "[rule5: (?P <http://www.w3.org/2000/01/rdf-schema#subPropertyOf> ?Q), (?Q <http://www.w3.org/2000/01/rdf-schema#subPropertyOf> ?R) -> (?P <http://www.w3.org/2000/01/rdf-schema#subPropertyOf> ?R)]";
		String rule6 = "[rule6: (?C <http://www.w3.org/2000/01/rdf-schema#subClassOf> ?D), (?D <http://www.w3.org/2000/01/rdf-schema#subClassOf> ?E) -> (?C <http://www.w3.org/2000/01/rdf-schema#subClassOf> ?E)]";

		List<Rule> rules = new ArrayList<Rule>();
		rules.add(Rule.parseRule(rule1));
		rules.add(Rule.parseRule(rule2));
		rules.add(Rule.parseRule(rule3));
		rules.add(Rule.parseRule(rule4));
		rules.add(Rule.parseRule(rule5));
		rules.add(Rule.parseRule(rule6));

		Reasoner ruleReasoner = new GenericRuleReasoner(rules);

		ruleReasoner = ruleReasoner.bindSchema(this.ontTBox.getModel());

		InfModel ontABoxInf = ModelFactory.createInfModel(ruleReasoner, ontABox);
		return ontABoxInf ;
	}
	
	//removes the ABox triples that are still inferred after their deletion (brute force approach)
	public void naiveReduce(){
		List<Triple> triples = this.ontTBox.getAboxAxioms();
		Graph g = this.ontABox.getGraph();
		List<Triple> mark_triples = new ArrayList<Triple>();
		int i = 0;
		for(Triple triple : triples){
			System.out.println("processing "+ i +" triple");
			g.delete(triple);
			// The model wraps the same graph g, so inference sees g with the current triple
			// removed.
			Model model = ModelFactory.createModelForGraph(g);
			InfModel infModel = this.runRDFSABoxRules(model);
			Graph infGraph = infModel.getGraph();
			if(!infGraph.contains(triple)){
				g.add(triple);// restore the triple if inferred graph does not contain it.
			}else{
				System.out.println(triple.toString()+ "added to marked triples...");
				mark_triples.add(triple);
			}
			i++;
		}
		System.out.println("deleting all marked triples now...");
		for(Triple triple : mark_triples){
			g.delete(triple);
		}
		// ontTBox is rebuilt so its ABox axioms match the reduced graph.
		this.ontABox = ModelFactory.createModelForGraph(g);
		this.ontTBox = new Ontology(this.ontABox);
	}
	
	public void reduce(){
		// Deletes each type or property triple derivable through one of four patterns: a strict
		// subclass path, a property domain followed by subclasses, a strict subproperty path, or a
		// range followed by subclasses; the matches are collected before any deletion.
		String update = "DELETE {"+ 
	                        "?S1 a ?D1. "+
	                         "?S2 a ?C2. "+
	                         "?S3 ?Q3 ?O3. "+
	                         "?O4 a ?C4."+
	                     "} WHERE {"+
	                     "{ ?C1 (rdfs:subClassOf)+ ?D1. "+
	                           "?S1 a ?C1. "+
	                           "} UNION { ?P2 (rdfs:domain/rdfs:subClassOf*) ?C2. "+
	                           "?S2 ?P2 ?O2.}"+
	                           " UNION { ?P3 (rdfs:subPropertyOf)+ ?Q3. "+
	                           "?S3 ?P3  ?O3. "+
	                           "} UNION { ?P4 (rdfs:range/rdfs:subClassOf*) ?C4. "+
	                          "?S4 ?P4 ?O4. "+
	                                 "}"+
	                            "}";

		UpdateRequest updateReq = UtilFunctions.createUpdate(update);
		this.runUpdate(updateReq);
	}

	public void removeTriples(List<Triple> remTriples){
		for(Triple triple : remTriples){
			// Edits go straight to the graph; deleting an absent triple or adding a present one
			// leaves the graph unchanged.
			this.ontABox.getGraph().delete(triple);
		}
	}

	public void addTriples(List<Triple> insTriples){
		for(Triple triple : insTriples){
			this.ontABox.getGraph().add(triple);
		}
	}
	
	public void runUpdate(UpdateRequest update){
		UpdateAction.execute(update, this.ontABox);
	}
	
	public void clear(){		
		// Empties the default graph of ontABox, which for a TDB store is the dataset's default
		// model.
		UpdateRequest update = UtilFunctions.createUpdate("CLEAR DEFAULT;");
		UpdateAction.execute(update, this.ontABox);
	}
	
	public void runUpdate2(UpdateRequest update){
		UpdateAction.execute(update, this.ontABox);
	}
	
	public void runQuery(String queryString){
		// Evaluates the SELECT and walks every solution without keeping them, on dataset2 when
		// present and otherwise on dataset; the execution is closed in finally even if iteration
		// throws.
		if(this.dataset2 == null){
		Query query = QueryFactory.create(queryString);
	    QueryExecution qexec = QueryExecutionFactory.create(query, this.dataset);
	    ResultSet results = null;
	    try {
	        results = qexec.execSelect();
	        while ( results.hasNext() )
	        {
	        	results.nextSolution();
	        }
	    } finally { qexec.close() ; }
		}else{
			Query query = QueryFactory.create(queryString);
		    QueryExecution qexec = QueryExecutionFactory.create(query, this.dataset2);
		    ResultSet results = null;
		    try {
		        results = qexec.execSelect();
		        while ( results.hasNext() )
		        {
		        	results.nextSolution();
		        }
		    } finally { qexec.close() ; }
		}
	}
	
	public ResultSet getResultsFromQuery(String queryString){
		ResultSet results;
		
		if(this.dataset2 == null){
			Query query = QueryFactory.create(queryString);
		    // The results are copied, so the execution is closed before the caller iterates them.
		    QueryExecution qexec = QueryExecutionFactory.create(query, this.dataset);    
		    results = ResultSetFactory.copyResults(qexec.execSelect());
		    qexec.close();
		    return results;
		}else{
			Query query = QueryFactory.create(queryString);
		    QueryExecution qexec = QueryExecutionFactory.create(query, this.dataset2);    
		    results = ResultSetFactory.copyResults(qexec.execSelect());
		    qexec.close();
		    return results;
		}
		
		
	}
	
	public static void main(String args[]) throws IOException{
		
		TripleStore ts = new TripleStore("./TDB/tdbMat38");
		
		System.out.println("Initialization started...");
		// clear and init run before the write transaction is begun; reduce runs inside it, and the
		// changes are committed before the read transaction is opened for the query.
		ts.clear();		
		ts.init("src/Ontologies/familyABox.ttl", "N3");
		
		Dataset ds = ts.getDataset(); 
		ds.begin(ReadWrite.WRITE) ;
		
		ts.reduce();
		
		System.out.println(ts.getDataset().getDefaultModel().toString());
		
		ds.commit();
		ds.end() ;
		
		ds = ts.getDataset(); 
		ds.begin(ReadWrite.READ) ;
		
		ts.runQuery("SELECT * WHERE {?X ?Y ?Z}");
		
		ds.end();
		
	}
	
	
}
