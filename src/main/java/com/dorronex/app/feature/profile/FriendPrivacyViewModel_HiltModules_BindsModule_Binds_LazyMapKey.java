/*
 * Pairs the lazy key string, FriendPrivacyViewModel's qualified name, with a static field of that
 * type.
 */
package com.dorronex.app.feature.profile;

public final class FriendPrivacyViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  public static String lazyClassKeyName = "com.dorronex.app.feature.profile.FriendPrivacyViewModel";

  static FriendPrivacyViewModel keepFieldType;
}
