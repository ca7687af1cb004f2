/*
 * Renders the optional field for the original post or official announcement link, updating
 * sourceUrl through onForm.
 */
package com.dorronex.app.feature.activities

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class SourceUrlItem(
    private val form: ActivityPublicationForm,
    private val onForm: ((ActivityPublicationForm) -> ActivityPublicationForm) -> Unit,
    private val state: ActivityPublicationState,
) {
    /**
     * Input is cut to 512 characters, the same cap as the registration link, and shorter text
     * passes through unchanged.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope): Unit =
        PublicationField(
            form.sourceUrl,
            "活动原帖或官方公告（可选）",
            { text -> onForm { current -> current.copy(sourceUrl = text.take(512)) } },
            state.saving,
        )
}
