/*
 * Inflates a fixed images layout and returns it; it reads no arguments and keeps no state.
 */
package com.torvevia.fmconwayrl.DRS.DRSLocation;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.torvevia.fmconwayrl.R;

public class DRSLocationImagesFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_drslocation_images, container, false);
    }
}
