/*
 * Draws a configuration and monitoring report for a device read through a UsbDevicePoller as A4
 * portrait PDF pages (595 by 842 points), then writes it to a content Uri. buildReport draws two
 * or three pages. For each page it calls newPage, drawHeader, some section methods and drawFooter,
 * then finishes the page before starting the next. The section methods share the mutable text,
 * textPaint and linePaint fields, so each sets its own paint attributes before drawing. Most of
 * them return the y coordinate just below what they drew, so the caller can stack sections. The
 * expected order of calls is the constructor, buildReport once, then saveTo once, since saving
 * closes the document.
 */
package com.elralor.asuite.avant9;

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

import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import app.ui.ReferenceCatalog;

/**
 * Lays out every element at fixed PDF point coordinates, with a left margin of 40 and a right edge
 * of 555, so the content spans 515 points of the 595-point page width.
 */
public class ReportBuilder {

    private Context context;
    private UsbDevicePoller poller;
    /**
     * Read once from poller.config in the constructor; the drawing code reads both this field and
     * poller.config, which refer to the same object unless the poller's field is reassigned later.
     */
    private DeviceConfig config;
    private PdfDocument document;
    /**
     * Holds the page being drawn between newPage and document.finishPage.
     */
    private PdfDocument.Page currentPage;

    /**
     * Starts at 1; newPage passes it to the PageInfo and then increments it, so pages are numbered
     * in creation order.
     */
    private int pageNumber = 1;
    /**
     * Scratch string shared by all draw methods; each assignment overwrites the previous one, so
     * its value is only meaningful right after it is set.
     */
    private String text;
    /**
     * Shared by the section methods, which set colour, typeface, size and alignment before
     * drawing; buildReport replaces it with a fresh TextPaint for the second page.
     */
    private TextPaint textPaint;
    private Rect textBounds;
    /**
     * Used for every rule and grid line in the tables; its stroke width is left at the Paint
     * default.
     */
    private Paint linePaint;

    /**
     * Loaded once and reused for every row of the monitor table; setBounds changes the shared
     * drawable, so bounds are set immediately before each draw.
     */
    Drawable iconOk;
    Drawable iconWarning;
    Drawable iconError;
    Drawable iconDvbT;
    Drawable iconDvbT2;

    /**
     * Requires the poller to already hold its config, because the constructor copies that
     * reference; it creates the empty PdfDocument that every later page is added to.
     */
    public ReportBuilder(Context context, UsbDevicePoller usbDevicePoller) {

        this.context = context;
        this.poller = usbDevicePoller;
        this.config = poller.config;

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
        linePaint.setColor(ContextCompat.getColor(context, R.color.pdf_info_back_inputs));

    }

