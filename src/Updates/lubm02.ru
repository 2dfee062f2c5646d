PREFIX ub: <http://example.org/univ#>
 DELETE { ?x a ub:Student } INSERT { ?x a ub:Person } WHERE { ?x a ub:Student }
