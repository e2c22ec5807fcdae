/*
 * Checks how AspectRatioImageView sizes itself for combinations of its fill, maxWidthRatio and
 * ratioAncestor attributes, and that Glide starts with the ARGB_8888 decode format. measure()
 * builds a view holding a 2:1 image inside a 400x400 layout, gives it an exact 300x300 space and
 * returns the size it chose, which size() formats as "WxH" for the assertions.
 */
package com.mivorio.dev476632.app647556;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.lang.reflect.Field;

/**
 * AspectRatioImageView's measuring rules, and the Glide setting.
 */
public class ImageTest extends AppTestCase {

	/** Measures a view with the attributes in a 300x300 space, inside a 400x400 ancestor on a shown screen. */
	private int[] measure(String fill, String maxWidthRatio, boolean withImage, String ratioAncestor) {
		// maxHeightRatio stays 1.0 in every case, so only the width cap varies between cases.
		final AttributeSet attrs = Robolectric.buildAttributeSet()
				.addAttribute(R.attr.fill, fill)
				.addAttribute(R.attr.maxWidthRatio, maxWidthRatio)
				.addAttribute(R.attr.maxHeightRatio, "1.0")
				.addAttribute(R.attr.ratioAncestor, ratioAncestor)
				.build();
		final FrameLayout ancestor = new FrameLayout(app);
		// The id that ratioAncestor names in most cases, so caps are measured against this 400x400
		// layout.
		ancestor.setId(R.id.webView1);
		final AspectRatioImageView view = new AspectRatioImageView(app, attrs);
		ancestor.addView(view);
		// Setting the layout as the content of a set-up activity gives the ancestor its 400x400
		// size before the view is measured.
		Robolectric.buildActivity(Activity.class).setup().get().setContentView(ancestor, new ViewGroup.LayoutParams(400, 400));
		if (withImage) {
			final ShapeDrawable image = new ShapeDrawable();
			// A 2:1 image: 100 wide and 50 high.
			image.setIntrinsicWidth(100);
			image.setIntrinsicHeight(50);
			view.setImageDrawable(image);
		}
		// Both specs are EXACTLY 300, yet most expected sizes differ from 300x300, so the view
		// replaces the exact size its parent offers.
		view.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY));
		return new int[] { view.getMeasuredWidth(), view.getMeasuredHeight() };
	}

	@Test
	public void aspectRatioImageViewFillsAtTheImagesRatio() {
		// A 100x50 image in 300x300
		assertEquals("both", "300x150", size(measure("width|height", "1.0", true, "@id/webView1")));
		assertEquals("width", "300x150", size(measure("width", "1.0", true, "@id/webView1")));
		// Filling the 300 height at 2:1 gives 600 wide, more than the 300 offered and not held to
		// the ancestor's 400.
		assertEquals("height", "600x300", size(measure("height", "1.0", true, "@id/webView1")));
		// Capped at half the ancestor's 400: 200 wide
		assertEquals("cap", "200x100", size(measure("width|height", "0.5", true, "@id/webView1")));
		// Without a drawable there is no ratio, so the offered 300x300 stands.
		assertEquals("no image", "300x300", size(measure("width|height", "0.5", false, "@id/webView1")));
		// An id that no ancestor has leaves the space uncapped.
		assertEquals("no such ancestor", "300x150", size(measure("width|height", "0.5", true, "@id/refresh")));
	}

	private static String size(int[] measured) {
		return measured[0] + "x" + measured[1];
	}

	@Test
	public void glideTakesTheAppsModuleWhenItStarts() throws Exception {
		// Glide's decodeFormat field is private, so it is read by reflection.
		final Field decodeFormat = Glide.class.getDeclaredField("decodeFormat");
		decodeFormat.setAccessible(true);
		// Glide.get builds the singleton on first use, so this checks the format a freshly started
		// Glide takes.
		assertEquals(DecodeFormat.PREFER_ARGB_8888, decodeFormat.get(Glide.get(app)));
	}
}
