package co.raldevio.workspace

import androidx.compose.runtime.MutableState
import org.json.JSONObject

// Signs in with email and password, then calls onDone.
internal suspend fun loginPasswordPost(email: MutableState<String>, password: MutableState<String>, onDone: () -> Unit) {
    Net.post("/api/app/login", JSONObject()
        .put("email", email.value).put("password", password.value))
    // Runs only if the post returns normally; a thrown failure skips onDone.
    onDone()
}