    /**
     * Draws a five-row table at top y ibl: a header over ten slot columns F1 to F10, start and end
     * channel rows, and full-width EQ and output rows. Returns the y below the table.
     */
    private int drawChannelLevels(PdfDocument.Page page, int ibl) {

        int[] columnOffset = new int[11];

        // Centre of the label column that runs from x 40 to 165 (102 is roughly its midpoint).
        columnOffset[0] = 40 + (60 + 2);

        for (int npos = 0; npos < 10; npos++) {
            // Slot columns are 39 points wide starting at x 165, and each entry is the column
            // centre: F1 gives 165 + 0 + 19 = 184, and F10 gives 165 + 351 + 19 = 535. Ten columns
            // end at 165 + 390 = 555.
            columnOffset[npos + 1] = 165 + (npos * 39) + 19;
        }

        // Obtenemos el canvas para dibujar en la páginas
        Canvas canvas = page.getCanvas();
        Paint paint = new Paint();

        // Linea 1 - F1 a F10
        RectF rect = new RectF(165, ibl, 555, ibl+21);
        // The header band covers only the slot columns, leaving the label cell above the start row
        // empty.
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(ContextCompat.getColor(context, R.color.pdf_info_back_header));
        canvas.drawRect(rect, paint);

        // This top rule also covers only x 165 to 555, matching the header band.
        canvas.drawLine(165, ibl, 555, ibl, linePaint );

        textPaint.setColor(ContextCompat.getColor(context, R.color.black));
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
        textPaint.setTextSize(10);
        textPaint.setTextAlign(Paint.Align.CENTER);

        for (int nfix=1 ;nfix<11 ;nfix++) {
            text = "F" + nfix;
            canvas.drawText(text, columnOffset[nfix], ibl + 15, textPaint);
        }

        // Linea 2 - Inicio
        canvas.drawLine(40, ibl+21, 555, ibl+21, linePaint );

        textPaint.setTypeface(Typeface.DEFAULT);
        textPaint.setTextSize(9);
        text = context.getResources().getString(R.string.pdf_ch_ini);

        canvas.drawText(text, columnOffset[0], ibl + (21 + 15), textPaint);

        for (int nfix=0 ;nfix<10; nfix++) {
            byte lower = poller.config.slots[nfix].lower;
            // A start channel of 0 marks an unused slot and leaves the cell blank.
            if (lower != 0) {
                text = String.valueOf(lower);
            } else {
                text = " ";
            }
            canvas.drawText(text, columnOffset[nfix + 1], ibl + (21 + 15), textPaint);
        }

        // Linea 3 - Final
        canvas.drawLine(40, ibl+42, 555, ibl+42, linePaint );

        text = context.getResources().getString(R.string.pdf_ch_fin);

        canvas.drawText(text, columnOffset[0], ibl + (42 + 15), textPaint);
        for (int nfix=0 ;nfix<10;nfix++) {
            byte lower = poller.config.slots[nfix].lower;
            byte upper = poller.config.slots[nfix].upper;
            // The end channel is shown only when it is non-zero and differs from the start. For
            // example, start 21 and end 21 leaves the cell blank, while start 21 and end 24 prints
            // 24.
            if (upper != 0 && upper != lower) {
                text = String.valueOf(upper);
            } else {
                text = " ";
            }
            canvas.drawText(text, columnOffset[nfix + 1], ibl + (42 + 15), textPaint);
        }

        canvas.drawLine(40, ibl+63, 555, ibl+63, linePaint );

        text = context.getResources().getString(R.string.pdf_eq);

        canvas.drawText(text, columnOffset[0], ibl + (63 + 15), textPaint);

        // The EQ and output rows have no slot dividers (see the inner vertical lines below), so
        // their value is centred at a fixed x of 320 across the merged cell.
        text = String.valueOf(config.trimValue) + " dB";
        canvas.drawText(text, 320, ibl + (63 + 15), textPaint);

        canvas.drawLine(40, ibl+84, 555, ibl+84, linePaint );

        text = context.getResources().getString(R.string.pdf_output);

        canvas.drawText(text, columnOffset[0], ibl + (84 + 15), textPaint);

        int baseValue = config.baseValue;
        // Satellite references lower the reported output by 4 dB. For example, a baseValue of 110
        // prints "106 dBµV".
        if (ReferenceCatalog.hasSatellite(poller.reference)) baseValue -= 4;

        text = String.valueOf(baseValue) + " dB\u00B5V";
        canvas.drawText(text, 320, ibl + (84 + 15), textPaint);

        canvas.drawLine(40, ibl+84+21, 555, ibl+84+21, linePaint );

        // Líneas verticales
        canvas.drawLine(40, ibl+21, 40, ibl + (42+63), linePaint );
        // Runs the full table height of 105 points.
        canvas.drawLine(165, ibl, 165, ibl + (42+63), linePaint );

        // The inner dividers stop at ibl + 63, after the end-channel row, so the EQ and output
        // rows stay as single cells.
        for (int nfix=1; nfix<10; nfix++) {
            canvas.drawLine(165 + (nfix * 39), ibl, 165 + (nfix * 39), ibl + (21+42), linePaint );
        }

        canvas.drawLine(555, ibl, 555, ibl + (42+63), linePaint );

        // Five rows of 21 points each.
        return (ibl + 105);
    }

    /**
     * Draws a three-row box of width size at x baseLeft: a title, an ON/OFF state and an output
     * level. Returns ibl + 63.
     */
    private int drawFmBlock(PdfDocument.Page page, int baseLeft, int ibl, int size) {

        // Obtenemos el canvas para dibujar en la páginas
        Canvas canvas = page.getCanvas();
        Paint paint = new Paint();

        // Rectángulo de Fondo
        RectF rect = new RectF(baseLeft, ibl, baseLeft + size, ibl+21);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(ContextCompat.getColor(context, R.color.pdf_info_back_inputs));
        canvas.drawRect(rect, paint);

        // Línea 1
        textPaint.setColor(ContextCompat.getColor(context, R.color.white));
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
        textPaint.setTextSize(10);
        textPaint.setTextAlign(Paint.Align.CENTER);
        text = context.getResources().getString(R.string.title_fm);
        canvas.drawText(text, baseLeft + (size/2), ibl + 15, textPaint);

        canvas.drawLine(baseLeft,ibl+21,baseLeft+size,ibl+21,linePaint);

        // Línea 2
        textPaint.setColor(ContextCompat.getColor(context, R.color.black));
        textPaint.setTypeface(Typeface.DEFAULT);
        textPaint.setTextSize(9);
        textPaint.setTextAlign(Paint.Align.CENTER);
        text = "OFF";
        // A config.polarity of 1 is reported as ON; any other value is reported as OFF.
        if (config.polarity == 1) text = "ON";
        canvas.drawText(text, baseLeft + (size/2), ibl + (21 + 15), textPaint);

        canvas.drawLine(baseLeft,ibl+21+21,baseLeft+size,ibl+21+21,linePaint);

        // Línea 3
        int baseValue = config.baseValue;
        // The level is baseValue minus 10 minus trimValue, with 4 more subtracted for satellite
        // references. For example, 110 - 10 - 5 - 4 = 91 dBµV.
        int dB = baseValue - 10 - config.trimValue;
        if (ReferenceCatalog.hasSatellite(poller.reference)) dB -= 4;

        // A level is printed only when the state is ON; otherwise a dashed placeholder is shown.
        if (config.polarity == 1) {
            text = String.valueOf(dB) + " dB\u00B5V";
        } else {
            text = "-- dB\u00B5V";
        }
        canvas.drawText(text, baseLeft + (size/2), ibl + (21 + 15) + 21, textPaint);

        canvas.drawLine(baseLeft,ibl+21+21+21,baseLeft+size,ibl+21+21+21,linePaint);

        // Líneas verticales
        canvas.drawLine(baseLeft, ibl, baseLeft, ibl+21+21+21, linePaint);

        canvas.drawLine(baseLeft+size, ibl, baseLeft+size, ibl+21+21+21, linePaint);

        return (ibl + 21 + 21 + 21);
    }

