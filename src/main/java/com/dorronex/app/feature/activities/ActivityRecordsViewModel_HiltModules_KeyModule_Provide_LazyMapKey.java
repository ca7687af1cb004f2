/*
 * Fully qualified name that stands in for ActivityRecordsViewModel.class as the key of the Boolean
 * map entry.
 */
package com.dorronex.app.feature.activities;

/**
 *  The lazy class name key for the map binding.
 */
public final class ActivityRecordsViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  public static String lazyClassKeyName = "com.dorronex.app.feature.activities.ActivityRecordsViewModel";

  static ActivityRecordsViewModel keepFieldType;
}
