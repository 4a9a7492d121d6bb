/*
 * Renders a sign-in card that switches between an email step (optionally with a name field), an
 * emailed-code step and a password step, based on the string in stepState. The class is itself a
 * composable function of ColumnScope, so a caller can place it inside a card. It keeps no fields
 * of its own beyond the references it is given: every value it shows or edits lives in
 * caller-owned MutableState. Each submit button hands a request lambda to loginGo, together with
 * the coroutine scope and the busy and error states. The progress bar and error text at the bottom
 * are drawn from that same busy and error state.
 */
package co.raldevio.workspace

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope

/**
 * All login state is passed in as MutableState, so it lives with the caller and outlasts this
 * object.
 */
internal class LoginForm(
    private val look: Look,
    private val scope: CoroutineScope,
    private val onDone: () -> Unit,
    private val stepState: MutableState<String>,
    private val emailState: MutableState<String>,
    private val nameState: MutableState<String>,
    private val busyState: MutableState<Boolean>,
    private val errState: MutableState<String>,
    private val passwordState: MutableState<String>,
    private val codeState: MutableState<String>,
) : @Composable ((ColumnScope) -> Unit) {

    /**
     * Every field is read through a MutableState inside composition, so a change to any of them,
     * whether made here or by the request functions, recomposes the card with the matching step.
     */
    @Composable
    override fun invoke(cardScope: ColumnScope) {
        Column(
            modifier = Modifier.padding(22.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                "Raldevio",
                color = look.ink,
                fontSize = 26.sp,
                fontWeight = FontWeight.Bold,
            )
            // The subtitle changes only for the "code" step, where it repeats the current email
            // value so the user can see which address the code went to.
            Text(
                text = if (stepState.value == "code") "We emailed a code to ${emailState.value}."
                else "Sign in with your work email.",
                color = look.muted,
                fontSize = 15.sp,
                modifier = Modifier.padding(top = 4.dp, bottom = 16.dp),
            )
            // This has no else branch, so a step string other than the four listed shows only the
            // header, the progress bar and the error text, with no inputs.
            when (stepState.value) {
                "email", "name" -> {
                    OutlinedTextField(
                        value = emailState.value,
                        onValueChange = { emailState.value = it.trim() },
                        label = { Text("Email") },
                        singleLine = true,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                        modifier = Modifier.fillMaxWidth(),
                    )
                    // In the "name" step the email field stays editable above the name field, and
                    // the same Continue button below submits both.
                    if (stepState.value == "name") {
                        OutlinedTextField(
                            value = nameState.value,
                            onValueChange = { nameState.value = it },
                            label = { Text("Your name") },
                            singleLine = true,
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(top = 8.dp),
                        )
                    }
                    // One button serves both the "email" and "name" steps, and loginPost
                    // gets the step state. It is enabled only while no request is running and the
                    // email contains "@".
                    Button(
                        onClick = { loginGo(scope, busyState, errState,
                            { loginPost(emailState, nameState, stepState) }
                        ) },
                        enabled = !busyState.value && emailState.value.contains("@"),
                        shape = RoundedCornerShape(10.dp),
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(top = 14.dp),
                    ) { Text("Continue") }

                    // Switching to the password step keeps emailState, so an address already typed
                    // appears in the password step's email field.
                    TextButton(
                        onClick = { stepState.value = "password" },
                        modifier = Modifier.fillMaxWidth(),
                    ) { Text("Use a password instead", color = look.muted) }
                }

                "code" -> {
                    // Only letters and digits are kept, capped at eight characters. For example,
                    // pasting "12-34 56" stores "123456", and a ten-digit paste keeps its first
                    // eight digits.
                    OutlinedTextField(
                        value = codeState.value,
                        onValueChange = { codeState.value = it.filter(Char::isLetterOrDigit).take(8) },
                        label = { Text("6-digit code") },
                        singleLine = true,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                        modifier = Modifier.fillMaxWidth(),
                    )
                    // The code can be submitted once at least four characters are entered
                    val codeReady = !busyState.value && codeState.value.length >= 4
                    // This button passes onDone to submitLoginCode, together with the email and
                    // code state.
                    Button(
                        onClick = { loginGo(scope, busyState, errState,
                            { submitLoginCode(onDone, emailState, codeState) }
                        ) },
                        enabled = codeReady,
                        shape = RoundedCornerShape(10.dp),
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(top = 14.dp),
                    ) { Text("Continue") }
                    // Going back clears the entered code, so a code typed for one address does not
                    // show up again after the email is changed.
                    TextButton(
                        onClick = { stepState.value = "email"; codeState.value = "" },
                        modifier = Modifier.fillMaxWidth(),
                    ) { Text("Use a different email", color = look.muted) }
                }

                "password" -> {
                    // This edits the same emailState as the email step and is trimmed the same
                    // way, but it uses the default keyboard instead of the email keyboard.
                    OutlinedTextField(
                        value = emailState.value,
                        onValueChange = { emailState.value = it.trim() },
                        label = { Text("Email") },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth(),
                    )
                    // Unlike the email, the password is stored untrimmed, and
                    // PasswordVisualTransformation only masks how it is shown.
                    OutlinedTextField(
                        value = passwordState.value,
                        onValueChange = { passwordState.value = it },
                        label = { Text("Password (fallback)") },
                        singleLine = true,
                        visualTransformation = PasswordVisualTransformation(),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(top = 8.dp),
                    )
                    // Enabling here depends only on a non-empty password and no running request.
                    // Unlike the email step, the email is not checked for "@".
                    Button(
                        onClick = { loginGo(scope, busyState, errState,
                            { loginPasswordPost(emailState, passwordState, onDone) }
                        ) },
                        enabled = !busyState.value && passwordState.value.isNotEmpty(),
                        shape = RoundedCornerShape(10.dp),
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(top = 14.dp),
                    ) { Text("Login") }
                    // Returning to the email step leaves passwordState as it was, so the password
                    // is still filled in if the user switches back.
                    TextButton(
                        onClick = { stepState.value = "email" },
                        modifier = Modifier.fillMaxWidth(),
                    ) { Text("Use email code sign-in", color = look.muted) }
                }
            }

            // The bar appears under whichever step is shown for as long as busyState is true.
            if (busyState.value) LinearProgressIndicator(Modifier.fillMaxWidth().padding(top = 10.dp))
            // The error stays visible until errState is set back to empty. Changing steps here
            // does not clear it.
            if (errState.value.isNotEmpty()) Text(
                errState.value,
                color = Color(0xFFB42318),
                fontSize = 14.sp,
                modifier = Modifier.padding(top = 10.dp),
            )
        }
    }
}
