/*
 * Supplies the Boolean entry for the ActivityRecordsViewModel key by delegating to
 * KeyModule.provide, which returns true; the stateless factory is shared through one lazily
 * created instance.
 */
package com.dorronex.app.feature.activities;

import dagger.internal.Factory;

public final class ActivityRecordsViewModel_HiltModules_KeyModule_ProvideFactory 
    implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  /**
   * Every call returns the same instance.
   */
  public static ActivityRecordsViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return ActivityRecordsViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    private static final ActivityRecordsViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new ActivityRecordsViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