    /**
     * Places three footer images at fixed bounds between y 787 and 825, near the bottom of the
     * 842-point page; each drawable is scaled to its bounds.
     */
    private void drawFooter(PdfDocument.Page page) {

        TextPaint textPaint = new TextPaint();
        // Obtenemos el canvas para dibujar en la páginas
        Canvas canvas = page.getCanvas();

        // Logos
        Drawable image = ContextCompat.getDrawable(context, R.drawable.pdf_footer_logos);
        // Both the logos and the text strip start at x 40; the text strip sits under the logos
        // from y 807.
        image.setBounds(40, 787, 232, 805);
        image.draw(canvas);

        // Logo corporativo
        image = ContextCompat.getDrawable(context, R.drawable.pdf_footer_logo_corp);
        image.setBounds(495, 787, 555, 825);
        image.draw(canvas);

        // Texto
        image = ContextCompat.getDrawable(context, R.drawable.pdf_footer_texto);
        image.setBounds(40, 807, 455, 825);
        image.draw(canvas);

    }

    /**
     * Fills a band across the full page width from y 0 to 110 and draws the logo inside it.
     * Content on later parts of each page starts below y 110.
     */
    private void drawHeader(PdfDocument.Page page) {

        // Obtenemos el canvas para dibujar en la páginas
        Canvas canvas = page.getCanvas();
        Paint paint = new Paint();

        // Rectángulo de Fondo cabecera
        RectF rect = new RectF(0,0, 595, 110);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(ContextCompat.getColor(context, R.color.pdf_info_header_background));
        canvas.drawRect(rect, paint);

        // Logotipo
        Drawable image = ContextCompat.getDrawable(context, R.drawable.logotipo_negro);
        image.setBounds(40, 40, 180, 74);
        image.draw(canvas);

    }

    /**
     * Draws a 110-point box with five label/value rows spaced 20 points apart, with labels at x 60
     * and values at x 170. Returns ibl + 110.
     */
    private int drawUserInfo(PdfDocument.Page page, int ibl, String user, String place, String desc) {

        String date;
        String track;

        // Fecha y hora formateadas
        Calendar calendar = Calendar.getInstance();

        // Uses the device's default locale and time zone, giving "dd/MM/yyyy", three spaces, then
        // "HH:mm" of the moment the report is built.
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
        date = dateFormat.format(calendar.getTime());

        dateFormat = new SimpleDateFormat("HH:mm");
        date += "   " + dateFormat.format(calendar.getTime());

        String refName = ReferenceCatalog.nameFor(poller.reference);
        // Combines a fixed model label, the catalog name and the raw reference into one line.
        track = "Avant 9"
                + "  "
                + refName
                + " - Ref. " + poller.reference;

        // Obtenemos el canvas para dibujar en la páginas
        Canvas canvas = page.getCanvas();
        Paint paint = new Paint();

        // Rectángulo de Fondo
        RectF rect = new RectF(40, ibl, 555, (ibl + 110));
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(ContextCompat.getColor(context, R.color.pdf_info_back_user));
        canvas.drawRect(rect, paint);

        // Titulos
        textPaint.setColor(ContextCompat.getColor(context, R.color.black));
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
        textPaint.setTextSize(10);
        textPaint.setTextAlign(Paint.Align.LEFT);
        text = context.getResources().getString(R.string.pdf_user);
        canvas.drawText(text, 60, ibl + 20, textPaint);
        text = context.getResources().getString(R.string.pdf_place);
        canvas.drawText(text, 60, ibl + 40, textPaint);
        text = context.getResources().getString(R.string.pdf_date);
        canvas.drawText(text, 60, ibl + 60, textPaint);
        text = context.getResources().getString(R.string.pdf_description);
        canvas.drawText(text, 60, ibl + 80, textPaint);
        text = context.getResources().getString(R.string.pdf_reference);
        canvas.drawText(text, 60, ibl + 100, textPaint);

        // Valores
        textPaint.setTypeface(Typeface.DEFAULT);
        // Each value is drawn on a single line as given, without wrapping.
        canvas.drawText(user, 170, ibl + 20, textPaint);
        canvas.drawText(place, 170, ibl + 40, textPaint);
        canvas.drawText(date, 170, ibl + 60, textPaint);
        canvas.drawText(desc, 170, ibl + 80, textPaint);
        canvas.drawText(track, 170, ibl + 100, textPaint);

        return (ibl + 110);
    }

