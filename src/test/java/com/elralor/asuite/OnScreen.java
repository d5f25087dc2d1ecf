package com.elralor.asuite;

import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

/**
 * What a person sees of a dialog's channel cell: the window no wider than the screen, the cell on it, its number not cut.
 * And of a level bar: its label drawn, none of it cut by the bar's sides.
 */
public final class OnScreen {

    private OnScreen() {
    }

    public static void assertCellShown(Dialog dialog, View cell) {
        int screen = cell.getResources().getDisplayMetrics().widthPixels;
        assertTrue("dialog wider than the screen", dialog.getWindow().getDecorView().getWidth() <= screen);
        int[] at = new int[2];
        cell.getLocationOnScreen(at);
        TextView number = (TextView) cell;
        assertTrue("cell " + number.getText() + " off the screen", at[0] >= 0 && at[0] + cell.getWidth() <= screen);
        assertTrue("cell " + number.getText() + " cut", number.getPaint().measureText(number.getText().toString()) <= cell.getWidth());
    }

    public static void assertBarLabelWhole(View bar) {
        Bitmap shown = Bitmap.createBitmap(bar.getWidth(), bar.getHeight(), Bitmap.Config.ARGB_8888);
        bar.draw(new Canvas(shown));
        int w = shown.getWidth(), h = shown.getHeight();
        int[] px = new int[w * h];
        shown.getPixels(px, 0, w, 0, 0, w, h);
        boolean drawn = false;
        for (int i = 0; i < px.length; i++) {
            // the label is black; bar, track, line and marks are lighter
            if (Color.alpha(px[i]) > 200 && Color.red(px[i]) < 90 && Color.green(px[i]) < 90 && Color.blue(px[i]) < 90) {
                drawn = true;
                assertTrue("label cut by the bar's side", i % w > 0 && i % w < w - 1);
            }
        }
        assertTrue("no label drawn", drawn);
    }
}
