// Stand-in for iText's PdfReader (iText is AGPL, not taken): the PDF opened with pdfbox-android.
package com.itextpdf.text.pdf;

import com.tom_roush.pdfbox.pdmodel.PDDocument;

import java.io.File;
import java.io.IOException;

public class PdfReader {
    final PDDocument document;

    public PdfReader(String filename) throws IOException {
        document = PDDocument.load(new File(filename));
    }

    public boolean isEncrypted() {
        return document.isEncrypted();
    }

    public void close() {
        try {
            document.close();
        } catch (IOException ignored) {
        }
    }
}
