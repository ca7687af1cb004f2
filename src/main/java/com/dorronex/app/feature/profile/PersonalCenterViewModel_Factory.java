/*
 * Builds PersonalCenterViewModel instances. get() reads a PersonalCenterApi and a FeedbackApi from
 * two held providers and passes them to newInstance, which calls the constructor. create wraps a
 * pair of providers in a new factory.
 */
package com.dorronex.app.feature.profile;

import com.dorronex.app.core.network.FeedbackApi;
import com.dorronex.app.core.network.PersonalCenterApi;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class PersonalCenterViewModel_Factory implements Factory<PersonalCenterViewModel> {
  private final Provider<PersonalCenterApi> apiProvider;

  /**
   * Holds a FeedbackApi provider, even though it is named for support. Its value becomes the
   * constructor's second argument, supportApi.
   */
  private final Provider<FeedbackApi> supportApiProvider;

  public PersonalCenterViewModel_Factory(Provider<PersonalCenterApi> apiProvider,
      Provider<FeedbackApi> supportApiProvider) {
    this.apiProvider = apiProvider;
    this.supportApiProvider = supportApiProvider;
  }

  @Override
  public PersonalCenterViewModel get() {
    // Both providers are queried each call. The arguments are positional, so their order must
    // match the constructor's parameters.
    return newInstance(apiProvider.get(), supportApiProvider.get());
  }

  public static PersonalCenterViewModel_Factory create(Provider<PersonalCenterApi> apiProvider,
      Provider<FeedbackApi> supportApiProvider) {
    return new PersonalCenterViewModel_Factory(apiProvider, supportApiProvider);
  }

  public static PersonalCenterViewModel newInstance(PersonalCenterApi api,
      FeedbackApi supportApi) {
    return new PersonalCenterViewModel(api, supportApi);
  }
}
