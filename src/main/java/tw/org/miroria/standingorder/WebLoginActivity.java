package tw.org.miroria.standingorder;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.artifex.mupdfdemo.cache.CouponHelper;
import com.artifex.mupdfdemo.cache.DriveStoreHelper;
import com.artifex.mupdfdemo.model.CouponHistoryData;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLDecoder;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import tw.melveren.yaimm.DBAdapter;
import tw.melveren.yaimm.PublicFunction;

public class WebLoginActivity extends Activity {
	final String TAG = "WebLoginActivity";
	
	private String SET_PREFS_NAME = "YaimmPrefsFile";

	private SharedPreferences settingPerfs;
	private WebView webView;
	private RadioGroup radioGroup;
	private RelativeLayout progressBase;
	private String  confirmFlag;

	private String	cuid;
	private String	nick;
	private String language;
    /**
     * Theme index and font scale; setView overwrites both from the default preferences, falling
     * back to "2" and "1.0".
     */
    private int theme = 2;
    private float fontsize=1.0f;
 
    private RelativeLayout titleBackgroundLl;
    private Button titleBu;
	private TextView titleTv = null;
	/**
	 * Page loaded by the redemption dialog's button. Only a successful subscode redemption sets
	 * it, so a failed one reuses the last value, or null before any success.
	 */
	private String ReturnURL;
		
