/*
 * Builds FriendPrivacyViewModel instances. get() takes a FriendApi from the held provider and
 * passes it to newInstance, which calls the constructor. create wraps a provider in a new factory.
 */
package com.dorronex.app.feature.profile;

import com.dorronex.app.feature.friend.FriendApi;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class FriendPrivacyViewModel_Factory implements Factory<FriendPrivacyViewModel> {
  private final Provider<FriendApi> friendApiProvider;

  public FriendPrivacyViewModel_Factory(Provider<FriendApi> friendApiProvider) {
    this.friendApiProvider = friendApiProvider;
  }

  @Override
  public FriendPrivacyViewModel get() {
    // The provider is queried on every call, so each view model receives the FriendApi the binding
    // yields at that moment.
    return newInstance(friendApiProvider.get());
  }

  public static FriendPrivacyViewModel_Factory create(Provider<FriendApi> friendApiProvider) {
    return new FriendPrivacyViewModel_Factory(friendApiProvider);
  }

  public static FriendPrivacyViewModel newInstance(FriendApi friendApi) {
    return new FriendPrivacyViewModel(friendApi);
  }
}
