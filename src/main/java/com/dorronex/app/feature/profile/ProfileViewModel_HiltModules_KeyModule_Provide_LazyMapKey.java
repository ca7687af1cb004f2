/*
 * Holds ProfileViewModel's qualified name as KeyModule's lazy key string, with a field of that
 * type.
 */
package com.dorronex.app.feature.profile;

public final class ProfileViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  public static String lazyClassKeyName = "com.dorronex.app.feature.profile.ProfileViewModel";

  static ProfileViewModel keepFieldType;
}
