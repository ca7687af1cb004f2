/*
 * Holds OrderDetailViewModel's qualified name as KeyModule's lazy key string, plus a field of that
 * type.
 */
package com.dorronex.app.feature.order;

public final class OrderDetailViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  public static String lazyClassKeyName = "com.dorronex.app.feature.order.OrderDetailViewModel";

  static OrderDetailViewModel keepFieldType;
}
