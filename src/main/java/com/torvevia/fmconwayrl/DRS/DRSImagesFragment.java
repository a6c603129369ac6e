/*
 * Shows the fragment_drsimages layout as it is, with no state or arguments; the empty constructor
 * lets the framework recreate the fragment.
 */
package com.torvevia.fmconwayrl.DRS;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.torvevia.fmconwayrl.R;

public class DRSImagesFragment extends Fragment {

    public DRSImagesFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_drsimages, container, false);
    }
}
