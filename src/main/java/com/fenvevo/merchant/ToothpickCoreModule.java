/*
 * Binds the given Context as it is and makes UserModel and PythiaHelper singletons, so injections
 * in a scope holding this module share one instance.
 */
package com.fenvevo.merchant;

import android.content.Context;

import com.fenvevo.merchant.Models.UserModel;
import com.fenvevo.merchant.helpers.PythiaHelper;

import toothpick.config.Module;

/**
 * The {@link Module} that binds the application context and the core's own singletons.
 */
public class ToothpickCoreModule extends Module {

    public ToothpickCoreModule(Context context) {
        bind(Context.class).toInstance(context);

        bind(UserModel.class).singleton();

        bind(PythiaHelper.class).singleton();
    }
}
