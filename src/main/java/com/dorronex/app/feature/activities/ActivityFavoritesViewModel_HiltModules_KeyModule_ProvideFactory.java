/*
 * Supplies the Boolean entry stored under the ActivityFavoritesViewModel class key by delegating
 * to KeyModule.provide; since the factory holds no state, one shared instance serves every caller.
 */
package com.dorronex.app.feature.activities;

import dagger.internal.Factory;

public final class ActivityFavoritesViewModel_HiltModules_KeyModule_ProvideFactory 
    implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  /**
   * Returns the single instance, created on first use by the holder class.
   */
  public static ActivityFavoritesViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return ActivityFavoritesViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    private static final ActivityFavoritesViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new ActivityFavoritesViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