    /**
     * Draws the header and up to 25 rows of the monitor table, starting at index start of
     * channels. The list is raw, and each element is cast to FilterBlock.
     */
    private void drawMonitorTable(PdfDocument.Page page, ArrayList channels, int start) {

        int numFilters = 0;
        int[] columnOffset = new int[5];
        Drawable icon;

        // A null list gives no rows. Otherwise the rows are the remaining elements: size 30 with
        // start 25 gives 5 rows, and any count of zero or less draws no rows.
        if (channels != null) numFilters = channels.size() - start;
        // With rows 22 points high starting at y 210, 25 rows end at 210 + 550 = 760, above the
        // footer at y 787.
        if (numFilters > 25) numFilters = 25;

        for (int idx=0; idx<5; idx++) {
            // Five 103-point columns from x 40, and each entry is a centre: 91, 194, 297, 400 and
            // 503. 5 * 103 = 515, so the last column ends at 555.
            columnOffset[idx] = 40 + 51 + (idx * 103);
        }

        // Obtenemos el canvas para dibujar en la páginas
        Canvas canvas = page.getCanvas();
        Paint paint = new Paint();

        // Linea 1 cabecera de la tabla
        RectF rect = new RectF(40, 180, 555, 210);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(ContextCompat.getColor(context, R.color.pdf_info_back_header));
        canvas.drawRect(rect, paint);

        canvas.drawLine(40, 180, 555, 180, linePaint );
        canvas.drawLine(40, 210, 555, 210, linePaint );

        textPaint.setColor(ContextCompat.getColor(context, R.color.black));
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
        textPaint.setTextSize(10);
        textPaint.setTextAlign(Paint.Align.CENTER);

        int row = 210;

        // Columnas de la tabla
        text = context.getResources().getString(R.string.pdf_channel);
        canvas.drawText(text, columnOffset[0], row-10, textPaint);

        text = context.getResources().getString(R.string.pdf_input);
        canvas.drawText(text, columnOffset[1], row-10, textPaint);

        text = context.getResources().getString(R.string.pdf_status);
        // The status heading takes two lines, at 18 and 5 points above the header bottom, while
        // the other headings are centred at 10 above.
        canvas.drawText(text, columnOffset[2], row-18, textPaint);
        text = "TS/MPEG";
        canvas.drawText(text, columnOffset[2], row-5, textPaint);

        text = context.getResources().getString(R.string.pdf_level) + "   " + "dB\u00B5V";
        canvas.drawText(text, columnOffset[3], row-10, textPaint);

        text = "SNR" + "   " + "dB";
        canvas.drawText(text, columnOffset[4], row-10, textPaint);

        // Lista de filtros
        textPaint.setTextSize(9);
        textPaint.setTypeface(Typeface.DEFAULT);

        for (int nfix=0; nfix<numFilters; nfix++) {
            // Throws ClassCastException if an element is not a FilterBlock.
            FilterBlock filter = (FilterBlock) channels.get(nfix + start);
            // Canal
            int val1 = (int) filter.value1;
            text = "" + val1;
            canvas.drawText(text, columnOffset[0], row+15, textPaint);
            // Entrada
            if (filter.value1 < 21) {
                text = context.getResources().getString(R.string.title_vhf);
            } else {
                int pos = poller.config.findSlot(filter.value1);
                int freq = poller.config.computeLevel(pos, poller.reference);
                text = context.getResources().getString(R.string.title_uhf) + " " + freq + " - F" + (pos + 1);
            }
            canvas.drawText(text, columnOffset[1], row+15, textPaint);
            // Estado
            if (filter.value2 == 1) {
                icon = iconOk;
                text = "LOCKED";
            } else {
                icon = iconError;
                text = "UNLOCKED";
            }
            // The status icon is a 14-point square centred on the column.
            icon.setBounds(columnOffset[2]-7, row+5, columnOffset[2]+7, row+19);
            icon.draw(canvas);
            // Nivel
            if (filter.value2 == 1) {
                // Locked levels below 85 are shown as "< 85", so 80 prints "< 85" and 92 prints
                // "92".
                if (filter.value3 < 85) {
                    text = "< 85";
                } else {
                    text = String.valueOf(filter.value3);
                }
            } else {
                text = "--";
            }
            canvas.drawText(text, columnOffset[3], row+15, textPaint);
            // SNR
            if (filter.value2 == 1) {
                // SNR bands: below 22 gets the error icon, 22 to 24 the warning icon, 25 to 31 the
                // OK icon, and 32 or above prints "> 32" with the OK icon. An unlocked row shows
                // "--" with the error icon.
                if (filter.value4 < 22) {
                    text = "  " + filter.value4;
                    icon = iconError;
                } else if (filter.value4 < 25) {
                    text = "  " + filter.value4;
                    icon = iconWarning;
                } else if (filter.value4 < 32) {
                    text = "  " + filter.value4;
                    icon = iconOk;
                } else {
                    text = "> 32";
                    icon = iconOk;
                }
            } else {
                text = "--";
                icon = iconError;
            }
            // The SNR text is shifted 10 points left so that the icon can sit 20 to 34 points
            // right of the column centre.
            canvas.drawText(text, columnOffset[4]-10, row+15, textPaint);
            if (icon != null) {
                icon.setBounds(columnOffset[4]+20, row + 5, columnOffset[4] + 34, row + 19);
                icon.draw(canvas);
            }

            // Advances to the next row and draws that row's bottom rule.
            row += 22;
            canvas.drawLine(40, row, 555, row, linePaint );
        }

        // Líneas verticales
        for (int npos=0; npos<6; npos++) {
            // Six vertical lines, at x 40, 143, 246, 349, 452 and 555, run from the header top to
            // the bottom of the last drawn row.
            canvas.drawLine(40 + (npos*103), 180, 40 + (npos*103), 210 + (numFilters * 22), linePaint);
        }

    }

