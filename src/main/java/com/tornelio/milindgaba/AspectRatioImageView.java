package com.tornelio.milindgaba;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * Defines a Image View that overrides measurement in order to preserve its aspect ratio while
 * scaling i.e. it changes its size so it uses the available space in the most optimal way. There
 * are a number of flags you can use to control how it measures and scales.
 * 
 */
public class AspectRatioImageView extends ImageView {

	private final boolean useWidthRatio;
	private final boolean useHeightRatio;
	private final int parentId;
	private final double widthRatio;
	private final double heightRatio;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray array = context.obtainStyledAttributes(attrs,
				R.styleable.AspectRatioImageView, defStyle, 0);
		// aspectFlags is a bit set. 0x01 derives height from width, 0x02 derives width from
		// height, and both together fit the image inside both sizes.
		useWidthRatio = (array.getInt(R.styleable.AspectRatioImageView_aspectFlags, 0) & 0x01) == 0x01;
		useHeightRatio = (array.getInt(R.styleable.AspectRatioImageView_aspectFlags, 0) & 0x02) == 0x02;
		// A parentId of -1 means no ancestor cap. Both ratios default to 1.0.
		parentId = array.getResourceId(R.styleable.AspectRatioImageView_parentId, -1);
		widthRatio = array.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
		heightRatio = array.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
		array.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		int horizontalPadding = getPaddingLeft() + getPaddingRight();
		int verticalPadding = getPaddingTop() + getPaddingBottom();

		// Requested sizes exclude padding. Padding is added back when the exact specs are built.
		double requestedWidth = MeasureSpec.getSize(widthMeasureSpec)
				- horizontalPadding;
		double requestedHeight = MeasureSpec.getSize(heightMeasureSpec)
				- verticalPadding;

		// If a parent is specified, we will make sure that we don't exceed its desired size
		if (parentId != -1 && (widthRatio != 1.0D || heightRatio != 1.0)) {
			View parent = (View) getParent();
			while (parent != null) {
				if (parent.getId() == parentId) {
					// Match this up with the dimensions of the parent
					ViewGroup.LayoutParams parentLayoutParams = parent.getLayoutParams();
					if (parentLayoutParams != null) {
						double parentMaxWidth = 0.0D;
						double parentMaxHeight = 0.0D;
						// A fixed layout size is preferred over the measured size, which can be 0
						// before layout. Caps of 0 or less are ignored. Example: parent 400, ratio
						// 0.5, padding 20 gives a cap of 180.
						if (parentLayoutParams.width > 0)
							parentMaxWidth = parentLayoutParams.width;
						else
							parentMaxWidth = parent.getMeasuredWidth();
						parentMaxWidth *= widthRatio;
						parentMaxWidth -= horizontalPadding;

						if (parentLayoutParams.height > 0)
							parentMaxHeight = parentLayoutParams.height;
						else
							parentMaxHeight = parent.getMeasuredHeight();
						parentMaxHeight *= heightRatio;
						parentMaxHeight -= verticalPadding;

						if (parentMaxWidth > 0 && requestedWidth > parentMaxWidth)
							requestedWidth = parentMaxWidth;
						if (parentMaxHeight > 0 && requestedHeight > parentMaxHeight)
							requestedHeight = parentMaxHeight;
					}
					break;
				}
				parent = (View) parent.getParent();
			}
		}

		Drawable d = getDrawable();

		if (d != null) {
			// Change either width or height to conform to the dimensions of the image
			if (useWidthRatio && useHeightRatio) {
				double naturalWidth = d.getIntrinsicWidth();
				double naturalHeight = d.getIntrinsicHeight();
				if (naturalWidth > 0 && naturalHeight > 0) {
					double widthScale = Math.abs(requestedWidth / naturalWidth);
					double heightScale = Math.abs(requestedHeight / naturalHeight);
					double multiplier = Math.min(widthScale, heightScale);
					super.onMeasure(MeasureSpec.makeMeasureSpec(
							(int) (naturalWidth * multiplier + 0.5) + horizontalPadding,
							MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec(
									(int) (naturalHeight * multiplier + 0.5) + verticalPadding,
									MeasureSpec.EXACTLY));
					return;
				}
				// else fall through to using requested width and height
			} else if (useWidthRatio) {
				double naturalWidth = d.getIntrinsicWidth();
				// Drawables without a positive intrinsic size fall through to default measurement.
				if (naturalWidth > 0) {
					super.onMeasure(MeasureSpec.makeMeasureSpec((int) Math.round(requestedWidth)
							+ horizontalPadding, widthMode), MeasureSpec.makeMeasureSpec((int) (0.5
							+ requestedWidth * d.getIntrinsicHeight() / naturalWidth)
							+ verticalPadding, MeasureSpec.EXACTLY));
					return;
				}
				// else fall through to using requested width and height
			} else if (useHeightRatio) {
				double naturalHeight = d.getIntrinsicHeight();
				if (naturalHeight > 0) {
					super.onMeasure(MeasureSpec
							.makeMeasureSpec((int) (0.5 + requestedHeight * d.getIntrinsicWidth()
									/ naturalHeight) + horizontalPadding,
									MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(
							(int) Math.round(requestedHeight) + verticalPadding, heightMode));
					return;
				}
				// else fall through to using requested width and height
			} else {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				return;
			}
		}

		// Use requested width and height
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
