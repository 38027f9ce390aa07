/*
 * Receives each result: a status code, the page number, and the output image path, or null on an
 * error.
 */
package com.TalmeLia;

import android.content.Context;

public interface PdfConverterCallback {
    public void pdfConverterCallback(Context context,int result, int pageNum, String outputPath);
}
