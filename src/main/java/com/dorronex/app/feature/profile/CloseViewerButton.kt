/*
 * Offers a text button that clears viewerUrl, labelled with the SupportCard close text.
 */
package com.dorronex.app.feature.profile

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.dorronex.app.core.network.SupportCard

@Composable
internal fun CloseViewerButton(
    viewerUrl: MutableState<String?>,
    guide: State<SupportCard>,
) {
    TextButton(
        onClick = { viewerUrl.value = null },
    ) {
        CloseLabelContent(guide)
    }
}
