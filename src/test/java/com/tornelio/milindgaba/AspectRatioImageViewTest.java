/*
 * Measures AspectRatioImageView instances built from attribute sets. The drawable is always 200 ×
 * 100, so every expected size follows from a 2:1 ratio.
 */
package com.tornelio.milindgaba;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.AttributeSetBuilder;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

	/**
	 * flags and widthRatio go in as raw attribute strings, just as a layout file would supply
	 * them.
	 */
	private AspectRatioImageView view(Activity activity, String flags, String widthRatio, int parentId) {
		AttributeSetBuilder attrs = Robolectric.buildAttributeSet()
				.addAttribute(R.attr.aspectFlags, flags)
				.addAttribute(R.attr.widthRatio, widthRatio);
		// A parent reference is added only when a parent id is given. View.NO_ID leaves the view
		// without one.
		if (parentId != View.NO_ID) {
			attrs.addAttribute(R.attr.parentId, "@id/about_content");
		}
		AspectRatioImageView view = new AspectRatioImageView(activity, attrs.build());
		ShapeDrawable drawable = new ShapeDrawable();
		drawable.setIntrinsicWidth(200);
		drawable.setIntrinsicHeight(100);
		view.setImageDrawable(drawable);
		return view;
	}

	@Test
	public void heightFollowsTheDrawableRatioWithinTheParentCap() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		FrameLayout parent = new FrameLayout(activity);
		parent.setId(R.id.about_content);
		parent.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
		// A widthRatio of 0.5 together with the width flag ties the width cap to half the parent's
		// width.
		AspectRatioImageView view = view(activity, "width", "0.5", R.id.about_content);
		parent.addView(view);

		// The exact width offered, 300, is more than the 200 cap, so the cap decides the width.
		view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST));
		// The parent caps the width at 400 * 0.5 = 200, so the height is 200 * 100 / 200.
		assertEquals(200, view.getMeasuredWidth());
		assertEquals(100, view.getMeasuredHeight());
	}

	@Test
	public void bothFlagsFitTheDrawableInsideBothSizes() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		AspectRatioImageView view = view(activity, "width|height", "1.0", View.NO_ID);
		// With both flags and no parent, the drawable is scaled to fit inside 300 by 60. Height is
		// the tighter bound at 60, so the width is 60 × 200 / 100 = 120.
		view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.AT_MOST),
				View.MeasureSpec.makeMeasureSpec(60, View.MeasureSpec.AT_MOST));
		assertEquals(120, view.getMeasuredWidth());
		assertEquals(60, view.getMeasuredHeight());
	}
}
