/*
 * Registers OrderListViewModel in two multibinding maps under a lazy class key. BindsModule maps
 * the key to the instance as a ViewModel, and KeyModule maps the same key to true. Private
 * constructors prevent instantiation.
 */
package com.dorronex.app.feature.order;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class OrderListViewModel_HiltModules {
  private OrderListViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(OrderListViewModel.class)
    public abstract ViewModel binds(OrderListViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(OrderListViewModel.class)
    public static boolean provide() {
      // Always true, so only the presence of the key carries meaning.
      return true;
    }
  }
}
