/*
 * Renders the optional registration-text field and sends each edit back through onForm as an
 * update to the activity publication form.
 */
package com.dorronex.app.feature.activities

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class RegistrationTextItem(
    private val form: ActivityPublicationForm,
    private val onForm: ((ActivityPublicationForm) -> ActivityPublicationForm) -> Unit,
    private val state: ActivityPublicationState,
) {
    /**
     * Edits are cut to 240 characters, so a 300-character paste keeps only its first 240.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope): Unit =
        PublicationField(
            form.registrationText,
            "参加方式（可选）",
            { text -> onForm { current -> current.copy(registrationText = text.take(240)) } },
            state.saving,
        )
}
