/*
 * Lets a ViewModelProvider build AfmRestApiViewModel with no arguments; asking for any other class
 * fails with IllegalArgumentException.
 */
package com.dalverio.afm.United.viewmodel;

import androidx.annotation.NonNull;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

public class AfmRestApiViewModelFactory implements ViewModelProvider.Factory {
    @NonNull
    @Override
    @SuppressWarnings("unchecked")
    public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
        // isAssignableFrom also accepts a supertype of AfmRestApiViewModel, which then gets this
        // class.
        if (modelClass.isAssignableFrom(AfmRestApiViewModel.class)) {
            return (T) new AfmRestApiViewModel();
        }
        throw new IllegalArgumentException("Unknown ViewModel class: " + modelClass.getName());
    }
}
