/*
 * Backs the image grid with a list of ImageEntity rows. setImages replaces the list and triggers a
 * redraw, and getView turns each row's file path into a FileProvider content URI and loads it into
 * its cell with Picasso.
 */
package com.torvevia.fmconwayrl.Core;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import androidx.core.content.FileProvider;

import com.squareup.picasso.Picasso;
import com.torvevia.fmconwayrl.Database.Images.ImageEntity;
import com.torvevia.fmconwayrl.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ImageListAdapter extends BaseAdapter {

	/**
	 * Starts empty, so the grid shows no cells until setImages is first called.
	 */
	private List<ImageEntity> images = new ArrayList<>();
	private Context _context;

	public ImageListAdapter(Context context) {
		_context = context;
	}

	@Override
	public int getCount() {
		return images.size();
	}

	@Override
	public Object getItem(int position) {
		return images.get(position);
	}

	@Override
	public long getItemId(int position){
		// Adapter ids are not used; getView passes each row's database ID through the cell view's
		// own id instead.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			LayoutInflater inflater = LayoutInflater.from(_context);
			convertView = inflater.inflate(R.layout.core_image_list_item, parent, false);
		}

		ImageEntity image = images.get(position);
		// The authority is the package name plus ".FileProvider"; ImageListFragment and
		// ImageViewDialogActivity build the same string.
		Uri imageUri = FileProvider.getUriForFile(_context, _context.getApplicationContext().getPackageName() + ".FileProvider", new File(image.ImagePath));
		ImageView imageView = (ImageView)convertView.findViewById(R.id.imageView);
		Picasso.get().load(imageUri).into(imageView);
		// The fragment's click listener reads this id back to open the matching image, so it must
		// stay the entity ID.
		convertView.setId(image.ID);

		return convertView;
	}

	public void setImages(List<ImageEntity> newImages) {
		// Copying into the adapter's own list keeps later changes to newImages from reaching the
		// grid.
		images.clear();
		images.addAll(newImages);
		notifyDataSetChanged();
	}
}
