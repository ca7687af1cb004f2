/*
 * Pairs the lazy key string, ProfileViewModel's qualified name, with a static field of that type.
 */
package com.dorronex.app.feature.profile;

public final class ProfileViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  public static String lazyClassKeyName = "com.dorronex.app.feature.profile.ProfileViewModel";

  static ProfileViewModel keepFieldType;
}
