PREFIX ub: <http://example.org/univ#>
 DELETE { ?x a ub:Faculty } INSERT { ?x a ub:Student } WHERE { ?x ub:worksFor ub:dept0 }
