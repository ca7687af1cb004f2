/*
 * Shows the label of the account-link confirm button, choosing its wording and colour from the
 * link's state.
 */
package com.dorronex.app.feature.login

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import com.dorronex.app.core.designsystem.warmAction
import com.dorronex.app.core.designsystem.warmInk3

@Composable internal fun RowScope.AccountLinkButtonText(link: AccountLink) { 
 // needsProof picks the "verify and link" wording over "confirm link and sign in". canConfirm
 // switches the colour between warmAction and the muted warmInk3.
 Text( text = if (link.needsProof) "验证并关联" else "确认关联并登录", color = if (link.canConfirm) warmAction else warmInk3, fontWeight = FontWeight.SemiBold, ) }
