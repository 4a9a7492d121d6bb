package co.raldevio.workspace

import kotlin.math.min
import kotlinx.coroutines.delay

// Drain the outbox one message at a time. A transient failure backs off and retries;
    // a 4xx other than 401, 408 or 429 drops that message, marks it as not sent and
    // moves on to the next one.
    suspend fun Store.pumpLoop() {
        var wait = 3000L
        while (true) {
            // The loop ends only once the outbox is empty.
            val e = outbox.entries.firstOrNull() ?: break
            val id = e.key
            val input = e.value
            try {
                val res = Net.put("/api/docs/messages/$id", input)
                // The outbox is saved as soon as the write succeeds, so a restart does not resend
                // it.
                outbox.remove(id); saveOutbox()
                pending.remove(id)
                val doc = res.optJSONObject("doc")
                if (doc != null) _data.value = _data.value.copy(msgs = _data.value.msgs + (id to msg(id, doc)))
                wait = 3000L
            } catch (f: Net.Failed) {
                // 401, 408 and 429 count as transient and are retried with backoff.
                if (f.code in 400..499 && f.code != 401 && f.code != 408 && f.code != 429) {
                    outbox.remove(id); saveOutbox()
                    val m = pending[id] ?: _data.value.msgs[id]
                    if (m != null) {
                        val errored = m.copy(pending = false, error = f.message ?: "Not sent")
                        pending[id] = errored
                        _data.value = _data.value.copy(msgs = _data.value.msgs + (id to errored))
                    }
                } else {
                    delay(wait)
                    // Backoff goes 3s, 6s, 12s, 24s, 48s, then stays at 60s.
                    wait = min(60_000L, wait * 2)
                }
            } catch (_: Exception) {
                delay(wait); wait = min(60_000L, wait * 2)
            }
        }
        // Cleared after draining so a later pump can start again.
        pumping = false
    }
