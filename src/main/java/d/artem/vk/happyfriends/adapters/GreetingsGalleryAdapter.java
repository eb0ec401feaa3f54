/*
 * Supplies a Gallery with a fixed list of twenty greeting drawables, building an ImageView of
 * fixed size for each position that shows the drawable stretched to fill it. The constructor reads
 * the item background once from the MyGallery styled attributes, and getView applies it to every
 * view it builds. Both the item and its id are the drawable resource id from mImages.
 */
package d.artem.vk.happyfriends.adapters;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import d.artem.vk.happyfriends.R;

public class GreetingsGalleryAdapter extends BaseAdapter {
	private Context mContext;
	private ImageView mImageView;
	int mGalleryItemBackground;
	
	/**
	 * One 280 by 280 pixel layout params object is shared by every view that getView builds.
	 */
	private android.widget.Gallery.LayoutParams mGalleryLt= new Gallery.LayoutParams(280, 280);
	
	public static final Integer[] mImages = { 
		R.drawable.greettings_img_17, R.drawable.greettings_img_18, R.drawable.greettings_img_16,
		R.drawable.greettings_img_19, R.drawable.greettings_img_20, 
		R.drawable.greettings_img_9, R.drawable.greettings_img_10, R.drawable.greettings_img_11,
		R.drawable.greettings_img_12, R.drawable.greettings_img_13, R.drawable.greettings_img_14,
		R.drawable.greettings_img_15, R.drawable.greettings_img_1, R.drawable.greettings_img_2,
		R.drawable.greettings_img_3, R.drawable.greettings_img_4, R.drawable.greettings_img_5,
		R.drawable.greettings_img_6, R.drawable.greettings_img_7, R.drawable.greettings_img_8,
	};

	public GreetingsGalleryAdapter(Context _context) {
		
		mContext = _context;
		
		TypedArray attr = mContext.getApplicationContext().obtainStyledAttributes(R.styleable.MyGallery);
		// Index 0 is the first attribute of MyGallery; if it is unset the result is 0, and
		// setBackgroundResource(0) then leaves each view with no background.
		mGalleryItemBackground = attr.getResourceId(0, 0);
		attr.recycle();
	}
	
	@Override
	public int getCount() {
		return mImages.length;
	}
	
	@Override
	public Object getItem(int position) {
		return mImages[position];
	}
	
	@Override
	public long getItemId(int position) {
		return mImages[position];
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		mImageView = new ImageView(mContext.getApplicationContext());
		mImageView.setImageResource(mImages[position]);
		mImageView.setPadding(25, 20, 25, 20);
		mImageView.setLayoutParams(mGalleryLt);
		mImageView.setScaleType(ImageView.ScaleType.FIT_XY);
		
		mImageView.setBackgroundResource(mGalleryItemBackground);
		
		return mImageView;
	}
	
	
	
	
}
