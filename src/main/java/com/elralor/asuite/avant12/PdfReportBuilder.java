/*
 * Renders a device's configuration tables and a list of channel measurements into a multi-page A4
 * PdfDocument, then writes it to a content Uri. A caller builds the object with a Context and an
 * AvantDevice, calls buildPdf to lay out the pages, then calls saveTo, which writes and closes the
 * document. buildPdf opens each page with newPage and paints the header. It then calls table
 * methods that each take a top y and return the y just below what they drew, draws the footer, and
 * finishes the page before opening the next. All drawing helpers share one TextPaint, one line
 * Paint and the currentText scratch field, so each sets the text style it needs before drawing.
 */
package com.elralor.asuite.avant12;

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

import com.elralor.asuite.R;

import widget.DeviceUtils;

import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;

/**
 * Coordinates throughout are PDF points on a 595 by 842 page, with content kept between x 40 and
 * about 555 and between the header and the footer.
 */
public class PdfReportBuilder {

    /**
     * Receives every page, and saveTo closes it. After that, no page can be added and the document
     * cannot be written again.
     */
    private PdfDocument document;
    private Context context;
    /**
     * Source of the model reference used by the DeviceUtils checks. Its deviceConfig is kept in
     * deviceState for the tables.
     */
    private AvantDevice report;
    private DeviceConfig deviceState;

    /**
     * The page being drawn. buildPdf reassigns it for each page and finishes each one before the
     * next newPage call.
     */
    private PdfDocument.Page currentPage;
    /**
     * Paint for all grid lines. Its stroke width stays at the Paint default, which draws
     * hairlines.
     */
    private Paint linePaint;
    /**
     * Shared by every draw method, so color, typeface, size and alignment carry over from
     * whichever call ran last. Each method therefore sets what it needs before drawing.
     */
    private TextPaint textPaint;
    private Rect textBounds;

    /**
     * Scratch string reused for each piece of text just before it is drawn. It carries nothing
     * between calls.
     */
    private String currentText;
    /**
     * Number given to the next page that newPage creates, starting at 1.
     */
    private int pageNumber = 1;
    /**
     * Icons are loaded once here. drawMonitorTable calls setBounds on these same instances for
     * every row before drawing them.
     */
    Drawable iconOk;
    Drawable iconWarning;
    Drawable iconError;
    Drawable iconDvbT;
    Drawable iconDvbT2;

    public PdfReportBuilder(Context context, AvantDevice report) {
        this.context = context;
        this.report = report;
        this.deviceState = report.deviceConfig;
        document = new PdfDocument();
        iconOk = ContextCompat.getDrawable(context, R.drawable.ic_ok);
        iconWarning = ContextCompat.getDrawable(context, R.drawable.ic_warning);
        iconError = ContextCompat.getDrawable(context, R.drawable.ic_error);
        iconDvbT = ContextCompat.getDrawable(context, R.drawable.dvb_t);
        iconDvbT2 = ContextCompat.getDrawable(context, R.drawable.dvb_t2);
        textPaint = new TextPaint();
        textBounds = new Rect();
        linePaint = new Paint();
        linePaint.setStyle(Paint.Style.FILL_AND_STROKE);
        // Grid lines use the same color as the dark title bars.
        linePaint.setColor(ContextCompat.getColor(context, R.color.pdf_info_back_inputs));
    }

