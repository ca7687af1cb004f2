/*
 * Holds PersonalCenterViewModel's qualified name as KeyModule's lazy key string, with a static
 * field of that type.
 */
package com.dorronex.app.feature.profile;

public final class PersonalCenterViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  public static String lazyClassKeyName = "com.dorronex.app.feature.profile.PersonalCenterViewModel";

  static PersonalCenterViewModel keepFieldType;
}
