/*
 * Renders the operator registration form on the auth-themed background and hands the entered
 * values to the view model. The four text fields keep their own local state, and the shared view
 * model state supplies only the loading and logged-in flags. Tapping the button calls vm.register.
 * Moving on happens only when the collected state reports logged in, not from the click itself.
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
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
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.jf.chaincall.R
import com.jf.chaincall.ui.components.TechCard
import com.jf.chaincall.ui.components.TechScaffoldBg
import com.jf.chaincall.ui.theme.AuthFormTheme
import com.jf.chaincall.ui.theme.CcColors
import com.jf.chaincall.ui.theme.ccOutlinedTextFieldColors

/**
 * 话务员注册页。注册成功、登录态变为已登录后回调 [onSuccess]。
 */
@Composable
fun RegisterScreen(vm: AppViewModel, onSuccess: () -> Unit, onBack: () -> Unit) {
  // Collects the view model's state flow, so any change to loading or loggedIn recomposes this
  // screen and re-runs the button and effect logic.
  val ui by vm.ui.collectAsState()
  // These values are held with remember rather than rememberSaveable, so they are not kept across
  // a configuration change such as rotation.
  var mobile by remember { mutableStateOf("") }
  var password by remember { mutableStateOf("") }
  var nickname by remember { mutableStateOf("") }
  var inviteCode by remember { mutableStateOf("") }

  // 登录态变为已登录时回调 onSuccess
  LaunchedEffect(ui.loggedIn) { if (ui.loggedIn) onSuccess() }

  // Built once per recomposition and shared by all four fields so they look the same.
  val colors = ccOutlinedTextFieldColors()
  AuthFormTheme {
    TechScaffoldBg(auth = true) {
      // verticalScroll keeps every field and both buttons reachable when the keyboard or a short
      // screen leaves less height than the content needs.
      Column(Modifier.fillMaxSize().padding(24.dp).verticalScroll(rememberScrollState()),
          verticalArrangement = Arrangement.Center,
          horizontalAlignment = Alignment.CenterHorizontally) {
        Image(painterResource(R.drawable.ic_logo), "链呼", Modifier.size(64.dp))
        Spacer(Modifier.height(10.dp))
        Text("话务员注册", style = MaterialTheme.typography.headlineMedium,
            color = CcColors.text, fontWeight = FontWeight.Bold)
        Text("加入链呼 · 开始接单", style = MaterialTheme.typography.bodySmall, color = CcColors.textMuted)
        Spacer(Modifier.height(20.dp))

        TechCard(accentTop = true) {
          OutlinedTextField(mobile, { mobile = it }, label = { Text("手机号") }, singleLine = true,
              modifier = Modifier.fillMaxWidth(),
              colors = colors)
          Spacer(Modifier.height(12.dp))
          // PasswordVisualTransformation only masks what is shown; the unmasked text is what gets
          // passed to register.
          OutlinedTextField(password, { password = it }, label = { Text("密码（最少6位）") }, singleLine = true,
              visualTransformation = PasswordVisualTransformation(),
              modifier = Modifier.fillMaxWidth(),
              colors = colors)
          Spacer(Modifier.height(12.dp))
          OutlinedTextField(nickname, { nickname = it }, label = { Text("昵称（选填）") }, singleLine = true,
              modifier = Modifier.fillMaxWidth(),
              colors = colors)
          Spacer(Modifier.height(12.dp))
          OutlinedTextField(inviteCode, { inviteCode = it }, label = { Text("邀请码（选填）") }, singleLine = true,
              modifier = Modifier.fillMaxWidth(),
              colors = colors)

          Spacer(Modifier.height(20.dp))
          // Only mobile and password are required. For example, a mobile of "   " is blank and
          // keeps the button disabled, while empty nickname and invite code are allowed. The
          // loading check blocks a second tap while a request is in flight.
          val enabled = !ui.loading && mobile.isNotBlank() && password.isNotBlank()
          // Only the mobile number is trimmed; password, nickname and invite code are sent exactly
          // as typed.
          Button(onClick = { vm.register(mobile.trim(), password, nickname, inviteCode) },
              enabled = enabled,
              modifier = Modifier.fillMaxWidth().height(48.dp),
              colors = ButtonDefaults.buttonColors(containerColor = CcColors.primary)) {
            // While loading, the spinner replaces the label inside the disabled button, so the
            // button keeps its size.
            if (ui.loading) CircularProgressIndicator(Modifier.height(18.dp), color = CcColors.card)
            else Text("注册并登录")
          }
        }
        Spacer(Modifier.height(8.dp))
        // Calls the caller's navigation directly and passes no form data back.
        TextButton(onClick = onBack) { Text("已有账号？返回登录") }
      }
    }
  }
}
