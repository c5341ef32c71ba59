/*
 * Sorts memories by createdAt in reverse, so later timestamps come first.
 */
package pl.priviza.core

import kotlin.comparisons.compareValues

/** Orders memories newest first. */
class CreatedAtDescendingComparator : Comparator<Memory> {
    override fun compare(a: Memory, b: Memory): Int = compareValues(b.createdAt, a.createdAt)
}
