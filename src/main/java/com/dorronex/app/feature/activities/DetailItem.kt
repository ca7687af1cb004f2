/*
 * Renders the optional activity description field and stores each edit in detail through onForm.
 */
package com.dorronex.app.feature.activities

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class DetailItem(
    private val form: ActivityPublicationForm,
    private val onForm: ((ActivityPublicationForm) -> ActivityPublicationForm) -> Unit,
    private val state: ActivityPublicationState,
) {
    /**
     * Allows 1200 characters before take truncates, and passes PublicationField an extra true
     * argument that the other fields omit.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope): Unit =
        PublicationField(
            form.detail,
            "活动说明（可选）",
            { text -> onForm { current -> current.copy(detail = text.take(1200)) } },
            state.saving,
            true,
        )
}
