/*
 * A vertical progress bar on a fixed 0–45 scale that draws extra marks on its canvas. It adds a
 * gray reference line, label and unit text near the level, and up/down arrow icons. setProgress
 * shifts incoming values by the reference level before storing them. onDraw maps the stored
 * progress to a pixel row, and isPointAboveMid reads that row back, so hit tests reflect the last
 * completed draw.
 */
package com.elralor.asuite.avantx;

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
    private String label;
    private String unitLabel;
    private int chIni;
    private int chFin;
    private Boolean arrowsEnabled;
    private int nivelRef;
    private int refOffset;
    private Paint textPaint;
    /**
     * Pixel row of the current level, rewritten on each onDraw; it stays 0 until the first draw.
     */
    private int indicatorY;
    int textSize;

    public Barra(Context context, AttributeSet attrs) {
        super(context, attrs);
        textSize = getResources()
                .getDimensionPixelSize(R.dimen.barraTextSize);
        initDefaults();
    }

    private void initDefaults() {
        label = "";
        unitLabel = "";
        chIni = 0;
        chFin = 0;
        arrowsEnabled = true;
        textPaint = new Paint();
        textPaint.setColor(Color.BLACK);
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
        // The 45-step scale fixes both the pixel mapping in onDraw and the 40 used by setProgress
        // and setNivelRef.
        setMax(45);
    }

    public Boolean isPointAboveMid(int y) {
        Boolean result;

        // The split point is halfway between the level row and the bottom edge, e.g. indicatorY
        // 250 on a 450 px view gives 250 + 100 = 350.
        if (y < indicatorY + (getHeight() - indicatorY) / 2) {
            result = true;
        } else {
            result = false;
        }

        return result;
    }

    public synchronized int getCh_fin() {
        return chFin;
    }

    public synchronized int getCh_ini() {
        return chIni;
    }

    public synchronized String getText() {
        return label;
    }

    public synchronized String getUnits() {
        return unitLabel;
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        Rect bounds;
        Rect unitBounds;
        int personalWidth = getWidth();
        int personalHeight = getHeight();
        // refOffset is 0 until setNivelRef runs, so the line sits on the bottom row (height - 1);
        // afterwards, with height 450, (45 - 40) * 450 / 45 - 1 = 49.
        int refY =
                (getMax() - refOffset) * personalHeight / getMax() - 1;

        // Higher progress gives a smaller row: progress 20 at height 450 gives (45 - 20) * 450 /
        // 45 = 250.
        indicatorY = (getMax() - getProgress()) * personalHeight / getMax();

        Paint paint = new Paint();
        paint.setColor(Color.GRAY);
        paint.setStrokeWidth(1);

        // Reference line
        canvas.drawLine(0, refY, personalWidth, refY, paint);
        // The progress bar itself
        super.onDraw(canvas);

        // Nothing else is drawn when progress is zero
        if (getProgress() == 0)
            return;

        // Label text above the indicator
        if (!label.isEmpty()) {
            bounds = new Rect();
            textPaint.setTextSize(textSize);
            textPaint.getTextBounds(label, 0, label.length(), bounds);

            // Subtracting the bounds' center from the view's midline centers the text
            // horizontally, and the vertical position is offset from indicatorY by three times the
            // text's vertical center.
            canvas.drawText(label, getWidth() / 2 - bounds.centerX(),
                    indicatorY - bounds.centerY() * 3, textPaint);

            // Units text above the label
            if (!unitLabel.isEmpty()) {
                unitBounds = new Rect();
                textPaint.getTextBounds(unitLabel, 0, unitLabel.length(), unitBounds);
                textPaint.setTextSize(textSize);

                canvas.drawText(unitLabel, getWidth() / 2 - unitBounds.centerX(),
                        indicatorY - bounds.centerY() * 3 -
                                unitBounds.centerY() * 3, textPaint);
            }
        }

        // Up and down arrows
        if (getProgress() > 0 && arrowsEnabled) {
            Drawable up = ContextCompat.getDrawable(getContext(),
                    R.drawable.ic_expand_less_white_36dp);
            // With width w, each icon is a w/2 square spanning w/4 to 3w/4. The up arrow sits from
            // indicatorY + w/2 to indicatorY + w, and the down arrow fills the last w/2 rows.
            up.setBounds(personalWidth / 2 / 2, indicatorY + personalWidth / 2,
                    personalWidth / 2 / 2 + personalWidth / 2,
                    indicatorY + personalWidth / 2 * 2);
            up.draw(canvas);

            Drawable down = ContextCompat.getDrawable(getContext(),
                    R.drawable.ic_expand_more_white_36dp);
            down.setBounds(personalWidth / 2 / 2,
                    personalHeight - personalWidth / 2,
                    personalWidth / 2 / 2 + personalWidth / 2, personalHeight);
            down.draw(canvas);
        }
    }

    public synchronized void setCh_fin(int ch_fin) {
        this.chFin = ch_fin;
    }

    public synchronized void setCh_ini(int ch_ini) {
        this.chIni = ch_ini;
    }

    public synchronized void setNivelRef(int nivelRef) {
        this.nivelRef = nivelRef;
        // Setting the reference level also moves the reference line from the bottom row to the
        // fixed offset of 40 steps.
        refOffset = 40;
    }

    public synchronized void setPaintArrows(Boolean paintArrows) {
        this.arrowsEnabled = paintArrows;
    }

    @Override
    public synchronized void setProgress(int progress) {
        // Shift the progress relative to the reference level
        super.setProgress(progress - (nivelRef - 40));
    }

    public synchronized void setText(String text) {
        this.label = text;
    }

    public void setTextColor(int color) {
        textPaint.setColor(color);
    }

    public synchronized void setUnits(String units) {
        this.unitLabel = units;
    }
}
