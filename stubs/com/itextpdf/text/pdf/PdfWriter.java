// Stand-in for iText's PdfWriter (iText is AGPL, not taken): the encryption constants only.
package com.itextpdf.text.pdf;

public class PdfWriter {
    public static final int ENCRYPTION_AES_128 = 2;
    public static final int ALLOW_PRINTING = 4 | 2048;
}
