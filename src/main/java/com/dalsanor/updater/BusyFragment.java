package com.dalsanor.updater;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Fragment to display when the app is busy performing some process.
 */
public class BusyFragment extends Fragment
{
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without data binding. attachToRoot is false because the fragment manager adds
        // the view.
        return inflater.inflate(R.layout.fragment_busy, container, false);
    }
}
