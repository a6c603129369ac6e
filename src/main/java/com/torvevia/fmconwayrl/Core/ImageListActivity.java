/*
 * Hosts an ImageListFragment for the owner named in the launching intent's extras, placing it in
 * idFrame under an "Images" toolbar.
 */
package com.torvevia.fmconwayrl.Core;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.torvevia.fmconwayrl.R;

public class ImageListActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.core_image_list);

		// A missing ImageOwnerID defaults to 0 and a missing ImageOwnerType to null; both go to
		// the fragment unchecked.
		int id = getIntent().getIntExtra("ImageOwnerID", 0);
		String type = getIntent().getStringExtra("ImageOwnerType");

		setupToolbar("Images");

		Fragment f = ImageListFragment.newInstance(id, type);
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.replace(R.id.idFrame, f);
		ft.addToBackStack(f.toString());
		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		ft.commit();
	}

	/**
	 * Finishing here skips popping the back-stack entry added above, which would otherwise leave
	 * idFrame empty before the activity closes.
	 */
	@Override
	public void onBackPressed() {
		finish();
	}
}
