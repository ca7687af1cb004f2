/*
 * Creates ActivityPublicationViewModel objects from three dependencies: a publication api, an
 * activities api and a SavedStateHandle. The factory keeps one provider per dependency, and get
 * asks each of them on every call before handing the values to newInstance, so each call yields a
 * new view model.
 */
package com.dorronex.app.feature.activities;

import androidx.lifecycle.SavedStateHandle;

import com.dorronex.app.core.network.ActivitiesApi;
import com.dorronex.app.core.network.ActivityPublicationApi;

import dagger.internal.Factory;

import javax.inject.Provider;

@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class ActivityPublicationViewModel_Factory implements Factory<ActivityPublicationViewModel> {
  private final Provider<ActivityPublicationApi> apiProvider;

  private final Provider<ActivitiesApi> activitiesProvider;

  private final Provider<SavedStateHandle> savedStateProvider;

  public ActivityPublicationViewModel_Factory(Provider<ActivityPublicationApi> apiProvider,
      Provider<ActivitiesApi> activitiesProvider, Provider<SavedStateHandle> savedStateProvider) {
    this.apiProvider = apiProvider;
    this.activitiesProvider = activitiesProvider;
    this.savedStateProvider = savedStateProvider;
  }

  @Override
  public ActivityPublicationViewModel get() {
    // Values are fetched in the order of newInstance's parameters, and each one is fetched anew,
    // so sharing between view models depends only on the bindings.
    return newInstance(apiProvider.get(), activitiesProvider.get(), savedStateProvider.get());
  }

  public static ActivityPublicationViewModel_Factory create(
      Provider<ActivityPublicationApi> apiProvider, Provider<ActivitiesApi> activitiesProvider,
      Provider<SavedStateHandle> savedStateProvider) {
    return new ActivityPublicationViewModel_Factory(apiProvider, activitiesProvider, savedStateProvider);
  }

  // Constructs directly from values already in hand, skipping the providers.
  public static ActivityPublicationViewModel newInstance(ActivityPublicationApi api,
      ActivitiesApi activitiesApi, SavedStateHandle savedStateHandle) {
    return new ActivityPublicationViewModel(api, activitiesApi, savedStateHandle);
  }
}
