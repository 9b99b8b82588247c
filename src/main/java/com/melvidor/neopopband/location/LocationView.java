/*
 * Custom view that draws a rounded panel with a cross and concentric rings labelled in meters,
 * plus a marker placed right of centre at a scaled distance. The constructors create the paints,
 * then the XML constructors overwrite the colour, count and size fields from styled attributes.
 * onDraw recomputes all geometry from the current size and padding on every pass. setDistance
 * stores a new distance and asks for a redraw.
 */
package com.melvidor.neopopband.location;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;

import com.melvidor.noepopband_20180706.R;

public class LocationView extends View {

	/**
	 * These defaults match the fallbacks in setTypeArray, so an XML view without attributes looks
	 * the same as one built in code.
	 */
	private int borderColor = 0xff2d2d2d; // #2D2D2D
	private int fillColor = 0xffe8e8e8; // #E8E8E8
	private int ringColor = 0xff00e0ff; // #00E0FF
	private int crossColor = 0xff00e0ff; // #00E0FF
	private int textColor = 0xff3289e7; // #3289E7

	// The default number of rings.
	private int ringCount = 3;

	// Show cross lines.
	private boolean showCross = true;

	// Show ring labels.
	private boolean showLabels = true;

	// The default text size in pixels.
	private int textSize = 45;

	// The max distance.
	private int maxDistance = 9;

	/**
	 * Set only from the locationMarker attribute. While it is null, no marker is drawn.
	 */
	private Bitmap marker = null;
	// The distance in meters.
	private int distance = 0;

	private Paint fillPaint = null;
	private Paint crossPaint = null;
	private Paint ringPaint = null;
	private Paint textPaint = null;
	private Paint markerPaint = null;
	/**
	 * Recomputed on every onDraw from the bounds of the letter M.
	 */
	private int textBaseline = 0;
	/**
	 * Allocated once in initPaints and refilled by each onDraw.
	 */
	private RectF bounds = null;

	/**
	 * Code-only constructor: no attributes are read, so the field defaults stay.
	 */
	public LocationView(Context context) {
		super(context);
		initPaints(context);
	}

