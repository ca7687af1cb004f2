/*
 * Registers ProfileViewModel in two multibinding maps under a lazy class key. BindsModule maps the
 * key to the instance as a ViewModel, and KeyModule maps the same key to true. Private
 * constructors prevent instantiation.
 */
package com.dorronex.app.feature.profile;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class ProfileViewModel_HiltModules {
  private ProfileViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(ProfileViewModel.class)
    public abstract ViewModel binds(ProfileViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(ProfileViewModel.class)
    public static boolean provide() {
      // Always true; only the presence of the key distinguishes the entry.
      return true;
    }
  }
}
