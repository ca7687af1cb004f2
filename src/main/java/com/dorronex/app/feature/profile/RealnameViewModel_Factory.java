/*
 * Builds RealnameViewModel instances. get() pulls an ApiService from the held provider and passes
 * it to newInstance, which calls the constructor. create wraps a provider in a new factory.
 */
package com.dorronex.app.feature.profile;

import com.dorronex.app.core.network.ApiService;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class RealnameViewModel_Factory implements Factory<RealnameViewModel> {
  private final Provider<ApiService> apiProvider;

  public RealnameViewModel_Factory(Provider<ApiService> apiProvider) {
    this.apiProvider = apiProvider;
  }

  @Override
  public RealnameViewModel get() {
    // The provider is read afresh on each call instead of being cached in this factory.
    return newInstance(apiProvider.get());
  }

  public static RealnameViewModel_Factory create(Provider<ApiService> apiProvider) {
    return new RealnameViewModel_Factory(apiProvider);
  }

  public static RealnameViewModel newInstance(ApiService api) {
    return new RealnameViewModel(api);
  }
}
