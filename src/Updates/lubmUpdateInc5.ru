PREFIX ub: <http://example.org/univ#>
 DELETE { ?x a ub:Student } INSERT { ?x a ub:Professor } WHERE { ?x ub:takesCourse ?c }