    /**
     * Draws a four-row box at baseLeft: a title spanning both columns, then label/value rows for
     * LNB type, attenuation and EQ. Returns baseTop + 84.
     */
    private int drawFiBlock(PdfDocument.Page page, int baseLeft, int baseTop, int size) {


        // The columns are centred at one quarter and three quarters of the width. With baseLeft
        // 380 and size 175, that is 380 + 43 = 423 and 380 + 87 + 43 = 510.
        int columnOffset0 = baseLeft + (size / 4);
        int columnOffset2 = baseLeft + (size / 2) + (size / 4);

        // Obtenemos el canvas para dibujar en la páginas
        Canvas canvas = page.getCanvas();
        Paint paint = new Paint();

        // Rectángulo de Fondo
        RectF rect = new RectF(baseLeft, baseTop, baseLeft + size, baseTop+21);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(ContextCompat.getColor(context, R.color.pdf_info_back_inputs));
        canvas.drawRect(rect, paint);

        // Línea 1
        textPaint.setColor(ContextCompat.getColor(context, R.color.white));
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
        textPaint.setTextSize(10);
        textPaint.setTextAlign(Paint.Align.CENTER);
        text = context.getResources().getString(R.string.title_fi);
        canvas.drawText(text, baseLeft + (size/2), baseTop + 15, textPaint);

        canvas.drawLine(baseLeft,baseTop+21,baseLeft+size,baseTop+21,linePaint);

        // Línea 2
        textPaint.setColor(ContextCompat.getColor(context, R.color.black));
        textPaint.setTypeface(Typeface.DEFAULT);
        textPaint.setTextSize(9);
        textPaint.setTextAlign(Paint.Align.CENTER);

        text =  "LNB";
        canvas.drawText(text, columnOffset0, baseTop + (21 + 15), textPaint);

        text =  getLnbTypeText();
        canvas.drawText(text, columnOffset2, baseTop + (21 + 15), textPaint);

        canvas.drawLine(baseLeft,baseTop+21+21,baseLeft+size,baseTop+21+21,linePaint);

        // Línea 3
        text = context.getResources().getString(R.string.pdf_at);
        canvas.drawText(text, columnOffset0, baseTop + (21 + 15) + 21, textPaint);

        text = getLnbLevelText();
        canvas.drawText(text, columnOffset2, baseTop + (21 + 15) + 21, textPaint);

        canvas.drawLine(baseLeft,baseTop+21+21+21,baseLeft+size,baseTop+21+21+21,linePaint);

        // Línea 4
        text = context.getResources().getString(R.string.pdf_eq);
        canvas.drawText(text, columnOffset0, baseTop + (21 + 15) + 21 + 21, textPaint);

        // The EQ value here comes from config.gainStep, not from trimValue as in the UHF table.
        text = String.valueOf(config.gainStep) + " dB";
        canvas.drawText(text, columnOffset2, baseTop + (21 + 15) + 21 + 21, textPaint);

        canvas.drawLine(baseLeft,baseTop + 21 + 21 + 21 + 21,baseLeft+size,baseTop + 21 + 21 + 21 + 21,linePaint);

        // Líneas verticales
        canvas.drawLine(baseLeft, baseTop, baseLeft, baseTop + 21 + 21 + 21 + 21, linePaint);

        // The middle divider starts below the title row, so the title spans the whole box.
        canvas.drawLine(baseLeft + (size/2), baseTop + 21, baseLeft + (size/2), baseTop + 21 + 21 + 21 + 21, linePaint);

        canvas.drawLine(baseLeft+size, baseTop, baseLeft+size, baseTop + 21 + 21 + 21 + 21, linePaint);

        return (baseTop + 21 + 21 + 21 + 21);
    }

