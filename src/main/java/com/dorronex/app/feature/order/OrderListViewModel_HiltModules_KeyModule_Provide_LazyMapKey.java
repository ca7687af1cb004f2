/*
 * Holds OrderListViewModel's qualified name as KeyModule's lazy key string, with a field of that
 * type.
 */
package com.dorronex.app.feature.order;

public final class OrderListViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  public static String lazyClassKeyName = "com.dorronex.app.feature.order.OrderListViewModel";

  static OrderListViewModel keepFieldType;
}
