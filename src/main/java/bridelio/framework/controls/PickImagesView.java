/*
 * A scrollable strip of picked image thumbnails. Tapping the add button only notifies the
 * OnPickListener; the host then calls addImage with a content URI. Each added image is decoded at
 * reduced size and shown ahead of the add button. It is recorded twice: as a Bitmap in bmpList and
 * as its URI string in nameList. Only the URI strings go into the saved state. On restore they are
 * decoded again through addImage, which rebuilds the bitmaps and thumbnails.
 */
package bridelio.framework.controls;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.List;

import bridelio.framework.R;
import bridelio.framework.utils.BitmapUtil;
import bridelio.framework.utils.UnitHelper;

public class PickImagesView extends ScrollView {

	private List<String> nameList;
	private ImageView addImage;
	private ViewGroup imagesGroup;
	private OnPickListener listener;
	/**
	 * Zero, the default, or any negative value means no limit. A positive value removes the add
	 * button once that many images are shown.
	 */
	private int maxNum = 0;
	/**
	 * Created on the first addImage, so getImages returns null until then; getImageCount maps that
	 * case to 0.
	 */
	private ArrayList<Bitmap> bmpList;

	public void setOnPickListener(OnPickListener l) {
		listener = l;
	}

	public PickImagesView(Context context) {
		this(context, null);
	}

	public PickImagesView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater inflater = LayoutInflater.from(context);
		View view = inflater.inflate(R.layout.pickimages_view, this);

		imagesGroup = (ViewGroup) view.findViewById(R.id.imagesGroup);
		addImage = (ImageView) view.findViewById(R.id.addImage);
		addImage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (listener != null)
					listener.onPick();

			}
		});
	}

	public void setMaxNum(int max) {
		maxNum = max;
	}

	public List<Bitmap> getImages() {
		return bmpList;
	}

	public int getImageCount() {
		return bmpList != null ? bmpList.size() : 0;
	}

	@Override
	protected Parcelable onSaveInstanceState() {
		Parcelable superState = super.onSaveInstanceState();
		// An empty list is saved rather than null, because writeToParcel calls size() on it.
		if (nameList == null)
			nameList = new ArrayList<String>();
		return new ListParcelable(superState, nameList);
	}

	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		ListParcelable lp = (ListParcelable) state;
		// Each saved URI is reopened through the content resolver. A URI that no longer opens ends
		// in addImage's catch and adds nothing, so the restored count can be smaller than the
		// saved one.
		for (String str : lp.list) {
			addImage(Uri.parse(str));
		}
		super.onRestoreInstanceState(lp.superState);

	}

	public void addImage(Uri imageUri) {

		if (bmpList == null)
			bmpList = new ArrayList<Bitmap>();
		if (nameList == null)
			nameList = new ArrayList<String>();

		ImageView imageView = new ImageView(getContext());
		imageView.setPadding(0, 0, UnitHelper.dip2px(getContext(), 16), 0);
		imageView.setScaleType(ImageView.ScaleType.FIT_XY);
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			// half size, 2 bytes per pixel, to save memory
			options.inSampleSize = 2;
			options.inTempStorage = new byte[100 * 1024];
			options.inPreferredConfig = Bitmap.Config.RGB_565;
			options.inPurgeable = true;

			// Any exception from opening or decoding, including a null descriptor, goes to the
			// catch below, which only prints the trace.
			AssetFileDescriptor afd = getContext().getContentResolver()
					.openAssetFileDescriptor(imageUri, "r");
			Bitmap bm = BitmapUtil.getBitmapFromFile(afd.getFileDescriptor(),
					options);
			afd.close();

			if (bm != null) {
				imageView.setImageBitmap(bm);
				bmpList.add(bm);
				// Both lists grow only for a decoded bitmap, so their indexes stay matched.
				nameList.add(imageUri.toString());

				// Each thumbnail is a fixed 200 by 200 pixels, not converted from dp like the 16dp
				// right padding.
				ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(200, 200);
				// before the add button, which stays last
				imagesGroup.addView(imageView, imagesGroup.getChildCount() - 1,
						layoutParams);

				// hide the add button once the limit is reached
				if (maxNum > 0 && bmpList.size() >= maxNum) {
					imagesGroup.removeView(addImage);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static interface OnPickListener {
		public void onPick();
	}

	/**
	 * Wraps the ScrollView's own saved state together with the picked URI strings. The super state
	 * is written first, so the Parcel constructor must read it first, before the count and list.
	 */
	public static class ListParcelable implements Parcelable {
		Parcelable superState;
		List<String> list;

		public static final Parcelable.Creator<ListParcelable> CREATOR = new Parcelable.Creator<PickImagesView.ListParcelable>() {

			@Override
			public ListParcelable createFromParcel(Parcel source) {
				return new ListParcelable(source);
			}

			@Override
			public ListParcelable[] newArray(int size) {
				return new ListParcelable[size];
			}
		};

		ListParcelable(Parcelable superState, List<String> list) {
			this.superState = superState;
			this.list = list;
		}

		private ListParcelable(Parcel source) {
			superState = source.readParcelable(null);
			list = new ArrayList<String>();
			// as writeToParcel writes it: the count, then the list if not empty
			int len = source.readInt();
			if (len > 0)
				source.readStringList(list);
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeParcelable(superState, flags);
			int n = list.size();
			dest.writeInt(n);
			if (n > 0)
				dest.writeStringList(list);
		}
	}
}