    private String getLnbLevelText() {
        // A rangeLimit below 31 prints as dB, for example "12 dB"; 31 and above print "--".
        if (config.rangeLimit < 31) {
            return String.valueOf(config.rangeLimit) + " dB";
        } else {
            return "--";
        }
    }

    private String getLnbTypeText() {

        String text;

        // Set first as the default, which is kept for any filterIndex other than 1 to 4, including
        // 0.
        text = context.getResources().getString(R.string.text_lnb_remote);
        switch (config.filterIndex) {
            case 1:
                text = context.getResources().getString(R.string.text_lnb_VL);
                break;
            case 2:
                text = context.getResources().getString(R.string.text_lnb_VH);
                break;
            case 3:
                text = context.getResources().getString(R.string.text_lnb_HL);
                break;
            case 4:
                text = context.getResources().getString(R.string.text_lnb_HH);
                break;
        }

        return text;
    }

    /**
     * Draws a three-row VHF box: a title, the list of active bands and an output level. Returns
     * baseTop + 63.
     */
    private int drawVhfBlock(PdfDocument.Page page, int baseLeft, int baseTop, int size) {

        // Obtenemos el canvas para dibujar en la páginas
        Canvas canvas = page.getCanvas();
        Paint paint = new Paint();

        // Rectángulo de Fondo
        RectF rect = new RectF(baseLeft, baseTop, baseLeft + size, baseTop+21);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(ContextCompat.getColor(context, R.color.pdf_info_back_inputs));
        canvas.drawRect(rect, paint);

        // Línea 1
        textPaint.setColor(ContextCompat.getColor(context, R.color.white));
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
        textPaint.setTextSize(10);
        textPaint.setTextAlign(Paint.Align.CENTER);
        text = context.getResources().getString(R.string.title_vhf);
        canvas.drawText(text, baseLeft + (size/2), baseTop + 15, textPaint);

        canvas.drawLine(baseLeft,baseTop+21,baseLeft+size,baseTop+21,linePaint);

        // Línea 2
        textPaint.setColor(ContextCompat.getColor(context, R.color.black));
        textPaint.setTypeface(Typeface.DEFAULT);
        textPaint.setTextSize(9);
        textPaint.setTextAlign(Paint.Align.CENTER);

        String canales = "";

        // Joins the non-zero entries of the first eight config.bands values with commas. For
        // example, 5, 7, 0 and so on gives "5, 7".
        for (int idx=0;idx<8;idx++) {
            if (config.bands[idx] != 0) {
                // A separator is added only before entries after the first.
                if (canales != "") canales += ", ";
                canales += String.valueOf(config.bands[idx]);
            }
        }

        // With no non-zero band, the whole input is reported as OFF.
        if (canales != "") {
            text = context.getResources().getString(R.string.pdf_vhf_chs) + " " + canales;
        } else {
            text = "OFF";
        }
        canvas.drawText(text, baseLeft + (size/2), baseTop + (21 + 15), textPaint);

        canvas.drawLine(baseLeft,baseTop+21+21,baseLeft+size,baseTop+21+21,linePaint);

        // Línea 3
        int baseValue = config.baseValue;
        // The level is baseValue minus 3 minus trimValue, less 4 more for satellite references.
        // For example, 110 - 3 - 5 = 102 dBµV without satellite.
        int dB = baseValue - 3 - config.trimValue;
        if (ReferenceCatalog.hasSatellite(poller.reference)) dB -= 4;

        // A level is printed only when at least one band is active.
        if (canales != "") {
            text = String.valueOf(dB) + " dB\u00B5V";
        } else {
            text = "-- dB\u00B5V";
        }
        canvas.drawText(text, baseLeft + (size/2), baseTop + (21 + 15) + 21, textPaint);

        canvas.drawLine(baseLeft,baseTop+21+21+21,baseLeft+size,baseTop+21+21+21,linePaint);

        // Líneas verticales
        canvas.drawLine(baseLeft, baseTop, baseLeft, baseTop + 21 + 21 + 21, linePaint);

        canvas.drawLine(baseLeft+size, baseTop, baseLeft+size, baseTop + 21 + 21 + 21, linePaint);

        return (baseTop + 21 + 21 + 21);
    }

