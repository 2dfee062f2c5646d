/*
 * Wraps a Sesame repository, chosen at construction as a local native store, optionally under a
 * forward-chaining RDFS inferencer, or a remote HTTP repository. The loading, query and update
 * methods each open their own connection and close it in finally, so no connection is held between
 * calls. Failures are printed rather than thrown, and a null or empty url leaves repository null,
 * so later calls cannot reach any store.
 */
package at.tuwien.dbai.rewriter;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.openrdf.query.BindingSet;
import org.openrdf.query.MalformedQueryException;
import org.openrdf.query.QueryLanguage;
import org.openrdf.query.TupleQuery;
import org.openrdf.query.TupleQueryResult;
import org.openrdf.query.Update;
import org.openrdf.query.UpdateExecutionException;
import org.openrdf.repository.Repository;
import org.openrdf.repository.RepositoryConnection;
import org.openrdf.repository.RepositoryException;
import org.openrdf.repository.http.HTTPRepository;
import org.openrdf.repository.sail.SailRepository;
import org.openrdf.rio.RDFFormat;
import org.openrdf.rio.RDFParseException;
import org.openrdf.sail.Sail;
import org.openrdf.sail.inferencer.fc.ForwardChainingRDFSInferencer;
import org.openrdf.sail.nativerdf.NativeStore;

/**
 * This class is built for using the Sesame library
 */
public class TripleStoreSesame {
	
	//@ attributes
	private String defaultNameSpace = "http://data.example/ns/sch#";
	private Ontology ontTBox;
	private Repository repository;
	
	// url is either a local directory or the URL of a remote repository
	public TripleStoreSesame(String url, boolean inferencing, boolean local)
	{
		if(url!=null && !url.isEmpty()){
			File dataDir =  new File(url);
			// For a local store url is the data directory; for a remote one it is the server
			// address, with the fixed repository id "sesame1".
			if(local==true)
			{
				//instantiate a local repository
				if(inferencing == true){
					// With the inferencer, RDFS consequences are derived as triples are added, so
					// queries see them without a separate materialization step.
					Sail sail = new ForwardChainingRDFSInferencer(new NativeStore(dataDir));
					repository =  new SailRepository(sail);
				}else{
					repository = new SailRepository(new NativeStore(dataDir));			
				}
				//initialize it
				try {
					repository.initialize();
				} catch (RepositoryException e) {
					e.printStackTrace();
				}
			}
			else{
				//instantiate a remote repository
				repository = new HTTPRepository(url,"sesame1");
				// initialize it
				try {
					repository.initialize();
				} catch (RepositoryException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	public void runQuery(String strQuery)
	{
		try {
			RepositoryConnection conn = repository.getConnection();
			try {
				// Results are printed numbered from 1, each with every binding name and its value;
				// the result is closed before the connection.
				TupleQuery tupleQuery = conn.prepareTupleQuery(QueryLanguage.SPARQL, strQuery);
				TupleQueryResult result = tupleQuery.evaluate();
				try {
					int i =0;
					while(result.hasNext()){
						System.out.println("==== Result " + ++i + " ====");
						BindingSet bindingSet = result.next();
						List<String> names = result.getBindingNames();
						for (String name:names){
							System.out.println(name + ": "+bindingSet.getValue(name));
						}
						System.out.println();
					}
				} finally {
					result.close();
				}
			} finally {
				conn.close();
			}
				
		} catch (Exception e) {
			e.printStackTrace();
		}		
	}
	
	public void runUpdate(String strUpdate)
	{
		try {
			RepositoryConnection conn = repository.getConnection();
			try {
				Update update = conn.prepareUpdate(QueryLanguage.SPARQL, strUpdate);
					
				try {
					// An execution failure is printed and the connection is still closed in the
					// outer finally.
					update.execute();
				} catch (UpdateExecutionException e) {
					e.printStackTrace();
				}
			} finally {
				conn.close();
			}
				
		} catch (RepositoryException e) {
			e.printStackTrace();
		} catch (MalformedQueryException e) {
			e.printStackTrace();
		}
		
	}
	
	public void init(String source, RDFFormat type){
		
		try {
			RepositoryConnection conn = repository.getConnection();
			File dataFile = new File(source);
			try {
				// Relative URIs in the file are resolved against defaultNameSpace; parse and read
				// errors are printed and the connection is closed in finally.
				conn.add(dataFile, defaultNameSpace, type);
			} catch (RDFParseException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				conn.close();
			}
		} catch (RepositoryException e) {
			e.printStackTrace();
		}
	}
	
	public Repository getRepository() {
			return repository;
	}

	public void setRepository(Repository repository) {
			this.repository = repository;
	}
	
	public static void main(String args[]){
		
		// Opens a local store without inference in the given directory, loads an RDF/XML file,
		// then reads an update script from disk and runs it.
		TripleStoreSesame ts = new TripleStoreSesame("tdbSesNoInf", false, true);
		String fileName = "src/Ontologies/Universities0-9.owl";
		ts.init(fileName, RDFFormat.RDFXML);
		
		String update;
		try {
			update = UtilFunctions.readFile("src/Updates/lubm01a.ru");
			ts.runUpdate(update);
		} catch (IOException e) {
			e.printStackTrace();
		}
				
	}
}
