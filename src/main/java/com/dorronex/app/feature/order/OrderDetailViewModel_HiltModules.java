/*
 * Registers OrderDetailViewModel in two multibinding maps keyed lazily by its class. BindsModule
 * maps the key to the instance as a ViewModel, and KeyModule maps the same key to true. Private
 * constructors prevent instantiation.
 */
package com.dorronex.app.feature.order;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class OrderDetailViewModel_HiltModules {
  private OrderDetailViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(OrderDetailViewModel.class)
    public abstract ViewModel binds(OrderDetailViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(OrderDetailViewModel.class)
    public static boolean provide() {
      // A constant value; only the presence of the key matters here.
      return true;
    }
  }
}