    /**
     * Draws a full-width UHF title band, a 10-point gap, and a three-row table with one column per
     * UHF band (header, DC mode, filter count). Returns the y below the table, 94 points below the
     * original baseTop.
     */
    private int drawUhfBlock(PdfDocument.Page page, int baseTop) {

        int[] columnOffset = new int[4];

        // The label column is centred at 102. The band columns are 130 points wide from x 165,
        // centred at 230, 360 and 490.
        columnOffset[0] = 40 + (60 + 2);
        columnOffset[1] = 40 + (60 + 130);
        columnOffset[2] = 40 + (60 + 130 + 130);
        columnOffset[3] = 40 + (60 + 130 + 130 + 130);

        // Obtenemos el canvas para dibujar en la páginas
        Canvas canvas = page.getCanvas();
        Paint paint = new Paint();

        // Título para UHF
        RectF rect = new RectF(40, baseTop, 555, baseTop + 21);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(ContextCompat.getColor(context, R.color.pdf_info_back_inputs));
        canvas.drawRect(rect, paint);

        textPaint.setColor(ContextCompat.getColor(context, R.color.white));
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
        textPaint.setTextSize(10);
        textPaint.setTextAlign(Paint.Align.CENTER);

        text = context.getResources().getString(R.string.title_uhf);
        // x 297 is roughly the centre of the 595-point page.
        canvas.drawText(text, 297, baseTop + 15, textPaint);

        // From here on, every y is relative to the table top, 31 points below the title band's
        // top.
        baseTop += 21 + 10;

        // Línea 1 de la table de valores
        rect = new RectF(165, baseTop, 555, baseTop + 21);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(ContextCompat.getColor(context, R.color.pdf_info_back_header));
        canvas.drawRect(rect, paint);

        canvas.drawLine(165, baseTop, 555, baseTop, linePaint );

        textPaint.setColor(ContextCompat.getColor(context, R.color.black));
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
        textPaint.setTextSize(10);
        textPaint.setTextAlign(Paint.Align.CENTER);

        text = context.getResources().getString(R.string.title_uhf1);
        canvas.drawText(text, columnOffset[1], baseTop + 15, textPaint);
        text = context.getResources().getString(R.string.title_uhf2);
        canvas.drawText(text, columnOffset[2], baseTop + 15, textPaint);
        text = context.getResources().getString(R.string.title_uhf3);
        canvas.drawText(text, columnOffset[3], baseTop + 15, textPaint);

        canvas.drawLine(40, baseTop + 21, 555, baseTop + 21, linePaint );

        // Línea 2 de la table de de valores
        textPaint.setTypeface(Typeface.DEFAULT);
        textPaint.setTextSize(9);

        text = "DC";
        canvas.drawText(text, columnOffset[0], baseTop + (21 + 15), textPaint);

        text = getModeText(1);
        canvas.drawText(text, columnOffset[1], baseTop + (21 + 15), textPaint);
        text = getModeText(2);
        canvas.drawText(text, columnOffset[2], baseTop + (21 + 15), textPaint);
        text = getModeText(3);
        canvas.drawText(text, columnOffset[3], baseTop + (21 + 15), textPaint);

        canvas.drawLine(40, baseTop + (21 + 21), 555, baseTop + (21 + 21), linePaint );

        // Línea 3 de la table de de valores
        text = context.getResources().getString(R.string.pdf_filters);

        canvas.drawText(text, columnOffset[0], baseTop + (21 + 21 + 15), textPaint);

        // The filter count of each band comes from the config for the current reference.
        text = String.valueOf(config.getSlotSize(1, poller.reference));
        canvas.drawText(text, columnOffset[1], baseTop + (21 + 21 + 15), textPaint);
        text = String.valueOf(config.getSlotSize(2, poller.reference));
        canvas.drawText(text, columnOffset[2], baseTop + (21 + 21 + 15), textPaint);
        text = String.valueOf(config.getSlotSize(3, poller.reference));
        canvas.drawText(text, columnOffset[3], baseTop + (21 + 21 + 15), textPaint);

        canvas.drawLine(40,baseTop + (21 + 21) + 21, 555,baseTop + (21 + 21) + 21, linePaint);

        // Líneas verticales
        canvas.drawLine    (40,baseTop + 21, 40,baseTop + (21 + 21) + 21, linePaint);
        canvas.drawLine   (165,baseTop, 165,baseTop + (21 + 21) + 21, linePaint);
        canvas.drawLine   (295,baseTop, 295,baseTop + (21 + 21) + 21, linePaint);
        canvas.drawLine   (425,baseTop, 425,baseTop + (21 + 21) + 21, linePaint);
        canvas.drawLine   (555,baseTop, 555,baseTop + (21 + 21) + 21, linePaint);

        return baseTop + (21 + 21) + 21;

    }

    /**
     * Returns AUTO, ON or OFF from two bits of config.flags for band 1, 2 or 3.
     */
    private String getModeText(int band) {

        String modos;
        int mode = 0;

        // Dos bits de modo por banda
        switch (band) {

            case 1:
                // Band 1 uses bits 0-1, band 2 bits 2-3 and band 3 bits 4-5. For flags 36 (binary
                // 100100), band 1 gives 0 (AUTO), band 2 gives 9 & 3 = 1 (ON) and band 3 gives 2
                // (OFF). A band outside 1 to 3 keeps mode 0.
                mode = config.flags & 3;
                break;

            case 2:
                mode = (config.flags >> 2) & 3;
                break;

            case 3:
                mode = (config.flags >> 4) & 3;
                break;
        }

        switch (mode) {

            case 0:
                // AUTO
                modos = "AUTO";
                break;

            case 1:
                // ON
                modos = "ON";
                break;

            // Mode values 2 and 3 both report OFF.
            default:
                modos = "OFF";
                break;
        }

        return modos;
    }

