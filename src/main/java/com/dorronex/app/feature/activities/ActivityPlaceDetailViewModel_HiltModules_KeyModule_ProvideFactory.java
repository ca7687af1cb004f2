/*
 * Supplies the Boolean entry for the ActivityPlaceDetailViewModel key by delegating to
 * KeyModule.provide, which returns true; the stateless factory is shared through one lazily
 * created instance.
 */
package com.dorronex.app.feature.activities;

import dagger.internal.Factory;

public final class ActivityPlaceDetailViewModel_HiltModules_KeyModule_ProvideFactory 
    implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  /**
   * Every call returns the same instance.
   */
  public static ActivityPlaceDetailViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return ActivityPlaceDetailViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    private static final ActivityPlaceDetailViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new ActivityPlaceDetailViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
