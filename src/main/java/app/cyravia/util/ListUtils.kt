/*
 * Builds a new list that keeps the input's first element in front and orders the rest by their
 * toString text, so "10" sorts before "9".
 */
package app.cyravia.util

class ListUtils {
    companion object Sorter {
        @Suppress("KotlinConstantConditions")
        @JvmStatic
        fun <T> sortAfterFirst(array: ArrayList<T>): List<T> {
            // The first element stays in front, the rest is sorted by its text
            val first = array.removeFirst()
            val sorted = array.sortedWith(ToStringComparator())
            val result: ArrayList<T> = arrayListOf()
            result.add(first)
            result.addAll(sorted)
            return  result
        }

        private class ToStringComparator<T>: Comparator<T> {
            override fun compare(left: T, right: T): Int {
                return left.toString().compareTo(right.toString())
            }
        }
    }
}
