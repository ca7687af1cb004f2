/*
 * Registers ActivityFavoritesViewModel with Dagger map multibindings: BindsModule puts the view
 * model into a map of ViewModel keyed by its class, and KeyModule puts true into a Boolean map
 * under the same key.
 */
package com.dorronex.app.feature.activities;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class ActivityFavoritesViewModel_HiltModules {
  private ActivityFavoritesViewModel_HiltModules() {}

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {}

    @Binds
    @IntoMap
    @LazyClassKey(ActivityFavoritesViewModel.class)
    public abstract ViewModel binds(ActivityFavoritesViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {}

    @Provides
    @IntoMap
    @LazyClassKey(ActivityFavoritesViewModel.class)
    public static boolean provide() {
      return true;
    }
  }
}
