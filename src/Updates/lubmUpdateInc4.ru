PREFIX ub: <http://example.org/univ#>
 DELETE { ?x ub:worksFor ub:dept0 } INSERT { ?x a ub:Student } WHERE { ?x ub:worksFor ub:dept0 }
