/*
 * Backs the personal center pages (support, disputes, skills, favorites, addresses) and the
 * listing favorite toggle. Each call returns the reply's data or throws MineRequestException,
 * which mineRequestError turns into the text the page shows.
 */
package com.dorronex.app.feature.profile

import androidx.lifecycle.ViewModel
import com.dorronex.app.core.network.AddressDraft
import com.dorronex.app.core.network.ApiResponse
import com.dorronex.app.core.network.FeedbackApi
import com.dorronex.app.core.network.PersonalCenterApi
import com.dorronex.app.core.network.SkillsRequest
import javax.inject.Inject

/**
 * These suspend functions run in the caller's coroutine, not in viewModelScope. The calling page
 * owns cancellation and must catch MineRequestException.
 */
class PersonalCenterViewModel @Inject constructor(
    private val api: PersonalCenterApi,
    private val supportApi: FeedbackApi,
) : ViewModel() {
    suspend fun support() = supportApi.supportCard().required()
    suspend fun skills() = api.skills().required()
    /**
     * Sorting sends the ids in ascending order, whatever the set's iteration order was. Duplicates
     * cannot occur because the input is a Set.
     */
    suspend fun saveSkills(ids: Set<Long>) = api.saveSkills(SkillsRequest(ids.sorted())).required()
    suspend fun favorites(page: Int) = api.favorites(page).required()
    suspend fun favorite(id: Long): Boolean = api.favorite(id).required().favorited
    /**
     * Add and remove check only the code, so a code-0 reply without data still counts as success
     * here. Through required, the same reply would throw.
     */
    suspend fun addFavorite(id: Long) { api.addFavorite(id).succeeded() }
    suspend fun removeFavorite(id: Long) { api.removeFavorite(id).succeeded() }
    suspend fun disputes(page: Int) = api.disputes(page).required()
    suspend fun addresses() = api.addresses().required()
    suspend fun saveAddress(id: Long?, draft: AddressDraft) =
        (if (id == null) api.createAddress(draft) else api.updateAddress(id, draft)).required()
    suspend fun removeAddress(id: Long) = api.removeAddress(id).required()

    /**
     * A code-0 reply with null data also throws, carrying code 0 and the server message.
     * mineRequestError then turns that into page text.
     */
    private fun <T> ApiResponse<T>.required(): T {
        succeeded()
        return data ?: throw MineRequestException(code, message)
    }

    private fun ApiResponse<*>.succeeded() {
        if (code != 0) throw MineRequestException(code, message)
    }
}

class MineRequestException(val code: Int, val serverMessage: String) : RuntimeException(serverMessage)