    /**
     * Draws the frequency table with UB number, IF frequency, polarity/band code and satellite
     * name, and returns the y below its last row. With more than 16 entries it switches to 8
     * columns and row n also shows entry n + 16 on the right, so it never exceeds 16 rows. For
     * example, 20 entries give 16 rows, with entries 17 to 20 beside the first four. Height is 42
     * plus 21 per row, which monitorHeight predicts.
     */
    private int drawInputsTable(PdfDocument.Page page, int y) {
        int limit = deviceState.table.limit;
        int columns = 4;

        if (limit > 16) {
            columns = 8;
            limit = 16;
        }

        // Each column is nominally 64 wide, so the table is 256 or 512 points wide starting at x
        // 40.
        int lineTotalLength = columns * 64;

        int[] widths = new int[8];
        int[] text = new int[8];

        for (int i = 0; i < 8; i++) {
            widths[i] = 64;
            text[i] = 72 + i * 64;
        }
        // Narrows the UB column of each half by 20 and widens the frequency column by 20, keeping
        // the half 256 wide. The centers of those two columns move left by 10 to stay centered:
        // column 0 spans 40 to 84 (center 62) and column 1 spans 84 to 168 (center 126).
        widths[0] -= 20;
        widths[1] += 20;
        widths[4] -= 20;
        widths[5] += 20;

        text[0] -= 10;
        text[1] -= 10;
        text[4] -= 10;
        text[5] -= 10;

        Canvas canvas = page.getCanvas();
        RectF background;
        Paint paint = new Paint();

        //Profile background
        background = new RectF(40, y, 40 + lineTotalLength, y + 21);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(ContextCompat.getColor(context, R.color.pdf_info_back_inputs));
        canvas.drawRect(background, paint);

        //Profile title
        textPaint.setColor(ContextCompat.getColor(context, R.color.white));
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
        textPaint.setTextSize(10f);
        textPaint.setTextAlign(Paint.Align.CENTER);

        currentText = "LNB/MSW dCSS";

        // The title is centered over the whole table width, for example at x 296 for 8 columns.
        canvas.drawText(currentText, 40 + lineTotalLength / 2, y + 15, textPaint);

        //Labels background
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(ContextCompat.getColor(context, R.color.pdf_info_back_header));
        background = new RectF(40, y + 21, 40 + lineTotalLength, y + 42);
        canvas.drawRect(background, paint);

        //Labels
        textPaint.setColor(ContextCompat.getColor(context, R.color.black));
        currentText = "UB";
        // Header baselines sit 15 below the top of the 21-high label row, which starts at y + 21.
        canvas.drawText(currentText, text[0], y + 21 + 15, textPaint);
        currentText = "FREQ IF (MHz)";
        canvas.drawText(currentText, text[1], y + 21 + 15, textPaint);
        currentText = "POL/BAND";
        canvas.drawText(currentText, text[2], y + 21 + 15, textPaint);
        currentText = "SAT";
        canvas.drawText(currentText, text[3], y + 21 + 15, textPaint);
        if (columns == 8) {
            currentText = "UB";
            canvas.drawText(currentText, text[4], y + 21 + 15, textPaint);
            currentText = "FREQ IF (MHz)";
            canvas.drawText(currentText, text[5], y + 21 + 15, textPaint);
            currentText = "POL/BAND";
            canvas.drawText(currentText, text[6], y + 21 + 15, textPaint);
            currentText = "SAT";
            canvas.drawText(currentText, text[7], y + 21 + 15, textPaint);
        }

        // Keeps the title bar's top for the vertical lines drawn after the rows.
        int top = y;
        y += 42;

        //Values
        textPaint.setTextSize(9f);
        textPaint.setTypeface(Typeface.DEFAULT);

        // limit is at most 16 here, and each iteration draws one 21-high row. Tables of up to 16
        // entries fill only the left half.
        for (int n = 0; n < limit; n++) {
            FrequencyTable.FrequencyEntry entry;

            // Holds for every n in this loop, because limit never exceeds table.limit.
            if (n < deviceState.table.limit) {
                entry = deviceState.table.entries[n];

                currentText = "" + (n + 1);
                canvas.drawText(currentText, text[0], y + 15, textPaint);
                // An entry shows values only when it is active with a nonzero frequency. Otherwise
                // its three value cells read "--", while its UB number is still printed.
                if (entry.active && entry.frequency != 0) {
                    currentText = "" + entry.frequency;
                    canvas.drawText(currentText, text[1], y + 15, textPaint);
                    // polarity indexes BAND_CODES and band indexes SAT_NAMES, so each must lie
                    // within its array.
                    currentText = FrequencyTable.BAND_CODES[entry.polarity];
                    canvas.drawText(currentText, text[2], y + 15, textPaint);
                    currentText = FrequencyTable.SAT_NAMES[entry.band];
                    canvas.drawText(currentText, text[3], y + 15, textPaint);
                } else {
                    currentText = "--";
                    canvas.drawText(currentText, text[1], y + 15, textPaint);
                    canvas.drawText(currentText, text[2], y + 15, textPaint);
                    canvas.drawText(currentText, text[3], y + 15, textPaint);
                }
            }

            // The right half shows entry n + 16 only when the table holds more than n + 16
            // entries. With 16 or fewer entries this never holds and those columns stay unlabeled.
            if (n + 16 < deviceState.table.limit) {
                entry = deviceState.table.entries[n + 16];

                currentText = "" + (n + 16 + 1);
                canvas.drawText(currentText, text[4], y + 15, textPaint);
                if (entry.active && entry.frequency != 0) {
                    currentText = "" + entry.frequency;
                    canvas.drawText(currentText, text[5], y + 15, textPaint);
                    currentText = FrequencyTable.BAND_CODES[entry.polarity];
                    canvas.drawText(currentText, text[6], y + 15, textPaint);
                    currentText = FrequencyTable.SAT_NAMES[entry.band];
                    canvas.drawText(currentText, text[7], y + 15, textPaint);
                } else {
                    currentText = "--";
                    canvas.drawText(currentText, text[5], y + 15, textPaint);
                    canvas.drawText(currentText, text[6], y + 15, textPaint);
                    canvas.drawText(currentText, text[7], y + 15, textPaint);
                }
            }

            // Row separator under each row, across the full table width.
            canvas.drawLine(40, y + 21, 40 + lineTotalLength, y + 21, linePaint);

            y += 21;
        }

        // The outer left edge runs from the title top, while the inner dividers start at top + 21
        // so the title bar stays one cell. Divider i is at column i's left edge, text[i] minus
        // half its width. For 8 columns these fall at x 84, 168, 232, 296, 340, 424 and 488.
        canvas.drawLine(40, top, 40, y, linePaint);
        for (int i = 1; i < columns; i++) {
            canvas.drawLine(text[i] - widths[i] / 2, top + 21, text[i] - widths[i] / 2, y, linePaint);
        }
        canvas.drawLine(40 + lineTotalLength, top, 40 + lineTotalLength, y, linePaint);

        // A 1-point line drawn over the divider at x 296 marks the boundary between the two halves
        // more strongly than the hairline dividers.
        if (columns == 8) {
            Paint limitLine = new Paint();
            limitLine.setStyle(Paint.Style.FILL_AND_STROKE);
            limitLine.setColor(ContextCompat.getColor(context, R.color.pdf_info_back_inputs));
            limitLine.setStrokeWidth(1);
            canvas.drawLine(text[4] - widths[4] / 2, top + 21, text[4] - widths[4] / 2, y, limitLine);
        }

        return y;
    }

    /**
     * Draws the channel mapping for rows lineFrom to lineTo inclusive. Each of the four groups
     * gets an input and an output column inside a 103-wide cell, after a 103-wide first column
     * holding one label. It returns y + 21 plus 21 per row; if lineTo is below lineFrom, only the
     * header is drawn. buildPdf splits long tables by calling it with rows 0 to 12 and then 13
     * onward.
     */
    private int drawChannelsTable(PdfDocument.Page page, int y, int lineFrom, int lineTo) {
        int[] x = {0, 0, 0, 0, 0, 0, 0, 0, 0};
        int left = 40;
        int right = 555;

        int width = 51;
        // x[0] centers the label in the first column (40 to 143). x[1] to x[8] are 51 apart, so
        // group j uses x[2j+1] for input and x[2j+2] for output; group 0 uses 168 and 219 inside
        // 143 to 246.
        x[0] = 51 + 40;
        x[1] = 168;
        x[2] = x[1] + width;
        x[3] = x[2] + width;
        x[4] = x[3] + width;
        x[5] = x[4] + width;
        x[6] = x[5] + width;
        x[7] = x[6] + width;
        x[8] = x[7] + width;

        Canvas canvas = page.getCanvas();
        RectF background;
        Paint paint = new Paint();

        int y1 = y;

        //Labels background
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(ContextCompat.getColor(context, R.color.pdf_info_back_header));
        // The header fill starts at 143, leaving the first column for the label drawn after the
        // rows.
        background = new RectF(left + 103, y1, right, y1 + 21);
        canvas.drawRect(background, paint);

        canvas.drawLine(left + 103, y1, right, y1, linePaint);

        //Labels
        textPaint.setColor(ContextCompat.getColor(context, R.color.black));
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
        textPaint.setTextSize(10f);
        textPaint.setTextAlign(Paint.Align.CENTER);

        // When the model has DAB and hasAutoEntry(3) holds, the fourth group's header becomes one
        // DAB label centered at 499 instead of an in/out pair. The values loop below still fills
        // all four groups.
        if (DeviceUtils.hasDab(report.reference) && report.deviceConfig.hasAutoEntry(3)) {
            for (int i = 0; i < 3; i++) {
                currentText = context.getResources().getString(R.string.pdf_ch_in);
                canvas.drawText(currentText, x[i * 2 + 1], y1 + 15, textPaint);
                currentText = context.getResources().getString(R.string.pdf_ch_out);
                canvas.drawText(currentText, x[i * 2 + 2], y1 + 15, textPaint);
            }
            currentText = "DAB";
            canvas.drawText(currentText, x[7] + 25, y1 + 15, textPaint);
        } else {
            for (int i = 0; i < 4; i++) {
                currentText = context.getResources().getString(R.string.pdf_ch_in);
                canvas.drawText(currentText, x[i * 2 + 1], y1 + 15, textPaint);
                currentText = context.getResources().getString(R.string.pdf_ch_out);
                canvas.drawText(currentText, x[i * 2 + 2], y1 + 15, textPaint);
            }
        }

        canvas.drawLine(left, y1 + 21, right, y1 + 21, linePaint);

        y1 += 21;
        //Values
        textPaint.setTypeface(Typeface.DEFAULT);
        textPaint.setTextSize(9f);

        for (int i = lineFrom; i <= lineTo; i++) {
            for (int j = 0; j < 4; j++) {
                // A group with fewer entries than row i shows blank cells.
                String in = " ";
                String out = " ";
                if (i < deviceState.groups[j].size()) {
                    in = String.valueOf(((SwitchSetting) deviceState.groups[j].get(i)).lnbType);
                    // A setting with band > 0 covers a span. For example, lnbType 21, position 30
                    // and band 3 give input 21...24 and output 30...33.
                    if (((SwitchSetting) deviceState.groups[j].get(i)).band > 0) {
                        in += "..." + String.valueOf(((SwitchSetting) deviceState.groups[j].get(i)).lnbType + ((SwitchSetting) deviceState.groups[j].get(i)).band);
                    }
                    out = String.valueOf(((SwitchSetting) deviceState.groups[j].get(i)).position);
                    if (((SwitchSetting) deviceState.groups[j].get(i)).band > 0) {
                        out += "..." + String.valueOf(((SwitchSetting) deviceState.groups[j].get(i)).position + ((SwitchSetting) deviceState.groups[j].get(i)).band);
                    }
                }

                // A setting with lnbType 1 replaces both cells with a fixed 5...12 text, centered
                // across the group's two columns at x + 25.
                if (i < deviceState.groups[j].size() && ((SwitchSetting) deviceState.groups[j].get(i)).lnbType == 1) {
                    canvas.drawText("5...12", x[j * 2 + 1] + 25, y1 + 15, textPaint);
                } else {
                    canvas.drawText(in, x[j * 2 + 1], y1 + 15, textPaint);
                    canvas.drawText(out, x[j * 2 + 2], y1 + 15, textPaint);
                }
            }

            // Row lines skip the first column, so that column reads as one merged cell.
            canvas.drawLine(left + 103, y1 + 21, right, y1 + 21, linePaint);

            y1 += 21;
        }

        canvas.drawLine(left, y1, right, y1, linePaint);
        // The label's baseline sits at the middle of the rows' area. For example, 5 rows starting
        // from y 478 put it at 499 + 52 = 551.
        canvas.drawText(context.getResources().getString(R.string.pdf_channels), x[0], y + 21 + (y1 - y - 21) / 2, textPaint);

        // The left edge starts below the header. Dividers at 143, 246, 349, 452 and 555 run from y
        // down through the header, and the last one is the right edge.
        canvas.drawLine(left, y + 21, left, y1, linePaint);
        for (int i = 1; i <= 5; i++) {
            canvas.drawLine(left + 103 * i, y, left + 103 * i, y1, linePaint);
        }

        return y1;
    }

