/*
 * Keeps one AfmRestApiData LiveData in a ViewModel so it outlives configuration changes; getData
 * creates it on first call and then returns that same instance to every observer and writer.
 */
package com.dalverio.afm.United.viewmodel;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.dalverio.afm.United.data.AfmRestApiData;

public class AfmRestApiViewModel extends ViewModel {
    private MutableLiveData<AfmRestApiData> afmRestApiData;

    public MutableLiveData<AfmRestApiData> getData() {
        if (afmRestApiData == null) {
            afmRestApiData = new MutableLiveData<>();
        }
        return afmRestApiData;
    }

    @Override
    protected void onCleared() {
        super.onCleared();
    }
}
