// Stand-in for iText's PdfEncryptor (iText is AGPL, not taken): encrypts with pdfbox-android.
package com.itextpdf.text.pdf;

import com.tom_roush.pdfbox.pdmodel.encryption.AccessPermission;
import com.tom_roush.pdfbox.pdmodel.encryption.StandardProtectionPolicy;

import java.io.IOException;
import java.io.OutputStream;

public final class PdfEncryptor {

    /** iText's order: user password, then owner password; the stream is closed at the end. */
    public static void encrypt(PdfReader reader, OutputStream os, int type, String userPassword,
                               String ownerPassword, int permissions) throws IOException {
        // reserved permission bits 7-8 and 13-32 are set, as the PDF format asks
        StandardProtectionPolicy policy = new StandardProtectionPolicy(ownerPassword, userPassword,
                new AccessPermission(permissions | 0xFFFFF0C0));
        policy.setEncryptionKeyLength(128);
        policy.setPreferAES(type == PdfWriter.ENCRYPTION_AES_128);
        reader.document.protect(policy);
        reader.document.save(os);
        os.close();
    }
}
