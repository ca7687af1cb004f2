/*
 * Shows the close label inside a row, reading qrCloseLabel from the SupportCard state;
 * CloseViewerButton places it as its button content.
 */
package com.dorronex.app.feature.profile

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.dorronex.app.core.designsystem.warmInk2
import com.dorronex.app.core.network.SupportCard

@Composable
internal fun RowScope.CloseLabelContent(
    guide: State<SupportCard>,
) {
    Text(
        text = guide.value.qrCloseLabel,
        color = warmInk2,
    )
}
