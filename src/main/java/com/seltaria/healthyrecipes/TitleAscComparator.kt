/*
 * Orders recipe row maps by "TITLE" in natural order, first to last; a row without a title sorts
 * first.
 */
package com.seltaria.healthyrecipes

import java.util.Comparator
import java.util.HashMap

class TitleAscComparator : Comparator<HashMap<String, Any>> {
    override fun compare(
        o1: HashMap<String, Any>,
        o2: HashMap<String, Any>
    ): Int {
        return compareValues(o1["TITLE"] as Comparable<*>?, o2["TITLE"] as Comparable<*>?)
    }
}
