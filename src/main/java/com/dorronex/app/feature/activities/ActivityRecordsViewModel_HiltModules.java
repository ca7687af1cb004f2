/*
 * Registers ActivityRecordsViewModel with Dagger map multibindings: BindsModule puts the view
 * model into a map of ViewModel keyed by its class, and KeyModule puts true into a Boolean map
 * under the same key.
 */
package com.dorronex.app.feature.activities;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class ActivityRecordsViewModel_HiltModules {
  private ActivityRecordsViewModel_HiltModules() {}

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {}

    @Binds
    @IntoMap
    @LazyClassKey(ActivityRecordsViewModel.class)
    public abstract ViewModel binds(ActivityRecordsViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {}

    @Provides
    @IntoMap
    @LazyClassKey(ActivityRecordsViewModel.class)
    public static boolean provide() {
      return true;
    }
  }
}
