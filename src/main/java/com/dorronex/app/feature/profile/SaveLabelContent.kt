/*
 * Shows the save label inside a row, reading qrSaveLabel from the SupportCard state so the text
 * follows changes to that card.
 */
package com.dorronex.app.feature.profile

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.text.font.FontWeight
import com.dorronex.app.core.designsystem.warmIndigo
import com.dorronex.app.core.network.SupportCard

@Composable
internal fun RowScope.SaveLabelContent(
    guide: State<SupportCard>,
) {
    // Semibold warmIndigo styling sets it apart from the plainer close label.
    Text(
        text = guide.value.qrSaveLabel,
        color = warmIndigo,
        fontWeight = FontWeight.SemiBold,
    )
}
