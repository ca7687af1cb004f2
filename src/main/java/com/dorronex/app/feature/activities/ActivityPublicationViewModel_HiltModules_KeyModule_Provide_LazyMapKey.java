/*
 * Fully qualified name that stands in for ActivityPublicationViewModel.class as the key of the
 * Boolean map entry.
 */
package com.dorronex.app.feature.activities;

/**
 *  The lazy class name key for the map binding.
 */
public final class ActivityPublicationViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  public static String lazyClassKeyName = "com.dorronex.app.feature.activities.ActivityPublicationViewModel";

  static ActivityPublicationViewModel keepFieldType;
}
