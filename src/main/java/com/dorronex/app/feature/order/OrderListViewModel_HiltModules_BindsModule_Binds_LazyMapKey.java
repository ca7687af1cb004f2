/*
 * Pairs the lazy key string, OrderListViewModel's qualified name, with a static field of that
 * type.
 */
package com.dorronex.app.feature.order;

public final class OrderListViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  public static String lazyClassKeyName = "com.dorronex.app.feature.order.OrderListViewModel";

  static OrderListViewModel keepFieldType;
}