    /**
     * Starts an A4 portrait page in points. PdfDocument allows only one open page, so the previous
     * page must be finished before this is called again.
     */
    private PdfDocument.Page newPage() {

        PdfDocument.Page page;

        PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(595, 842, pageNumber).create();

        page = document.startPage(pageInfo);
        pageNumber++;

        return page;
    }

    /**
     * Builds the configuration page, then the monitor page with the first 25 channels, and a third
     * page from index 25 when there are more. Each page is finished before the next starts.
     * Calling this again appends more pages to the same document.
     */
    public void buildReport(String user, String place, String desc, ArrayList channels) {

        int lineBase;

        currentPage = newPage();

        drawHeader(currentPage);

        Canvas canvas = currentPage.getCanvas();

        // Logo del equipo Avant 9
        Drawable image = ContextCompat.getDrawable(context, R.drawable.pdf_avant9);
        // A 140 by 46 image whose left edge is at 227, which centres it at x 297.
        image.setBounds(227, 140, 227+140, 140+46);
        image.draw(canvas);

        // Info de usuario
        lineBase = 220;

        // The returned y is not used, because the configuration section starts at a fixed 370,
        // below the user box that ends at 330.
        drawUserInfo(currentPage, lineBase, user, place, desc);

        // Cuadro 1 -- Configuración
        lineBase = 370;

        text = context.getResources().getString(R.string.pdf_configuration);

        textPaint.setColor(ContextCompat.getColor(context, R.color.orange_elralor));
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
        textPaint.getTextBounds(text, 0, text.length(), textBounds);
        textPaint.setTextSize(11);
        canvas.drawText(text, 40, lineBase, textPaint);

        // Tabla de valores UHF
        lineBase += 30;

        // Traced layout: the UHF title starts at 400 and its table spans 431 to 494. The +20 gap
        // puts the channel levels at 514 to 619, and the +40 gap puts the input blocks at 659.
        lineBase = drawUhfBlock(currentPage, lineBase) + 20;

        // Tabla de valores de niveles de canales
        lineBase = drawChannelLevels(currentPage, lineBase) + 40;

        // Bloque de entradas VHF
        drawVhfBlock(currentPage, 40, lineBase, 160);

        // Bloque de entrada FM
        drawFmBlock(currentPage, 230, lineBase, 120);

        // Bloque de entrada FI
        if (ReferenceCatalog.hasSatellite(poller.reference)) {
            // VHF (40 to 200), FM (230 to 350) and the optional FI box (380 to 555) sit side by
            // side from the same top. FI is the tallest, ending at 659 + 84 = 743, above the
            // footer.
            drawFiBlock(currentPage, 380, lineBase, 175);
        }

        // Footer del informe
        drawFooter(currentPage);

        // Must come before the next newPage, because only one page can be open at a time.
        document.finishPage(currentPage);

        // Segunda página de la memoria
        currentPage = newPage();

        drawHeader(currentPage);

        canvas = currentPage.getCanvas();

        textBounds = new Rect();

        text = context.getResources().getString(R.string.pdf_monitor);

        // A fresh paint, so attribute changes made while drawing page one do not carry over.
        textPaint = new TextPaint();
        textPaint.setColor(ContextCompat.getColor(context, R.color.orange_elralor));
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
        textPaint.getTextBounds(text, 0, text.length(), textBounds);
        textPaint.setTextSize(11);
        // Places the title at y 150, between the header band (ending at 110) and the table top at
        // 180.
        canvas.drawText(text, 40, 110 + 40, textPaint);

        drawMonitorTable(currentPage, channels, 0);

        // Footer del informe
        drawFooter(currentPage);

        document.finishPage(currentPage);

        // The extra page repeats the header and table layout with no section title.
        if (channels != null && channels.size() > 25) {

            currentPage = newPage();

            drawHeader(currentPage);

            drawMonitorTable(currentPage, channels, 25);

            // Footer del informe
            drawFooter(currentPage);

            document.finishPage(currentPage);

        }

    }

    /**
     * Returns false on any exception. The document is closed either way, so a builder can save
     * only once.
     */
    public boolean saveTo(Uri uri) {

        // Opens the stream through the ContentResolver. Try-with-resources closes it before the
        // catch and finally blocks run, so a failure while closing the stream also returns false.
        // buildReport should have finished its pages before this is called.
        try (OutputStream output = context.getContentResolver().openOutputStream(uri)) {
            document.writeTo(output);
        } catch (Exception e) {
            return false;
        } finally {
            document.close();
        }

        // Reached only when writing and closing the stream both succeeded.
        return true;
    }

}
