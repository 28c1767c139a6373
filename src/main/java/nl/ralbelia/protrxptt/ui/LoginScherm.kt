/*
 * A Compose login screen that keeps the radio ID, password, busy flag and error text in remembered
 * state, and sends the first two to Api.login on the IO dispatcher when the button is pressed. On
 * success it writes the returned token, poortwachter URL, display name and radio ID into
 * Instellingen, resets the session and last channel, saves the credentials through Account.bewaar,
 * and then calls gelukt. On failure the exception message is shown under the fields. The private
 * Veld helper draws each styled single-line field and masks the password.
 */
package nl.ralbelia.protrxptt.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import nl.ralbelia.protrxptt.Account
import nl.ralbelia.protrxptt.Instellingen
import nl.ralbelia.protrxptt.net.Api

@Composable
fun LoginScherm(gelukt: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Every edit is trimmed (see the Veld call below), so leading or trailing whitespace never
    // reaches the login call; the password is kept exactly as typed.
    var id by remember { mutableStateOf("") }
    var ww by remember { mutableStateOf("") }
    // While true, the button is disabled and shows the progress label, so a second tap cannot
    // start another request during the current one.
    var bezig by remember { mutableStateOf(false) }
    // A null value hides the error line; each new attempt clears it before the request starts.
    var fout by remember { mutableStateOf<String?>(null) }

    Column(
        Modifier.fillMaxSize().background(Kleur.bg).padding(18.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Logo(31)
        Spacer(Modifier.height(22.dp))

        Column(
            Modifier.fillMaxWidth()
                .background(Kleur.panel, RoundedCornerShape(14.dp))
                .border(1.dp, Kleur.line, RoundedCornerShape(14.dp))
                .padding(16.dp)
        ) {
            Text("INLOGGEN", color = Kleur.faint, fontSize = 11.sp,
                fontWeight = FontWeight.SemiBold, letterSpacing = 2.sp)
            Spacer(Modifier.height(12.dp))

            Veld(id, { id = it.trim() }, "Radio-ID", KeyboardType.Text)
            Spacer(Modifier.height(10.dp))
            // Masks the input and asks for a password keyboard.
            Veld(ww, { ww = it }, "Wachtwoord", KeyboardType.Password, wachtwoord = true)

            fout?.let {
                Spacer(Modifier.height(10.dp))
                Text(it, color = Kleur.tx, fontSize = 12.sp)
            }
            Spacer(Modifier.height(16.dp))

            Button(
                onClick = {
                    bezig = true; fout = null
                    scope.launch {
                        // Runs the login call off the main thread; the coroutine then resumes in
                        // the composition scope, so the state writes below happen after the call
                        // returns.
                        val r = withContext(Dispatchers.IO) {
                            Api.login(id, ww)
                        }
                        // Reset before branching so that both success and failure re-enable the
                        // button.
                        bezig = false
                        // The call returns a Result; if a failure carries no message, a fixed
                        // Dutch text is shown instead.
                        r.onSuccess {
                            val ins = Instellingen(ctx)
                            ins.token = it.token
                            ins.poortwachterUrl = it.poortwachter
                            ins.weergavenaam = it.weergavenaam
                            ins.radioId = it.radioId
                            // Stores the ID as the user typed it (trimmed), separately from the
                            // radioId the server returned.
                            ins.portofoonId = id
                            // Clearing the session and setting the channel to 0 stops values saved
                            // under an earlier login from carrying over to this one.
                            ins.sessie = null
                            ins.laatsteKanaalId = 0
                            Account.bewaar(ctx, id, ww)
                            // Runs only after all settings and the account are written, so the
                            // next screen sees the complete new values.
                            gelukt()
                        }.onFailure { fout = it.message ?: "Inloggen mislukt" }
                    }
                },
                enabled = !bezig && id.isNotEmpty() && ww.isNotEmpty(),
                modifier = Modifier.fillMaxWidth().height(52.dp),
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = Kleur.blue,
                    contentColor = Color.White,
                    disabledContainerColor = Kleur.inset,
                    disabledContentColor = Kleur.faint
                )
            ) {
                Text(if (bezig) "Bezig met inloggen…" else "Inloggen",
                    fontSize = 15.sp, fontWeight = FontWeight.Bold)
            }
        }

        Spacer(Modifier.height(16.dp))
        Text("De radio blijft ingelogd en start automatisch met het toestel.",
            color = Kleur.faint, fontSize = 11.sp)
    }
}

/**
 * Stateless: the caller owns the value and gets every edit through opWijzig, so the caller's
 * setter decides what is shown. For example, typing " 12" into the ID field displays "12".
 */
@Composable
private fun Veld(
    waarde: String,
    opWijzig: (String) -> Unit,
    label: String,
    type: KeyboardType,
    wachtwoord: Boolean = false
) {
    OutlinedTextField(
        value = waarde,
        onValueChange = opWijzig,
        modifier = Modifier.fillMaxWidth(),
        label = { Text(label) },
        visualTransformation = if (wachtwoord) PasswordVisualTransformation() else VisualTransformation.None,
        keyboardOptions = KeyboardOptions(keyboardType = type),
        singleLine = true,
        shape = RoundedCornerShape(10.dp),
        colors = OutlinedTextFieldDefaults.colors(
            focusedTextColor = Kleur.ink,
            unfocusedTextColor = Kleur.ink,
            focusedContainerColor = Kleur.inset,
            unfocusedContainerColor = Kleur.inset,
            cursorColor = Kleur.blue,
            focusedBorderColor = Kleur.blue,
            unfocusedBorderColor = Kleur.line,
            focusedLabelColor = Kleur.dim,
            unfocusedLabelColor = Kleur.faint
        )
    )
}
