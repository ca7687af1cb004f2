/*
 * Pairs the lazy key string, OrderDetailViewModel's qualified name, with a static field of that
 * type.
 */
package com.dorronex.app.feature.order;

public final class OrderDetailViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  public static String lazyClassKeyName = "com.dorronex.app.feature.order.OrderDetailViewModel";

  static OrderDetailViewModel keepFieldType;
}
