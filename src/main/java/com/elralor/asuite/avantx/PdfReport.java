/*
 * Builds a multi-page PDF report from the device's status register and a list of channel readings,
 * then writes it to a content URI. buildReport is the entry point. It opens pages through newPage
 * and draws a header and footer on every page. It lays out the configuration sections top to
 * bottom on the first page and moves the channel table, the output-level table and the front-end
 * section to a second page when they don't fit above the footer at y=787. Then come one or two
 * monitor pages of up to 25 readings each. The table methods, except the monitor table, take a top
 * y and return the y below what they drew, so the caller can stack them; all of them share
 * textPaint, linePaint and text. writeToUri is meant to follow buildReport, and it closes the
 * document after writing.
 */
package com.elralor.asuite.avantx;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;
import android.text.TextPaint;

import androidx.core.content.ContextCompat;

import app.config.ProductCatalog;

import com.elralor.asuite.R;

import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;

public class PdfReport {
    /**
     * Number given to the next PageInfo; newPage hands it out and increments it, so pages are
     * numbered 1, 2, 3 in creation order.
     */
    private int pageNumber = 1;
    /**
     * Supplies deviceReference, which picks the product variant in several layout checks, and the
     * status register read by every table.
     */
    private UsbDeviceController usbController;
    private Context context;
    private PdfDocument.Page currentPage;
    /**
     * The controller's statusRegister, read field by field while buildReport draws: slot lists,
     * flag, version, offset, limit, variant, step and header.
     */
    private ConfigData channelState;
    private PdfDocument document;
    private Rect textBounds;
    /**
     * Shared by all draw methods. Each method sets the color, typeface, size and alignment it
     * needs before drawing, except the first-page title in buildReport, which relies on the
     * alignment left by the call before it.
     */
    private TextPaint textPaint;
    private Paint linePaint;
    /**
     * Scratch string that holds whatever label is about to be drawn; no method reads a value left
     * in it by another.
     */
    private String text;
    /**
     * Loaded once and reused for every monitor row; the same Drawable instance is re-bounded
     * before each draw, so setBounds must always come right before draw.
     */
    Drawable okIcon, warningIcon, errorIcon, dvbtIcon, dvbt2Icon;

    public PdfReport(Context ctx, UsbDeviceController controller) {
        context = ctx;
        usbController = controller;
        // Keeps a reference to the register object, not a snapshot; the values printed are those
        // it holds when buildReport runs.
        channelState = controller.statusRegister;
        document = new PdfDocument();

        okIcon = ContextCompat.getDrawable(context, R.drawable.ic_ok);
        warningIcon = ContextCompat.getDrawable(context, R.drawable.ic_warning);
        errorIcon = ContextCompat.getDrawable(context, R.drawable.ic_error);
        dvbtIcon = ContextCompat.getDrawable(context, R.drawable.dvb_t);
        dvbt2Icon = ContextCompat.getDrawable(context, R.drawable.dvb_t2);

        textPaint = new TextPaint();
        textBounds = new Rect();

        // Used for every grid line in every table, in the same color as the blue-filled section
        // headers.
        linePaint = new Paint();
        linePaint.setStyle(Paint.Style.FILL_AND_STROKE);
        linePaint.setColor(ContextCompat.getColor(ctx, R.color.pdf_info_back_inputs));
    }

    /**
     * Half-width of a 103-point grid column: the IN and OUT centers of one input sit 51 apart
     * inside one 103-wide cell, e.g. 168 and 219 inside 143–246.
     */
    private static final int CHANNEL_COL_WIDTH = 51;
    /**
     * Height of every configuration table row; text baselines sit at ROW_HEIGHT * 3 / 4, which is
     * 15 after integer division.
     */
    private static final int ROW_HEIGHT = 21;
    /**
     * Top y for content on pages after the first; the header band ends at 110.
     */
    private static final int PAGE_TOP_Y = 140;
    private static final float LABEL_TEXT_SIZE = 9f;
    private static final float HEADER_TEXT_SIZE = 10f;

