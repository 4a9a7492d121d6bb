package co.raldevio.workspace

// Stores the peer's new quality level, applies it, and flags the call as weak while any peer sits at level 2.
suspend fun adaptQualityUpdate (peer: Calls.Peer, next: Int) {
            Calls.level[peer.uid] = next
            Calls.setQuality(peer, next)
            // Recomputed over all peers, so one peer recovering can't clear another's weak state.
            Calls.weak.value = Calls.level.values.any { it == 2 }
        }
