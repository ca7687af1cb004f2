/*
 * Created only by its generated factory; holds the notifications API it is given.
 */
package com.dorronex.app.feature.notifications

import androidx.lifecycle.ViewModel
import com.dorronex.app.core.network.NotificationsApi
import javax.inject.Inject

class NotificationViewModel @Inject constructor(
    private val notificationsApi: NotificationsApi,
) : ViewModel()
