/*
 * Drives WebLoginActivity's WebView under Robolectric: the store page with its tabs, back button
 * and offline dialog; the links its WebViewClient takes over to start DownloadActivity or
 * PurchaseActivity or to redeem a coupon; and the SSL error path that proceeds only for the
 * certificate in res/raw. The helpers call the app's client through the WebView's shadow, so each
 * URL or error reaches shouldOverrideUrlLoading or onReceivedSslError directly, and effects are
 * read back from started activities, the latest AlertDialog, the last loaded URL and the
 * databases.
 */
package tw.org.miroria.standingorder;

import static org.junit.Assert.*;
import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Looper;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.widget.TextView;

import com.artifex.mupdfdemo.cache.DriveStoreHelper;
import com.artifex.mupdfdemo.model.CouponHistoryData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.List;

import tw.melveren.yaimm.DBAdapter;

@RunWith(RobolectricTestRunner.class)
public class WebLoginActivityTest {
    /**
     * setUp builds a fresh activity before each test; proceeded counts calls to the fake handler's
     * proceed and starts at 0 because JUnit makes a new instance per test method.
     */
    private WebLoginActivity store;
    private WebView web;
    private int proceeded;

    @Before
    public void setUp() {
        store = Robolectric.buildActivity(WebLoginActivity.class).setup().get();
        web = store.findViewById(R.id.webView);
    }

    /**
     * True means the client took the URL itself rather than letting the WebView load it.
     */
    private boolean open(String url) {
        return shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url);
    }

    /**
     * The most recently shown dialog, or null when none has been shown.
     */
    private AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private String loaded() {
        return shadowOf(web).getLastLoadedUrl();
    }

    @Test
    public void storePageTabsBackAndOffline() {
        TextView title = store.findViewById(R.id.title);
        // The expected title is the store index string followed by " (v2.7.4)", so the literal
        // must match the version the activity shows.
        assertEquals(store.getString(R.string.web_store_index) + " (v2.7.4)", title.getText().toString());
        assertEquals(store.getString(R.string.url_base_main), loaded());
        // tabs[i] pairs with urls[i]; the third tab, the order tab, loads url_base_main again.
        int[] tabs = {R.id.standingorder_single, R.id.standingorder_about, R.id.standingorder_order};
        int[] urls = {R.string.url_single, R.string.url_about, R.string.url_base_main};
        for (int i = 0; i < tabs.length; i++) {
            store.findViewById(tabs[i]).performClick();
            assertEquals(store.getString(urls[i]), loaded());
        }
        assertNull(dialog());
        store.findViewById(R.id.custom_title_button).performClick();
        assertTrue(store.isFinishing());

        // The network is cleared before a second activity is built, so the 無網路連線 dialog comes from
        // that activity's startup.
        shadowOf(store.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        WebLoginActivity offline = Robolectric.buildActivity(WebLoginActivity.class).setup().get();
        assertEquals("無網路連線", shadowOf(dialog()).getTitle());
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // AlertDialog delivers button clicks through a Handler message, so the main looper must
        // idle before isFinishing turns true.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(offline.isFinishing());
    }

    @Test
    public void bassAndSubstoreLinksOpenDownloadAndPurchase() {
        // The link with product 1044, batch 2024a and type 000 must start DownloadActivity with
        // those values as the book_number, batch and type extras.
        assertTrue(open("http://bass.example/b.php?product=1044&batch=2024a&type=000"));
        Intent i = shadowOf(store).getNextStartedActivity();
        assertEquals(DownloadActivity.class.getName(), i.getComponent().getClassName());
        assertEquals("1044|2024a|000", i.getStringExtra("book_number") + "|" + i.getStringExtra("batch")
                + "|" + i.getStringExtra("type"));
        // productid and type reach PurchaseActivity unchanged.
        assertTrue(open("http://substore.example/s.php?productid=SO2024a&type=001"));
        i = shadowOf(store).getNextStartedActivity();
        assertEquals(PurchaseActivity.class.getName(), i.getComponent().getClassName());
        assertEquals("SO2024a|001", i.getStringExtra("productid") + "|" + i.getStringExtra("type"));
        // A URL of neither kind is left to the WebView and starts nothing.
        assertFalse(open("https://shop.example/subs/other.php"));
        assertNull(shadowOf(store).getNextStartedActivity());
    }

    @Test
    public void couponRedeemsOrIsRefused() {
        // A valid coupon shows 兌換成功, stores an order for batch 2024b with type 000, and adds one
        // history entry with batch 2024b and option1 0.
        assertTrue(open("http://subscode.example/c.php?batch=2024b&option1=0&option2=ok"));
        assertEquals("兌換成功", shadowOf(dialog()).getMessage());
        DBAdapter db = new DBAdapter(store).open();
        assertTrue(db.IsOrderProductExist("2024b", "000"));
        db.close();
        List<CouponHistoryData> history = DriveStoreHelper.getCouponHistoryDataList(store);
        assertEquals(1, history.size());
        assertEquals("2024b|0", history.get(0).getBatch() + "|" + history.get(0).getOption1());

        // An empty batch is refused with 兌換碼無效 and sends the WebView to url_base_join; the history
        // count stays at 1, so the refusal recorded nothing.
        assertTrue(open("http://subscode.example/c.php?batch=&option1=0&option2=x"));
        assertEquals("兌換碼無效", shadowOf(dialog()).getMessage());
        assertEquals(store.getString(R.string.url_base_join), loaded());
        assertEquals(1, DriveStoreHelper.getCouponHistoryDataList(store).size());
    }

    /**
     * generateCertificate checks the DER structure, not the signature, so the certificate with a
     * flipped key bit below still parses.
     */
    private static X509Certificate cert(byte[] der) throws Exception {
        return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));
    }

    private void sslError(byte[] der) throws Exception {
        // proceed only counts; a refusal therefore shows as an unchanged count.
        SslErrorHandler handler = new SslErrorHandler() {
            @Override
            public void proceed() {
                proceeded++;
            }
        };
        shadowOf(web).getWebViewClient().onReceivedSslError(web, handler,
                new SslError(SslError.SSL_UNTRUSTED, new SslCertificate(cert(der)), "https://shop.example/"));
    }

    @Test
    public void sslErrorProceedsOnlyForTheShippedCertificate() throws Exception {
        // The DER bytes of the certificate shipped in res/raw, the one case that must proceed.
        byte[] der = CertificateFactory.getInstance("X.509")
                .generateCertificate(store.getResources().openRawResource(R.raw.certificate)).getEncoded();
        sslError(der);
        assertEquals(1, proceeded);
        assertNull(dialog());

        // ISO-8859-1 maps each byte to one char and back, so indexOf gives the byte offset of the
        // encoded public key inside the certificate. Example: a key starting at byte 300 and 294
        // bytes long has byte 300 + 147 = 447 flipped.
        String key = new String(cert(der).getPublicKey().getEncoded(), ISO_8859_1);
        der[new String(der, ISO_8859_1).indexOf(key) + key.length() / 2] ^= 1;
        sslError(der);
        // The altered certificate is not proceeded with; its dialog has no usable positive button,
        // and its negative button leaves the count at 1 too.
        assertEquals(1, proceeded);
        assertEquals("SSL Certificate Error", shadowOf(dialog()).getTitle());
        assertEquals(View.GONE, dialog().getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, proceeded);
    }
}
