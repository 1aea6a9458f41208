/*
 * A Compose staff sign-in form that keeps the typed email, typed password, last error and a busy
 * flag in remembered state. Pressing the button hands the fields to viewModel.login together with
 * two callbacks. Those callbacks are the only places that clear busy, and onLoginSuccess is called
 * only from the success callback.
 */
package com.obsano.scanner.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp

@Composable
fun LoginScreen(
    onLoginSuccess: () -> Unit,
    viewModel: AppViewModel,
) {
    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var message by remember { mutableStateOf<String?>(null) }
    // While true, the button is disabled and a spinner shows, so a second login cannot start
    // before the first one reports back.
    var busy by remember { mutableStateOf(false) }

    Column(
        Modifier
            .fillMaxWidth()
            .navigationBarsPadding()
            .padding(16.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("Staff sign in", style = MaterialTheme.typography.headlineSmall)
        OutlinedTextField(
            value = email,
            onValueChange = { email = it },
            label = { Text("Email") },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
            modifier = Modifier.fillMaxWidth(),
        )
        OutlinedTextField(
            value = password,
            onValueChange = { password = it },
            label = { Text("Password") },
            singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
            modifier = Modifier.fillMaxWidth(),
        )
        // A null message draws nothing, so the error line takes no space until a failure sets it.
        message?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        // The click sets busy before calling login and clears any old error so that a stale
        // message doesn't stay beside a new attempt. If neither callback ran, busy would stay true
        // and the button would stay disabled for good.
        Button(
            onClick = {
                busy = true
                message = null
                viewModel.login(
                    email = email,
                    password = password,
                    onError = { message = it; busy = false },
                    onSuccess = { busy = false; onLoginSuccess() },
                )
            },
            enabled = !busy,
            modifier = Modifier.fillMaxWidth(),
        ) {
            Text("Sign in")
        }
        // The spinner's visibility follows the same flag that disables the button.
        if (busy) CircularProgressIndicator()
    }
}
