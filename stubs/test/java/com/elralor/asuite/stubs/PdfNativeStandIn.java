// Stands in for the native PDF writer behind android.graphics.pdf.PdfDocument, which Robolectric
// does not provide (its natives return 0, so every new document reads as closed). Pages are
// counted as they are finished, and writeTo emits a minimal PDF file with that many blank A4
// pages; what was drawn on the page canvases is not rendered. Each page canvas is a raster canvas
// made by Canvas's own native call with no Java Canvas owning it, so the page's Canvas alone frees it
// (on finishPage), once, in both graphics modes. Register with @Config(shadows = PdfNativeStandIn.class).
package com.elralor.asuite.stubs;

import android.graphics.Canvas;
import android.graphics.pdf.PdfDocument;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

@Implements(PdfDocument.class)
public class PdfNativeStandIn {

    private int finishedPages;

    @Implementation
    protected long nativeCreateDocument() {
        return 1;
    }

    @Implementation
    protected static long nativeStartPage(long document, int width, int height, int left, int top, int right, int bottom) {
        // the page canvas takes this handle over and frees it; a plain Canvas would free it too
        return ReflectionHelpers.callStaticMethod(Canvas.class, "nInitRaster", ClassParameter.from(long.class, 0L));
    }

    @Implementation
    protected void nativeFinishPage(long document) {
        finishedPages++;
    }

    @Implementation
    protected void nativeClose(long document) {
    }

    @Implementation
    protected void nativeWriteTo(long document, OutputStream out, byte[] chunk) throws IOException {
        StringBuilder kids = new StringBuilder();
        for (int i = 0; i < finishedPages; i++) kids.append(3 + i).append(" 0 R ");
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n1 0 obj << /Type /Catalog /Pages 2 0 R >> endobj\n");
        pdf.append("2 0 obj << /Type /Pages /Kids [").append(kids).append("] /Count ").append(finishedPages).append(" >> endobj\n");
        for (int i = 0; i < finishedPages; i++)
            pdf.append(3 + i).append(" 0 obj << /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] >> endobj\n");
        pdf.append("trailer << /Root 1 0 R >>\n%%EOF\n");
        out.write(pdf.toString().getBytes(StandardCharsets.US_ASCII));
    }
}