	/**
	 * Each radio tab loads its page into the same WebView; an unknown id loads nothing.
	 */
	private RadioGroup.OnCheckedChangeListener storePageListener = new  RadioGroup.OnCheckedChangeListener() {  
		
		@Override  
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			if (checkedId==R.id.standingorder_order){
				webView.loadUrl(WebLoginActivity.this.getString(R.string.url_base_main));
			}else if (checkedId==R.id.standingorder_single){
				webView.loadUrl(WebLoginActivity.this.getString(R.string.url_single));
			}else if (checkedId==R.id.standingorder_about){
				webView.loadUrl(WebLoginActivity.this.getString(R.string.url_about));
			}
	    }  
		  
	};
	
	private View.OnClickListener titleBu_OCL = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			WebLoginActivity.this.finish();
		}

	};
	private WebViewClient wvClientGotoCh = new WebViewClient(){
		
		// Returns true when the URL was handled natively, so the WebView does not load it, and
		// false for every other URL so it loads normally. Matching is by substring, so a matching
		// prefix anywhere in the URL counts. Any exception from parsing or bad parameters is only
		// logged and still yields true.
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// UrlLoading 覆寫
			try {
				if (url.contains("http://bass")) {
					Log.d(TAG,String.format("bass Url:%s",url));
					URL aURL = new URL(url);
					String query = aURL.getQuery();
					Log.d(TAG,String.format("query:%s",query));
					Map<String,String> params = getQueryMap(query);			//產品代碼
					Intent intent = new Intent(WebLoginActivity.this,DownloadActivity.class);
					// Keys absent from the query are put as null extras.
					intent.putExtra("book_number", params.get("product"));
					intent.putExtra("batch",params.get("batch"));
					intent.putExtra("type",params.get("type"));
					startActivity(intent);
				}else if (url.contains("http://substore")) {
					Log.d(TAG,String.format("substore Url:%s",url));
					URL aURL = new URL(url);
					String query = aURL.getQuery();
					Log.d(TAG,String.format("query:%s",query));
					Map<String,String> params = getQueryMap(query);
					Log.d(TAG,"productid="+params.get("productid"));
					Log.d(TAG,"type="+params.get("type"));
					Intent intent = new Intent(WebLoginActivity.this, PurchaseActivity.class);
					intent.putExtra("productid",params.get("productid"));
					intent.putExtra("type",params.get("type"));
					startActivity(intent);
				}else if(url.contains("http://subscode")){
					// The whole URL is percent-decoded before parsing, so encoded text in option2,
					// which becomes the dialog message, shows readable.
					url = URLDecoder.decode(url,"UTF-8");
					Log.d(TAG,String.format("subscode Url:%s",url));
					URL aURL = new URL(url);
					String query = aURL.getQuery();
					Log.d(TAG,String.format("query:%s",query));
					Map<String,String> params = getQueryMap(query);
					Log.d(TAG,"batch="+params.get("batch"));
					Log.d(TAG,"option1="+params.get("option1"));
					Log.d(TAG,"option2="+params.get("option2"));
					String StrMsg = params.get("option2");
					String StrBatch = params.get("batch");
					String StrOption = params.get("option1");
					// option1 is the result code; a missing or non-numeric value throws here and
					// ends the branch with no dialog.
					int i = Integer.valueOf(StrOption);
					// A zero code with an empty batch counts as a failure: option1=0&batch=
					// becomes code 1 with the fixed invalid-code message instead of option2.
					if(i==0 && StrBatch.compareTo("")==0){
						StrMsg = "兌換碼無效";
						StrOption="1";
					}
					
					String returnresult = StrOption;
					// Success path, reached only for code 0 with a non-empty batch; any other code
					// reloads the join page instead.
					if(Integer.valueOf(returnresult)==0){        //兌換成功
						StrMsg = "兌換成功";
						// language is read from preferences in setView, defaulting to big5, and
						// picks which return page the dialog opens.
						if(language.contains("big5")) {
							ReturnURL = "https://shop.example/subs/basic_main_an.php";
						} else {
							ReturnURL = "https://shop.example/subs/basic_main_an_c.php";
						}
						// Add redeemed product to the local database
						DBAdapter  dbAdapter = new DBAdapter(WebLoginActivity.this);
						dbAdapter.open();
						// The batch is stored as an ordered product with the fixed second argument
						// "000"; the adapter is opened and closed around this single write.
						dbAdapter.addOrderProduct(StrBatch, "000");
						dbAdapter.close();
							// 儲存兌換紀錄至 Drive
							Calendar cal = Calendar.getInstance();
							long time = cal.getTimeInMillis();
							// The history record carries the account, batch, result code, the raw
							// query and the current time in milliseconds as a string.
							CouponHistoryData couponHistoryData = new CouponHistoryData(CouponHelper.getAccount(WebLoginActivity.this), StrBatch, returnresult, query, String.valueOf(time));
							DriveStoreHelper.saveCouponHistory(WebLoginActivity.this, couponHistoryData);
					}
					else
					{
						WebLoginActivity.this.webView.loadUrl(getString(R.string.url_base_join));
					}
					// The dialog appears for both outcomes; its button loads ReturnURL and then
					// dismisses it.
					AlertDialog.Builder builder = new AlertDialog.Builder(WebLoginActivity.this);
					builder.setTitle("兌換結果");
					builder.setMessage(StrMsg);
					builder.setPositiveButton("確定", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							WebLoginActivity.this.webView.loadUrl(ReturnURL);
							dialog.cancel();
						}
					});
					AlertDialog dialog = builder.create();
					dialog.show();
				}
				else{
					Log.d(TAG,String.format("other Url:%s",url));
					return false;
				}
			} catch (Exception e) {
				Log.d(TAG,"has Exception:"+e.toString());
			}
			return true;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			// Hides the progress overlay once any page load finishes; nothing in this class shows
			// it again for later loads.
			progressBase.setVisibility(View.GONE);
		}

		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
			// Lets a load proceed only when the server certificate validates against the CA in
			// R.raw.certificate and its SslCertificate text matches. Any exception along the way,
			// including a failed trust check, falls through to the error dialog, which can only
			// cancel.
			try {
				CertificateFactory cf = CertificateFactory.getInstance("X.509");
				InputStream caInput = getResources().openRawResource(R.raw.certificate);
				Certificate ca;
				try {
					ca = cf.generateCertificate(caInput);
				} finally {
					caInput.close();
				}

				String keyStoreType = KeyStore.getDefaultType();
				KeyStore keyStore = KeyStore.getInstance(keyStoreType);
				// An empty in-memory keystore holding just the bundled CA, so the trust manager
				// built from it trusts only that CA.
				keyStore.load(null, null);
				keyStore.setCertificateEntry("ca", ca);

				String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
				TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
				tmf.init(keyStore);

				X509TrustManager trustManager = (X509TrustManager) tmf.getTrustManagers()[0];
				X509Certificate x509Certificate = null;
				// The DER bytes come from the Bundle that SslCertificate.saveState produces; if
				// they are absent, x509Certificate stays null.
				byte[] derBytes = SslCertificate.saveState(error.getCertificate()).getByteArray("x509-certificate");
				if (derBytes != null) {
					CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
					ByteArrayInputStream bis = new ByteArrayInputStream(derBytes);
					x509Certificate = (X509Certificate) certFactory
							.generateCertificate(bis);
				}
				// Throws when the certificate does not chain to the bundled CA, sending control to
				// the catch below.
				trustManager.checkServerTrusted(new X509Certificate[]{x509Certificate}, "ECDH_RSA");

				String errorCert = error.getCertificate().toString();
				String myCert = new SslCertificate(x509Certificate).toString();
				Log.e(TAG, "Certificate error:" + errorCert + " mySslCertificate:" + myCert);
				// Compares the text form of the reported certificate with one rebuilt from the
				// same DER bytes.
				if(errorCert.equals(myCert)) {
					Log.e(TAG, "Certificate from " + error.getUrl() + " is trusted.");
					handler.proceed();
				} else {
					showSslErrorRequestDialog(handler, error);
				}
			} catch (Exception e) {
				showSslErrorRequestDialog(handler, error);
			}
		}
	};

	/**
	 * 顯示 SSL 認證錯誤訊息
	 * @param sslErrorHandler SSLErrorHandler
	 * @param error SSLError
	 */
	private void showSslErrorRequestDialog(final SslErrorHandler sslErrorHandler, SslError error) {
		String url = error.getUrl();
		Log.e(TAG, "Failed to access " + url + ". Error: " + error.getPrimaryError());
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		String message = "SSL Certificate error.";
		// Picks a message for four specific primary errors; any other keeps the generic text.
		switch (error.getPrimaryError()) {
			case SslError.SSL_UNTRUSTED:
				message = "The certificate authority is not trusted.";
				break;
			case SslError.SSL_EXPIRED:
				message = "The certificate has expired.";
				break;
			case SslError.SSL_IDMISMATCH:
				message = "The certificate Hostname mismatch.";
				break;
			case SslError.SSL_NOTYETVALID:
				message = "The certificate is not yet valid.";
				break;
		}

		builder.setTitle("SSL Certificate Error");
		builder.setMessage(message);

		// The only button cancels the handler, so the blocked load is never resumed from this
		// dialog.
		builder.setNegativeButton("cancel", (dialog, which) -> sslErrorHandler.cancel());
		builder.create().show();
	}

	private void checkNetwork(){
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();		
		// With no active network, or one not connected, shows a dialog whose back button closes
		// the activity; otherwise does nothing.
		if (info == null || !info.isConnected()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("無網路連線");
			builder.setMessage("門市需網路連線，請確認網路於連線狀態後，再試一次！");
			builder.setNegativeButton("返回", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if(which==DialogInterface.BUTTON_NEGATIVE){
						WebLoginActivity.this.finish();
					}
				}
			});
			builder.show();

		}
	}
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		// setTheme has to run before super.onCreate and setContentView to apply to this window.
		setTheme(R.style.XTheme);
        super.onCreate(savedInstanceState);

        //下面這一行一定要擺在 setContentView 之前
        this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.activity_login);
        //把自定義的 Title Bar 放進去
        this.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,R.layout.market_title);
        // initView must run first because setView uses the views it looks up.
        initView();
        setView();
        checkNetwork();
	}
	
	private void setView () {
		String versionName="";
		try {
			// If the package lookup fails, the title shows an empty version such as "(v)".
			versionName=this.getPackageManager().getPackageInfo(this.getPackageName(),0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
				
		titleTv.setText(getString(R.string.web_store_index)+ " (v" + versionName + ")");
		titleBu.setText(R.string.web_store_titlebu_back); 
		titleBu.setOnClickListener(titleBu_OCL);
		webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
		webView.getSettings().setDomStorageEnabled(true); // 開啟 DOM storage API 功能
		webView.getSettings().setJavaScriptEnabled(true);
		// Starts the main store page; the client that intercepts links is attached on the next
		// line.
		webView.loadUrl(this.getString(R.string.url_base_main));
		webView.setWebViewClient(wvClientGotoCh);
		radioGroup.setOnCheckedChangeListener(storePageListener);

		//theme
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(WebLoginActivity.this);
		language=prefs.getString("book_language","big5");
		// Preferences hold theme and font size as strings; a non-numeric stored value throws
		// NumberFormatException here.
		theme=Integer.parseInt(prefs.getString("theme", "2"));
		fontsize = Float.parseFloat(prefs.getString("book_fontsize", "1.0"));
		titleBackgroundLl.setBackgroundDrawable(PublicFunction.GetTitleBackgroup(getResources(), theme));
		titleBu.setBackgroundDrawable(PublicFunction.GetTitleBackgroup(getResources(), theme));
	}
	
	private void initView(){
		titleTv = findViewById(R.id.title);
		titleBu = findViewById(R.id.custom_title_button);
		titleBackgroundLl = findViewById(R.id.title_background);
		settingPerfs = this.getSharedPreferences(SET_PREFS_NAME, Context.MODE_PRIVATE);
		
		webView = findViewById(R.id.webView);
		progressBase = findViewById(R.id.login_progress_base);
		radioGroup = findViewById(R.id.rdogrp);
	}

	/**
	 * Splits the query on & and then on =, taking the text between the first and second = as the
	 * value. A pair without a value, as in batch=, maps to an empty string because the split
	 * yields one element and the index throws. Repeated keys keep the last value: "a=1&a=2" gives
	 * a -> 2. A null query throws, which shouldOverrideUrlLoading catches.
	 */
	public Map<String, String> getQueryMap(String query) {
		String[] params = query.split("&");
		Map<String,String> map = new HashMap<String, String>();
		for (String param : params){
			String name = param.split("=")[0];
			String value = "";
			try
			{
				value = param.split("=")[1];
			}
			catch(Exception e)
			{
				value = "";
			}
			map.put(name, value);
		}
		return map;
	}
}