    /**
     * Draws the channel grid for rows startRow..endRow inclusive. Each of the four slot lists
     * fills one IN/OUT column pair, from that list's item at the same row index, and lists shorter
     * than the row get blank cells. Returns the y of the bottom border. With endRow below
     * startRow, for example when every list is empty and endRow is -1, only the header and borders
     * are drawn.
     */
    private int drawChannelTable(PdfDocument.Page page, int tableTopY, int startRow, int endRow) {
        final int FIRST_COL_X = 91;
        final int FIRST_IN_COL_X = 168;
        final float TABLE_LEFT = 143f;
        final float TABLE_RIGHT = 555f;
        int currentTop = tableTopY;

        // Text centers: x[0] is the label column, then IN/OUT pairs at 168/219, 270/321, 372/423
        // and 474/525, one pair per slot list.
        int[] x = new int[9];
        x[0] = FIRST_COL_X;
        x[1] = FIRST_IN_COL_X;
        x[2] = x[1] + CHANNEL_COL_WIDTH;
        x[3] = x[2] + CHANNEL_COL_WIDTH;
        x[4] = x[3] + CHANNEL_COL_WIDTH;
        x[5] = x[4] + CHANNEL_COL_WIDTH;
        x[6] = x[5] + CHANNEL_COL_WIDTH;
        x[7] = x[6] + CHANNEL_COL_WIDTH;
        x[8] = x[7] + CHANNEL_COL_WIDTH;

        // Sizes of the first four slot lists; a row index at or past a list's size leaves that
        // pair blank.
        int rows0 = channelState.slotLists[0].size();
        int rows1 = channelState.slotLists[1].size();
        int rows2 = channelState.slotLists[2].size();
        int rows3 = channelState.slotLists[3].size();

        Canvas c = page.getCanvas();
        RectF r;

        // Table header background
        Paint p = new Paint();
        p.setStyle(Paint.Style.FILL);
        p.setColor(ContextCompat.getColor(context, R.color.pdf_info_back_header));
        // Header fill starts at 143 and leaves the label column 40–143 unfilled, because the
        // "channels" label is drawn once for the whole body further down.
        r = new RectF(TABLE_LEFT, currentTop, TABLE_RIGHT, currentTop + ROW_HEIGHT);
        c.drawRect(r, p);
        c.drawLine(TABLE_LEFT, currentTop, TABLE_RIGHT, currentTop, linePaint);
        currentTop += ROW_HEIGHT;

        // Table header contents
        textPaint.setColor(ContextCompat.getColor(context, R.color.black));
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
        textPaint.setTextSize(HEADER_TEXT_SIZE);
        textPaint.setTextAlign(Paint.Align.CENTER);

        // The header row's baseline: 15 points below the table top.
        int baseline = tableTopY + (ROW_HEIGHT * 3 / 4);
        // For the special variant with slot 3 at its default, only three IN/OUT pairs get headings
        // and the fourth pair is titled DAB. It is centered at x[7] + 25 = 499, midway between 474
        // and 525. Rows are still drawn for all four lists.
        if (ProductCatalog.isSpecialVariant(usbController.deviceReference)
                && usbController.statusRegister.isDefault(3)) {
            for (int j = 0; j < 3; j++) {
                text = context.getResources().getString(R.string.pdf_ch_in);
                c.drawText(text, x[j * 2 + 1], baseline, textPaint);
                text = context.getResources().getString(R.string.pdf_ch_out);
                c.drawText(text, x[j * 2 + 2], baseline, textPaint);
            }
            text = "DAB";
            c.drawText(text, x[7] + 25, baseline, textPaint);
        } else {
            for (int j = 0; j < 4; j++) {
                text = context.getResources().getString(R.string.pdf_ch_in);
                c.drawText(text, x[j * 2 + 1], baseline, textPaint);
                text = context.getResources().getString(R.string.pdf_ch_out);
                c.drawText(text, x[j * 2 + 2], baseline, textPaint);
            }
        }
        // The header's bottom line starts at 40, not 143, so it also closes the top of the label
        // column.
        c.drawLine(40f, currentTop, TABLE_RIGHT, currentTop, linePaint);

        // Channel table draw contents
        textPaint.setTypeface(Typeface.DEFAULT);
        textPaint.setTextSize(LABEL_TEXT_SIZE);

        // Inclusive bounds: buildReport passes 0..12 for the first page and 13..count-1 for the
        // rest.
        for (int i = startRow; i <= endRow; i++) {
            // Two cells per list: even index for the group value under IN, odd index for the rank
            // value under OUT.
            String contents[] = {"", "", "", "", "", "", "", ""};
            String e0, e1, e2, e3; // Elements box

            //Compose content string for channel table
            if (i < rows0) {
                e0 = String.valueOf(((RankedItem) channelState.slotLists[0].get(i)).group);
                if (((RankedItem) channelState.slotLists[0].get(i)).value > 0) {
                    e0 += "..." + String.valueOf(((RankedItem) channelState.slotLists[0].get(i)).group +
                            ((RankedItem) channelState.slotLists[0].get(i)).value);
                }
                contents[0] = e0;

                e0 = String.valueOf(((RankedItem) channelState.slotLists[0].get(i)).rank);
                if (((RankedItem) channelState.slotLists[0].get(i)).value > 0) {
                        e0 += "..." + String.valueOf(((RankedItem) channelState.slotLists[0].get(i)).rank +
                            ((RankedItem) channelState.slotLists[0].get(i)).value);
                }
                contents[1] = e0;
            } else {
                contents[0] = " ";
                contents[1] = " ";
            }

            if (i < rows1) {
                e1 = String.valueOf(((RankedItem) channelState.slotLists[1].get(i)).group);
                if (((RankedItem) channelState.slotLists[1].get(i)).value > 0) {
                    e1 += "..." + String.valueOf(((RankedItem) channelState.slotLists[1].get(i)).group +
                            ((RankedItem) channelState.slotLists[1].get(i)).value);
                }
                contents[2] = e1;

                e1 = String.valueOf(((RankedItem) channelState.slotLists[1].get(i)).rank);
                if (((RankedItem) channelState.slotLists[1].get(i)).value > 0) {
                    e1 += "..." + String.valueOf(((RankedItem) channelState.slotLists[1].get(i)).rank +
                            ((RankedItem) channelState.slotLists[1].get(i)).value);
                }
                contents[3] = e1;

            } else {
                contents[2] = " ";
                contents[3] = " ";
            }

            if (i < rows2) {
                e2 = String.valueOf(((RankedItem) channelState.slotLists[2].get(i)).group);
                if (((RankedItem) channelState.slotLists[2].get(i)).value > 0) {
                    e2 += "..." + String.valueOf(((RankedItem) channelState.slotLists[2].get(i)).group +
                            ((RankedItem) channelState.slotLists[2].get(i)).value);
                }
                contents[4] = e2;

                e2 = String.valueOf(((RankedItem) channelState.slotLists[2].get(i)).rank);
                if (((RankedItem) channelState.slotLists[2].get(i)).value > 0) {
                    e2 += "..." + String.valueOf(((RankedItem) channelState.slotLists[2].get(i)).rank +
                            ((RankedItem) channelState.slotLists[2].get(i)).value);
                }
                contents[5] = e2;

            } else {
                contents[4] = " ";
                contents[5] = " ";
            }

            if (i < rows3) {
                e3 = String.valueOf(((RankedItem) channelState.slotLists[3].get(i)).group);
                if (((RankedItem) channelState.slotLists[3].get(i)).value > 0) {
                    e3 += "..." + String.valueOf(((RankedItem) channelState.slotLists[3].get(i)).group +
                            ((RankedItem) channelState.slotLists[3].get(i)).value);
                }
                contents[6] = e3;

                e3 = String.valueOf(((RankedItem) channelState.slotLists[3].get(i)).rank);
                if (((RankedItem) channelState.slotLists[3].get(i)).value > 0) {
                    e3 += "..." + String.valueOf(((RankedItem) channelState.slotLists[3].get(i)).rank +
                            ((RankedItem) channelState.slotLists[3].get(i)).value);
                }
                contents[7] = e3;

            } else {
                contents[6] = " ";
                contents[7] = " ";
            }

            //Draw channel table row contents
            baseline = currentTop + (ROW_HEIGHT * 3 / 4);

            for (int j = 0; j < 4; j++) {
                // An item whose group is 1 replaces both of its cells with the fixed text
                // "5...12". It is centered at the IN x plus 25, about midway across the pair, e.g.
                // 193 for the first pair.
                if (i < channelState.slotLists[j].size() &&
                    ((RankedItem) channelState.slotLists[j].get(i)).group == 1) {
                    c.drawText("5...12", x[j * 2 + 1] + 25, baseline, textPaint);
                } else {
                    c.drawText(contents[j * 2], x[j * 2 + 1], baseline, textPaint);
                    c.drawText(contents[j * 2 + 1], x[j * 2 + 2], baseline, textPaint);
                }
            }

            // Each row advances the running top by 21 and draws its bottom line across the data
            // columns 143–555.
            currentTop += ROW_HEIGHT;
            c.drawLine(TABLE_LEFT, currentTop, TABLE_RIGHT, currentTop, linePaint);
        }

        //Closing line
        c.drawLine(40f, currentTop, TABLE_RIGHT, currentTop, linePaint);

        // Vertical midpoint of the body rows, where the "channels" label goes. With the body
        // starting at T+21 and four rows, it ends at T+105 and the label baseline lands at T+63.
        int medium_row = tableTopY + ROW_HEIGHT;
        medium_row += (currentTop - medium_row) / 2;
        c.drawText(context.getResources().getString(R.string.pdf_channels), x[0], medium_row, textPaint);

        //Draw the vertical lines
        c.drawLine(40f, tableTopY + ROW_HEIGHT, 40f, currentTop, linePaint);

        // Five verticals at 143, 246, 349, 452 and 555 separate the label column and the four
        // input pairs; they run through the header row too.
        for (int j = 1; j <= 5; j++) {
            c.drawLine(40 + j * 103, tableTopY, 40 + j * 103,
                    currentTop, linePaint);
        }

        return currentTop;
    }

