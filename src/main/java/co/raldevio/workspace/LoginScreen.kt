/*
 * Hosts the sign-in flow. It keeps every login field in state remembered here and builds a
 * LoginForm over those holders, shown inside a rounded card centred on the page. The form reads
 * and writes the same holders, so a step change or a recomposition keeps what was typed. The two
 * functions below pair loginGo with loginPost or submitLoginCode for callers that hold the states
 * untyped, and cast them back to String and Boolean.
 */
package co.raldevio.workspace

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope

/** Sign-in: email, then the emailed code (a new address first gives its name), or a password. onLogin runs once signed in. */
@Composable
fun LoginScreen(onLogin: () -> Unit) {
    val look = LocalLook.current
    val scope = rememberCoroutineScope()
    // The flow starts on the "email" step, so the first render shows the email field and its
    // Continue button.
    val step = remember { mutableStateOf("email") }
    val email = remember { mutableStateOf("") }
    val name = remember { mutableStateOf("") }
    // busy and err go to loginGo from each button. The form disables its buttons while busy is
    // true and shows err when it is not empty.
    val busy = remember { mutableStateOf(false) }
    val err = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val code = remember { mutableStateOf("") }
    // A new LoginForm is made on every recomposition. Nothing is lost, because it keeps no state
    // of its own. onLogin reaches it as onDone.
    val content = LoginForm(look, scope, onLogin, step, email, name, busy, err, password, code)
    // The background is set before the insets padding, so the page colour still fills behind the
    // system bars and the keyboard while the card is kept clear of them.
    Box(Modifier.fillMaxSize().background(look.page).systemBarsPadding().imePadding(), contentAlignment = Alignment.Center) {
        // Padding comes before clip and background, so the 20 dp margin stays page-coloured around
        // the rounded card. content is given this Column's scope.
        Column(Modifier.padding(20.dp).fillMaxWidth().clip(RoundedCornerShape(20.dp)).background(look.card)) { content(this) }
    }
}

/** The email step's Continue (email, name, step, scope, busy, err), as EmailContinue holds it. */
@Suppress("UNCHECKED_CAST")
internal fun emailContinue(email: MutableState<Any?>, name: MutableState<Any?>, step: MutableState<Any?>, scope: CoroutineScope, busy: MutableState<Any?>, err: MutableState<Any?>) =
    loginGo(scope, busy as MutableState<Boolean>, err as MutableState<String>) { loginPost(email as MutableState<String>, name as MutableState<String>, step as MutableState<String>) }

/** The code step's Continue (onDone, email, code, scope, busy, err), as CodeContinue holds it. */
@Suppress("UNCHECKED_CAST")
internal fun codeContinue(onDone: () -> Unit, email: MutableState<Any?>, code: MutableState<Any?>, scope: CoroutineScope, busy: MutableState<Any?>, err: MutableState<Any?>) =
    loginGo(scope, busy as MutableState<Boolean>, err as MutableState<String>) { submitLoginCode(onDone, email as MutableState<String>, code as MutableState<String>) }
