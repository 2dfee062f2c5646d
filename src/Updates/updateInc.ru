PREFIX ub: <http://example.org/univ#>
 DELETE { ?x ub:takesCourse ?c }
 INSERT { ?x a ub:Student . ?y a ub:Faculty }
 WHERE { ?x ub:takesCourse ?c . ?y ub:teacherOf ?c }
