/*
 * Progress bar that draws extra content over the standard bar: a gray reference line, a value with
 * units near the top of the fill, optional up and down arrow icons, and a channel range near the
 * bottom. setProgress shifts incoming values by nivelRef so that a value equal to nivelRef lands
 * at 40 on the 0 to 45 scale, which is where the reference line is drawn once setNivelRef has run.
 * onDraw stores the fill's top edge in progressY, and isUpperZone reads it to classify touch
 * positions. Setters only store values; changes show at the next draw.
 */
package com.elralor.asuite.common;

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

    /**
     * Read once at construction from a dimension resource and used for all drawn text.
     */
    int textSize = getResources().getDimensionPixelSize(R.dimen.barraTextSize);

    /**
     * chIni of 0 turns off the channel labels; progressY is written only by onDraw.
     */
    private int chIni, chFin, nivelRef, scaleRange, progressY;
    private String text, units, chIniText, chFinText, chToText;
    private Paint paint;
    private Boolean paintArrows;

    public Barra(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        text = "";
        units = "";
        chIni = 0;
        chFin = 0;
        paintArrows = true;
        paint = new Paint();
        paint.setColor(Color.BLACK);
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        // All shifted progress values fall on this 0 to 45 scale.
        setMax(45);
    }

    /**
     * Uses progressY from the last draw (0 before the first one). Example: height 400, progressY
     * 100 gives a limit of 250, so any y above the middle of the fill, including the area above
     * the fill, returns true.
     */
    public Boolean isUpperZone(int current_y) {
        int relativeY = getHeight() - progressY;
        int currentLimit = (relativeY / 2) + progressY; // upper 50%
        if (current_y < currentLimit)
            return true;
        else
            return false;
    }

    synchronized public int getCh_fin() {
        return chFin;
    }

    synchronized public int getCh_ini() {
        return chIni;
    }

    synchronized public String getText() {
        return text;
    }

    synchronized public String getUnits() {
        return units;
    }

    @Override
    synchronized protected void onDraw(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();
        // Example: max 45, scaleRange 40, height 450 gives (5 * 450 / 45) - 1 = 49. Before
        // setNivelRef, scaleRange is 0 and the line sits at the bottom row.
        int referenceY = (getMax() - scaleRange) * height / getMax() - 1;
        // Top of the fill, as if the bar grows upward; progress 40 at height 450 gives 50, just
        // under the reference line.
        progressY = (getMax() - getProgress()) * height / getMax();
        // draw the reference line
        Paint linePaint = new Paint();
        linePaint.setColor(Color.GRAY);
        linePaint.setStrokeWidth(1);
        canvas.drawLine(0, referenceY, width, referenceY, linePaint);


        // The line is drawn before the bar, so the bar paints over it.
        super.onDraw(canvas);

        if (getProgress() == 0) {
            // At zero progress only the line and the empty bar are drawn: no text, arrows or
            // channels.
            return;
        }

        // If there's text, draw it
        if (!text.isEmpty()) {
            Rect bounds = new Rect();
            paint.setTextSize(textSize);
            paint.getTextBounds(text, 0, text.length(), bounds);
            int x = getWidth() / 2 - bounds.centerX();
            int y = getHeight() / 2 - bounds.centerY();
            // Draw level, centered
            canvas.drawText(text, x, progressY - (bounds.centerY() * 3), paint);

            // If there are units
            if (!units.isEmpty()) {
                Rect units_bounds = new Rect();
                paint.getTextBounds(units, 0, units.length(), units_bounds);
                paint.setTextSize(textSize);
                int units_x = getWidth() / 2 - units_bounds.centerX();
                // Draw units, centered
                canvas.drawText(units, units_x, progressY - (bounds.centerY() * 3) - (units_bounds.centerY() * 3), paint);
            }

        }

        // Draw arrows
        if (getProgress() > 0) {
            if (paintArrows) {
                // Draw the up arrow
                Drawable upper_arrow = ContextCompat.getDrawable(getContext(), R.drawable.ic_expand_less_white_36dp);
                // Each arrow is a square of side half the width, centered horizontally: a width of
                // 80 gives x from 20 to 60. The up arrow sits one square below the fill top, and
                // the down arrow sits on the bottom edge.
                int bits = getWidth() / 2;
                upper_arrow.setBounds(bits / 2, progressY + bits, (bits / 2) + bits, progressY + 2 * bits);
                upper_arrow.draw(canvas);
                // Draw the down arrow
                Drawable lower_arrow = ContextCompat.getDrawable(getContext(), R.drawable.ic_expand_more_white_36dp);
                bits = getWidth() / 2;
                lower_arrow.setBounds(bits / 2, height - bits, (bits / 2) + bits, height);
                lower_arrow.draw(canvas);
            }
        }

        // If there's a channel to draw
        if (chIni != 0) {
            Rect bounds;

            // Draw initial channel
            chIniText = String.valueOf(chIni);
            bounds = new Rect();
            paint.getTextBounds(chIniText, 0, chIniText.length(), bounds);
            paint.setTextSize(textSize);
            int x = getWidth() / 2 - bounds.centerX();
            // The horizontal offset x doubles as a bottom margin; the three lines are stacked 4, 2
            // and 1 text heights above it.
            canvas.drawText(chIniText, x, height - x - bounds.height() * 4, paint);

            // Draw text "to" (vertical offsets use the initial channel's text height)
            Rect toBounds = new Rect();
            chToText = getResources().getString(R.string.ch_to);
            paint.getTextBounds(chToText, 0, chToText.length(), toBounds);
            paint.setTextSize(textSize);
            x = getWidth() / 2 - toBounds.centerX();
            canvas.drawText(chToText, x, height - x - bounds.height() * 2, paint);

            // Draw final channel
            Rect finBounds = new Rect();
            chFinText = String.valueOf(chFin);
            paint.getTextBounds(chFinText, 0, chFinText.length(), finBounds);
            paint.setTextSize(textSize);
            x = getWidth() / 2 - finBounds.centerX();
            canvas.drawText(chFinText, x, height - x - bounds.height(), paint);

        }

    }

    synchronized public void setCh_fin(int chFin) {
        this.chFin = chFin;
    }

    synchronized public void setCh_ini(int chIni) {
        this.chIni = chIni;
    }

    synchronized public void setNivelRef(int ref) {
        this.nivelRef = ref;
        // The range is 40 whatever ref is, matching the shift in setProgress.
        this.scaleRange = 40;

    }

    synchronized public void setPaintArrows(Boolean selection) {
        this.paintArrows = selection;
    }

    @Override
    synchronized public void setProgress(int progress) {
        // Example: nivelRef 60 and setProgress(55) give 55 - 20 = 35. ProgressBar clamps to 0..45,
        // so values above nivelRef + 5 pin to full and values below nivelRef - 40 pin to empty;
        // with nivelRef still 0 every value gains 40.
        super.setProgress(progress - (nivelRef - 40));
    }

    synchronized public void setText(String text) {
        this.text = text;
    }

    public void setTextColor(int color) {
        // One paint serves the value, units and channel text, so this colors all of them.
        paint.setColor(color);
    }

    synchronized public void setUnits(String units) {
        this.units = units;
    }

}