    /**
     * Draws the FM block from 40 to 246 and, on satellite models, a second block from 349 to 555
     * beside it. It returns y + 63 without the satellite block, or y + 105 with it;
     * satelliteHeight predicts these values for buildPdf's space check.
     */
    private int drawOutputTable(PdfDocument.Page page, int y) {
        int[] x = {0, 0, 0, 0, 0};
        int left = 40;
        int right = 555;

        int width = 103;
        x[0] = 51 + 40;
        x[1] = x[0] + width;
        x[2] = x[1] + width;
        x[3] = x[2] + width;
        x[4] = x[3] + width;

        Canvas canvas = page.getCanvas();
        RectF background;
        Paint paint = new Paint();

        int y1 = y;

        //Profile title background
        background = new RectF(left, y1, right - 309, y1 + 21);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(ContextCompat.getColor(context, R.color.pdf_info_back_inputs));
        canvas.drawRect(background, paint);

        //Profile title
        textPaint.setColor(ContextCompat.getColor(context, R.color.white));
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
        textPaint.setTextSize(10f);
        textPaint.setTextAlign(Paint.Align.CENTER);

        currentText = context.getResources().getString(R.string.title_fm);
        // Title centered at 143, the middle of 40 to 246.
        canvas.drawText(currentText, left + 103, y1 + 15, textPaint);

        y1 += 21;
        //Values
        textPaint.setColor(ContextCompat.getColor(context, R.color.black));
        textPaint.setTypeface(Typeface.DEFAULT);
        textPaint.setTextSize(9f);

        currentText = context.getResources().getString(R.string.pdf_fm_on_off);
        canvas.drawText(currentText, x[0], y1 + 15, textPaint);
        currentText = "OFF";
        // enabled equal to 1 reads ON. Any other value reads OFF and replaces the output level
        // with dashes.
        if (deviceState.enabled == 1) {
            currentText = "ON";
        }
        canvas.drawText(currentText, x[1], y1 + 15, textPaint);

        y1 += 21;

        canvas.drawLine(left, y1, right - 309, y1, linePaint);
        currentText = context.getResources().getString(R.string.pdf_output);
        canvas.drawText(currentText, x[0], y1 + 15, textPaint);
        // Output level is limit minus 10 minus minSlot, less another 4 on satellite models. For
        // example, limit 110 and minSlot 5 give 95, or 91 with satellite.
        int output = deviceState.limit - 10 - deviceState.minSlot;
        if (DeviceUtils.hasSatellite(report.reference)) {
            output -= 4;
        }
        if (deviceState.enabled == 1) {
            currentText = String.valueOf(output) + " dB\u00B5V";
        } else {
            currentText = "-- dB\u00B5V";
        }
        canvas.drawText(currentText, x[1], y1 + 15, textPaint);

        y1 += 21;

        canvas.drawLine(left, y1, right - 309, y1, linePaint);
        canvas.drawLine(40, y, 40, y1, linePaint);
        // The divider at 143 separates labels from values and starts below the title.
        canvas.drawLine(143, y + 21, 143, y1, linePaint);
        canvas.drawLine(right - 309, y, right - 309, y1, linePaint);

        if (DeviceUtils.hasSatellite(report.reference)) {
            //Profile title background (same fill as the FM title)
            int y2 = y;
            // The satellite block starts at 349. Its labels use x[3] = 400 and its values x[4] =
            // 503, the centers of its two 103-wide columns.
            int left2 = right - 206;
            background = new RectF(left2, y2, right, y2 + 21);
            canvas.drawRect(background, paint);

            //Profile title
            textPaint.setColor(context.getResources().getColor(R.color.white));
            textPaint.setTypeface(Typeface.DEFAULT_BOLD);
            textPaint.setTextSize(10f);
            textPaint.setTextAlign(Paint.Align.CENTER);

            currentText = context.getResources().getString(R.string.title_fi);
            canvas.drawText(currentText, left2 + 103, y + 15, textPaint);

            y2 += 21;
            //Values
            textPaint.setColor(ContextCompat.getColor(context, R.color.black));
            textPaint.setTypeface(Typeface.DEFAULT);
            textPaint.setTextSize(9f);

            currentText = context.getResources().getString(R.string.pdf_sat_status);
            canvas.drawText(currentText, x[3], y2 + 15, textPaint);
            currentText = "ON";
            // A maxIndex of exactly 31 reads OFF here, and attenuationText and equalizerText also
            // drop their values for it, so the three rows agree.
            if (deviceState.maxIndex == 31) {
                currentText = "OFF";
            }
            canvas.drawText(currentText, x[4], y2 + 15, textPaint);

            // Lines at y + 42, 63, 84 and 105 close four 21-high value rows under the title.
            canvas.drawLine(left2, y + 42, right, y + 42, linePaint);

            currentText = "LNB/MSW";
            canvas.drawText(currentText, x[3], y2 + 21 + 15, textPaint);
            currentText = lnbText();
            canvas.drawText(currentText, x[4], y2 + 21 + 15, textPaint);

            canvas.drawLine(left2, y + 63, right, y + 63, linePaint);

            currentText = context.getResources().getString(R.string.pdf_at);
            canvas.drawText(currentText, x[3], y2 + 42 + 15, textPaint);
            currentText = attenuationText();
            canvas.drawText(currentText, x[4], y2 + 42 + 15, textPaint);

            canvas.drawLine(left2, y + 84, right, y + 84, linePaint);

            currentText = context.getResources().getString(R.string.pdf_eq);
            canvas.drawText(currentText, x[3], y2 + 63 + 15, textPaint);
            currentText = equalizerText();
            canvas.drawText(currentText, x[4], y2 + 63 + 15, textPaint);

            canvas.drawLine(left2, y + 105, right, y + 105, linePaint);
            canvas.drawLine(left2, y, left2, y + 105, linePaint);
            canvas.drawLine(left2 + 103, y + 21, left2 + 103, y + 105, linePaint);
            canvas.drawLine(right, y, right, y + 105, linePaint);

            // The satellite block is the taller one, so its bottom becomes the return value.
            y1 = y + 105;
        }
        return y1;
    }

