/*
 * Wraps the account-link password icon in a button that asks the caller to flip visibility.
 */
package com.dorronex.app.feature.login

import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

@Composable internal fun PasswordVisibilityToggle( link: AccountLink, onPasswordVisibleChange: (Boolean) -> Unit, ) { 
 // Sends the negation of the current flag; the link itself is not changed here.
 IconButton( onClick = { onPasswordVisibleChange(!link.passwordVisible) }, ) { 
 AccountLinkPasswordIcon(link = link) } }
