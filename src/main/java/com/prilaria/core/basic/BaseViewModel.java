/*
 * Empty abstract ViewModel subclass that adds nothing to ViewModel.
 */
package com.prilaria.core.basic;

import android.arch.lifecycle.ViewModel;

public abstract class BaseViewModel extends ViewModel {
}
