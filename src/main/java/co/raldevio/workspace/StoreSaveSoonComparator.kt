/*
 * Orders messages earliest first by at, the same order the cache trim sorts them in.
 */
package co.raldevio.workspace

import kotlin.comparisons.compareValues

class StoreSaveSoonComparator : Comparator<Msg> {
                override fun compare(a: Msg, b: Msg): Int = compareValues(a.at, b.at)
            }
