package co.raldevio.workspace

import java.io.File
import kotlinx.coroutines.delay
import org.json.JSONArray
import org.json.JSONObject

// After a short delay, persist channels, the last 300 sent messages per channel and
    // reactions to the cache file. Raw JSON is stored so fields this client does not
    // render are kept.
    suspend fun Store.saveSoonBody(me: Int) {
        // Data is read after the delay, so changes made meanwhile are included.
        delay(5000)
        try {
            val d = _data.value
            val out = JSONObject().put("v", 1).put("me", me).put("rev", rev).put("prefs", d.prefs)
            val chans = JSONObject()
            for ((k, c) in d.chans) chans.put(k, c.raw)
            out.put("chans", chans)
            // Pending messages are left out; each channel keeps its newest 300 by at.
            val kept = d.msgs.values.asSequence().filter { !it.pending }
                .groupBy { it.channel }
                .flatMap { (_, xs) -> xs.sortedBy { it.at }.takeLast(300) }
            val ms = JSONObject()
            for (m in kept) ms.put(m.id, m.raw)
            out.put("msgs", ms)
            val rx = JSONObject()
            for ((id, m) in d.reacts) {
                // Messages with no reactions are not written.
                if (m.isEmpty()) continue
                val o = JSONObject()
                for ((emoji, names) in m) o.put(emoji.toString(), JSONArray(names))
                rx.put(id, o)
            }
            out.put("reacts", rx)
            val f = cacheFile(me)
            val tmp = File(f.path + ".tmp")
            // Writing to a .tmp file and renaming keeps a partly written file from taking the
            // cache name.
            tmp.writeText(out.toString()); tmp.renameTo(f)
        } catch (_: Exception) {}
    }
