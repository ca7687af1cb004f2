/*
 * Holds the class name that stands in for ActivityFavoritesViewModel as a string map key, so a
 * lookup need not load the class.
 */
package com.dorronex.app.feature.activities;

/**
 *  The lazy class name key for the map binding.
 */
public final class ActivityFavoritesViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  public static String lazyClassKeyName = "com.dorronex.app.feature.activities.ActivityFavoritesViewModel";

  static ActivityFavoritesViewModel keepFieldType;
}
