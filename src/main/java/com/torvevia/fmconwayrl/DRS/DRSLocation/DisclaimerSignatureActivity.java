/*
 * Shows the text of disclaimer 1 or 2 for a DRS location and returns the signer's input to the
 * calling activity. It reads from the database but does not write to it. onCreate checks whether
 * the location already holds a name for that disclaimer. If not, it shows an empty signature pad.
 * If so, it shows the stored name read-only and the stored signature image, and hides the clear
 * and save controls. The save, remove and back handlers each finish with an intent carrying
 * DisclaimerID. Save adds the name and PNG bytes, remove adds Remove=true, and back sets
 * RESULT_CANCELED.
 */
package com.torvevia.fmconwayrl.DRS.DRSLocation;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torvevia.fmconwayrl.Core.SignatureView;
import com.torvevia.fmconwayrl.Core.TApplication;
import com.torvevia.fmconwayrl.Database.DRS.DRSLocationEntity;
import com.torvevia.fmconwayrl.Database.DatabaseManager;
import com.torvevia.fmconwayrl.Database.Lookups.DisclaimerEntity;
import com.torvevia.fmconwayrl.R;

import java.io.ByteArrayOutputStream;

/**
 * Activity showing a disclaimer for a DRS location, capturing a name and
 * signature for it or offering to remove an existing one
 * 
 */

public class DisclaimerSignatureActivity extends Activity {

	DatabaseManager _dbManager;
	// The signature widget
	SignatureView _signature;
	EditText discName;
	/**
	 * True when the location already has a name for the chosen disclaimer. It switches both the
	 * layout and the checks in saveSignatureClick. For any DisclaimerID other than 1 or 2 it stays
	 * false.
	 */
	boolean signatureExists;
	SQLiteDatabase wdb;
	// Disclaimer ID
	int disclaimerID = 0;

	int _locationID;
	DRSLocationEntity _location;

	DisclaimerEntity _disclaimer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_disclaimer_signature);

		Bundle dat = getIntent().getExtras();
		// Missing extras fall back to 0, which matches neither disclaimer case.
		disclaimerID = dat.getInt("DisclaimerID", 0);
		_locationID = dat.getInt("DRSLocationID", 0);

		_dbManager = TApplication.getDatabase(this);
		wdb = _dbManager.getWritableDatabase();

		_location = DRSLocationEntity.get(_locationID, wdb);

		_disclaimer = DisclaimerEntity.get(disclaimerID, wdb);
		// A stored name, not a stored image, is what marks a disclaimer as already signed.
		switch (disclaimerID) {
		case 1:
			signatureExists = !TextUtils.isEmpty(_location.Disclaimer1Name);
			break;
		case 2:
			signatureExists = !TextUtils.isEmpty(_location.Disclaimer2Name);
			break;
		}

		if (_disclaimer != null) {
			TextView t = (TextView) findViewById(R.id.disclaimerText);
			LinearLayout disclaimerSigBox = (LinearLayout) findViewById(R.id.disclaimerSigBox);
			if (t != null && disclaimerSigBox != null) {
				
				t.setText(_disclaimer.DisclaimerText);							
				
				discName = (EditText) findViewById(R.id.disclaimername);
				if (discName != null && signatureExists) {
					switch (disclaimerID) {
					case 1:
						discName.setText(_location.Disclaimer1Name);
						break;
					case 2:
						discName.setText(_location.Disclaimer2Name);
						break;
					}							
					discName.setEnabled(false);
					findViewById(R.id.clearSignature).setVisibility(View.GONE);
					findViewById(R.id.idSave).setVisibility(View.GONE);
				} else {
					findViewById(R.id.idRemove).setVisibility(View.GONE);
				}
			}			
		}

		try {
			_signature = new SignatureView(this, null);
			_signature.setBackgroundColor(Color.WHITE);

			RelativeLayout container = (RelativeLayout) findViewById(R.id.signatureContainer);
			if (container != null) {							
				// With no existing signature the drawing pad fills the container. Otherwise an
				// ImageView shows the stored blob, and a null blob leaves it empty.
				if (!signatureExists) {
					container.addView(_signature, RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);					
				} else {									
					ImageView im = new ImageView(getApplicationContext());
					container.addView(im, RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
					
					SQLiteDatabase db = _dbManager.getReadableDatabase();
					
					byte[] sig = null;
					switch (disclaimerID) {
					case 1:
						sig = DRSLocationEntity.getDisclaimer1Signature(_locationID, db);
						break;
					case 2:
						sig = DRSLocationEntity.getDisclaimer2Signature(_locationID, db);
						break;
					}
					db.close();
					
					if (sig != null) {
						Bitmap bm = BitmapFactory.decodeByteArray(sig, 0, sig.length);
						im.setImageBitmap(bm);
					}
				}				
			}
		} catch (Exception e) {
			// Any failure while building the signature area is only logged, so the rest of
			// onCreate still runs.
			Log.e("Error", e.toString());
		}

		TextView t = (TextView) findViewById(R.id.clearSignature);
		t.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				clearSignature(v);
			}
		});
	}

	// Save button click causes sig to be saved and returned to caller
	public void saveSignatureClick(View v) {
		Bitmap bitmap = null;
		byte[] image = null;
		
		String name = discName.getText().toString();
		// The same blank test as the risk assessment dialog: a canvas of only white pixels counts
		// as unsigned. A name is also required.
		if (!signatureExists) {
			bitmap = _signature.save();

			int[] allpixels = new int[bitmap.getHeight() * bitmap.getWidth()];

			bitmap.getPixels(allpixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());

			boolean isPainted = false;
			for (int i : allpixels) {
				if (i != Color.WHITE)
					isPainted = true;
			}

			if ((isPainted == false) || (TextUtils.isEmpty(name))) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage("Your signature and name is required").setTitle("Signature").show();
				return;
			}

			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
			image = bos.toByteArray();
		} else {
			if (TextUtils.isEmpty(name)) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage("Your name is required").setTitle("Signature").show();
				return;
			}
		}

		Intent resultIntent = new Intent();
		resultIntent.putExtra("DisclaimerID", disclaimerID);
		resultIntent.putExtra("DisclaimerName", name);
		resultIntent.putExtra("Signature", image);
		setResult(Activity.RESULT_OK, resultIntent);
		finish();
	}

	public void clearSignature(View v) {
		_signature.clear();
	}

	// Remove button clicked
	public void removeSignatureClick(View v) {
		// create a dialog to confirm the removal
		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					// Yes button clicked
					Intent resultIntent = new Intent();
					resultIntent.putExtra("DisclaimerID", disclaimerID);
					resultIntent.putExtra("Remove", true);
					setResult(Activity.RESULT_OK, resultIntent);
					finish();
					break;

				case DialogInterface.BUTTON_NEGATIVE:
					// No button clicked
					break;
				}
			}
		};

		AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, 
				R.style.Base_Theme_AppCompat_Light_Dialog));

		builder.setMessage("Are you sure you want to remove this signature?")
				.setPositiveButton("Yes", dialogClickListener)
				.setNegativeButton("No", dialogClickListener).show();
	}

	@Override
	public void onBackPressed() {
		Intent resultIntent = new Intent();
		resultIntent.putExtra("DisclaimerID", disclaimerID);
		setResult(Activity.RESULT_CANCELED, resultIntent);
		finish();
	}

}
