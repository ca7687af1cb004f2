/*
 * Builds FeedbackViewModel instances. get() pulls a FeedbackApi from the held provider and passes
 * it to newInstance, which calls the constructor. create wraps a provider in a new factory.
 */
package com.dorronex.app.feature.profile;

import com.dorronex.app.core.network.FeedbackApi;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class FeedbackViewModel_Factory implements Factory<FeedbackViewModel> {
  private final Provider<FeedbackApi> feedbackApiProvider;

  public FeedbackViewModel_Factory(Provider<FeedbackApi> feedbackApiProvider) {
    this.feedbackApiProvider = feedbackApiProvider;
  }

  @Override
  public FeedbackViewModel get() {
    // The provider is queried each call, so every view model gets the current result of the
    // FeedbackApi binding.
    return newInstance(feedbackApiProvider.get());
  }

  public static FeedbackViewModel_Factory create(Provider<FeedbackApi> feedbackApiProvider) {
    return new FeedbackViewModel_Factory(feedbackApiProvider);
  }

  public static FeedbackViewModel newInstance(FeedbackApi feedbackApi) {
    return new FeedbackViewModel(feedbackApi);
  }
}
