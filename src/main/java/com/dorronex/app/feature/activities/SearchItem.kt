/*
 * Renders the place-search field, bound to state.query.
 */
package com.dorronex.app.feature.activities

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class SearchItem(
    private val state: ActivityPublicationState,
    private val onSearch: (String) -> Unit,
) {
    /**
     * Edits go straight to onSearch with no length cap, unlike the form fields.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope): Unit =
        PublicationField(state.query, "搜索有伴地点", onSearch, state.saving)
}
