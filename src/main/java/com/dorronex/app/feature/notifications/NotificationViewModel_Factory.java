/*
 * Builds NotificationViewModel instances: get() takes a NotificationsApi from the held provider
 * and passes it to newInstance, which runs the constructor. create wraps a provider in a new
 * factory.
 */
package com.dorronex.app.feature.notifications;

import com.dorronex.app.core.network.NotificationsApi;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class NotificationViewModel_Factory implements Factory<NotificationViewModel> {
  private final Provider<NotificationsApi> notificationsApiProvider;

  public NotificationViewModel_Factory(Provider<NotificationsApi> notificationsApiProvider) {
    this.notificationsApiProvider = notificationsApiProvider;
  }

  @Override
  public NotificationViewModel get() {
    // The provider is queried on every call, so each view model gets whatever the provider returns
    // at that moment.
    return newInstance(notificationsApiProvider.get());
  }

  public static NotificationViewModel_Factory create(
      Provider<NotificationsApi> notificationsApiProvider) {
    return new NotificationViewModel_Factory(notificationsApiProvider);
  }

  public static NotificationViewModel newInstance(NotificationsApi notificationsApi) {
    return new NotificationViewModel(notificationsApi);
  }
}
