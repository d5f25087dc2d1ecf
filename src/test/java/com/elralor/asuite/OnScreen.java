package com.elralor.asuite;

import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

/** What a person sees of a dialog's channel cell: the window no wider than the screen, the cell on it, its number not cut. */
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
}
