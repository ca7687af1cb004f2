/*
 * Supplies OrderDetailViewModel instances. get() reads a SavedStateHandle, an OrderApi and an
 * ApiService from three held providers and passes them to newInstance, which runs the constructor.
 * create builds a factory from providers. newInstance can also be called directly with
 * dependencies already in hand.
 */
package com.dorronex.app.feature.order;

import androidx.lifecycle.SavedStateHandle;

import com.dorronex.app.core.network.ApiService;
import com.dorronex.app.core.network.OrderApi;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class OrderDetailViewModel_Factory implements Factory<OrderDetailViewModel> {
  private final Provider<SavedStateHandle> savedStateHandleProvider;

  private final Provider<OrderApi> orderApiProvider;

  private final Provider<ApiService> apiServiceProvider;

  public OrderDetailViewModel_Factory(Provider<SavedStateHandle> savedStateHandleProvider,
      Provider<OrderApi> orderApiProvider, Provider<ApiService> apiServiceProvider) {
    this.savedStateHandleProvider = savedStateHandleProvider;
    this.orderApiProvider = orderApiProvider;
    this.apiServiceProvider = apiServiceProvider;
  }

  @Override
  public OrderDetailViewModel get() {
    // Each provider is queried on every call, left to right. The arguments are passed by position,
    // so their order must match the constructor's parameters and newInstance's signature.
    return newInstance(savedStateHandleProvider.get(), orderApiProvider.get(), apiServiceProvider.get());
  }

  public static OrderDetailViewModel_Factory create(
      Provider<SavedStateHandle> savedStateHandleProvider, Provider<OrderApi> orderApiProvider,
      Provider<ApiService> apiServiceProvider) {
    return new OrderDetailViewModel_Factory(savedStateHandleProvider, orderApiProvider, apiServiceProvider);
  }

  public static OrderDetailViewModel newInstance(SavedStateHandle savedStateHandle,
      OrderApi orderApi, ApiService apiService) {
    return new OrderDetailViewModel(savedStateHandle, orderApi, apiService);
  }
}
