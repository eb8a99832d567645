/*
 * Covers PublicFunction's theme colours and text sizing, the hash-based licence id, AES helpers,
 * per-book PDF passwords, and copying and encrypting PDF files with PDFBox. Several checks use an
 * independent path to confirm a result: a standard JCE cipher for EncryptAES, and PDDocument.load
 * for encryptPdf.
 */
package tw.melveren.yaimm;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.provider.Settings;
import android.util.Base64;
import android.view.WindowManager;

import com.artifex.mupdfdemo.MuPDFActivityTest;
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.encryption.AccessPermission;
import com.tom_roush.pdfbox.pdmodel.encryption.InvalidPasswordException;
import com.tom_roush.pdfbox.pdmodel.encryption.StandardProtectionPolicy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import tw.org.miroria.standingorder.util.NewGoogleDriveHelper;

@RunWith(RobolectricTestRunner.class)
public class PublicFunctionTest {
    private final Application ctx = RuntimeEnvironment.getApplication();
    /**
     * Expected hash of the string "abc", which getLicenseID must also return once ANDROID_ID is
     * "abc".
     */
    private static final String ABC = "ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad";

    @Test
    @Config(qualifiers = "xhdpi")
    public void themeColoursAndSize() {
        Resources r = ctx.getResources();
        // The second argument selects a theme and the third a list item kind, so the same kind can
        // map to different colours under themes 4 and 5.
        assertEquals(Color.parseColor("#CD853F"), PublicFunction.GetListTextColor(r, 1, 1));
        assertEquals(Color.WHITE, PublicFunction.GetListTextColor(r, 4, 2));
        assertEquals(Color.parseColor("#CD853F"), PublicFunction.GetListTextColor(r, 4, 1));
        assertEquals(Color.parseColor("#FAFAD2"), PublicFunction.GetListTextColor(r, 5, 1));
        assertEquals(Color.BLACK, PublicFunction.GetListTextColor(r, 5, 3));
        assertEquals(Color.parseColor("#F0E68C"), ((ColorDrawable) PublicFunction.GetTitleBackgroup(r, 1)).getColor());
        assertEquals(Color.parseColor("#333333"), ((ColorDrawable) PublicFunction.GetTitleBackgroup(r, 5)).getColor());
        assertEquals(Color.BLACK, ((ColorDrawable) PublicFunction.GetListBackgroup(r, 4)).getColor());
        // At xhdpi, a 16 sp request comes back as 16 within a 0.01 tolerance.
        assertEquals(16f, PublicFunction.getSP(r, (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE), 16), 0.01f);
    }

