package co.raldevio.workspace

import kotlin.comparisons.compareValues
import org.json.JSONObject

// Orders JSON objects by their "at" value.
class AtComparator : Comparator<JSONObject> {
    /**
     * optLong gives 0 when "at" is missing or not numeric, so such objects compare as time 0.
     */
    override fun compare(o1: JSONObject, o2: JSONObject): Int = compareValues(o1.optLong("at"), o2.optLong("at"))
}
