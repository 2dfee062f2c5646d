PREFIX ub: <http://example.org/univ#>
 DELETE { ?x ub:headOf ?d } WHERE { ?x ub:headOf ?d }
