/*
 * Draws the eye icon for the login form's password field, driven by the UI state's passwordVisible
 * flag.
 */
package com.dorronex.app.feature.login

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dorronex.app.core.designsystem.warmInk2

@Composable internal fun LoginFieldsPasswordIcon(state: LoginViewModel.UiState) { 
 // A shown password gets VisibilityOff with "hide password"; a hidden one gets Visibility with
 // "show password". The icon therefore names the action a tap performs.
 Icon( imageVector = if (state.passwordVisible) Icons.Filled.VisibilityOff else Icons.Filled.Visibility, contentDescription = if (state.passwordVisible) "隐藏密码" else "显示密码", modifier = Modifier.size(19.dp), tint = warmInk2, ) }