    /**
     * Draws the FM table in the left half (40–246): a heading row, an on/off row and an
     * output-level row. For the basic satellite variant it also draws a second table in the right
     * half (349–555) with a heading and four rows. Returns the bottom of the taller table:
     * tableTopY + 63 for the FM table alone, or tableTopY + 105 with the second table, which are
     * the heights getTableHeight reports.
     */
    private int drawFrontEndSection(PdfDocument.Page page, int tableTopY) {
        final float TABLE_LEFT = 40;
        final float TABLE_RIGHT = 246;
        final float CURRENT_TOP = tableTopY;
        final int CONTENT_LEFT = 91;
        final int COL_WIDTH = 103;

        int col[] = new int[5];
        Canvas c = page.getCanvas();
        Paint p = new Paint();
        RectF r;
        int currentTop = tableTopY;

        // Column centers 91, 194, 297, 400 and 503, each the middle of a 103-wide cell starting at
        // 40.
        for (int i = 0; i < 5; i++) {
            col[i] = CONTENT_LEFT + COL_WIDTH * i;
        }

        // Front End header background
        p.setStyle(Paint.Style.FILL);
        p.setColor(ContextCompat.getColor(context, R.color.pdf_info_back_inputs));
        r = new RectF(TABLE_LEFT, CURRENT_TOP, TABLE_RIGHT, CURRENT_TOP + ROW_HEIGHT);
        c.drawRect(r, p);
        currentTop += ROW_HEIGHT;

        // Front End header contents
        textPaint.setColor(ContextCompat.getColor(context, R.color.white));
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
        textPaint.setTextSize(HEADER_TEXT_SIZE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        int baseline = tableTopY + (int)(ROW_HEIGHT * 3 / 4);
        // 143 is the middle of 40–246, so it centers the heading and then serves as the vertical
        // line between the label cell (center 91) and the value cell (center 194).
        int middleTop = 143; //Centers the header over the FM table
        text = context.getResources().getString(R.string.title_fm);
        c.drawText(text, middleTop, baseline, textPaint);

        // FM table draw contents
        textPaint.setColor(ContextCompat.getColor(context, R.color.black));
        textPaint.setTypeface(Typeface.DEFAULT);
        textPaint.setTextSize(LABEL_TEXT_SIZE);

        //Compose content string for FM table
        baseline = currentTop + (int) (ROW_HEIGHT * 3 / 4);
        text = context.getResources().getString(R.string.pdf_fm_on_off);
        c.drawText(text, col[0], baseline, textPaint);
        text = "OFF";

        // Only a flag of 1 prints ON; any other value prints OFF.
        if (channelState.flag == 1) {
            text = "ON";
        }

        c.drawText(text, col[1], baseline, textPaint);

        //Draw front end definition lines
        currentTop += ROW_HEIGHT;
        c.drawLine(TABLE_LEFT, currentTop, TABLE_RIGHT, currentTop, linePaint);
        baseline = currentTop + (int) (ROW_HEIGHT * 3 / 4);
        text = context.getResources().getString(R.string.pdf_output);
        c.drawText(text, col[0], baseline, textPaint);

        // The output printed here is version minus 10 minus offset, and 4 less on the basic
        // satellite variant. For example, version 110 with offset 3 gives 97, or 93 on that
        // variant. drawOutputLevel shows the same version without the 10 and offset subtractions.
        int version_draw = channelState.version - 10 - channelState.offset;

        if (ProductCatalog.isBasicSat(usbController.deviceReference)) {
            version_draw -= 4;
        }

        // The level is printed only when the flag reads ON; otherwise dashes stand in for the
        // number.
        if (channelState.flag == 1) {
            text = String.valueOf(version_draw) + " dB\u00b5V";
        } else {
            text = "-- dB\u00b5V";
        }

        c.drawText(text, col[1], baseline, textPaint);

        //Draw rest of definition lines
        currentTop += ROW_HEIGHT;
        c.drawLine(TABLE_LEFT, currentTop, TABLE_RIGHT, currentTop, linePaint);
        //Left Vertical
        c.drawLine(TABLE_LEFT, CURRENT_TOP, TABLE_LEFT, currentTop, linePaint);
        //Middle Vertical
        c.drawLine(middleTop, CURRENT_TOP + ROW_HEIGHT, middleTop, currentTop, linePaint);
        //Right Vertical
        c.drawLine(TABLE_RIGHT, CURRENT_TOP, TABLE_RIGHT, currentTop, linePaint);

        // p still holds the fill style and header color set for the FM heading, so the second
        // heading matches without resetting it.
        if (ProductCatalog.isBasicSat(usbController.deviceReference)) {
            final float TABLE2_LEFT = 349;
            final float TABLE2_RIGHT = 555;

            // FI header background
            r = new RectF(TABLE2_LEFT, CURRENT_TOP, TABLE2_RIGHT, CURRENT_TOP + ROW_HEIGHT);
            c.drawRect(r, p);

            // FI header contents
            textPaint.setColor(context.getResources().getColor(R.color.white));
            textPaint.setTypeface(Typeface.DEFAULT_BOLD);
            textPaint.setTextSize(HEADER_TEXT_SIZE);
            textPaint.setTextAlign(Paint.Align.CENTER);

            // 452 is the middle of 349–555; it centers the second heading and becomes the line
            // between its label and value columns.
            middleTop = 452;
            text = context.getResources().getString(R.string.title_fi);
            c.drawText(text, middleTop, tableTopY + (int) (ROW_HEIGHT * 3 / 4), textPaint);

            // FI FE table draw contents
            currentTop = tableTopY + ROW_HEIGHT;
            textPaint.setColor(ContextCompat.getColor(context, R.color.black));
            textPaint.setTypeface(Typeface.DEFAULT);
            textPaint.setTextSize(LABEL_TEXT_SIZE);

            baseline = currentTop + (int) (ROW_HEIGHT * 3 / 4);
            text = context.getResources().getString(R.string.pdf_sat_status);
            // col[3] = 400 and col[4] = 503 are the label and value centers of the 349–452 and
            // 452–555 cells.
            c.drawText(text, col[3], baseline, textPaint);

            text = "ON";

            // A limit of 31 marks the satellite input as off; getSatLevelText and getEqText treat
            // that same value as no reading.
            if (channelState.limit == 31) {
                text = "OFF";
            }

            c.drawText(text, col[4], baseline, textPaint);

            //Draw front end definition lines
            currentTop += ROW_HEIGHT;
            c.drawLine(TABLE2_LEFT, currentTop, TABLE2_RIGHT, currentTop, linePaint);
            baseline = currentTop + (int) (ROW_HEIGHT * 3 / 4);

            text = "LNB";
            c.drawText(text, col[3], baseline, textPaint);
            text = getLnbText();
            c.drawText(text, col[4], baseline, textPaint);

            currentTop += ROW_HEIGHT;
            c.drawLine(TABLE2_LEFT, currentTop, TABLE2_RIGHT, currentTop, linePaint);
            baseline = currentTop + (int) (ROW_HEIGHT * 3 / 4);
            text = context.getResources().getString(R.string.pdf_at);
            c.drawText(text, col[3], baseline, textPaint);
            text = getSatLevelText();
            c.drawText(text, col[4], baseline, textPaint);

            currentTop += ROW_HEIGHT;
            c.drawLine(TABLE2_LEFT, currentTop, TABLE2_RIGHT, currentTop, linePaint);
            baseline = currentTop + (int) (ROW_HEIGHT * 3 / 4);
            text = context.getResources().getString(R.string.pdf_eq);
            c.drawText(text, col[3], baseline, textPaint);
            text = getEqText();
            c.drawText(text, col[4], baseline, textPaint);

            //Draw rest of definition lines
            currentTop += ROW_HEIGHT;
            c.drawLine(TABLE2_LEFT, currentTop, TABLE2_RIGHT, currentTop, linePaint);
            //Left Vertical
            c.drawLine(TABLE2_LEFT, CURRENT_TOP, TABLE2_LEFT, currentTop, linePaint);
            //Middle Vertical
            c.drawLine(middleTop, CURRENT_TOP + ROW_HEIGHT, middleTop, currentTop, linePaint);
            //Right Vertical
            c.drawLine(TABLE2_RIGHT, CURRENT_TOP, TABLE2_RIGHT, currentTop, linePaint);
        }

        return currentTop;
    }

    /**
     * Stamps three footer images at fixed boxes between y=787 and y=825; buildReport uses 787 as
     * the lowest y a table may reach.
     */
    private void drawFooter(PdfDocument.Page page) {
        TextPaint textPaint1;
        textPaint1 = new TextPaint();

        Drawable d1;

        Canvas c = page.getCanvas();

        //PDF Draw Footers logos
        d1 = ContextCompat.getDrawable(context, R.drawable.pdf_footer_logos);
        // Logo strip at the bottom-left, 192 wide and 18 high.
        d1.setBounds(40, 787, 232, 805);
        d1.draw(c);

        //PDF Draw Footers logos cuadro
        d1 = ContextCompat.getDrawable(context, R.drawable.pdf_footer_logo_corp);
        d1.setBounds(495, 787, 555, 825);
        d1.draw(c);

        //PDF Draw Footers text
        d1 = ContextCompat.getDrawable(context, R.drawable.pdf_footer_texto);
        // Footer text image sits just under the logo strip, 40–455 wide.
        d1.setBounds(40, 807, 455, 825);
        d1.draw(c);
    }

    /**
     * Fills the full-width band 0–110 with the header color and places the logo inside it. Page
     * content starts below, at 140 on continuation pages.
     */
    private void drawHeader(PdfDocument.Page page) {
        Canvas c = page.getCanvas();

        Paint p = new Paint();
        RectF r = new RectF(0, 0, 595, 110);
        p.setStyle(Paint.Style.FILL);
        p.setColor(ContextCompat.getColor(context, R.color.pdf_info_header_background));
        c.drawRect(r, p);

        //PDF Draw logo header
        Drawable d1;
        d1 = ContextCompat.getDrawable(context, R.drawable.logotipo_negro);
        d1.setBounds(40, 40, 180, 74);
        d1.draw(c);
    }

    /**
     * Fills a 110-high box spanning 40–555 and writes five label/value rows 20 points apart,
     * starting 20 below the top. Labels go at x = 170 − 130 + 20 = 60, and values at 170. Returns
     * tableTopY + 110; buildReport places the next section at a fixed y instead.
     */
    private int drawUserInfo(PdfDocument.Page page, int tableTopY, String user, String place, String description) {
        final float FRAME_TOP = tableTopY;
        final float LABELS_POSITION = FRAME_TOP + 20;
        final float TEXT_POSITION = FRAME_TOP + 20;
        final int COL_WIDTH = 130;
        final int FIRST_CONTENT_COL = 170;
        final float TABLE_LEFT = 40;
        final float TABLE_RIGHT = 555;

        // Date and time come from the device clock when the report is built, formatted with the
        // default locale, e.g. "05/03/2024   14:07" style day-first output.
        Calendar calendar = Calendar.getInstance();
        String formattedDate = new SimpleDateFormat("dd/MM/yyyy").format(calendar.getTime());
        String formattedTime = new SimpleDateFormat("HH:mm").format(calendar.getTime());
        String date = formattedDate + "   " + formattedTime;
        // Model line combines the edition name looked up for the device reference with the
        // reference itself.
        String reference = "Avant X  " + ProductCatalog.getEditionName(usbController.deviceReference) +
                            " - Ref. " + usbController.deviceReference;

        Canvas c = page.getCanvas();

        Paint p = new Paint();
        RectF r = new RectF(TABLE_LEFT, FRAME_TOP, TABLE_RIGHT, FRAME_TOP + 110);
        p.setStyle(Paint.Style.FILL);
        p.setColor(ContextCompat.getColor(context, R.color.pdf_info_back_user));
        c.drawRect(r, p);

        int currentTop = tableTopY;

        // User info labels
        textPaint.setColor(ContextCompat.getColor(context, R.color.black));
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
        textPaint.setTextSize(HEADER_TEXT_SIZE);
        // Left alignment is set here, and the first page's title in buildReport draws with it
        // because that code does not set an alignment.
        textPaint.setTextAlign(Paint.Align.LEFT);

        text = context.getResources().getString(R.string.pdf_user);
        c.drawText(text, FIRST_CONTENT_COL - COL_WIDTH + 20, LABELS_POSITION, textPaint);
        text = context.getResources().getString(R.string.pdf_place);
        c.drawText(text, FIRST_CONTENT_COL - COL_WIDTH + 20, LABELS_POSITION + 20, textPaint);
        text = context.getResources().getString(R.string.pdf_date);
        c.drawText(text, FIRST_CONTENT_COL - COL_WIDTH + 20, TEXT_POSITION + 40, textPaint);
        text = context.getResources().getString(R.string.pdf_description);
        c.drawText(text, FIRST_CONTENT_COL - COL_WIDTH + 20, TEXT_POSITION + 60, textPaint);
        text = context.getResources().getString(R.string.pdf_reference);
        c.drawText(text, FIRST_CONTENT_COL - COL_WIDTH + 20, TEXT_POSITION + 80, textPaint);

        // User info values
        textPaint.setTypeface(Typeface.DEFAULT);

        c.drawText(user, FIRST_CONTENT_COL, LABELS_POSITION, textPaint);
        c.drawText(place, FIRST_CONTENT_COL, LABELS_POSITION + 20, textPaint);
        c.drawText(date, FIRST_CONTENT_COL, TEXT_POSITION + 40, textPaint);
        c.drawText(description, FIRST_CONTENT_COL, TEXT_POSITION + 60, textPaint);
        c.drawText(reference, FIRST_CONTENT_COL, TEXT_POSITION + 80, textPaint);

        currentTop += 110;

        return currentTop;
    }

    /**
     * Monitor rows are 22 high. At 25 rows per page the table spans 180 + 30 + 25 × 22 = 760,
     * which stays above the footer at 787.
     */
    private static final int CHANNEL_ROW_HEIGHT = 22;
    private static final int ROWS_PER_PAGE = 25;

    /**
     * Draws one page of the monitor table: readings from startRow onward, at most 25. There are
     * six columns centered at 82, 167, 252, 337, 422 and 507, with borders every 85 points from 40
     * to 550. A null list draws only the header and frame.
     */
    private void drawMonitorTable(PdfDocument.Page page, ArrayList monitorValues, int startRow) {
        final int FIRST_COL_X = 82;
        final int COL_WIDTH = 85;
        final float TABLE_LEFT = 40;
        final float TABLE_RIGHT = 550;
        final int TABLE_TOP = 180;
        final int HEADER_HEIGHT = 30;

        // Readings remaining after startRow, clamped below to ROWS_PER_PAGE.
        int rows = monitorValues != null ?(monitorValues.size() - startRow) : 0;
        // Range state for the current row. These flags are declared once for the whole table and
        // updated only when a slot item's range covers the row's channel.
        Boolean isInRangeChannel = false;
        Boolean isFirstChannel = false;
        Boolean isLastChannel = false;
        // firstChannel keeps the top y of the row where the current channel range began, so the
        // input label can be centered over the whole range. linePos follows the top of the current
        // row.
        int firstChannel = TABLE_TOP + HEADER_HEIGHT;
        int linePos = TABLE_TOP + HEADER_HEIGHT;

        if (rows > ROWS_PER_PAGE) {
            rows = ROWS_PER_PAGE;
        }

        int[] x = new int[6];

        for (int i = 0; i < 6; i++) {
            x[i] = FIRST_COL_X + COL_WIDTH * i;
        }

        Canvas c = page.getCanvas();
        RectF r;

        // Table header background
        Paint p = new Paint();
        r = new RectF(TABLE_LEFT, TABLE_TOP, TABLE_RIGHT, TABLE_TOP + HEADER_HEIGHT);
        p.setStyle(Paint.Style.FILL);
        p.setColor(ContextCompat.getColor(context, R.color.pdf_info_back_header));
        c.drawRect(r, p);
        c.drawLine(TABLE_LEFT, TABLE_TOP, TABLE_RIGHT, TABLE_TOP, linePaint);
        c.drawLine(TABLE_LEFT, TABLE_TOP + HEADER_HEIGHT, TABLE_RIGHT,
                TABLE_TOP + HEADER_HEIGHT, linePaint);


        // Table header contents
        textPaint.setColor(ContextCompat.getColor(context, R.color.black));
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
        textPaint.setTextSize(HEADER_TEXT_SIZE);
        textPaint.setTextAlign(Paint.Align.CENTER);

        // Header baseline 180 + 15 + 5 = 200 inside the 30-high header; the CBER/PER heading is
        // split over two lines, at 192 and 205.
        int headerRow = TABLE_TOP + (ROW_HEIGHT * 3 / 4) + 5;
        text = context.getResources().getString(R.string.pdf_channel);
        c.drawText(text, x[0], headerRow, textPaint);
        text = context.getResources().getString(R.string.pdf_input);
        c.drawText(text, x[1], headerRow, textPaint);
        text = context.getResources().getString(R.string.pdf_status);
        c.drawText(text, x[2], headerRow, textPaint);
        text = context.getResources().getString(R.string.pdf_level) + "   dB\u00b5V";
        c.drawText(text, x[3], headerRow, textPaint);
        text = "CNR   dB";
        c.drawText(text, x[4], headerRow, textPaint);
        text = "CBER (DVB-T )";
        c.drawText(text, x[5], headerRow - 8, textPaint);
        text = "PER  (DVB-T2)";
        c.drawText(text, x[5], headerRow + 5, textPaint);
        // Reused from here on as the top y of the row being drawn; it starts right under the
        // header at 210.
        headerRow = TABLE_TOP + HEADER_HEIGHT;

        // Channel table draw contents
        textPaint.setTextSize(LABEL_TEXT_SIZE);
        textPaint.setTypeface(Typeface.DEFAULT);

        for (int i = 0; i < rows; i++) {
            int monitorFrequencyIndex = i;

            ChannelReading singleCR = (ChannelReading) monitorValues.get(monitorFrequencyIndex + startRow);
            byte channelNumber = singleCR.header;
            // Maps the reading's channel number to a slot list, whose index plus one is printed as
            // the input number.
            int channelIndex = channelState.indexOfPage(channelNumber);

            // Cycle through all channels to see if the current one belongs to a channel range
            for (Iterator iterator = channelState.slotLists[channelIndex].iterator(); iterator.hasNext(); ) {
                RankedItem ri = (RankedItem) iterator.next();
                if (channelNumber < ri.rank || channelNumber > (ri.rank + ri.value)) {
                    continue;
                }
                isInRangeChannel = ri.value > 0;
                isFirstChannel = (ri.rank == channelNumber);
                // The sum is narrowed to byte so it is compared in the same type as the channel
                // number read from the reading.
                isLastChannel = (channelNumber == (byte) (ri.rank + ri.value));
                break;
            }

            text = "" + channelNumber;
            c.drawText(text, x[0], headerRow + (ROW_HEIGHT * 3 / 4), textPaint);

            // Draw VHF/UHF channel
            if (isInRangeChannel && isFirstChannel) {
                firstChannel = headerRow;
            }

            // A single channel gets the input label on its own row. A range gets one label, drawn
            // on its last row and centered over all its rows: for a three-row range starting at
            // 210, the last row has headerRow 254, the position is 210 + (276 − 210) / 2 = 243 and
            // the baseline is 248.
            if (!isInRangeChannel) {
                text = context.getResources().getString(R.string.title_v_uhf) + " " + (channelIndex + 1);
                c.drawText(text, x[1], headerRow + (ROW_HEIGHT * 3 / 4), textPaint);
            } else {
                if (isInRangeChannel && isLastChannel) {
                    text = context.getResources().getString(R.string.title_v_uhf) + " " + (channelIndex + 1);
                    int position = firstChannel + ((headerRow + CHANNEL_ROW_HEIGHT - firstChannel) / 2);
                    c.drawText(text, x[1], 5 + position, textPaint);
                }
            }

            //Draw IN row status icon
            Drawable dInputStatus;

            // Locked DVB-T and DVB-T2 readings get a standard badge, 38 and 46 points wide,
            // centered on the status column. A lock with any other standard, or no lock, gets the
            // 14-point error icon.
            if (singleCR.lock == 1) {
                if (singleCR.standard == 1) { // DVB-T
                    dInputStatus = dvbtIcon;
                    dInputStatus.setBounds(x[2] - 19, headerRow + 5, x[2] + 19, headerRow + 17);
                } else if (singleCR.standard == 2) { // DVB-T2
                    dInputStatus = dvbt2Icon;
                    dInputStatus.setBounds(x[2] - 23, headerRow + 5, x[2] + 23, headerRow + 17);
                } else {
                    dInputStatus = errorIcon;
                    dInputStatus.setBounds(x[2] - 7, headerRow + 5, x[2] + 7, headerRow + 19);
                }
            } else {
                dInputStatus = errorIcon;
                dInputStatus.setBounds(x[2] - 7, headerRow + 5, x[2] + 7, headerRow + 19);
            }

            dInputStatus.draw(c);

            // Draw level
            String valorSignal = "";

            // Locked levels under 85 print as "< 85"; otherwise as level and its decimal digit.
            // Unlocked rows print dashes.
            if (singleCR.lock == 1) {
                if(singleCR.level < 85) {
                    valorSignal = "< 85";
                } else {
                    valorSignal = String.valueOf(singleCR.level) + "." + singleCR.levelDecimal;
                }
            } else {
                valorSignal = "--";
            }

            text = valorSignal;
            c.drawText(text, x[3], headerRow + (ROW_HEIGHT * 3 / 4), textPaint);

            Drawable globalStatus;

            // CNR thresholds: under 22 shows the error icon, 22 to 24 the warning icon, and 25 or
            // more the ok icon. Only the tens digit of cnrDecimal is kept: cnr 23 with cnrDecimal
            // 57 prints "23.5" with a warning.
            if (singleCR.lock == 1) {
                if (singleCR.cnr < 22) {
                    valorSignal = "  " + singleCR.cnr + "." + singleCR.cnrDecimal / 10;
                    globalStatus = errorIcon;
                } else if (singleCR.cnr < 25) {
                    valorSignal = "  " + singleCR.cnr + "." + singleCR.cnrDecimal / 10;
                    globalStatus = warningIcon;
                } else {
                    valorSignal = "  " + singleCR.cnr + "." + singleCR.cnrDecimal / 10;
                    globalStatus = okIcon;
                }
            } else {
                valorSignal = "--";
                globalStatus = null;
            }

            text = valorSignal;
            c.drawText(text, x[4] - 10, headerRow + (ROW_HEIGHT * 3 / 4), textPaint);

            // Unlocked rows have no CNR icon; text is shifted 10 left and the icon sits 20–34
            // right of the column center.
            if (globalStatus != null) {
                globalStatus.setBounds(x[4] + 20, headerRow + 5, x[4] + 34, headerRow + 19);
                globalStatus.draw(c);
            }

            // Draw CBER/PER Column
            if ((singleCR.lock == 1) && (singleCR.standard == 1)) { //DVB-T
                if (singleCR.cberMantissa == 0 && singleCR.cberExponent == 6) {
                    valorSignal = "<1.0E-6";
                } else if (singleCR.cberExponent != 0) {
                    valorSignal = singleCR.cberMantissa / 10 + "." + singleCR.cberMantissa % 10 + "E-"+singleCR.cberExponent;
                } else {
                    valorSignal = "--E--";
                }
                // Ok when the exponent is 5 or more, or 4 with a mantissa up to 50 (≤5.0E-4).
                // Error when the exponent is 3 with a mantissa of 50 or more, or below 3.
                // Everything else is a warning: 7.0E-4 and 3.0E-3 warn, 6.0E-3 errors, and
                // exponent 0 errors.
                if (singleCR.cberExponent >= 5 || (singleCR.cberExponent == 4 && singleCR.cberMantissa <= 50)) {
                    globalStatus = okIcon;
                } else if ((singleCR.cberExponent == 3 && singleCR.cberMantissa >= 50) || (singleCR.cberExponent < 3)) {
                    globalStatus = errorIcon;
                } else {
                    globalStatus = warningIcon;
                }
            } else if((singleCR.lock == 1) && (singleCR.standard == 2)) { //DVB-T2
                if (singleCR.perMantissa == 0 && singleCR.perExponent == 5) {
                    valorSignal = "<1.0E-5";
                } else if (singleCR.perExponent != 0) {
                    valorSignal = singleCR.perMantissa / 10 + "." + singleCR.perMantissa % 10 + "E-"+singleCR.perExponent;
                } else {
                    valorSignal = "--E--";
                }
                if (singleCR.perExponent >= 5 || (singleCR.perExponent == 4 && singleCR.perMantissa <= 50)) {
                    globalStatus = okIcon;
                } else if ((singleCR.perExponent == 3 && singleCR.perMantissa >= 50) || (singleCR.perExponent < 3)) {
                    globalStatus = errorIcon;
                } else {
                    globalStatus = warningIcon;
                }
            } else {
                valorSignal = "--";
                globalStatus = null;
            }

            text = valorSignal;
            c.drawText(text, x[5] - 10, headerRow + (ROW_HEIGHT * 3 / 4), textPaint);

            if (globalStatus != null) {
                globalStatus.setBounds(x[5] + 20, headerRow + 5, x[5] + 34, headerRow + 19);
                globalStatus.draw(c);
            }

            //Draw the line
            headerRow += CHANNEL_ROW_HEIGHT;

            // Plain rows and the last row of a range get a full-width line. Rows inside a range
            // leave a gap from 125 to 210, the input column, so the range's single input label
            // sits in one merged cell.
            if (!isInRangeChannel) {
                c.drawLine(TABLE_LEFT, headerRow, TABLE_RIGHT,
                        headerRow, linePaint);
            } else if (isLastChannel) {
                c.drawLine(TABLE_LEFT, linePos + CHANNEL_ROW_HEIGHT, TABLE_RIGHT,
                        linePos + CHANNEL_ROW_HEIGHT, linePaint);
            } else {
                c.drawLine(TABLE_LEFT, linePos + CHANNEL_ROW_HEIGHT, 125,
                        linePos + CHANNEL_ROW_HEIGHT, linePaint);
                c.drawLine(210, linePos + CHANNEL_ROW_HEIGHT, TABLE_RIGHT,
                        linePos + CHANNEL_ROW_HEIGHT, linePaint);
            }

            linePos += CHANNEL_ROW_HEIGHT;
        }

        c.drawLine(TABLE_LEFT, linePos, TABLE_RIGHT, linePos, linePaint);

        // Seven verticals at 40 + 85i frame the six columns, running from the header down to the
        // last row.
        for (int i = 0; i <= 6; i++) {
            c.drawLine(TABLE_LEFT + COL_WIDTH * i, TABLE_TOP,
                    TABLE_LEFT + COL_WIDTH * i, TABLE_TOP + CHANNEL_ROW_HEIGHT * rows + HEADER_HEIGHT, linePaint);
        }
    }

    /**
     * Draws a two-row table with no heading: the EQ row prints offset in dB and the output row
     * prints version, 4 less on the basic satellite variant. Labels are centered in 40–143 and
     * values at 349, the middle of 143–555. Returns tableTopY + 42, the same 2 × ROW_HEIGHT that
     * buildReport checks before placing it.
     */
    private int drawOutputLevel(PdfDocument.Page page, int tableTopY) {
        final float TABLE_LEFT = 40;
        final float TABLE_RIGHT = 555;
        final float CURRENT_TOP = tableTopY;

        int col[] = {91, 349};
        int outputLevel = channelState.version;
        int currentTop = tableTopY;

        if (ProductCatalog.isBasicSat(usbController.deviceReference)) {
            outputLevel -= 4;
        }

        // Level table draw contents
        textPaint.setColor(ContextCompat.getColor(context, R.color.black));
        textPaint.setTypeface(Typeface.DEFAULT);
        textPaint.setTextSize(LABEL_TEXT_SIZE);
        textPaint.setTextAlign(Paint.Align.CENTER);

        Canvas c = page.getCanvas();
        c.drawLine(TABLE_LEFT, CURRENT_TOP, TABLE_RIGHT, CURRENT_TOP, linePaint);

        // Baseline for the first row, 15 below the top line; the second row repeats this 21 points
        // lower.
        int baseline = currentTop + (ROW_HEIGHT * 3 / 4);
        c.drawText(context.getResources().getString(R.string.pdf_eq), col[0], baseline, textPaint);
        c.drawText(String.valueOf(channelState.offset) + " dB", col[1], baseline, textPaint);

        currentTop += ROW_HEIGHT;
        c.drawLine(TABLE_LEFT, currentTop, TABLE_RIGHT, currentTop, linePaint);

        baseline = currentTop + (ROW_HEIGHT * 3 / 4);
        c.drawText(context.getResources().getString(R.string.pdf_output), col[0], baseline, textPaint);
        c.drawText(String.valueOf(outputLevel) + " dB\u00b5V", col[1], baseline, textPaint);

        //Draw rest of definition lines
        currentTop += ROW_HEIGHT;
        c.drawLine(TABLE_LEFT, currentTop, TABLE_RIGHT, currentTop, linePaint);
        //Left Vertical
        c.drawLine(TABLE_LEFT, CURRENT_TOP, TABLE_LEFT, currentTop, linePaint);
        //Middle Vertical
        c.drawLine(143, CURRENT_TOP, 143, currentTop, linePaint);
        //Right Vertical
        c.drawLine(TABLE_RIGHT, CURRENT_TOP, TABLE_RIGHT, currentTop, linePaint);

        return currentTop;
    }

    /**
     * Draws a full-width title band, a 10-point gap, a heading row naming the four inputs over
     * 143–555, and one DC row with each input's setting. Returns tableTopY + 73; buildReport's
     * call at 390 ends at 463.
     */
    private int drawVhfUhfTable(PdfDocument.Page page, int tableTopY) {
        final int FIRST_COL_X = 91;
        final int CONTENT_COL_WIDTH = 103;
        final float TABLE_LEFT = 40;
        final float TABLE_RIGHT = 555;

        int col[] = new int[6];
        Canvas c = page.getCanvas();
        RectF r;
        int currentTop = tableTopY;

        // Fills centers 91, 194, 297, 400 and 503; the sixth slot of col is not assigned.
        for (int i = 0; i < 5; i++) {
            col[i] = FIRST_COL_X + CONTENT_COL_WIDTH * i;
        }

        // PDF SubHeader background
        Paint p = new Paint();
        r = new RectF(TABLE_LEFT, currentTop, TABLE_RIGHT, currentTop + ROW_HEIGHT);
        p.setStyle(Paint.Style.FILL);
        p.setColor(ContextCompat.getColor(context, R.color.pdf_info_back_inputs));
        c.drawRect(r, p);
        currentTop += ROW_HEIGHT;

        // PDF SubHeader text value
        textPaint.setColor(ContextCompat.getColor(context, R.color.white));
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
        textPaint.setTextSize(HEADER_TEXT_SIZE);

        textPaint.setTextAlign(Paint.Align.CENTER);
        text = context.getResources().getString(R.string.title_vhf_uhf);
        // 297 is roughly the middle of 40–555, centering the section title across the full width.
        c.drawText(text, 297,
                tableTopY + (ROW_HEIGHT * 3 / 4), textPaint);
        // The 10-point gap separates the blue title band from the grey input heading.
        currentTop += 10;
        int subHeaderTop = currentTop;

        // VHF/UHF header background
        r = new RectF(143, currentTop, TABLE_RIGHT, currentTop + ROW_HEIGHT);
        p.setStyle(Paint.Style.FILL);
        p.setColor(ContextCompat.getColor(context, R.color.pdf_info_back_header));
        c.drawRect(r, p);
        c.drawLine(TABLE_LEFT+103, currentTop, TABLE_RIGHT, currentTop, linePaint);
        currentTop += ROW_HEIGHT;

        // VHF/UHF header contents
        textPaint.setColor(ContextCompat.getColor(context, R.color.black));
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
        textPaint.setTextSize(HEADER_TEXT_SIZE);
        textPaint.setTextAlign(Paint.Align.CENTER);

        int baseline = subHeaderTop + (ROW_HEIGHT * 3 / 4);
        text = context.getResources().getString(R.string.title_v_uhf1);
        c.drawText(text, col[1], baseline, textPaint);
        text = context.getResources().getString(R.string.title_v_uhf2);
        c.drawText(text, col[2], baseline, textPaint);
        text = context.getResources().getString(R.string.title_v_uhf3);
        c.drawText(text, col[3], baseline, textPaint);

        // On the special variant the fourth input heading also names DAB, matching the DAB column
        // in drawChannelTable.
        if (ProductCatalog.isSpecialVariant(usbController.deviceReference)) {
            text = context.getResources().getString(R.string.title_v_uhf4) + " / DAB";
        } else {
            text = context.getResources().getString(R.string.title_v_uhf4);
        }

        c.drawText(text, col[4], baseline, textPaint);

        // Full-width line under the heading, which also closes the top of the "DC" label cell.
        c.drawLine(TABLE_LEFT, currentTop, TABLE_RIGHT, currentTop, linePaint);

        // DC table draw contents
        textPaint.setTypeface(Typeface.DEFAULT);
        textPaint.setTextSize(LABEL_TEXT_SIZE);

        baseline = currentTop + (ROW_HEIGHT * 3 / 4);

        text = "DC";
        c.drawText(text, col[0], baseline, textPaint);

        // Each input's DC text comes from its own two-bit field of the header byte.
        text = getOptionText(1);
        c.drawText(text, col[1], baseline, textPaint);
        text = getOptionText(2);
        c.drawText(text, col[2], baseline, textPaint);
        text = getOptionText(3);
        c.drawText(text, col[3], baseline, textPaint);
        text = getOptionText(4);
        c.drawText(text, col[4], baseline, textPaint);

        //Draw rest of definition lines
        currentTop += ROW_HEIGHT;
        c.drawLine(TABLE_LEFT, currentTop, TABLE_RIGHT, currentTop, linePaint);

        //Left Vertical
        c.drawLine(TABLE_LEFT, subHeaderTop + ROW_HEIGHT, TABLE_LEFT, currentTop, linePaint);

        //Draw the vertical lines
        for (int j = 1; j <= 5; j++) {
            c.drawLine(TABLE_LEFT + j * CONTENT_COL_WIDTH, subHeaderTop, TABLE_LEFT + j * CONTENT_COL_WIDTH, currentTop, linePaint);
        }

        return currentTop;
    }

    /**
     * Reads one of four two-bit fields from header: opt 1 uses bits 0–1, opt 2 bits 2–3, opt 3
     * bits 4–5 and opt 4 bits 6–7. The values map as 0 to AUTO, 1 to ON, and 2 or 3 to OFF. For
     * example, header 0x91 (10 01 00 01) gives ON, AUTO, ON and OFF for opts 1 to 4. An opt
     * outside 1–4 leaves raw_dc at 0 and returns AUTO.
     */
    private String getOptionText(int opt) {
        String dcValue = "";
        int raw_dc = 0;

        // Each option is a 2-bit field of the header byte
        switch(opt) {
            case 1:
                // The 0x03 mask keeps exactly two bits after each shift, whatever the higher bits
                // hold.
                raw_dc = channelState.header & 0x03;
                break;
            case 2:
                raw_dc = (channelState.header >> 2) & 0x03;
                break;
            case 3:
                raw_dc = (channelState.header >> 4) & 0x03;
                break;
            case 4:
                raw_dc = (channelState.header >> 6) & 0x03;
                break;
        }

        switch(raw_dc) {
            case 1:
                dcValue = "ON";
                break;
            case 2:
                dcValue = "OFF";
                break;
            case 0:
                dcValue = "AUTO";
                break;
            default:
                dcValue = "OFF";
                break;
        }

        return dcValue;
    }

    /**
     * Variants 1 to 4 select one of four LNB polarity/band texts; any other variant falls back to
     * the remote text set first.
     */
    private String getLnbText() {
        String lnb;
        lnb = context.getResources().getString(R.string.text_lnb_remote);

        switch(channelState.variant) {
            case 4: //HH
                lnb = context.getResources().getString(R.string.text_lnb_HH);
                break;
            case 3: //HL
                lnb = context.getResources().getString(R.string.text_lnb_HL);
                break;
            case 1: //VL
                lnb = context.getResources().getString(R.string.text_lnb_VL);
                break;
            case 2: //VH
                lnb = context.getResources().getString(R.string.text_lnb_VH);
                break;
        }

        return lnb;
    }

    /**
     * Limits up to 30 print as dB; 31 or more print dashes, 31 being the value that also switches
     * the satellite status to OFF.
     */
    private String getSatLevelText() {
        String satLevel;

        if(channelState.limit < 31) {
            satLevel = String.valueOf(channelState.limit) + " dB";
        } else {
            satLevel = "--";
        }

        return satLevel;
    }

    /**
     * Prints step in dB, or blanks it when limit is 31, so the EQ row is empty when the satellite
     * input is off.
     */
    private String getEqText() {
        String eqValue;

        eqValue = String.valueOf(channelState.step) + " dB";

        if(channelState.limit == 31) {
            eqValue = "  "; //Blank
        }

        return eqValue;
    }

    /**
     * Height of the front-end section: 3 rows (63) for the FM table, or 5 rows (105) when the
     * basic satellite table is also drawn. buildReport adds 40 to it when checking for space.
     */
    private int getTableHeight() {
        int height = ROW_HEIGHT * 3; //Based on 3 rows definition
        if (ProductCatalog.isBasicSat(usbController.deviceReference)) {
            height += ROW_HEIGHT * 2;
        }
        return height;
    }

    /**
     * Returns the length of the longest of the four slot lists, which sets how many channel rows
     * are needed; returns 0 when all four are empty.
     */
    private int getMaxChannelCount() {
        int rows0, rows1, rows2, rows3;

        rows0 = channelState.slotLists[0].size();
        rows1 = channelState.slotLists[1].size();
        rows2 = channelState.slotLists[2].size();
        rows3 = channelState.slotLists[3].size();
        int maxRows = rows0 > 0 ? rows0 : 0;

        maxRows = (rows1 > maxRows) ? rows1 : maxRows;
        maxRows = (rows2 > maxRows) ? rows2 : maxRows;
        maxRows = (rows3 > maxRows) ? rows3 : maxRows;

        return maxRows;
    }

    /**
     * Draws the whole report into the open document. It produces the first configuration page, a
     * second configuration page only if something did not fit, a monitor page, and a second
     * monitor page when there are more than 25 readings. Pages are opened and finished one at a
     * time, because PdfDocument allows only one open page at a time.
     */
    public void buildReport(String user, String place, String description, ArrayList monitorResults) {
        boolean channelTableDrawed;
        boolean levelDrawed;
        boolean frontEndDrawed;
        // Row count for the channel table, taken from the longest slot list.
        int channelCount = getMaxChannelCount();

        int yPosition = PAGE_TOP_Y;
        // Top of the footer images; every section on a configuration page must end above it.
        final int cut = 787;  //Footer position

        // Header + Footer drawed everywhere

        // PDF page draw
        currentPage = newPage();
        drawHeader(currentPage);
        Canvas c = currentPage.getCanvas();

        //PDF Draw Avant X picture
        Drawable d;
        d = ContextCompat.getDrawable(context, R.drawable.pdf_avantx);
        // The product picture is centered horizontally: (227 + 367) / 2 = 297 on the 595-wide
        // page.
        d.setBounds(227, 140, 367, 182);
        d.draw(c);

        // User info fills 215 to 325; the title goes at 365 and the VHF/UHF table at 390, so the
        // return value is not needed.
        drawUserInfo(currentPage, 215, user, place, description);

        //PDF Texto Page Title draw.
        text = context.getResources().getString(R.string.pdf_configuration);
        textPaint.setColor(ContextCompat.getColor(context, R.color.orange_elralor));
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
        textPaint.getTextBounds(text, 0, text.length(), textBounds);
        // The title draws at 11 points with the left alignment still set by drawUserInfo.
        textPaint.setTextSize(11f);
        c.drawText(text, 40, 365, textPaint);

        //PDF VHF-UHF and DC table draw
        yPosition = drawVhfUhfTable(currentPage, 390); //Returns the Y Position for the next

        // A 15-point gap; with the table ending at 463, the channel table starts at 478.
        yPosition += 15;

        //Channel List
        if(channelCount <= 13) {
            channelTableDrawed = true;
            yPosition = drawChannelTable(currentPage,yPosition, 0, channelCount - 1);

            //Check if level table can be drawed on remaining space
            if(cut - yPosition > 2 * ROW_HEIGHT) {
                levelDrawed = true;
                yPosition = drawOutputLevel(currentPage, yPosition);
            } else {
                levelDrawed = false;
            }

            //Check if FE table can be drawed on remaining space
            if(cut - yPosition > (getTableHeight() + 40)) {
                frontEndDrawed = true;
                yPosition += 30;
                yPosition = drawFrontEndSection(currentPage, yPosition);
            } else {
                frontEndDrawed = false;
            }
        } else {
            channelTableDrawed = false;
            levelDrawed = false;
            frontEndDrawed = false;
            drawChannelTable(currentPage,yPosition, 0, 12);
        }

        //Draw footer
        drawFooter(currentPage);
        // The page must be finished before newPage starts another one.
        document.finishPage(currentPage);

        // New Page is required
        // PDF page draw
        if (!channelTableDrawed || !levelDrawed || !frontEndDrawed) {
            currentPage = newPage();
            yPosition = PAGE_TOP_Y;

            drawHeader(currentPage);
            // Continues from row 13 down to the last channel, starting just under the header band
            // at 140.
            if (!channelTableDrawed) {
                yPosition = drawChannelTable(currentPage, yPosition, 13, channelCount - 1);
            }

            //PDF Text level values
            if (!levelDrawed) {
                //Draw level in second page
                yPosition = drawOutputLevel(currentPage, yPosition);
            }

            if (!frontEndDrawed) {
                yPosition += 30;
                yPosition = drawFrontEndSection(currentPage, yPosition);
            }

            drawFooter(currentPage);
            document.finishPage(currentPage);
        }

        //Monitor report
        currentPage = newPage();
        drawHeader(currentPage);
        c = currentPage.getCanvas();
        // A fresh TextPaint replaces the shared one here, so the monitor title uses default left
        // alignment; drawMonitorTable then sets every attribute it needs.
        textBounds = new Rect();
        text = context.getResources().getString(R.string.pdf_monitor);
        textPaint = new TextPaint();
        textPaint.setColor(ContextCompat.getColor(context, R.color.orange_elralor));
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
        textPaint.getTextBounds(text, 0, text.length(), textBounds);
        textPaint.setTextSize(11f);
        // The title sits at 150, above the monitor table's fixed top at 180.
        c.drawText(text, 40, 150, textPaint);

        // The first monitor page covers readings from index 0, clamped to 25 rows.
        drawMonitorTable(currentPage, monitorResults, 0);

        //First page has only 25 rows - Draw footer in any case
        drawFooter(currentPage);
        document.finishPage(currentPage);

        // The table clamps each page to 25 rows, so this page covers readings 25 to 49 by index.
        if(monitorResults.size() > ROWS_PER_PAGE) {
            currentPage = newPage();
            drawHeader(currentPage);
            drawMonitorTable(currentPage, monitorResults, ROWS_PER_PAGE);

            drawFooter(currentPage);
            document.finishPage(currentPage);
        }
    }

    /**
     * Starts a 595 × 842-point page, the A4 size in PDF points, with the next page number. The
     * caller must finish the previous page first, since PdfDocument allows only one open page.
     */
    private PdfDocument.Page newPage() {
        PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(595, 842, pageNumber).create();
        PdfDocument.Page newPage = document.startPage(pageInfo);
        pageNumber++;
        return newPage;
    }

    /**
     * Writes the finished document to the content URI and returns true. Any exception, from
     * opening, writing or closing, returns false. Once the stream is open, the document and stream
     * are closed whether the write succeeds or not.
     */
    public boolean writeToUri(Uri uri) {
        boolean result;

        try {

            OutputStream outF = context.getContentResolver().openOutputStream(uri);

            try {
                // Serializes every finished page; a page left open here would not be part of the
                // output.
                document.writeTo(outF);
            } finally {
                document.close();
                outF.close();
            }

            result = true;
        } catch (Exception e) {
            result = false;
        }
        return result;
    }
}
