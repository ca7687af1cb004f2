/*
 * Builds ActivityRecordsViewModel objects for Dagger: get takes an ActivityPublicationApi from the
 * stored provider and passes it to the constructor, so every call yields a new view model.
 */
package com.dorronex.app.feature.activities;

import com.dorronex.app.core.network.ActivityPublicationApi;

import dagger.internal.Factory;

import javax.inject.Provider;

@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class ActivityRecordsViewModel_Factory implements Factory<ActivityRecordsViewModel> {
  private final Provider<ActivityPublicationApi> apiProvider;

  public ActivityRecordsViewModel_Factory(Provider<ActivityPublicationApi> apiProvider) {
    this.apiProvider = apiProvider;
  }

  @Override
  public ActivityRecordsViewModel get() {
    // The provider is asked again on each call, so whether the api object is shared depends on how
    // it is bound.
    return newInstance(apiProvider.get());
  }

  public static ActivityRecordsViewModel_Factory create(
      Provider<ActivityPublicationApi> apiProvider) {
    return new ActivityRecordsViewModel_Factory(apiProvider);
  }

  public static ActivityRecordsViewModel newInstance(ActivityPublicationApi api) {
    return new ActivityRecordsViewModel(api);
  }
}
