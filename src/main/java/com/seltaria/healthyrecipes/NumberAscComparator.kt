/*
 * Orders recipe row maps by the integer parsed from "NUMBER", smallest first; a missing or
 * non-numeric value throws NumberFormatException.
 */
package com.seltaria.healthyrecipes

import java.util.Comparator
import java.util.HashMap

class NumberAscComparator : Comparator<HashMap<String, Any>> {
    override fun compare(
        o1: HashMap<String, Any>,
        o2: HashMap<String, Any>
    ): Int {
        return compareValues(
            o1["NUMBER"].toString().toInt(),
            o2["NUMBER"].toString().toInt()
        )
    }
}