    /**
     * Paints three footer images at fixed boxes between y 787 and 825. buildPdf treats 787 as the
     * lowest y that content may reach.
     */
    private void drawFooter(PdfDocument.Page page) {
        TextPaint footerPaint = new TextPaint();
        Canvas canvas = page.getCanvas();

        Drawable footerLogos = ContextCompat.getDrawable(context, R.drawable.pdf_footer_logos);
        footerLogos.setBounds(40, 787, 232, 805);
        footerLogos.draw(canvas);
        Drawable footerCorp = ContextCompat.getDrawable(context, R.drawable.pdf_footer_logo_corp);
        footerCorp.setBounds(495, 787, 555, 825);
        footerCorp.draw(canvas);

        Drawable footerText = ContextCompat.getDrawable(context, R.drawable.pdf_footer_texto);
        footerText.setBounds(40, 807, 455, 825);
        footerText.draw(canvas);
    }

    /**
     * Fills the top 110 points across the full page width and places the logo inside. Content on
     * each page starts at y 140, below this band.
     */
    private void drawHeader(PdfDocument.Page page) {
        Canvas canvas = page.getCanvas();
        RectF background;
        Paint paint = new Paint();

        //Header background
        background = new RectF(0, 0, 595, 110);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(ContextCompat.getColor(context, R.color.pdf_info_header_background));
        canvas.drawRect(background, paint);

        Drawable logo = ContextCompat.getDrawable(context, R.drawable.logotipo_negro);
        logo.setBounds(40, 40, 180, 74);
        logo.draw(canvas);
    }

    /**
     * Draws a 110-high box of five label/value rows and returns y + 110. Labels sit at x 60 and
     * values at x 170, with baselines 20 apart. The date and time come from the clock at drawing
     * time, formatted with the default locale and time zone.
     */
    private int drawUserInfo(PdfDocument.Page page, int y, String user, String place, String description) {
        int left = 40;
        int right = 555;

        Calendar now = Calendar.getInstance();
        SimpleDateFormat sdf1 = new SimpleDateFormat("dd/MM/yyyy");
        SimpleDateFormat sdf2 = new SimpleDateFormat("HH:mm");
        String date = sdf1.format(now.getTime()) + "   " + sdf2.format(now.getTime());
        // The reference line joins the model name, the model code and the raw reference number.
        String reference = DeviceUtils.getModelName(report.reference) + " " + DeviceUtils.getModelCode(report.reference) + " - Ref. " + report.reference;

        Canvas canvas = page.getCanvas();
        RectF background;
        Paint paint = new Paint();

        //Profile background
        background = new RectF(left, y, right, y + 110);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(ContextCompat.getColor(context, R.color.pdf_info_back_user));
        canvas.drawRect(background, paint);

        textPaint.setColor(ContextCompat.getColor(context, R.color.black));
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
        textPaint.setTextSize(10f);
        textPaint.setTextAlign(Paint.Align.LEFT);

        currentText = context.getResources().getString(R.string.pdf_user);
        canvas.drawText(currentText, left + 20, y + 20, textPaint);

        currentText = context.getResources().getString(R.string.pdf_place);
        canvas.drawText(currentText, left + 20, y + 40, textPaint);

        currentText = context.getResources().getString(R.string.pdf_date);
        canvas.drawText(currentText, left + 20, y + 60, textPaint);

        currentText = context.getResources().getString(R.string.pdf_description);
        canvas.drawText(currentText, left + 20, y + 80, textPaint);

        currentText = context.getResources().getString(R.string.pdf_reference);
        canvas.drawText(currentText, left + 20, y + 100, textPaint);

        textPaint.setTypeface(Typeface.DEFAULT);

        // drawText does not wrap, so each value stays on a single line.
        canvas.drawText(user, left + 130, y + 20, textPaint);
        canvas.drawText(place, left + 130, y + 40, textPaint);
        canvas.drawText(date, left + 130, y + 60, textPaint);
        canvas.drawText(description, left + 130, y + 80, textPaint);
        canvas.drawText(reference, left + 130, y + 100, textPaint);

        return y + 110;
    }

