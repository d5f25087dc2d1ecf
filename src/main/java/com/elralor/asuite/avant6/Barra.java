/*
 * Draws a vertical level bar on top of ProgressBar: a gray reference line, the bar fill from the
 * superclass and, when the level is above zero, a name and units label near the top of the fill
 * plus up and down arrow icons. setProgress shifts incoming values by nivelRef so the reference
 * lands on the 0..45 scale set in init. onDraw stores the fill top in arrowY, which isUpperHalf
 * later reads to split touch positions. Accessors other than setTextColor are synchronized, as is
 * onDraw.
 */
package com.elralor.asuite.avant6;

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
    private String text; // Nombre de la gráfica
    private String units; // Unidades
    private int ch_ini;
    private int ch_fin;
    private Boolean paintArrows;
    private Paint paint;
    /**
     * Pixel size read from a dimension resource when the view is constructed; onDraw applies it to
     * paint before measuring the name.
     */
    int textSize = getResources().getDimensionPixelSize(R.dimen.barraTextSize);
    private int arrowY;
    private int nivelRef;
    private int range; // Range of values represented on the bar

    public Barra(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }
    private void init() {
        text = "";
        units = "";
        ch_ini = 0;
        ch_fin = 0;
        paintArrows = true; // By default we paint arrows
        paint = new Paint();
        paint.setColor(Color.BLACK);
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        setMax(45); // maximo de la barra
    }

    /**
     * Splits the span from the last drawn fill top down to the bottom into two halves, e.g. height
     * 450 and arrowY 90 give half 180, so y below 270 is upper. arrowY is set only in onDraw, so
     * before the first draw it is 0.
     */
    public Boolean isUpperHalf(int y) {
        int half = (getHeight() - arrowY) / 2;
        if (y < arrowY + half)
            return true;
        else
            return false;
    }

    public synchronized int getCh_fin() {
        return ch_fin;
    }

    public synchronized int getCh_ini() {
        return ch_ini;
    }

    public synchronized String getText() {
        return text;
    }

    public synchronized String getUnits() {
        return units;
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        int text_x;
        Rect textoBounding;
        int width = getWidth(); // Anchura de la barra
        int height = getHeight(); // Altura (en px) de la barra seleccionada
        // Y of the gray line drawn range units below the maximum: with max 45 and range 40 it sits
        // at 5/45 of the height, and before setNivelRef sets range it is 0, putting the line at
        // height - 1.
        int by = (getMax() - range) * height / getMax() - 1;
        // Top edge of the fill, e.g. progress 30 of 45 on a 450 px bar gives (45 - 30) * 450 / 45
        // = 150.
        arrowY = (getMax() - getProgress()) * height / getMax();

        Paint grayPaint = new Paint();
        grayPaint.setColor(Color.GRAY);
        grayPaint.setStrokeWidth(1);
        canvas.drawLine(0, by, width, by, grayPaint);

        super.onDraw(canvas); // This colors the bar
        if (getProgress() == 0) { // Si nivel 0, no se dibuja sobre la barra
            return;
        }

        // Dibuja nombre
        if (!text.isEmpty()) {
            textoBounding = new Rect();
            paint.setTextSize(textSize);
            paint.getTextBounds(text, 0, text.length(), textoBounding);
            int text_y;
            text_x = (getWidth() / 2) - textoBounding.centerX();
            text_y = (getHeight() / 2) - textoBounding.centerY();
            // Bounds centerY is negative for text above its baseline, so arrowY - 3 * centerY puts
            // the baseline below the fill top, e.g. bounds from -20 to 0 give centerY -10 and a
            // baseline at arrowY + 30.
            canvas.drawText(text, text_x, arrowY-3*textoBounding.centerY(), paint); // Just above the triangle

            // Dibuja unidades
            if (!units.isEmpty()) {
                Rect unidadesBounding = new Rect();
                paint.getTextBounds(units, 0, units.length(), unidadesBounding);
                paint.setTextSize(textSize);
                text_x = (getWidth() / 2) - unidadesBounding.centerX();
                // Offset from the name's baseline by -3 times the units bounds centerY, the same
                // rule the name uses against arrowY.
                canvas.drawText(units, text_x, arrowY-3*textoBounding.centerY()-3*unidadesBounding.centerY(), paint); // Just above text
            }

        }
        if (getProgress() > 0 && paintArrows){
            // Draw the arrows
            Drawable upArrow = ContextCompat.getDrawable(getContext(), R.drawable.ic_expand_less_white_36dp);
            // The up arrow is a width/2 square centered horizontally, starting width/2 below the
            // fill top; the down arrow is the same size and sits on the bottom edge.
            upArrow.setBounds(width / 4, arrowY + (width / 2), width / 2 + width / 4, arrowY + (width / 2) * 2);
            upArrow.draw(canvas);
            Drawable downArrow = ContextCompat.getDrawable(getContext(), R.drawable.ic_expand_more_white_36dp);
            downArrow.setBounds(width / 4, height - width / 2, width / 2 + width / 4, height);
            downArrow.draw(canvas);
        }
    }

    public void setTextColor(int color){
        paint.setColor(color);
    }

    public synchronized void setCh_fin(int ch_fin) {
        this.ch_fin = ch_fin;
    }

    public synchronized void setCh_ini(int ch_ini) {
        this.ch_ini = ch_ini;
    }

    public synchronized void setNivelRef(int nivelRef){
        this.nivelRef=nivelRef;
        // Setting a reference also fixes range at 40, the same 40 that setProgress offsets by.
        range=40;
    }

    public synchronized void setPaintArrows(Boolean paint) {
        paintArrows=paint;
    }

    @Override
    public synchronized void setProgress(int ref) {
        // Shifts the value so nivelRef lands at 40: with nivelRef 60, ref 55 becomes 35; the
        // superclass then keeps the result within 0..max.
        super.setProgress(ref-(nivelRef - 40));
    }

    public synchronized void setText(String text) {
        this.text = text;
    }

    public synchronized void setUnits(String units) {
        this.units = units;
    }
}
