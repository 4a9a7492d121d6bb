package co.raldevio.workspace

import java.time.Instant
import kotlin.math.min
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject

// Loads the user and the cache, replays the outbox, then syncs in a loop until signed out.
suspend fun Store.startLoop() {
        loadMe()
        val me = _data.value.me
        if (me != null) loadCache(me.id)

        // Pending messages show the sender optimistically until the write replays.
        val meNow = _data.value.me
        if (meNow != null) {
            for ((id, input) in outbox) {
                // Copying through toString means the puts never modify the stored outbox input.
                var m = msg(id, JSONObject(input.toString()).put("by", meNow.name).put("byId", meNow.id).put("createdAt", Instant.now().toString()))
                m = m.copy(pending = true); pending[id] = m
            }
        }
        if (outbox.isNotEmpty()) pump()

        while (true) {
            var ok = true
            try { syncOnce() }
            catch (e: Net.Failed) {
                // A 401 clears all data and ends the loop.
                if (e.code == 401) { _data.value = Data(error = "signed-out"); return }
                _data.value = _data.value.copy(error = e.message ?: ""); ok = false
            } catch (_: Exception) { ok = false }

            // Capped at 5, so the wait multiplier never exceeds 32.
            failures = if (ok) 0 else min(failures + 1, 5)
            net.value = if (ok) "ok" else if (online()) "error" else "offline"
            // The poll interval depends on visibility and typing activity and doubles
            // with each consecutive failure, up to five times.
            val base = when {
                !visible -> 120_000L
                fast && _data.value.typing.isNotEmpty() -> 2_000L
                fast -> 4_000L
                else -> 15_000L
            }
            // Example: visible, not fast, 3 failures gives 15s × 8 = 120s, plus up to 1.5s jitter;
            // never more than 300s before jitter.
            val wait = min(5L * 60_000, base * (1L shl failures)) + (0..1500).random()
            // A wake signal ends the wait early; a timeout just starts the next sync.
            withTimeoutOrNull(wait) { wake.receive() }
        }
    }
