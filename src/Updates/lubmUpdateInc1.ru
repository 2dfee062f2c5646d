PREFIX ub: <http://example.org/univ#>
 DELETE { ?x ub:headOf ?d } INSERT { ?x a ub:Student } WHERE { ?x ub:headOf ?d }