    /**
     * Draws up to 25 measurements from data, starting at startIndex, as a table fixed at y 180. It
     * has a 30-high header and 22-high rows across six 85-wide columns from 40 to 550. Consecutive
     * channels covered by one switch setting with band > 0 share a merged input cell. A null data
     * draws only the header and the grid.
     */
    private void drawMonitorTable(PdfDocument.Page page, ArrayList<ChannelMeasurement> data, int startIndex) {
        int left = 40;
        int right = 550;
        boolean isInRange = false;
        boolean isStartOfRange = false;
        boolean isEndOfRange = false;
        int dataLength;

        if (data != null) {
            dataLength = data.size() - startIndex;
        } else {
            dataLength = 0;
        }

        // The cap keeps the table bottom at 210 + 25 × 22 = 760, above the footer at 787. For
        // example, 30 entries with startIndex 25 give 5 rows.
        if (dataLength > 25) {
            dataLength = 25;
        }

        int[] x = {0, 0, 0, 0, 0, 0};
        int width = 85;
        // Centers 82, 167 and so on up to 507 sit in the middle of the 85-wide columns that start
        // at 40.
        x[0] = 82;
        x[1] = x[0] + width;
        x[2] = x[1] + width;
        x[3] = x[2] + width;
        x[4] = x[3] + width;
        x[5] = x[4] + width;

        Canvas canvas = page.getCanvas();
        RectF background;
        Paint paint = new Paint();
        int y = 180;

        //Labels background
        background = new RectF(left, y, right, y + 30);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(ContextCompat.getColor(context, R.color.pdf_info_back_header));
        canvas.drawRect(background, paint);

        canvas.drawLine(left, y, right, y, linePaint);
        canvas.drawLine(left, y + 30, right, y + 30, linePaint);

        //Labels
        textPaint.setColor(ContextCompat.getColor(context, R.color.black));
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
        textPaint.setTextSize(10f);
        textPaint.setTextAlign(Paint.Align.CENTER);

        currentText = context.getResources().getString(R.string.pdf_channel);
        canvas.drawText(currentText, x[0], y + 20, textPaint);

        currentText = context.getResources().getString(R.string.pdf_input);
        canvas.drawText(currentText, x[1], y + 20, textPaint);

        currentText = context.getResources().getString(R.string.pdf_status);
        canvas.drawText(currentText, x[2], y + 20, textPaint);

        currentText = context.getResources().getString(R.string.pdf_level) + "   dB\u00B5V";
        canvas.drawText(currentText, x[3], y + 20, textPaint);
        currentText = "CNR   dB";
        canvas.drawText(currentText, x[4], y + 20, textPaint);
        currentText = "CBER (DVB-T )";
        // The last header cell stacks two labels at baselines 12 and 25, because its values are
        // CBER for DVB-T and PER for DVB-T2.
        canvas.drawText(currentText, x[5], y + 12, textPaint);
        currentText = "PER  (DVB-T2)";
        canvas.drawText(currentText, x[5], y + 25, textPaint);

        y += 30;

        //Values
        int startLine = y;
        textPaint.setTextSize(9f);
        textPaint.setTypeface(Typeface.DEFAULT);

        int band;
        int position = 0;

        int type;
        int icon_x_position;

        for (int i = 0; i < dataLength; i++) {
            ChannelMeasurement measurement = data.get(i + startIndex);

            //Channel
            int channel = measurement.channel;
            // groupOf picks which of the four groups holds the channel. That choice gives the
            // Input label number band + 1, and the result must index groups.
            band = deviceState.groupOf(channel);

            // Find the switch range containing this channel; the range flags keep their previous values if none does
            Iterator<SwitchSetting> entries = deviceState.groups[band].iterator();

            // The first setting whose span (position to position + band) contains the channel sets
            // the flags. The row counts as in a range only when band > 0, as its start on the
            // span's first channel, and as its end on the last. A setting with band 0 counts as
            // not in range.
            while (entries.hasNext()) {
                SwitchSetting sw = entries.next();
                position = sw.position;

                if (channel >= position) {
                    if (channel <= position + sw.band) {
                        isInRange = (sw.band > 0);
                        isStartOfRange = (position == channel);
                        isEndOfRange = (channel == (byte) (position + sw.band));
                        break;
                    }
                }
            }

            currentText = "" + channel;
            canvas.drawText(currentText, x[0], y + 15, textPaint);

            // Remembers the top of a range's first row, so the merged input label can be centered
            // once the range's last row is reached.
            if (isInRange && isStartOfRange) {
                startLine = y;
            }

            //Input
            if (!isInRange) {
                currentText = context.getResources().getString(R.string.title_v_uhf) + " " + (band + 1);
                canvas.drawText(currentText, x[1], y + 15, textPaint);
            } else {
                // Inside a range, the label is drawn only on the last row, centered between
                // startLine and that row's bottom, plus 5 for the baseline. For example, rows
                // starting at 210 and 254 give 210 + (276 - 210) / 2 + 5 = 248.
                if (isInRange && isEndOfRange) {
                    currentText = context.getResources().getString(R.string.title_v_uhf) + " " + (band + 1);
                    int yPosition = startLine + ((y + 22) - startLine) / 2 + 5;
                    canvas.drawText(currentText, x[1], yPosition, textPaint);
                }
            }

            int icon_y1;
            int icon_y2;
            int icon_width;
            int icon_height;

            //Locked
            Drawable icon = iconError;
            // A locked measurement shows a 12-high standard icon, 38 wide for standard 1 or 46 for
            // standard 2. Any other standard, or an unlocked state, shows the 14-wide error icon.
            // Bounds are set every row because the same Drawable objects are reused.
            if (measurement.lockState == 1) {
                type = measurement.standard;
                if (type == 1) {
                    icon = iconDvbT;
                    icon_x_position = x[2];
                    icon_y1 = y + 5;
                    icon_y2 = y + 17;
                    icon_width = 38;
                    icon.setBounds(icon_x_position - icon_width / 2, icon_y1, icon_x_position + icon_width / 2, icon_y2);
                } else if (type == 2) {
                    icon = iconDvbT2;
                    icon_x_position = x[2];
                    icon_y1 = y + 5;
                    icon_y2 = y + 17;
                    icon_width = 46;
                    icon.setBounds(icon_x_position - icon_width / 2, icon_y1, icon_x_position + icon_width / 2, icon_y2);
                } else {
                    icon = iconError;
                    icon_x_position = x[2];
                    icon_y1 = y + 5;
                    icon_y2 = y + 17 + 2;
                    icon_width = 14;
                    icon.setBounds(icon_x_position - icon_width / 2, icon_y1, icon_x_position + icon_width / 2, icon_y2);
                }
            } else {
                icon = iconError;
                icon_x_position = x[2];
                icon_y1 = y + 5;
                icon_y2 = y + 17 + 2;
                icon_width = 14;
                icon.setBounds(icon_x_position - icon_width / 2, icon_y1, icon_x_position + icon_width / 2, icon_y2);
            }
            icon.draw(canvas);

            //Level
            if (measurement.lockState == 1) {
                // Levels below 85 print as < 85. Otherwise satellite models show the level minus
                // 4, the same offset used for the output level.
                if (measurement.level < 85) {
                    currentText = "< 85";
                } else {
                    if (DeviceUtils.hasSatellite(report.reference)) {
                        currentText = String.valueOf(measurement.level - 4);
                    } else {
                        currentText = String.valueOf(measurement.level);
                    }
                }
            } else {
                currentText = "--";
            }
            canvas.drawText(currentText, x[3], y + 15, textPaint);

            //CNR
            Drawable iconCNR = null;
            if (measurement.lockState == 1) {
                // cnrRaw is read as quarters: the integer part is raw / 4 and the decimal digit is
                // the remainder times 2.5, truncated to 0, 2, 5 or 7. For example, 93 gives 23.2.
                // The icon uses the integer part only: below 22 is error, 22 to 24 is warning, and
                // 25 or more is OK.
                int cnr_int = (measurement.cnrRaw / 4);
                int cnr_dec = (measurement.cnrRaw % 4) * 25 / 10;
                currentText = "  " + cnr_int + "." + cnr_dec;

                //CNR ICON
                if (cnr_int < 22) {
                    iconCNR = iconError;
                } else if (cnr_int < 25) {
                    iconCNR = iconWarning;
                } else {
                    iconCNR = iconOk;
                }
            } else {
                currentText = "--";
            }
            canvas.drawText(currentText, x[4] - 10, y + 15, textPaint);

            if (iconCNR != null) {
                icon_x_position = x[4] + 20;
                icon_y1 = y + 5;
                icon_width = 14;
                icon_height = 14;
                iconCNR.setBounds(icon_x_position, icon_y1, icon_x_position + icon_width, icon_y1 + icon_height);
                iconCNR.draw(canvas);
            }

            //CBER
            Drawable iconBER = null;
            if (measurement.lockState == 1) {
                type = measurement.standard;
                if (type == 1) { //DVB-T
                    // The mantissa's two digits print as d.d, so mantissa 23 with exponent 5 gives
                    // 2.3E-5. Exponent 0 prints --E--, and mantissa 0 with exponent 6 prints
                    // <1.0E-6.
                    if (measurement.cberExponent == 0)
                        currentText = "--E--";
                    else if ((measurement.cberMantissa == 0) && (measurement.cberExponent == 6))
                        currentText = "<1.0E-6";
                    else
                        currentText = measurement.cberMantissa / 10 + "." + measurement.cberMantissa % 10
                                + "E-" + measurement.cberExponent;

                    //CBER ICON
                    if (measurement.cberExponent < 5) {
                        // Icon by exponent: 5 or more is OK. Exponent 4 is OK up to mantissa 50
                        // and warning above it. Exponent 3 is warning below 50 and error from 50
                        // up. Below 3, including 0, is error. For example, 3.2E-4 is OK, 6.0E-4 is
                        // warning and 5.0E-3 is error.
                        if ((measurement.cberExponent == 4) && (measurement.cberMantissa <= 50))
                            iconBER = iconOk;
                        else if (((measurement.cberExponent == 3) && (measurement.cberMantissa >= 50)) || (measurement.cberExponent < 3)) {
                            iconBER = iconError;
                        } else
                            iconBER = iconWarning;
                    } else {
                        iconBER = iconOk;
                    }
                } else if (type == 2) { //DVB-T2
                    // Same text format and icon thresholds as CBER, except that mantissa 0 with
                    // exponent 5 prints <1.0E-5.
                    if (measurement.perExponent == 0) {
                        currentText = "--E--";
                    } else if ((measurement.perMantissa == 0) && (measurement.perExponent == 5)) {
                        currentText = "<1.0E-5";
                    } else
                        currentText = measurement.perMantissa / 10 + "." + measurement.perMantissa % 10
                                + "E-" + measurement.perExponent;

                    //PER ICON
                    if (measurement.perExponent < 5) {
                        if ((measurement.perExponent == 4) && (measurement.perMantissa <= 50))
                            iconBER = iconOk;
                        else if (((measurement.perExponent == 3) && (measurement.perMantissa >= 50)) || (measurement.perExponent < 3)) {
                            iconBER = iconError;
                        } else
                            iconBER = iconWarning;
                    } else {
                        iconBER = iconOk;
                    }
                } else {
                    // A locked measurement with another standard gets dashes and no icon.
                    currentText = "--";
                }
            } else {
                currentText = "--";
            }
            canvas.drawText(currentText, x[5] - 10, y + 15, textPaint);

            if (iconBER != null) {
                icon_x_position = x[5] + 20;
                icon_y1 = y + 5;
                icon_width = 14;
                icon_height = 14;
                iconBER.setBounds(icon_x_position, icon_y1, icon_x_position + icon_width, icon_y1 + icon_height);
                iconBER.draw(canvas);
            }

            y += 22;

            // Inside a range, every row except the last leaves out the input column (125 to 210,
            // where right - 340 is 210) from its separator, so that cell stays merged.
            if (isInRange) {
                if (isEndOfRange == true) {
                    canvas.drawLine(left, y, right, y, linePaint);
                } else {
                    canvas.drawLine(left, y, left + 85, y, linePaint);
                    canvas.drawLine(right - 340, y, right, y, linePaint);
                }
            } else {
                canvas.drawLine(left, y, right, y, linePaint);
            }
        }
        // Vertical lines at 40 + 85m, for m from 0 to 6, run from 180 to the table bottom at 210
        // plus 22 per row.
        canvas.drawLine(left, y, right, y, linePaint);
        for (int m = 0; m <= 6; m++) {
            canvas.drawLine(left + width * m, 180, left + width * m, 210 + dataLength * 22, linePaint);
        }
    }

