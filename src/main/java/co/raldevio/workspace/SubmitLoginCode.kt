package co.raldevio.workspace

import androidx.compose.runtime.MutableState
import org.json.JSONObject

// Sends the email and code to the login endpoint, then calls onDone.
suspend fun submitLoginCode(
    onDone: () -> Unit,
    email: MutableState<String>,
    code: MutableState<String>
) {
    val body = JSONObject().put(
        "email",
        email.value
    ).put(
        "code",
        code.value
    )
    Net.post(
        "/api/app/login/code",
        body
    )
    // Runs only if Net.post returns without throwing; the reply is ignored.
    onDone()
}
