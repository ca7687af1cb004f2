/*
 * Holds the same qualified class name used as KeyModule's lazy key, with a static field typed as
 * NotificationViewModel.
 */
package com.dorronex.app.feature.notifications;

public final class NotificationViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  public static String lazyClassKeyName = "com.dorronex.app.feature.notifications.NotificationViewModel";

  static NotificationViewModel keepFieldType;
}