    @Test
    public void licenceIdAndHash() {
        assertEquals(ABC, PublicFunction.hashString("abc"));
        Settings.Secure.putString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID, "abc");
        // Without READ_PHONE_STATE the licence id is empty even though ANDROID_ID is set.
        assertEquals("", PublicFunction.getLicenseID(ctx));
        shadowOf(ctx).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        assertEquals(ABC, PublicFunction.getLicenseID(ctx));
    }

    @Test
    public void aesAndPasswords() throws Exception {
        String key = "0123456789abcdef";
        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // An independent AES/CBC/PKCS5Padding decryptor with the same key bytes and this IV must
        // read EncryptAES's Base64 output, which fixes the mode, padding, IV and encoding
        // EncryptAES has to use.
        c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes(), "AES"), new IvParameterSpec("1234567890abcdef".getBytes()));
        String enc = PublicFunction.EncryptAES(key, "licence");
        assertEquals("licence", new String(c.doFinal(Base64.decode(enc, Base64.DEFAULT)), StandardCharsets.UTF_8));
        // A 5-byte key is not a valid AES key length, so both directions return "" instead of
        // throwing, and a wrong 16-byte key also gives "".
        assertEquals("", PublicFunction.EncryptAES("short", "licence"));
        assertEquals("", PublicFunction.DecryptAES("short", "0123456789abcdef"));
        assertEquals("licence", PublicFunction.DecryptAES(key, enc));
        assertEquals("", PublicFunction.DecryptAES("fedcba9876543210", enc));

        // The password must be stable for the same input, differ for another input, and take five
        // groups of four word characters.
        String pw = PublicFunction.getDecodePassWord("1044");
        assertEquals(pw, PublicFunction.getDecodePassWord("1044"));
        assertNotEquals(pw, PublicFunction.getDecodePassWord("1045"));
        for (String s : new String[]{pw, PublicFunction.getDecodePassWord("12("), PublicFunction.getDecodePassWord("abcdefghijkl")}) {
            assertTrue(s.matches("\\w{4}-\\w{4}-\\w{4}-\\w{4}-\\w{4}"));
        }
        // "abc" and a 13-digit input give null, while "12(" and a 12-letter input give a password.
        assertNull(PublicFunction.getDecodePassWord("abc"));
        assertNull(PublicFunction.getDecodePassWord("1234567890123"));

        // The cloud helper's encrypt must round-trip through decrypt and must not return the plain
        // text.
        assertEquals("batch-1", NewGoogleDriveHelper.decrypt(NewGoogleDriveHelper.encrypt("batch-1")));
        assertNotEquals("batch-1", NewGoogleDriveHelper.encrypt("batch-1"));
    }

    @Test
    public void copyAndEncryptPdf() throws Exception {
        // PDFBox on Android needs its resource loader set up before any document is loaded or
        // saved.
        PDFBoxResourceLoader.init(ctx);
        File pdf = new File(ctx.getFilesDir(), "1044.pdf"), copy = new File(ctx.getFilesDir(), "c.pdf");
        MuPDFActivityTest.writePdf(pdf, 2);
        assertTrue(PublicFunction.copyFile(pdf.getPath(), copy.getPath()));
        assertArrayEquals(Files.readAllBytes(pdf.toPath()), Files.readAllBytes(copy.toPath()));
        assertFalse(PublicFunction.copyFile(ctx.getFilesDir() + "/none", copy.getPath()));

        assertTrue(PublicFunction.encryptPdf(ctx, pdf.getPath()));
        byte[] once = Files.readAllBytes(pdf.toPath());
        // A second call on an already encrypted file returns false and leaves its bytes unchanged.
        assertFalse(PublicFunction.encryptPdf(ctx, pdf.getPath()));
        assertArrayEquals(once, Files.readAllBytes(pdf.toPath()));
        assertThrows(InvalidPasswordException.class, () -> PDDocument.load(pdf));
        // The password derived from the file name "1044" opens the encrypted file with both pages
        // intact.
        try (PDDocument d = PDDocument.load(pdf, PublicFunction.getDecodePassWord("1044"))) {
            assertEquals(2, d.getNumberOfPages());
        }
        File other = new File(ctx.getFilesDir(), "abc.pdf");
        MuPDFActivityTest.writePdf(other, 1);
        // For the name "abc", which yields no derived password, the file is encrypted with the
        // fixed password used to open it here.
        assertTrue(PublicFunction.encryptPdf(ctx, other.getPath()));
        PDDocument.load(other, "P@ssw0rd").close();
        try (PDDocument d = PDDocument.load(copy)) {
            // Re-saves the file with only an owner password and an empty user password. encryptPdf
            // then reports true but does not change the bytes.
            d.protect(new StandardProtectionPolicy("own", "", new AccessPermission()));
            d.save(other);
        }
        once = Files.readAllBytes(other.toPath());
        assertTrue(PublicFunction.encryptPdf(ctx, other.getPath()));
        assertArrayEquals(once, Files.readAllBytes(other.toPath()));

        // A missing file and a file that is not a PDF both return false.
        assertFalse(PublicFunction.encryptPdf(ctx, ctx.getFilesDir() + "/none.pdf"));
        try (FileOutputStream o = new FileOutputStream(copy)) {
            o.write("not a pdf".getBytes());
        }
        assertFalse(PublicFunction.encryptPdf(ctx, copy.getPath()));
    }
}
