/*
 * Registers NotificationViewModel in two multibinding maps keyed lazily by its class. BindsModule
 * maps the key to the instance typed as ViewModel, and KeyModule maps the same key to true.
 * Private constructors block instantiation.
 */
package com.dorronex.app.feature.notifications;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class NotificationViewModel_HiltModules {
  private NotificationViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(NotificationViewModel.class)
    public abstract ViewModel binds(NotificationViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(NotificationViewModel.class)
    public static boolean provide() {
      // The value is always true, so only the presence of the key distinguishes this entry.
      return true;
    }
  }
}
