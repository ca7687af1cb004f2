/*
 * Holds the fully qualified name that replaces ActivityPlaceDetailViewModel.class as the map key;
 * it must match the class name exactly for lookups to find the binding.
 */
package com.dorronex.app.feature.activities;

/**
 *  The lazy class name key for the map binding.
 */
public final class ActivityPlaceDetailViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  public static String lazyClassKeyName = "com.dorronex.app.feature.activities.ActivityPlaceDetailViewModel";

  static ActivityPlaceDetailViewModel keepFieldType;
}
