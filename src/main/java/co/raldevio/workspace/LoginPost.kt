package co.raldevio.workspace

import androidx.compose.runtime.MutableState
import org.json.JSONObject

// A "NAME" failure moves the sign-in to the name step; any other failure is rethrown.
internal suspend fun loginPost(email: MutableState<String>, name: MutableState<String>, step: MutableState<String>) {
    // A true "code" flag moves to the code step; otherwise the step is left unchanged.
    try { val o = Net.post("/api/app/login", JSONObject().put("email", email.value).put("name", name.value)); if (o.optBoolean("code")) step.value = "code" }
    catch (e: Net.Failed) { if (e.message == "NAME") step.value = "name" else throw e }
}
