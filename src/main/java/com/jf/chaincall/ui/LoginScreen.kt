/*
 * Shows a mobile-and-password sign-in form inside the auth background and card, and passes the
 * entered values plus a device code to the view model's login. Login progress comes back through
 * vm.ui. While loading is true, the button is disabled and shows a spinner instead of its label.
 * When loggedIn turns true, an effect calls onSuccess. The mobile field starts from the
 * repository's saved value, the password field always starts empty, and the text button calls
 * onRegister without reading the form.
 */
package com.jf.chaincall.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.jf.chaincall.R
import com.jf.chaincall.device.DeviceIds
import com.jf.chaincall.ui.components.TechCard
import com.jf.chaincall.ui.components.TechScaffoldBg
import com.jf.chaincall.ui.theme.AuthFormTheme
import com.jf.chaincall.ui.theme.CcColors
import com.jf.chaincall.ui.theme.ccOutlinedTextFieldColors

@Composable
fun LoginScreen(
    vm: AppViewModel,
    onSuccess: () -> Unit,
    onRegister: () -> Unit,
) {
    // Collecting the view model's state flow means every change to loading or loggedIn recomposes
    // the screen, which updates the button and triggers the effect below.
    val ui by vm.ui.collectAsState()
    // The context is taken here because the click lambda is not a composable scope, and
    // DeviceIds.deviceCode needs a context when login is pressed.
    val context = LocalContext.current
    // remember reads savedMobile only on first composition, so later repository changes never
    // overwrite what the user typed. A null saved value gives an empty field.
    var mobile by remember { mutableStateOf(vm.repository().savedMobile() ?: "") }
    var password by remember { mutableStateOf("") }
    val colors = ccOutlinedTextFieldColors()

    // Keyed on loggedIn, the effect runs again only when the flag changes. If the screen first
    // composes with loggedIn already true, onSuccess fires at once. Calling onSuccess directly in
    // the body would repeat it on every recomposition.
    LaunchedEffect(ui.loggedIn) {
        if (ui.loggedIn) onSuccess()
    }

    AuthFormTheme {
        TechScaffoldBg(
            auth = true,
            grid = true,
        ) {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(24.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Image(
                    painter = painterResource(R.drawable.ic_logo),
                    contentDescription = "链呼",
                    modifier = Modifier.size(72.dp),
                )
                Spacer(Modifier.height(12.dp))
                Text(
                    "链呼话务员",
                    style = MaterialTheme.typography.headlineMedium,
                    color = CcColors.text,
                    fontWeight = FontWeight.Bold,
                )
                Text(
                    "接单外呼 · 佣金结算",
                    style = MaterialTheme.typography.bodySmall,
                    color = CcColors.textMuted,
                )
                Spacer(Modifier.height(24.dp))
                TechCard(accentTop = true) {
                    OutlinedTextField(
                        value = mobile,
                        onValueChange = { mobile = it },
                        label = { Text("手机号") },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth(),
                        colors = colors,
                    )
                    Spacer(Modifier.height(12.dp))
                    OutlinedTextField(
                        value = password,
                        onValueChange = { password = it },
                        label = { Text("密码") },
                        visualTransformation = PasswordVisualTransformation(),
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth(),
                        colors = colors,
                    )
                    Spacer(Modifier.height(20.dp))
                    // The mobile is trimmed but the password is sent exactly as typed, so spaces
                    // at either end of a password are kept.
                    Button(
                        onClick = {
                            vm.login(
                                mobile.trim(),
                                password,
                                DeviceIds.deviceCode(context),
                            )
                        },
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(48.dp),
                        enabled = !ui.loading && mobile.isNotBlank() && password.isNotBlank(),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = CcColors.primary,
                        ),
                    ) {
                        // The spinner and the label share the button's fixed 48dp height, so
                        // switching between them does not change the layout.
                        if (ui.loading) {
                            CircularProgressIndicator(
                                modifier = Modifier.height(18.dp),
                                color = CcColors.card,
                            )
                        } else {
                            Text("登录")
                        }
                    }
                }
                Spacer(Modifier.height(8.dp))
                TextButton(onClick = onRegister) {
                    Text("没有账号？立即注册")
                }
            }
        }
    }
}
