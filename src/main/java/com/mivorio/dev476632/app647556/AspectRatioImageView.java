package com.mivorio.dev476632.app647556;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * Keeps an image's intrinsic aspect ratio while filling the available width, height or both, and
 * can cap the available space at a fraction of a chosen ancestor's size.
 */
public class AspectRatioImageView extends ImageView {

	private final static int MATCH_WIDTH = 1;
	private final static int MATCH_HEIGHT = 2;
	
	private final int parentId;				// Id of the parent to whom we will set a maximum size ratio
	private final double maxWidthRatio;		// This View's maximum width as a ratio of the parent's width
	private final double maxHeightRatio;	// This View's maximum height as a ratio of the parent's height
	private final boolean matchWidth;		// image should fill the available width
	private final boolean matchHeight;		// image should fill the available height
	
	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	    
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		// The fill attribute is a bit mask: 1 sets matchWidth, 2 sets matchHeight, and 3 sets
		// both.
		matchWidth = (a.getInt(R.styleable.AspectRatioImageView_fill, 0) & MATCH_WIDTH) == MATCH_WIDTH;
		matchHeight = (a.getInt(R.styleable.AspectRatioImageView_fill, 0) & MATCH_HEIGHT) == MATCH_HEIGHT;
		// A value of -1 means no ancestor was given, and the ratio cap is then skipped.
		parentId = a.getResourceId(R.styleable.AspectRatioImageView_ratioAncestor, -1);
		maxWidthRatio = a.getFloat(R.styleable.AspectRatioImageView_maxWidthRatio, 1.0f);
		maxHeightRatio = a.getFloat(R.styleable.AspectRatioImageView_maxHeightRatio, 1.0f);
		a.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		final int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
		final int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);
		final int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);
		final int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);
		
        final int paddingH = getPaddingLeft() + getPaddingRight();
        final int paddingV = getPaddingTop() + getPaddingBottom();
	    
        // Calculate the available width and height based on the available size and any padding
	    double availableWidth = widthSpecSize - paddingH;
	    double availableHeight = heightSpecSize - paddingV;
	    
	    // Ratios of exactly 1.0 on both axes would leave the space uncapped except for padding, so
	    // the ancestor search is skipped for them.
	    if ((parentId != -1) && 
	    	(maxWidthRatio != 1.0 || maxHeightRatio != 1.0)) {
		    // Find the parent view
		    // The walk ends at the window's root, whose parent is not a View.
		    for (ViewParent p = this.getParent(); p instanceof View; p = p.getParent()) {
		    	final View v = (View)p;
		    	// Only the nearest ancestor with a matching id is used; the loop stops there
		    	// whether or not it has LayoutParams.
		    	if (v.getId() == parentId) {
		    		// what is the LayoutParams?
		    		final ViewGroup.LayoutParams lp = v.getLayoutParams();
		    		if (lp != null) {
		    			// determine the maximum available width and height based upon the parent's width and height
			    		double maxAvailableWidth = (lp.width > 0 ? lp.width : v.getMeasuredWidth()) * maxWidthRatio - paddingH;
			    		double maxAvailableHeight = (lp.height > 0 ? lp.height : v.getMeasuredHeight()) * maxHeightRatio - paddingV;
			    		// A cap of zero or less is ignored, so an unmeasured ancestor never
			    		// shrinks this view to nothing.
			    		if ((maxAvailableWidth > 0.0) &&
					    	(availableWidth > maxAvailableWidth)) {
		    				availableWidth = maxAvailableWidth;
		    			}
			    		if ((maxAvailableHeight > 0.0) &&
					    	(availableHeight > maxAvailableHeight)) {
		    				availableHeight = maxAvailableHeight;
		    			}
		    		}
		    		break;
		    	}
		    }
	    }
	    
	    final Drawable drawable = this.getDrawable();
	    // With no drawable there is no aspect ratio, so the default ImageView measuring applies.
	    if (drawable == null) {
	    	super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	    	return;
	    }
		
	    if (matchWidth && matchHeight) {
	    	
		    // Desired aspect ratio of the view's contents (not including padding)
		    double intrinsicWidth = drawable.getIntrinsicWidth();
		    double intrinsicHeight = drawable.getIntrinsicHeight();
		    // Drawables such as colors report -1 for their intrinsic size; dividing by it would
		    // give a negative or infinite scale.
		    if (intrinsicWidth <= 0.0 || intrinsicHeight <= 0.0) {
		    	super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		    	return;
		    }
		    
		    // The smaller scale makes the image fit inside both limits. For example, a 100x50
		    // image in 300x300 gives min(3, 6) = 3, so the content is 300x150 plus padding.
		    // Math.abs keeps the result positive when padding exceeds the spec size.
		    double scaleFactor = Math.min(Math.abs(availableWidth/intrinsicWidth), Math.abs(availableHeight/intrinsicHeight));
		    super.onMeasure(
		    		MeasureSpec.makeMeasureSpec((int)(scaleFactor*intrinsicWidth + 0.5) + paddingH, MeasureSpec.EXACTLY), 
		    		MeasureSpec.makeMeasureSpec((int)(scaleFactor*intrinsicHeight + 0.5) + paddingV, MeasureSpec.EXACTLY));
	    }
	    else if (matchWidth) {
	    
		    // Derive the height from the available width and the image's aspect ratio.
		    double intrinsicWidth = drawable.getIntrinsicWidth();
		    // Only the width is divided by here, so only its sign is checked. A zero or negative
		    // height then gives a zero or negative measured height.
		    if (intrinsicWidth <= 0.0) {
		    	super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		    	return;
		    }
		    double intrinsicHeight = drawable.getIntrinsicHeight();
		    
	        // Calculate the number of pixels needed to fit the view.
		    // Put a 'plus 0.5' in this calculation to round to the nearest pixel,
		    // then add any padding, and set the measured dimensions.
	        super.onMeasure(
		    		widthMeasureSpec, 
		    		MeasureSpec.makeMeasureSpec((int)(availableWidth * intrinsicHeight/intrinsicWidth + 0.5) + paddingV, MeasureSpec.EXACTLY));
	    }
	    else if (matchHeight) {
	    
		    // Derive the width from the available height and the image's aspect ratio.
		    double intrinsicHeight = drawable.getIntrinsicHeight();
		    // Only the height is divided by here, so only its sign is checked.
		    if (intrinsicHeight <= 0.0) {
		    	super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		    	return;
		    }
		    double intrinsicWidth = drawable.getIntrinsicWidth();
		    
	        // Calculate the number of pixels needed to fit the view.
		    // Put a 'plus 0.5' in this calculation to round to the nearest pixel,
		    // then add any padding, and set the measured dimensions.
	        super.onMeasure(
	        		MeasureSpec.makeMeasureSpec((int)(availableHeight * intrinsicWidth/intrinsicHeight + 0.5) + paddingH, MeasureSpec.EXACTLY),
	        		heightMeasureSpec);
	    }
	    else {
	    	super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	    }
	}
}
