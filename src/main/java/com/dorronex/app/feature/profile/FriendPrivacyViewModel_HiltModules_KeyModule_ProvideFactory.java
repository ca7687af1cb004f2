/*
 * Exposes KeyModule.provide() as a Factory<Boolean>. create returns one shared instance from a
 * nested holder class, which the JVM initializes on first access. get boxes the true that
 * provide() returns.
 */
package com.dorronex.app.feature.profile;

import dagger.internal.Factory;

public final class FriendPrivacyViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static FriendPrivacyViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return FriendPrivacyViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    private static final FriendPrivacyViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new FriendPrivacyViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
