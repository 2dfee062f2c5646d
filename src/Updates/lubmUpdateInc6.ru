PREFIX ub: <http://example.org/univ#>
 DELETE { ?x ub:headOf ?d } INSERT { ?x ub:takesCourse ub:course0 } WHERE { ?x ub:headOf ?d }