	public LocationView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initPaints(context);
		readAttributes(attrs);
	}

	public LocationView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initPaints(context);
		readAttributes(attrs, defStyle);
	}

	/**
	 * Scales by the display density and truncates. For example, 45 dp at density 2.0 gives 90 px.
	 */
	public static int dpToPx(Context context, int dp) {
		Resources resource = context.getResources();

		DisplayMetrics metrics = resource.getDisplayMetrics();
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, metrics);
	}

	/**
	 * Initialize the paints.
	 */
	private void initPaints(Context context) {
		// readAttributes runs after this in the XML constructors and replaces textSize with the
		// attribute value or its own fallback.
		textSize = dpToPx(context, 45);

		// Each paint is created only when still null, so the colour and style setup happens in
		// onDraw.
		if (fillPaint == null) {
			fillPaint = new Paint();
			fillPaint.setAntiAlias(true);
		}

		if (crossPaint == null) {
			crossPaint = new Paint();
			crossPaint.setAntiAlias(true);
			// Cross and ring strokes share one width from a dimension resource.
			crossPaint.setStrokeWidth(getResources().getDimension(R.dimen.location_line_width));
		}

		if (ringPaint == null) {
			ringPaint = new Paint();
			ringPaint.setAntiAlias(true);
			ringPaint.setStrokeWidth(getResources().getDimension(R.dimen.location_line_width));
		}

		if (textPaint == null) {
			textPaint = new Paint();
			textPaint.setAntiAlias(true);
			// Centre alignment makes the x passed to drawText the horizontal middle of each label.
			textPaint.setTextAlign(Paint.Align.CENTER);
		}

		if (markerPaint == null) {
			markerPaint = new Paint();
			markerPaint.setAntiAlias(true);
		}

		bounds = new RectF(0, 0, 0, 0);
	}

	private void readAttributes(AttributeSet attributeSet) {
		TypedArray typeArray = getContext().obtainStyledAttributes(attributeSet, R.styleable.LocationView);
		setTypeArray(typeArray);
	}

	private void readAttributes(AttributeSet attributeSet, int defStyle) {
		TypedArray typeArray = getContext().obtainStyledAttributes(attributeSet, R.styleable.LocationView, defStyle, 0);
		setTypeArray(typeArray);
	}

	/**
	 * The TypedArray is recycled at the end, so it must not be read after this method returns.
	 */
	private void setTypeArray(TypedArray typeArray) {
		borderColor = typeArray.getColor(R.styleable.LocationView_locationBorderColor, 0xff2d2d2d);
		fillColor = typeArray.getColor(R.styleable.LocationView_locationFillColor, 0xffe8e8e8);
		ringColor = typeArray.getColor(R.styleable.LocationView_locationRingColor, 0xff00e0ff);
		crossColor = typeArray.getColor(R.styleable.LocationView_locationCrossColor, 0xff00e0ff);
		ringCount = typeArray.getInt(R.styleable.LocationView_locationRingCount, 3);
		maxDistance = typeArray.getInt(R.styleable.LocationView_locationMaxDistance, 9);
		distance = typeArray.getInt(R.styleable.LocationView_locationDistance, 0);
		showCross = typeArray.getBoolean(R.styleable.LocationView_locationShowCross, true);
		showLabels = typeArray.getBoolean(R.styleable.LocationView_locationShowLabels, true);
		textColor = typeArray.getColor(R.styleable.LocationView_locationTextColor, 0xff3289e7);
		textSize = typeArray.getDimensionPixelSize(R.styleable.LocationView_locationTextSize, 45);

		Drawable drawable = typeArray.getDrawable(R.styleable.LocationView_locationMarker);
		if (drawable != null) {
			// The cast requires the marker drawable to be a BitmapDrawable. Any other drawable
			// type throws ClassCastException here.
			marker = ((BitmapDrawable) drawable).getBitmap();
		}

		typeArray.recycle();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		int width = getWidth();
		int height = getHeight();

		int paddingLeft = getPaddingLeft();
		int paddingRight = getPaddingRight();
		int paddingTop = getPaddingTop();
		int paddingBottom = getPaddingBottom();

		int availableWidth = width - (paddingLeft + paddingRight);
		int availableHeight = height - (paddingTop + paddingBottom);

		// Fill and outline the padded area.
		bounds.set(paddingLeft, paddingTop, width - paddingRight, height - paddingBottom);

		fillPaint.setColor(fillColor);
		fillPaint.setStyle(Paint.Style.FILL);
		// Corners use a fixed 10 px radius. The same rect is filled first, then stroked, so the
		// border draws over the fill.
		canvas.drawRoundRect(bounds, 10, 10, fillPaint);

		fillPaint.setColor(borderColor);
		fillPaint.setStyle(Paint.Style.STROKE);
		canvas.drawRoundRect(bounds, 10, 10, fillPaint);

		// Get the center of the view.
		int x = paddingLeft + (availableWidth / 2);
		int y = paddingTop + (availableHeight / 2);

		// paddingTop is subtracted again from half the smaller side. Example: a 400x300 view with
		// 20 px padding gives 360x260 available, so radius = 130 - 20 = 110.
		int radius = Math.min(availableWidth, availableHeight) / 2 - paddingTop;

		// Draw the cross-lines.
		if (showCross) {
			crossPaint.setColor(crossColor);
			canvas.drawLine(x - radius, y, x + radius, y, crossPaint);
			canvas.drawLine(x, y - radius, x, y + radius, crossPaint);
		}

		// Draw the rings.
		ringPaint.setColor(ringColor);
		ringPaint.setStyle(Paint.Style.STROKE);

		if (showLabels) {
			textPaint.setTextSize(textSize);
			textPaint.setColor(textColor);
		}

		Rect textBounds = new Rect();
		// The text bounds are measured even when labels are hidden, using whatever size the paint
		// last had.
		textPaint.getTextBounds("M", 0, 1, textBounds);
		// exactCenterY of M is negative (above the baseline). Subtracting it moves each label down
		// by half its height, so the label is centred on the bottom point of its ring.
		textBaseline = (int) textBounds.exactCenterY();

		for (int index = 1; index <= ringCount; index++) {
			// With radius 110 and 3 rings, the radii are 36, 73 and 110.
			int ringRadius = (int) (radius * ((double) index / ringCount));

			canvas.drawCircle(x, y, ringRadius, ringPaint);

			// This local shadows the field. With maxDistance 9 and 3 rings, the labels are 3, 6
			// and 9. With maxDistance 10 they truncate to 3, 6 and 10.
			int distance = (int) (maxDistance * ((double) index / ringCount));

			if (showLabels) {
				canvas.drawText(distance + "M", x, y + ringRadius - textBaseline, textPaint);
			}
		}

		// Draw the marker.
		if (marker != null && this.distance <= maxDistance) {
			int distanceOffset = (int) (radius * ((double) this.distance / maxDistance));
			canvas.drawBitmap(marker, x + distanceOffset - marker.getWidth() / 2,
					y - marker.getHeight(),
					markerPaint);
		}
	}

	/**
	 * Set the distance (in meters).
	 */
	public void setDistance(int distance) {
		// A negative value becomes 100. With any maxDistance below 100, onDraw then skips the
		// marker.
		this.distance = (distance >= 0 ? distance : 100);

		// invalidate only schedules onDraw; nothing is drawn during this call.
		invalidate();
	}

}
