/*
 * Pairs the lazy map key string, NotificationViewModel's fully qualified name, with a static field
 * of that class's type.
 */
package com.dorronex.app.feature.notifications;

public final class NotificationViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  public static String lazyClassKeyName = "com.dorronex.app.feature.notifications.NotificationViewModel";

  static NotificationViewModel keepFieldType;
}
