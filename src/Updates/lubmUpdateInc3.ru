PREFIX ub: <http://example.org/univ#>
 DELETE { ?x ub:takesCourse ?c } INSERT { ?x a ub:Faculty } WHERE { ?x ub:takesCourse ?c }
