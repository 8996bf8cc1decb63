/*
 * Fills the width it is offered and derives its height from the drawable's aspect ratio, unless
 * the height is fixed exactly. The two XML constructors set FIT_XY so the bitmap stretches into
 * that box.
 */
package com.prinotix.network.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class ScalableImageView extends ImageView {
	/**
	 * Unlike the attribute constructors, this one leaves the default scale type.
	 */
	public ScalableImageView(Context context) {
		super(context);
	}

	public ScalableImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ScaleType.FIT_XY);
	}

	public ScalableImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setScaleType(ScaleType.FIT_XY);
	}

	@Override
	public void setImageResource(int resId) {
		super.setImageResource(resId);
	}

	@Override
	public void setImageBitmap(Bitmap bm) {
		super.setImageBitmap(bm);
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = 0, height = 0;
		switch (MeasureSpec.getMode(widthMeasureSpec)) {
		case MeasureSpec.UNSPECIFIED:
			width = MeasureSpec.getSize(widthMeasureSpec);
			break;
		// When the width is only bounded, it is sized to the drawable's own width; with no
		// drawable it stays 0.
		case MeasureSpec.AT_MOST:
			Drawable d = getDrawable();
			if (d != null) 
				width = d.getIntrinsicWidth();
			break;
		case MeasureSpec.EXACTLY:
			width = MeasureSpec.getSize(widthMeasureSpec);
			break;
		}
		switch (MeasureSpec.getMode(heightMeasureSpec)) {
		case MeasureSpec.UNSPECIFIED:
			height = MeasureSpec.getSize(heightMeasureSpec);
			break;
		case MeasureSpec.AT_MOST:
			break;
		// An exact height is used as is, skipping the aspect calculation below.
		case MeasureSpec.EXACTLY:
			height = MeasureSpec.getSize(heightMeasureSpec);
			setMeasuredDimension(width, height);
			return;
		}
		// keep the drawable's aspect ratio for the given width
		if (width > 0) {
			Drawable d = getDrawable();
			if (d != null) {
				// For example, width 300 with a 100×50 drawable gives 300 / 100 × 50 = 150.
				// Without a drawable, or with width 0, the height stays at the value from the
				// switch.
				height = (int) ((double) width / (double) d.getIntrinsicWidth() * d
						.getIntrinsicHeight());
			}
		}
		setMeasuredDimension(width, height);
	}
}
