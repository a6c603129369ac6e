/*
 * Shows in a grid the images attached to one owner, given by ID and type, and adds new ones from
 * the camera or a gallery app. onCreate reads the arguments that newInstance set. refreshAdapter
 * reloads the rows from the database when the view is created, on resume and after a capture. The
 * add button builds a chooser and reserves a new output file, held in cameraPicture;
 * onActivityResult then fills or keeps that file, records its path with saveImage and refreshes.
 * cameraPicture survives recreation through onSaveInstanceState and the bundle kept in onCreate.
 */
package com.torvevia.fmconwayrl.Core;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.torvevia.fmconwayrl.Constants;
import com.torvevia.fmconwayrl.Database.DatabaseManager;
import com.torvevia.fmconwayrl.Database.Images.ImageEntity;
import com.torvevia.fmconwayrl.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

public class ImageListFragment extends Fragment {

	/**
	 * Request codes that tell onActivityResult which launched activity returned; only the capture
	 * code is handled there.
	 */
	static final int _imageCapture = 1010;
	static final int _imageView = 1011;

	int _parentID;
	/**
	 * Content URI of the file reserved by the latest getPickImageIntent call; its last path
	 * segment names the file under the app's Pictures directory.
	 */
	private Uri cameraPicture;
	ImageListAdapter _imageAdapter;
	private DatabaseManager _dbManager;
	private String parentOwner;
	/**
	 * Kept so onActivityResult can recover cameraPicture when the fragment was recreated while the
	 * camera or gallery was open.
	 */
	private Bundle savedState;


	/**
	 * Stores the owner in the arguments, which survive recreation, and onCreate reads them back.
	 */
	public static ImageListFragment newInstance(int parentID, String parentType) {
		ImageListFragment f = new ImageListFragment();
		Bundle args = new Bundle();
		args.putInt("ID", parentID);
		args.putString("OWNER", parentType);
		f.setArguments(args);

		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.savedState = savedInstanceState;
		// getArguments is expected to be non-null, so the fragment must be built through
		// newInstance.
		parentOwner = this.getArguments().getString("OWNER");
		_parentID = this.getArguments().getInt("ID");
		_imageAdapter = new ImageListAdapter(getContext());
		_dbManager = TApplication.getDatabase(getContext());

		// Add list of required permissions
		List<String> required = new ArrayList<>();
		if(ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			required.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		}
		if(ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			required.add(Manifest.permission.READ_EXTERNAL_STORAGE);
		}
		if(ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
			required.add(Manifest.permission.CAMERA);
		}

		// If we have required permissions missing from list
		// Request to the user

		if(!required.isEmpty()) {
			// The fragment does not wait for the answer; the view is built whether or not access
			// is granted.
			ActivityCompat.requestPermissions(getActivity(), required.toArray(new String[0]), 1);
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View v = inflater.inflate(R.layout.fragment_image_list, container, false);

		GridView gridview = (GridView) v.findViewById(R.id.gridView);
		gridview.setAdapter(_imageAdapter);

		gridview.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{

			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

				Intent imageIntent = new Intent(getContext(), ImageViewDialogActivity.class);
				// The clicked cell's view id carries the image's database ID, as set by
				// ImageListAdapter.
				imageIntent.putExtra("ImageID", v.getId());
				// Nothing handles this code on return; onResume refreshes the grid instead, which
				// picks up a deletion made in the viewer.
				startActivityForResult(imageIntent, _imageView);
			}
		});

		v.findViewById(R.id.image_list_add).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Building the chooser also reserves a new output file, so each tap creates one
				// file even if the chooser is cancelled.
				Intent promptChooserIntent = getPickImageIntent(getContext());

