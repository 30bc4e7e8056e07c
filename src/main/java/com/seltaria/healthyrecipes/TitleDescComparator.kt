/*
 * Orders recipe row maps by "TITLE" in reverse natural order; a row without a title sorts last.
 */
package com.seltaria.healthyrecipes

import java.util.Comparator
import java.util.HashMap

class TitleDescComparator : Comparator<HashMap<String, Any>> {
    override fun compare(
        o1: HashMap<String, Any>,
        o2: HashMap<String, Any>
    ): Int {
        return compareValues(o2["TITLE"] as Comparable<*>?, o1["TITLE"] as Comparable<*>?)
    }
}
