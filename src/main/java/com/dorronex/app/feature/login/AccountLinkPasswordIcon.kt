/*
 * Draws the eye icon for the account-link password field, reflecting whether the password is
 * currently shown.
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

@Composable internal fun AccountLinkPasswordIcon(link: AccountLink) { 
 // When passwordVisible is true, the icon offers hiding (VisibilityOff, "hide password");
 // otherwise it offers showing. Icon and accessibility text always describe what a tap would do.
 Icon( imageVector = if (link.passwordVisible) Icons.Filled.VisibilityOff else Icons.Filled.Visibility, contentDescription = if (link.passwordVisible) "隐藏密码" else "显示密码", modifier = Modifier.size(19.dp), tint = warmInk2, ) }
