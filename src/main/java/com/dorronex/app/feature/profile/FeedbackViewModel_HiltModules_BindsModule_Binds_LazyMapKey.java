/*
 * Pairs the lazy key string, FeedbackViewModel's qualified name, with a static field of that type.
 */
package com.dorronex.app.feature.profile;

public final class FeedbackViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  public static String lazyClassKeyName = "com.dorronex.app.feature.profile.FeedbackViewModel";

  static FeedbackViewModel keepFieldType;
}
