/*
 * Image view that sizes itself to keep its drawable's aspect ratio along the axes chosen by the
 * constrain flags. The constructor reads the flags, an optional anchor id and two ratios from XML
 * attributes. onMeasure can first cap the available content area at a fraction of an ancestor
 * view's size. It then turns the drawable's intrinsic size into exact measure specs and passes
 * them to ImageView's own measuring. With no drawable, no known intrinsic size or no flag set, the
 * incoming specs go to the superclass unchanged.
 */
package com.brivatec.songs.fatnahits;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

	private final boolean constrainWidth;
	private final boolean constrainHeight;
	/**
	 * Fractions of the anchor's width and height allowed for this view, applied in onMeasure; 0.5
	 * means half of the anchor.
	 */
	private final double widthRatio;
	private final double heightRatio;
	private final int anchorViewId;
	
	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// A missing ratio defaults to 1.
		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.AspectRatioImageView, defStyle, 0);
		// constrain holds the mode flags: 1 = width, 2 = height
		constrainWidth = 
				(a.getInt(R.styleable.AspectRatioImageView_constrain, 0) 
						& 1) 
						== 1;
		// A constrain value of 3 sets both flags, so the drawable is fitted inside both axes.
		constrainHeight = 
				(a.getInt(R.styleable.AspectRatioImageView_constrain, 0) 
						& 2) 
						== 2;
		// NO_ID when the attribute is absent, which turns off the anchor search in onMeasure.
		anchorViewId = a.getResourceId(R.styleable.AspectRatioImageView_ratioAnchor, View.NO_ID);
		widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1);
		heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1);
		a.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int thisWidth = MeasureSpec.getSize(widthMeasureSpec);
		int thisHeight = MeasureSpec.getSize(heightMeasureSpec);
		int paddingWidth = getPaddingLeft()+getPaddingRight();
		int paddingHeight = getPaddingTop()+getPaddingBottom();
		double availableWidth = thisWidth - paddingWidth;
		double availableHeight = thisHeight - paddingHeight;
		
		// The ancestor search runs only when an anchor id is set and at least one ratio differs
		// from 1.
		if (anchorViewId != View.NO_ID && (widthRatio != 1 || heightRatio != 1)) {
			View anchor = null;
			ViewParent parent = getParent();
			// Walks up the parent views until one with the anchor id is found; without a match
			// no cap is applied.
			while (parent instanceof View) {
				View view = (View) parent;
				if (view.getId() == anchorViewId) {
					anchor = view;
					break;
				}
				parent = view.getParent();
			}
			if (anchor != null) {
				ViewGroup.LayoutParams layoutParams = anchor.getLayoutParams();
				if (layoutParams != null) {
					// A positive layout width is a fixed pixel size; MATCH_PARENT and WRAP_CONTENT
					// are negative constants, so the anchor's last measured size is used for them.
					double anchorWidth = layoutParams.width > 0 ? layoutParams.width : anchor.getMeasuredWidth();
					double anchorHeight = layoutParams.height > 0 ? layoutParams.height : anchor.getMeasuredHeight();
					// Example: anchor width 400, widthRatio 0.5 and horizontal padding 20 give
					// 180, so an available width of 300 is cut to 180 while 150 is kept; a result
					// of zero or less applies no cap.
					double maxContentWidth = anchorWidth * widthRatio - paddingWidth;
					double maxContentHeight = anchorHeight * heightRatio - paddingHeight;
					if (maxContentWidth > 0 && availableWidth > maxContentWidth)
						availableWidth = maxContentWidth;
					if (maxContentHeight > 0 && availableHeight > maxContentHeight)
						availableHeight = maxContentHeight;
				}
			}
		}
		
		Drawable d = getDrawable();

		if (d == null) {
			// No drawable to size against, let the superclass measure
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		} else if (constrainWidth && constrainHeight) {
			double intrinsicWidth = d.getIntrinsicWidth();
			double intrinsicHeight = d.getIntrinsicHeight();
			if (intrinsicWidth > 0 && intrinsicHeight > 0) {
				// The smaller scale makes the drawable fit both ways. Example: content area
				// 300x200 and drawable 100x50 give scales 3 and 4, so 3 is used and the view
				// becomes 300x150 plus padding, both EXACTLY. Adding 0.5 before the int cast
				// rounds to the nearest pixel.
				double ratio = Math.min(Math.abs(availableWidth / intrinsicWidth), Math.abs(availableHeight / intrinsicHeight));
				super.onMeasure(
						MeasureSpec.makeMeasureSpec((int) (0.5+intrinsicWidth*ratio) + paddingWidth, MeasureSpec.EXACTLY), 
						MeasureSpec.makeMeasureSpec((int) (0.5+intrinsicHeight*ratio) + paddingHeight, MeasureSpec.EXACTLY));
			} else {
				// Intrinsic size unknown, let the superclass measure
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		} else if (constrainWidth) {
			double intrinsicWidth = d.getIntrinsicWidth();
			if (intrinsicWidth > 0) {
				// The incoming width spec is kept and only the height is made exact: content width
				// 300 with a 100x50 drawable gives 300*50/100 = 150 plus vertical padding. The
				// width used here is the anchor-capped one, not the spec's size.
				super.onMeasure(
						widthMeasureSpec, 
						MeasureSpec.makeMeasureSpec((int) (0.5+availableWidth*d.getIntrinsicHeight()/intrinsicWidth) + paddingHeight, MeasureSpec.EXACTLY));
			} else {
				// Intrinsic size unknown, let the superclass measure
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		} else if (constrainHeight) {
			double intrinsicHeight = d.getIntrinsicHeight();
			if (intrinsicHeight > 0) {
				// Mirror of the width case: content height 200 with a 100x50 drawable gives a
				// width of 200*100/50 = 400 plus horizontal padding, while the height spec is
				// passed on unchanged.
				super.onMeasure(
						MeasureSpec.makeMeasureSpec((int) (0.5+availableHeight*d.getIntrinsicWidth()/intrinsicHeight) + paddingWidth, MeasureSpec.EXACTLY), 
						heightMeasureSpec);
			} else {
				// Intrinsic size unknown, let the superclass measure
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}

}
