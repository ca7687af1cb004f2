/*
 * Supplies the text for the cover-poster button.
 */
package com.dorronex.app.feature.activities

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class CoverButtonLabel(
    private val form: ActivityPublicationForm,
) {
    /**
     * Shows the choose-poster label while coverUri is null, and the replace-poster label
     * otherwise.
     */
    @Composable
    operator fun invoke(scope: RowScope): Unit = Text(
        if (form.coverUri == null) "选择活动海报" else "更换海报",
    )
}