				if (promptChooserIntent != null)
				{
					startActivityForResult(promptChooserIntent, _imageCapture);
				}
				else
				{
					// Shown when getPickImageIntent returns null, which happens when the output
					// file cannot be created.
					Toast.makeText(getContext(), "Please check that you have installed a photo browser or camera app on your tablet.", Toast.LENGTH_SHORT).show();
				}
			}
		});

		refreshAdapter();

		return v;
	}

	@Override
	public void onResume() {
		super.onResume();

		// Reloading on every resume covers returns from the viewer, the capture apps and the
		// permission dialog.
		refreshAdapter();
	}

	private void refreshAdapter() {
		// Each refresh opens and closes its own connection and fully replaces the adapter's list,
		// so a deleted row disappears.
		SQLiteDatabase db = _dbManager.getWritableDatabase();						// get database reference
		List<ImageEntity> images = ImageEntity.get(_parentID, parentOwner, db);
		db.close();

		_imageAdapter.setImages(images);
	}

	private File createImageFile() throws IOException {
		// Create an image file name
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		// The UUID keeps names apart even for two captures in the same second; createTempFile then
		// adds its own random digits between this prefix and the ".jpg" suffix.
		String imageFileName = "JPEG_" + timeStamp + "_" + UUID.randomUUID().toString() + ".jpeg";

		// The file is created empty now, so its name is fixed and it exists before the camera
		// intent is sent.
		return File.createTempFile(
				imageFileName,  /* prefix */
				".jpg",         /* suffix */
				getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES)      /* directory */
		);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		// A cancelled pick or capture records nothing and leaves the reserved file empty.
		if (resultCode != getActivity().RESULT_OK)
			return;

		if (requestCode == _imageCapture) {

			// Both branches below write to the file reserved for the camera.
			if (cameraPicture == null && savedState != null && savedState.containsKey("cameraPicture")) {
				// After recreation the field is null; the URI string saved in onSaveInstanceState
				// restores it.
				cameraPicture = Uri.parse(savedState.getString("cameraPicture"));
			}

			// A result carrying a data URI is treated as a gallery pick; otherwise the camera is
			// assumed to have written into cameraPicture's file.
			if (data != null && data.getData() != null) {
				Uri selectedImage = data.getData();
				// Reads the picked image's file path from the MediaStore DATA column, then decodes
				// that file directly.
				String[] filePathColumn = {MediaStore.Images.Media.DATA};
				Cursor cursor = getActivity().getContentResolver().query(
						selectedImage, filePathColumn, null, null, null);

				if (cursor != null) {
					cursor.moveToFirst();

					int columnIndex = cursor.getColumnIndex(filePathColumn[0]);

					String picturePath = cursor.getString(columnIndex);
					cursor.close();

					// Rotation is read from the source before copying and is applied to the copy
					// afterwards by setCameraPicOrientation.
					int imageRotation = picturePath != null ? Utils.getImageRotation(picturePath) : 0;

					Bitmap bitmap = BitmapFactory.decodeFile(picturePath);
					// A row without a file path, or a file that does not decode, gives nothing to
					// save.
					if (bitmap == null) {
						Toast.makeText(getContext(), "The picked picture could not be read.", Toast.LENGTH_SHORT).show();
						return;
					}

					// The copy goes into the reserved file's name, so gallery and camera images
					// end up in the same app-owned folder.
					File outputFile = new File(getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES), cameraPicture.getLastPathSegment());
					try (FileOutputStream out = new FileOutputStream(outputFile)) {
						// The image is re-encoded as PNG, and Android ignores the quality value
						// for PNG.
						bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
					} catch (IOException ex) {
						// A write failure is logged, and the orientation and save steps below
						// still run.
						TApplication.LogError(ex, getContext());
					}

					Utils.setCameraPicOrientation(outputFile.getPath(), imageRotation );
					saveImage(outputFile.getPath());
				}
			}
			else {

				try {

					// Camera path: the camera app has already filled the reserved file, so only
					// orientation and the database row remain. A null cameraPicture or any other
					// failure is caught and shown as a toast.
					File file = new File(getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES), cameraPicture.getLastPathSegment());
					Utils.setCameraPicOrientation(file.getPath());
					saveImage(file.getPath());

				}
				catch(Exception ex) {
					Log.e("SaveImageFromCamera", ex.toString());
					Toast.makeText(getContext(), "The photo could not be saved.", Toast.LENGTH_SHORT).show();
				}
			}

			// Runs after both branches so the new row appears at once.
			refreshAdapter();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {

		// Set only after the add button has been used; otherwise nothing is stored.
		if(cameraPicture != null) {
			outState.putString("cameraPicture", cameraPicture.toString());
		}

		super.onSaveInstanceState(outState);
	}

	private void saveImage(String filePath) {

		SQLiteDatabase db = _dbManager.getWritableDatabase();
		// endTransaction commits only if setTransactionSuccessful was reached, so an exception
		// from persist rolls the insert back.
		db.beginTransaction();
		try {

			ImageEntity image = new ImageEntity();
			image.ParentID = _parentID;
			image.ParentType = parentOwner;
			image.ImagePath = filePath;
			image.persist(db);
			db.setTransactionSuccessful();
		}
		finally {
			db.endTransaction();
		}
	}

	/**
	 * Each call creates a new empty file and replaces cameraPicture, even if the user then picks
	 * from the gallery. It returns null when that file cannot be created; otherwise the camera
	 * intent is always added.
	 */
	public Intent getPickImageIntent(Context context) {

		Intent chooserIntent = null;
		List<Intent> intentList = new ArrayList<>();

		try {
			// Without a new file neither the camera nor a gallery pick has anywhere to write, and
			// the previous file holds a saved image.
			cameraPicture = FileProvider.getUriForFile(getContext(), getContext().getApplicationContext().getPackageName() + ".FileProvider", createImageFile());
		} catch (IOException e) {
			Log.e(Constants.APP_TAG, e.toString());
			return null;
		}

		// Gallery apps are found by resolving this pick intent, and each one becomes its own
		// package-targeted copy.
		Intent galleryIntent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		galleryIntent.setType("image/*");

		Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		cameraIntent.putExtra("return-data", true);
		// EXTRA_OUTPUT points the camera at the reserved file through its FileProvider content
		// URI.
		cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraPicture);
		intentList.add(cameraIntent);

		intentList.addAll(addIntentsToList(context, galleryIntent));

		if (intentList.size() > 0) {
			// Example: with [camera, g1, g2], g2 becomes the chooser target and camera and g1 go
			// into EXTRA_INITIAL_INTENTS; with no gallery apps, the camera is the target and the
			// extra is empty.
			chooserIntent = Intent.createChooser(intentList.remove(intentList.size() - 1),
					"Select:");
			chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentList.toArray(new Parcelable[]{}));
		}

		return chooserIntent;
	}


	private List<Intent> addIntentsToList(Context context, Intent baseIntent) {
		// Lists every activity that matches the intent; if none matches, the list is empty.
		List<ResolveInfo> resInfo = context.getPackageManager().queryIntentActivities(baseIntent, 0);
		List<Intent> intentList = new ArrayList<>();

		for (ResolveInfo resolveInfo : resInfo) {
			String packageName = resolveInfo.activityInfo.packageName;

			// The copy keeps the base intent's action, data and type, and setPackage pins it to
			// one app so the chooser lists each app separately.
			Intent intent = new Intent(baseIntent);
			intent.setPackage(packageName);
			intentList.add(intent);
		}

		return intentList;
	}
}
