PREFIX ub: <http://example.org/univ#>
 DELETE { ?x a ub:Faculty }
 INSERT { ?x a ub:Student }
 WHERE { ?x ub:headOf ub:dept0 }
