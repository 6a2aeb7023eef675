/*
 * Circular avatar view that shows a user's picture. Setting a nonzero user id builds the image URL
 * from a requested width and loads it through ImageLoader, while id 0 or an empty load result
 * falls back to the bundled avatar. refresh repeats the load with forceLoad set, using the URL
 * stored by the last setUserId call with a nonzero id.
 */
package com.meltetec.controls;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;

import com.meltetec.Global;
import com.meltetec.R;

import bridelio.framework.components.ImageLoader;
import bridelio.framework.controls.CircleImageView;

public class AvatarImageView extends CircleImageView {
	private int userId;
	private String imageUrl;
	
	public AvatarImageView(Context context) {
		this(context, null);
	}

	public AvatarImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	/**
	 * Reloads the avatar without the image cache.
	 */
	public void refresh() {
		loadImage(true);
	}
	
	public int getUserId() {
		return this.userId;
	}
	
	/**
	 * desiredWidth goes only to the URL builder, so it has no effect when userId is 0.
	 */
	public void setUserId(int userId, int desiredWidth) {
		this.userId = userId;
		
		// Id 0 shows the bundled avatar.
		if (this.userId == 0)
			this.setImageResource(R.drawable.avatar);
		else {
			imageUrl = Global.getInstance().getUserAvatarUrl(this.userId, desiredWidth);
			loadImage(false);
		}
	}
	
	/**
	 * Each call builds a new ImageLoader. The listener swaps in the bundled avatar when the bitmap
	 * comes back null, so a failed load still clears the previous user's picture.
	 */
	private void loadImage(boolean forceLoad) {
		ImageLoader imageLoader = new ImageLoader(this.getContext());
		imageLoader.load(imageUrl, forceLoad, new ImageLoader.OnLoadListener() {

			@Override
			public void onComplete(Bitmap bitmap) {
				if (bitmap != null)
					setImageBitmap(bitmap);
				else
					setImageResource(R.drawable.avatar);
			}
		});
	}
}
