/*
 * Pairs the lazy key string, PersonalCenterViewModel's fully qualified name, with a static field
 * of that type.
 */
package com.dorronex.app.feature.profile;

public final class PersonalCenterViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  public static String lazyClassKeyName = "com.dorronex.app.feature.profile.PersonalCenterViewModel";

  static PersonalCenterViewModel keepFieldType;
}
