/*
 * Renders the optional registration-link field and writes each edit into the form through onForm.
 */
package com.dorronex.app.feature.activities

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class RegistrationUrlItem(
    private val form: ActivityPublicationForm,
    private val onForm: ((ActivityPublicationForm) -> ActivityPublicationForm) -> Unit,
    private val state: ActivityPublicationState,
) {
    /**
     * The updater copies the form it receives rather than the captured one, and take caps the link
     * at 512 characters.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope): Unit =
        PublicationField(
            form.registrationUrl,
            "报名链接（可选）",
            { text -> onForm { current -> current.copy(registrationUrl = text.take(512)) } },
            state.saving,
        )
}
