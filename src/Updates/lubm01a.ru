PREFIX ub: <http://example.org/univ#>
 DELETE { ?x ub:teacherOf ?c }
 INSERT { ?x a ub:Faculty }
 WHERE { ?x ub:teacherOf ?c }
