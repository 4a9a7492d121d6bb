package co.raldevio.workspace

// Looks up the 1-to-1 DM channel with a person and, if there is one, goes back and opens it.
class OpenDmAction2(private val uid: Int, private val onBack: () -> Unit, private val onOpen: (String) -> Unit) {
    /**
     * onBack runs before onOpen, and neither is called when no DM exists.
     */
    suspend operator fun invoke() { Store.dmWith(uid)?.let { ch -> onBack(); onOpen(ch) } }
}
