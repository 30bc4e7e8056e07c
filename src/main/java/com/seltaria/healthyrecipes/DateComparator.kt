/*
 * Sorts review maps by their DATE text, largest first, with missing dates last.
 */
package com.seltaria.healthyrecipes

class DateComparator : Comparator<HashMap<String,String>> {
  override fun compare(o1: HashMap<String, String>, o2: HashMap<String, String>): Int {
    return compareValues(o2["DATE"], o1["DATE"])
  }
}
