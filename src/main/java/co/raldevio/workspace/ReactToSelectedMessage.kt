package co.raldevio.workspace

/** Sends reaction [e] for the selected message to the store. */
private suspend fun reactToSelectedMessage(sel: Msg, e: String) {
    // Private, so only code in this file can call it.
    Store.react(sel.id, e)
}
