/*
 * Builds ProfileViewModel instances from five dependencies: ApiService, FriendApi, TokenStore,
 * ProfileStore and an Android Context. get() reads each held provider and passes the results to
 * newInstance, which calls the constructor. create builds a factory from the five providers.
 * newInstance can also be used directly when the dependencies are already at hand.
 */
package com.dorronex.app.feature.profile;

import android.content.Context;

import com.dorronex.app.core.data.ProfileStore;
import com.dorronex.app.core.data.TokenStore;
import com.dorronex.app.core.network.ApiService;
import com.dorronex.app.feature.friend.FriendApi;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ProfileViewModel_Factory implements Factory<ProfileViewModel> {
  private final Provider<ApiService> apiServiceProvider;

  private final Provider<FriendApi> friendApiProvider;

  private final Provider<TokenStore> tokenStoreProvider;

  private final Provider<ProfileStore> profileStoreProvider;

  /**
   * Supplies the Context that becomes the constructor's last argument. Like the other providers,
   * it is read on every get() call.
   */
  private final Provider<Context> contextProvider;

  public ProfileViewModel_Factory(Provider<ApiService> apiServiceProvider,
      Provider<FriendApi> friendApiProvider, Provider<TokenStore> tokenStoreProvider,
      Provider<ProfileStore> profileStoreProvider, Provider<Context> contextProvider) {
    this.apiServiceProvider = apiServiceProvider;
    this.friendApiProvider = friendApiProvider;
    this.tokenStoreProvider = tokenStoreProvider;
    this.profileStoreProvider = profileStoreProvider;
    this.contextProvider = contextProvider;
  }

  @Override
  public ProfileViewModel get() {
    // All five providers are queried on each call, in field order, and their results are passed by
    // position. Adding or reordering constructor parameters means updating the fields, both
    // constructors of this factory, create and newInstance together, or arguments land in the
    // wrong slots.
    return newInstance(apiServiceProvider.get(), friendApiProvider.get(), tokenStoreProvider.get(), profileStoreProvider.get(), contextProvider.get());
  }

  public static ProfileViewModel_Factory create(Provider<ApiService> apiServiceProvider,
      Provider<FriendApi> friendApiProvider, Provider<TokenStore> tokenStoreProvider,
      Provider<ProfileStore> profileStoreProvider, Provider<Context> contextProvider) {
    return new ProfileViewModel_Factory(apiServiceProvider, friendApiProvider, tokenStoreProvider, profileStoreProvider, contextProvider);
  }

  public static ProfileViewModel newInstance(ApiService apiService, FriendApi friendApi,
      TokenStore tokenStore, ProfileStore profileStore, Context context) {
    // Argument order here mirrors the ProfileViewModel constructor exactly. Swapping two
    // parameters of the same type would compile but wire them wrongly.
    return new ProfileViewModel(apiService, friendApi, tokenStore, profileStore, context);
  }
}