    /**
     * Draws two untitled rows and returns y + 42. The EQ row shows minSlot in dB, and the output
     * row shows limit, less 4 on satellite models. For example, limit 110 shows 110, or 106 with
     * satellite.
     */
    private int drawEqualizerTable(PdfDocument.Page page, int y) {
        int[] x = {0, 0};
        int left = 40;
        int right = 555;

        x[0] = 51 + 40;
        x[1] = right - 206;

        int groupDBs = deviceState.limit;
        if (DeviceUtils.hasSatellite(report.reference)) {
            groupDBs -= 4;
        }

        //Values
        textPaint.setColor(ContextCompat.getColor(context, R.color.black));
        textPaint.setTypeface(Typeface.DEFAULT);
        textPaint.setTextSize(9f);
        textPaint.setTextAlign(Paint.Align.CENTER);

        int y1 = y;
        Canvas canvas = page.getCanvas();

        canvas.drawLine(left, y1, right, y1, linePaint);

        currentText = context.getResources().getString(R.string.pdf_eq);
        canvas.drawText(currentText, x[0], y1 + 15, textPaint);
        currentText = String.valueOf(deviceState.minSlot) + " dB";
        canvas.drawText(currentText, x[1], y1 + 15, textPaint);

        y1 += 21;

        canvas.drawLine(left, y1, right, y1, linePaint);

        currentText = context.getResources().getString(R.string.pdf_output);
        canvas.drawText(currentText, x[0], y1 + 15, textPaint);
        currentText = String.valueOf(groupDBs) + " dB\u00B5V";
        canvas.drawText(currentText, x[1], y1 + 15, textPaint);

        y1 += 21;

        canvas.drawLine(left, y1, right, y1, linePaint);
        canvas.drawLine(left, y, left, y1, linePaint);
        // The divider at 143 separates labels from values.
        canvas.drawLine(143, y, 143, y1, linePaint);
        canvas.drawLine(right, y, right, y1, linePaint);

        return y1;
    }

