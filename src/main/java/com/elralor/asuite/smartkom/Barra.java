/*
 * Shows a value as a vertical ProgressBar with a maximum of 45. setProgress shifts each incoming
 * value so that the level given to setNivelRef lands on progress 40, where onDraw draws a gray
 * reference line. onDraw then paints the bar, the value and units text near its top edge, and two
 * arrow icons. It also caches that top edge in arrowY, which isAboveMidpoint tests touch positions
 * against.
 */
package com.elralor.asuite.smartkom;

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

public class 	Barra extends ProgressBar {
	
	private String text;
	private String units;
	private	int 	ch_ini;
	private int			ch_fin;
	private Boolean		paintArrows;
	private int			arrowY;
	private Paint		paint;
	private int			nivelRef, refOffset;

	
	
	int			textSize = getResources().getDimensionPixelSize(R.dimen.barraTextSize);
			
	public Barra(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		init();
	}

	private void init() 
	{
		text = "";
		units = "";
		
		ch_ini = 0;
		ch_fin = 0;
		paintArrows = true;	
	
		paint = new Paint();
		paint.setColor(Color.BLACK);
		paint.setTypeface(Typeface.DEFAULT_BOLD);
		
		setMax(45);
	}
	
	/**
	 * True when y lies above the halfway point between the bar top cached by the last onDraw and
	 * the view bottom; arrowY stays 0 until the first draw.
	 */
	public Boolean isAboveMidpoint(int y)
	{
		int h = getHeight();
		if (y < arrowY +  ((h - arrowY)/2))
			return true;
		else
			return false;
		
	}

	public synchronized int getCh_fin()
	{
		return ch_fin;
	}
	public synchronized int getCh_ini()
	{
		return ch_ini;
	}
	public synchronized String getText() 
	{
		return text;
	}
	public synchronized String getUnits() 
	{
		return units;
	}

	@Override
	protected synchronized void onDraw(Canvas canvas) 
	{
		int w = getWidth();
		int h = getHeight();

		// With refOffset 40 and max 45, the line sits 5/45 of the height from the top, e.g. h=450
		// gives refY=49; before setNivelRef refOffset is 0 and the line falls on the bottom row.
		int	refY = (getMax() - refOffset)*h/getMax() -1;
		arrowY = (getMax() - getProgress())*h/getMax();

		Paint paint = new Paint();
		paint.setColor(Color.GRAY);
		paint.setStrokeWidth(1);
		canvas.drawLine(0, refY, w, refY, paint);

		super.onDraw(canvas);

		if (getProgress() == 0) return;

		if (!text.isEmpty())
		{
			Rect r = new Rect();
			this.paint.getTextBounds(text, 0, text.length(), r);

			this.paint.setTextSize(textSize);
			int x = (getWidth() / 2) - r.centerX();
			int y = (getHeight() / 2) - r.centerY();
			// Text bounds are measured from the baseline, so centerY is negative for ordinary
			// text, and subtracting three times it moves the baseline below the bar's top edge;
			// the units go further down the same way.
			canvas.drawText(text, x, arrowY - (r.centerY()*3), this.paint);

			if (!units.isEmpty())
			{
				Rect ru = new Rect();
				this.paint.getTextBounds(units, 0, units.length(), ru);

				this.paint.setTextSize(textSize);
				x = (getWidth() / 2) - ru.centerX();
				canvas.drawText(units, x, arrowY 
							- (r.centerY()*3)
							- (ru.centerY()*3),
								this.paint);
			}

		}

		if ((getProgress() <= 0) || !paintArrows) return;

		Drawable d = ContextCompat.getDrawable(getContext(),
				R.drawable.ic_expand_less_white_36dp);

		int xRef = (w/2);
		int xCenter = (w/2);
		int deltaX = (w/2)/2;
		int deltaY = (w/2);

		// The up arrow is a square of side w/2, centered horizontally and starting w/2 below the
		// bar top; e.g. w=100 spans x 25..75 and y arrowY+50..arrowY+100.
		d.setBounds(xCenter/2, arrowY + deltaY*1, xRef + xCenter/2, arrowY + deltaY*2);
		d.draw(canvas);

		d = ContextCompat.getDrawable(getContext(),
				R.drawable.ic_expand_more_white_36dp);


		d.setBounds(deltaX, h - deltaY, deltaX + deltaY, h);
		d.draw(canvas);

	}



	public synchronized void setCh_fin(int ch_fin) {
		this.ch_fin = ch_fin;
	}

	public synchronized void setCh_ini(int ch_ini) {
		this.ch_ini = ch_ini;
	}

	public synchronized void setNivelRef(int nivel) 
	{
		this.nivelRef = nivel;
		refOffset = 40;
	}

	public synchronized void setPaintArrows(Boolean b) 
	{
		this.paintArrows = b;
	}

	public synchronized void setProgress(int n)
	{
		// Example: with nivelRef 60, an input of 60 becomes 40, level with the reference line, and
		// an input of 55 becomes 35.
		n -= (this.nivelRef - 40);
		super.setProgress(n);
	}

	public synchronized void setText(String text) 
	{
		this.text = text;
	}
	
	public void setTextColor(int c) 
	{
		this.paint.setColor(c);
	}

	public synchronized void setUnits(String units) {
		this.units = units;
	}




}
