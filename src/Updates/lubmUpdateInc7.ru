PREFIX ub: <http://example.org/univ#>
 DELETE { ?y ub:takesCourse ?c } INSERT { ?y ub:teacherOf ?c } WHERE { ?y ub:takesCourse ?c }