    /**
     * Draws a full-width title bar, a 10-point gap, a header naming the four inputs and one DC row
     * filled from dcModeText. It returns y + 73, the bottom of the DC row.
     */
    private int drawVhfUhfTable(PdfDocument.Page page, int y) {
        int[] x = {0, 0, 0, 0, 0, 0};
        int left = 40;
        int right = 555;
        // center is 297, midway between 40 and 555.
        int center = left + (right - left) / 2;

        int width = 103;
        x[0] = 51 + 40;
        x[1] = x[0] + width;
        x[2] = x[1] + width;
        x[3] = x[2] + width;
        x[4] = x[3] + width;

        Canvas canvas = page.getCanvas();
        RectF background;
        Paint paint = new Paint();

        //Title background
        background = new RectF(left, y, right, y + 21);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(ContextCompat.getColor(context, R.color.pdf_info_back_inputs));
        canvas.drawRect(background, paint);

        //Title
        textPaint.setColor(ContextCompat.getColor(context, R.color.white));
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
        textPaint.setTextSize(10f);
        textPaint.setTextAlign(Paint.Align.CENTER);
        currentText = context.getResources().getString(R.string.title_vhf_uhf);
        canvas.drawText(currentText, center, y + 15, textPaint);

        //Series background
        int yTemp = y + 21 + 10;
        background = new RectF(left + 103, yTemp, right, yTemp + 21);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(ContextCompat.getColor(context, R.color.pdf_info_back_header));
        canvas.drawRect(background, paint);

        canvas.drawLine(left + 103, yTemp, right, yTemp, linePaint);

        //Series
        textPaint.setColor(ContextCompat.getColor(context, R.color.black));
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
        textPaint.setTextSize(10f);
        textPaint.setTextAlign(Paint.Align.CENTER);

        currentText = context.getResources().getString(R.string.title_v_uhf1);
        canvas.drawText(currentText, x[1], yTemp + 15, textPaint);

        currentText = context.getResources().getString(R.string.title_v_uhf2);
        canvas.drawText(currentText, x[2], yTemp + 15, textPaint);

        currentText = context.getResources().getString(R.string.title_v_uhf3);
        canvas.drawText(currentText, x[3], yTemp + 15, textPaint);
        // On DAB models the fourth input's header adds / DAB.
        if (DeviceUtils.hasDab(report.reference) == true) {
            currentText = context.getResources().getString(R.string.title_v_uhf4) + " / DAB";
        } else {
            currentText = context.getResources().getString(R.string.title_v_uhf4);
        }
        canvas.drawText(currentText, x[4], yTemp + 15, textPaint);

        canvas.drawLine(left, yTemp + 21, right, yTemp + 21, linePaint);

        yTemp += 21;

        //Values
        textPaint.setTypeface(Typeface.DEFAULT);
        textPaint.setTextSize(9f);

        currentText = "DC";
        canvas.drawText(currentText, x[0], yTemp + 15, textPaint);
        currentText = dcModeText(0);
        canvas.drawText(currentText, x[1], yTemp + 15, textPaint);
        currentText = dcModeText(1);
        canvas.drawText(currentText, x[2], yTemp + 15, textPaint);
        currentText = dcModeText(2);
        canvas.drawText(currentText, x[3], yTemp + 15, textPaint);
        currentText = dcModeText(3);
        canvas.drawText(currentText, x[4], yTemp + 15, textPaint);

        yTemp += 21;

        canvas.drawLine(left, yTemp, right, yTemp, linePaint);

        // The left edge starts only at the DC row, because the header row leaves the first column
        // empty. Dividers from 143 to 555 start at the header's top.
        canvas.drawLine(left, y + 21 + 10 + 21, left, yTemp, linePaint);
        for (int m = 1; m <= 5; m++) {
            canvas.drawLine(left + width * m, y + 21 + 10, left + width * m, yTemp, linePaint);
        }

        return y + 21 + 10 + 21 + 21;
    }

    /**
     * Maps inputModes[index] for index 0 to 3: 0 is AUTO, 1 is ON, and any other value is OFF.
     */
    private String dcModeText(int index) {
        String dcModeText = "";

        int dcMode = deviceState.inputModes[index];

        switch (dcMode) {
            case 0:
                dcModeText = "AUTO";
                break;
            case 1:
                dcModeText = "ON";
                break;
            default:
                dcModeText = "OFF";
                break;
        }

        return dcModeText;
    }

    /**
     * Picks the LNB label from slot. Values 1 to 5 select their own strings, and any other value
     * keeps the remote label.
     */
    private String lnbText() {
        String lnbText = context.getResources().getString(R.string.text_lnb_remote);

        switch (deviceState.slot) {
            case 1:
                lnbText = context.getResources().getString(R.string.text_lnb_VL);
                break;
            case 2:
                lnbText = context.getResources().getString(R.string.text_lnb_VH);
                break;
            case 3:
                lnbText = context.getResources().getString(R.string.text_lnb_HL);
                break;
            case 4:
                lnbText = context.getResources().getString(R.string.text_lnb_HH);
                break;
            case 5:
                lnbText = context.getResources().getString(R.string.text_lnb_dcss);
                break;
        }

        return lnbText;
    }

    /**
     * Starts a 595 by 842 point page (A4 in PDF points) numbered from pageNumber. The caller must
     * draw on it and pass it to document.finishPage before calling again, because PdfDocument
     * allows only one open page at a time.
     */
    private PdfDocument.Page newPage() {
        PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(595, 842, pageNumber).create();
        PdfDocument.Page page = document.startPage(pageInfo);

        pageNumber++;

        return page;
    }

    /**
     * maxIndex below 31 is printed in dB, and 31 or more prints --.
     */
    private String attenuationText() {
        String at = "--";

        if (deviceState.maxIndex < 31) {
            at = String.valueOf(deviceState.maxIndex) + " dB";
        }

        return at;
    }

    /**
     * Shows offset in dB, unless maxIndex is exactly 31, in which case it prints blanks.
     */
    private String equalizerText() {
        String eq = String.valueOf(deviceState.offset) + " dB";

        if (deviceState.maxIndex == 31) {
            eq = "  ";
        }

        return eq;
    }

    /**
     * Predicts drawInputsTable's height: 42 header points plus 21 per row, with at most 16 rows.
     * For example, 8 entries give 10 × 21 = 210, and 16 or more give 18 × 21 = 378, the same as 42
     * + 16 × 21.
     */
    private int monitorHeight() {
        int dataCount = deviceState.table.limit;

        if (dataCount > 15) {
            dataCount = 18;
        } else {
            dataCount += 2;
        }

        return dataCount * 21;
    }

