/*
 * Builds OrderListViewModel instances. get() pulls an OrderApi from the held provider and passes
 * it to newInstance, which calls the constructor. create wraps a provider in a new factory.
 */
package com.dorronex.app.feature.order;

import com.dorronex.app.core.network.OrderApi;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class OrderListViewModel_Factory implements Factory<OrderListViewModel> {
  private final Provider<OrderApi> orderApiProvider;

  public OrderListViewModel_Factory(Provider<OrderApi> orderApiProvider) {
    this.orderApiProvider = orderApiProvider;
  }

  @Override
  public OrderListViewModel get() {
    // The provider is read afresh on each call rather than cached here.
    return newInstance(orderApiProvider.get());
  }

  public static OrderListViewModel_Factory create(Provider<OrderApi> orderApiProvider) {
    return new OrderListViewModel_Factory(orderApiProvider);
  }

  public static OrderListViewModel newInstance(OrderApi orderApi) {
    return new OrderListViewModel(orderApi);
  }
}
