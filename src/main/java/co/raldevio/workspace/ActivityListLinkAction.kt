package co.raldevio.workspace

import org.json.JSONObject

// Message links open in-app; any other hash route is handed to the web view.
internal class ActivityListLinkAction(private val n: JSONObject, private val onOpen: (String) -> Unit, private val onWeb: (String) -> Unit) : Function0<Unit> {
    override fun invoke() {
        val link = n.optString("link")
        // For "#/messages/ab-1/x" the id is "ab-1"; links without "#/" do nothing.
        val m = Regex("""#/messages/([A-Za-z0-9_-]+)""").find(link)
        when {
            m != null -> onOpen(m.groupValues[1])
            link.contains("#/") -> onWeb(link.substringAfter("#/"))
        }
    }
}