    /**
     * Predicts drawOutputTable's height: 63 for the FM block alone, or 105 when the satellite
     * block is drawn.
     */
    private int satelliteHeight() {
        int satelliteHeight = 63;

        if (DeviceUtils.hasSatellite(report.reference)) {
            satelliteHeight += 21 * 2;
        }

        return satelliteHeight;
    }

    /**
     * Returns the largest size among the four groups, which is the number of rows
     * drawChannelsTable needs; it is 0 when all groups are empty.
     */
    private int maxChannelCount() {
        int group1 = deviceState.groups[0].size();
        int group2 = deviceState.groups[1].size();
        int group3 = deviceState.groups[2].size();
        int group4 = deviceState.groups[3].size();
        int max = 0;

        if (group1 > max)
            max = group1;
        if (group2 > max)
            max = group2;
        if (group3 > max)
            max = group3;
        if (group4 > max)
            max = group4;

        return max;
    }

    /**
     * Lays out all pages in order. Page 1 holds user info, the VHF/UHF table and as many of the
     * channels, equalizer and output tables as fit above innerBottom. A second page takes whatever
     * did not fit. When slot is 5, the inputs table goes on page 2 if space remains, or else on
     * its own page. One or two monitor pages follow. Each table's top comes from the previous
     * table's return value.
     */
    public void buildPdf(String user, String place, String description, ArrayList<ChannelMeasurement> monitor) {
        boolean secondPageFilled = false;
        // The lowest y that content may reach, matching the top of the footer images.
        int innerBottom = 787;

        //FIRST PAGE
        int y = 0;

        currentPage = newPage();
        drawHeader(currentPage);

        Canvas canvas = currentPage.getCanvas();
        int achieveWidth = 140;
        // Centers the 140-wide product image: 297 - 70 = 227.
        int x = 595 / 2 - achieveWidth / 2;
        y = 140;
        Drawable avant = ContextCompat.getDrawable(context, R.drawable.pdf_avant12);
        avant.setBounds(x, y, x + achieveWidth, y + 42);
        avant.draw(canvas);

        y += 75;
        // The user info box spans y 215 to 325, and the configuration heading follows at 365.
        y = drawUserInfo(currentPage, y, user, place, description);

        y += 40;
        currentText = context.getResources().getString(R.string.pdf_configuration);
        textPaint.setColor(ContextCompat.getColor(context, R.color.orange_elralor));
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
        textPaint.getTextBounds(currentText, 0, currentText.length(), textBounds);
        textPaint.setTextSize(11f);
        canvas.drawText(currentText, 40, y, textPaint);

        y += 25;
        // The VHF/UHF table spans 390 to 463, so the channels table starts at 478.
        y = drawVhfUhfTable(currentPage, y);

        y += 15;
        int maxChannels = maxChannelCount();
        boolean channels = false;
        boolean output = false;
        boolean impulse = false;

        // Up to 13 channel rows fit on page 1 (478 + 21 + 13 × 21 = 772). For example, with 5
        // channels the table ends at 604 and the equalizer at 646. The remaining 787 - 646 = 141
        // beats the 103 needed by the 63-high output table, but not the 145 needed by the
        // satellite version.
        if (maxChannels <= 13) {
            y = drawChannelsTable(currentPage, y, 0, maxChannels - 1);
            channels = true;
            if ((innerBottom - y) > 21 * 2) {
                y = drawEqualizerTable(currentPage, y);
                impulse = true;
            }
            if ((innerBottom - y) > satelliteHeight() + 40) {
                y += 30;
                y = drawOutputTable(currentPage, y);
                output = true;
            }
        } else {
            // With more than 13 rows, only rows 0 to 12 go on page 1 and channels stays false, so
            // page 2 continues from row 13. The equalizer and output tables are then left for page
            // 2 as well.
            drawChannelsTable(currentPage, y, 0, 12);
        }

        drawFooter(currentPage);
        document.finishPage(currentPage);


        //SECOND PAGE
        if ((!channels) || (!impulse) || (!output)) {
            currentPage = newPage();
            drawHeader(currentPage);
            y = 140;

            if (!channels) {
                y = drawChannelsTable(currentPage, y, 13, maxChannels - 1);
            }

            if (!impulse) {
                y = drawEqualizerTable(currentPage, y);
            }

            if (!output) {
                y += 30;
                y = drawOutputTable(currentPage, y);
            }

            // With slot 5, the inputs table is added here only if its predicted height plus 40
            // fits below y. For example, 16 or more entries need y below 787 - 418 = 369.
            if ((deviceState.slot == 5) && ((innerBottom - y) > monitorHeight() + 40)) {
                y += 30;
                y = drawInputsTable(currentPage, y);
                secondPageFilled = true;
            }

            drawFooter(currentPage);
            document.finishPage(currentPage);
        }


        //INPUTS PAGE
        if (!secondPageFilled) {
            if (deviceState.slot == 5) {
                currentPage = newPage();
                drawHeader(currentPage);
                y = 140;
                drawInputsTable(currentPage, y);
                drawFooter(currentPage);
                document.finishPage(currentPage);
            }
        }


        //MONITOR PAGES
        int lastChannelIndex = 25;

        currentPage = newPage();
        drawHeader(currentPage);
        canvas = currentPage.getCanvas();
        // The new TextPaint and Rect restore default text settings, such as left alignment for the
        // heading. drawMonitorTable then sets its own style.
        textBounds = new Rect();
        textPaint = new TextPaint();
        y = 140;

        y += 10;
        currentText = context.getResources().getString(R.string.pdf_monitor);
        textPaint.setColor(ContextCompat.getColor(context, R.color.orange_elralor));
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
        textPaint.getTextBounds(currentText, 0, currentText.length(), textBounds);
        textPaint.setTextSize(11f);
        canvas.drawText(currentText, 40, y, textPaint);

        // drawMonitorTable places its table at a fixed y of 180, just below this heading at 150.
        drawMonitorTable(currentPage, monitor, 0);
        drawFooter(currentPage);
        document.finishPage(currentPage);

        // monitor must not be null here, since its size is read. With more than 25 entries, one
        // more page shows up to 25 entries from index 25, without the heading.
        if (monitor.size() > lastChannelIndex) {
            lastChannelIndex += 25;
            currentPage = newPage();
            drawHeader(currentPage);
            drawMonitorTable(currentPage, monitor, lastChannelIndex - 25);
            drawFooter(currentPage);
            document.finishPage(currentPage);
        }
    }

    /**
     * Opens the Uri through the ContentResolver, writes the document, and returns false if opening
     * or writing throws any exception. try-with-resources closes the stream, and the finally block
     * closes the document in every case, so each builder can be saved only once.
     */
    public boolean saveTo(Uri path) {
        boolean saving = true;
        try (OutputStream stream = context.getContentResolver().openOutputStream(path)) {
            document.writeTo(stream);
        } catch (Exception e) {
            saving = false;
        } finally {
            document.close();
        }

        return saving;
    }
}
