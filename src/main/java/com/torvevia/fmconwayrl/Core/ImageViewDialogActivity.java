/*
 * Shows one stored image and deletes it after confirmation. onCreate loads the ImageEntity named
 * by the ImageID extra and displays its file through a FileProvider URI. The delete handler asks
 * for confirmation; deleteImage then removes the file and the row, sets RESULT_OK and finishes.
 */
package com.torvevia.fmconwayrl.Core;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.core.content.FileProvider;

import com.squareup.picasso.Picasso;
import com.torvevia.fmconwayrl.Database.DatabaseManager;
import com.torvevia.fmconwayrl.Database.Images.ImageEntity;
import com.torvevia.fmconwayrl.R;

import java.io.File;

public class ImageViewDialogActivity extends BaseActivity {
	ImageEntity _image;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.core_image_view_dialog);

		setupToolbar("Image");

		// A missing extra gives 0; _image is used below without a check, so the ID must match a
		// stored row.
		int imageID = getIntent().getIntExtra("ImageID", 0);
		SQLiteDatabase db = TApplication.getDatabase(this).getReadableDatabase();
		_image = ImageEntity.get(imageID, db);
		Uri imageUri = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".FileProvider", new File(_image.ImagePath));
		ImageView imageView = (ImageView)findViewById(R.id.imageView2);
		Picasso.get().load(imageUri).into(imageView);
	}

	private void deleteImage() {
		DatabaseManager dbMan = TApplication.getDatabase(this);
		SQLiteDatabase db = dbMan.getWritableDatabase();
		db.beginTransaction();
		try {

			// delete from file system
			File file = new File(_image.ImagePath);
			// The result of delete is not checked, so the row is removed whether or not the file
			// existed.
			file.delete();

			ImageEntity.delete(_image.ID, db);

			db.setTransactionSuccessful();
		}
		finally {
			// Without setTransactionSuccessful, the row delete is rolled back.
			db.endTransaction();
		}

		// The list fragment ignores this result code but refreshes in onResume once this activity
		// closes.
		setResult(RESULT_OK);
		finish();
	}

	/**
	 * Public with a single View parameter, the signature a layout onClick handler needs.
	 */
	public void delete(View v) {
		new AlertDialog.Builder(this)
				.setTitle("Delete Image")
				.setMessage("Are you sure you want to delete this Image?")
				.setNegativeButton("No", null)
				.setPositiveButton("Yes", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						deleteImage();
					}
				}).show();
	}
}
