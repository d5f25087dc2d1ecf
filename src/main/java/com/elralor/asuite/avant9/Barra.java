/*
 * Draws a vertical progress bar with a gray reference line, a text label and units placed from the
 * current level, and two arrow icons: one just below the level and one at the bottom edge.
 * setProgress shifts each incoming value by nivelRef - 40 before storing it. onDraw derives arrowY
 * from the stored progress and keeps it, so isAboveArrow classifies touch positions against the
 * last drawn layout.
 */
package com.elralor.asuite.avant9;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import androidx.core.content.ContextCompat;

import com.elralor.asuite.R;

public class Barra extends ProgressBar {

	private  Paint textPaint;
	private String text;
	private Boolean paintArrows;
	private int chIni;
	private int chFin;
	private int nivelRef;
	private int maxOffset;
	private String units;
	int textSize;
	private int arrowY;

	/**
	 * Returns true when y lies above the midpoint between arrowY and the bottom edge. For example,
	 * h=200 and arrowY=100 give a threshold of 150. arrowY is only set in onDraw, so before the
	 * first draw it is 0.
	 */
	public Boolean isAboveArrow(int y){
		int h = getHeight();
		if (y < arrowY + ((h - arrowY) / 2))
			return true;
		else
			return false;
	}

	public Barra(Context context, AttributeSet attrs) {
		super(context, attrs);

		textSize = getResources().getDimensionPixelSize(R.dimen.barraTextSize);
		initDefaults();
	}

	private void initDefaults() {
		text = "";
		units = "";
		chIni = 0;
		chFin = 0;
		paintArrows = true;
		textPaint = new Paint();
		textPaint.setColor(Color.BLACK);
		textPaint.setTypeface(Typeface.DEFAULT_BOLD);
		// onDraw divides by getMax for both vertical positions, so the maximum must stay above
		// zero.
		setMax(45);
	}

	public synchronized int getCh_fin() {
		return chFin;
	}

	public synchronized int getCh_ini() {
		return chIni;
	}

	public synchronized String getText() {
		return text;
	}

	public synchronized String getUnits() {
		return units;
	}

	@Override
	protected synchronized void onDraw(Canvas canvas) {
		int w = getWidth();
		int h = getHeight();
		// Height of the reference line. With max 45, maxOffset 40 and h 450 it is (5*450)/45 - 1 =
		// 49. Until setNivelRef sets maxOffset, the offset is 0 and the line sits at h - 1.
		int y = ((getMax() - maxOffset) * h ) / getMax() - 1 ;
		// Progress 0 maps to the bottom (h) and progress equal to max maps to the top (0).
		arrowY = ((getMax() - getProgress())* h ) / getMax();

		// Draw reference line
		Paint p = new Paint();
		p.setColor(Color.GRAY);
		p.setStrokeWidth(1);
		canvas.drawLine(0, y, w, y, p);

		// The reference line is painted before the bar, so the bar draws over it.
		super.onDraw(canvas);

		// At zero progress only the line and the bar are shown.
		if (getProgress() == 0)
			return;

		if (!text.isEmpty()) {
			Rect txtBounds = new Rect();
			textPaint.setTextSize(textSize);
			textPaint.getTextBounds(text, 0, text.length(), txtBounds);

			int xText = (getWidth() / 2) - txtBounds.centerX();
			int yText = getHeight() / 2;
			yText += txtBounds.centerY();
			// The baseline is moved three times the text's vertical center away from arrowY. Glyph
			// bounds above the baseline make that center negative, which puts the baseline below
			// arrowY.
			canvas.drawText(text, xText, arrowY - (txtBounds.centerY()*3),
				textPaint);

			if (!units.isEmpty()) {

				Rect txtBoundsU = new Rect();
				textPaint.getTextBounds(units, 0, units.length(), txtBoundsU);
				textPaint.setTextSize(textSize);

				int xUnits = (getWidth() / 2) - txtBoundsU.centerX();

				// The units baseline is offset again by three times their own vertical center,
				// past the label.
				canvas.drawText(units, xUnits, arrowY-(txtBounds.centerY()*3)-(txtBoundsU.centerY()*3),
					textPaint);
			}
		}

		if (getProgress() > 0 && paintArrows) {
			// Draw top arrow
			Drawable d;
			d= ContextCompat.getDrawable(getContext(),R.drawable
				.ic_expand_less_white_36dp);
			// The arrow is a square half the view wide, centered horizontally. With w=40 it spans
			// x 10 to 30 and y from arrowY+20 to arrowY+40.
			int triangleSide = getWidth() / 2;
			int x1 = triangleSide / 2;
			int y1 = arrowY + (triangleSide);

			d.setBounds(x1, y1, x1 + triangleSide, y1 + triangleSide);
			d.draw(canvas);

			// Draw bottom arrow
			triangleSide = getWidth() / 2;
			x1 = triangleSide / 2;
			// The bottom arrow sits flush with the bottom edge.
			y1 = (h - triangleSide);

			d= ContextCompat.getDrawable(getContext(),
				R.drawable.ic_expand_more_white_36dp);
			d.setBounds(x1, y1, x1 + triangleSide, y1 + triangleSide);
			d.draw(canvas);
		}
	}

	public synchronized void setCh_fin(int ch_fin) {
		this.chFin = ch_fin;
	}

	public synchronized void setCh_ini(int ch_ini) {
		this.chIni = ch_ini;
	}

	/**
	 * This also sets maxOffset so the reference line moves up from the bottom. It should be called
	 * before setProgress, because the progress shift reads nivelRef.
	 */
	public synchronized void setNivelRef(int nivelRef) {
		this.nivelRef = nivelRef;
		maxOffset = 40;
	}

	public synchronized void setPaintArrows(Boolean paintArrows) {
		this.paintArrows = paintArrows;

	}

	/**
	 * With nivelRef 45, a progress of 50 stores 45. If nivelRef was never set, 50 becomes 90,
	 * which ProgressBar clamps to max.
	 */
	@Override
	public synchronized void setProgress(int progress) {
		// Compensate difference between nivelRef and 40
		super.setProgress(progress - (nivelRef - 40));
	}

	public synchronized void setText(String text) {
		this.text = text;
	}

	public void setTextColor(int textColor) {
		textPaint.setColor(textColor);
	}

	public synchronized void setUnits(String units) {
		this.units = units;
	}

}
