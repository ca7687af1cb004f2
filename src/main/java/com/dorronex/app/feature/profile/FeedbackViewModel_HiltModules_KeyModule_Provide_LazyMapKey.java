/*
 * Holds FeedbackViewModel's qualified name as KeyModule's lazy key string, with a field of that
 * type.
 */
package com.dorronex.app.feature.profile;

public final class FeedbackViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  public static String lazyClassKeyName = "com.dorronex.app.feature.profile.FeedbackViewModel";

  static FeedbackViewModel keepFieldType;
}
