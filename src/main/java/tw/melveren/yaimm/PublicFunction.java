/*
 * Static helpers for an Android app: theme lookups that turn small integer codes into drawable and
 * colour resources, screen-size and text-size checks, a hashed device identifier, AES string
 * encryption, and PDF password protection. The PDF path links the most methods. encryptPdf derives
 * a user password from the file's base name through getDecodePassWord, writes an iText-encrypted
 * copy into the cache directory, and moves it back with copyFile. getLicenseID feeds its raw id
 * through hashString. EncryptAES and DecryptAES must keep the same key handling and IV, because
 * one is meant to reverse the other.
 */
package tw.melveren.yaimm;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.core.content.PermissionChecker;

import com.itextpdf.text.pdf.PdfEncryptor;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfWriter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import tw.org.miroria.standingorder.R;

public class PublicFunction {

	/**
	 * Both arrays are public, static and non-final, so any caller can swap an array or change its
	 * entries for the whole process.
	 */
	public static String[] DISABLE_BOOK = new String[] { "8888" };
	public static String[] DEFAULT_BOOK = new String[] { "1044", "2019", "2148" };
	/**
	 * Masks screenLayout down to its size bits, so only LARGE or XLARGE count as a tablet; small,
	 * normal and undefined sizes return false.
	 */
	public static boolean isTablet(Context context) {
	    boolean xlarge = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE);
	    boolean large = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE);
	    return (xlarge || large);
	}

	/**
	 * Khaki is loaded first so every code gets a drawable. Codes 2 and 3 both give brown, 5 gives
	 * blackgrey, and any other code, including 4, keeps khaki.
	 */
	public static Drawable GetTitleBackgroup(Resources resources, int ibg_color) {
		Drawable bg_img = resources.getDrawable(R.drawable.khaki_color);
		switch (ibg_color) {
		case 2:
			bg_img = resources.getDrawable(R.drawable.brown_color);
			break;
		case 3:
			bg_img = resources.getDrawable(R.drawable.brown_color);
			break;
		case 5:
			bg_img = resources.getDrawable(R.drawable.blackgrey_color);
			break;
		default:
			break;
		}
		return bg_img;
	}

	/**
	 * Picks a colour in two stages. iText chooses a base colour (2 dimgray, 3 tan, anything else
	 * peru), and then ibg_color 4 or 5 may replace it. Example: ibg_color 4 with iText 1 keeps
	 * peru, while ibg_color 5 with iText 3 gives black.
	 */
	public static int GetListTextColor(Resources resources, int ibg_color, int iText) {
		int color = resources.getColor(R.drawable.peru_color);
		
		if (iText == 2) {
			color = resources.getColor(R.drawable.dimgray_color);
		}
		else if (iText == 3) {
			color = resources.getColor(R.drawable.tan_color);
		}
		// This switch must run after the base pick because it overrides it. Code 4 replaces only
		// iText 2 and 3, but code 5 replaces every iText value.
		switch (ibg_color) {
		case 4:
			if (iText == 2) {
				color = resources.getColor(R.drawable.white_color);
			}
			else if (iText == 3) {
				color = resources.getColor(R.drawable.lightgoldenrodyellow_color);
			}
			break;
		case 5:
			if (iText == 1) {
				color = resources.getColor(R.drawable.lightgoldenrodyellow_color);
			}
			else if (iText == 2) {
				color = resources.getColor(R.drawable.white_color);
			}
			else {
				color = resources.getColor(R.drawable.black_color);
			}
			break;
		default:
			break;
		}
		return color;
	}

	/**
	 * Takes the same ibg_color code that GetListTextColor takes. Beige is the fallback for any
	 * code outside 2 to 5.
	 */
	public static Drawable GetListBackgroup(Resources resources, int ibg_color) {
		Drawable bg_img = resources.getDrawable(R.drawable.beige_color);
		switch (ibg_color) {
		case 2:
			bg_img = resources.getDrawable(R.drawable.white_color);
			break;
		case 3:
			bg_img = resources.getDrawable(R.drawable.grey_color);
			break;
		case 4:
			bg_img = resources.getDrawable(R.drawable.black_color);
			break;
		case 5:
			bg_img = resources.getDrawable(R.drawable.blue_color);
			break;
		default:
			break;
		}
		return bg_img;
	}
	
	/**
	 * Converts dlen from sp to pixels with the resources' metrics, then multiplies by
	 * 160/densityDpi of the default display, which removes the density part. Example: dlen 10 at
	 * 320 dpi with font scale 1.0 gives 20 px × 0.5 = 10, and with font scale 1.3 gives 26 × 0.5 =
	 * 13. When both metrics describe the same display, the result is dlen times the font scale.
	 */
	public static float getSP(Resources resources, WindowManager windowManager, int dlen) {
        DisplayMetrics metrics = new DisplayMetrics();
        float density,sp;

        sp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
                dlen,resources.getDisplayMetrics());

        windowManager.getDefaultDisplay().getMetrics(metrics);

        //convert dpi to density
        density = DisplayMetrics.DENSITY_DEFAULT/(metrics.densityDpi*1.0f);

		return sp*density;
	}

	/**
	 * 獲取IMEI，有可能獲取不到
	 */
	public static String getLicenseID(Context context){
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

		// Without READ_PHONE_STATE the method returns "" unhashed, so callers get an empty string
		// instead of the 64-character hex id.
		if (PermissionChecker.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED)
			return "";

		String imei = "";

		// getDeviceId is only tried below Android 10 (Q). From Q on, imei stays "" and the
		// ANDROID_ID branch always runs.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
			imei = tm.getDeviceId();
		}

		// Null or empty covers both a device that reports no telephony id and the Q-and-later
		// path. ANDROID_ID is then hashed instead, so the source changes with OS version while the
		// output format stays the same.
		if (imei == null || imei.length() <= 0) {
			imei = Settings.Secure.getString(context.getContentResolver(),Settings.Secure.ANDROID_ID);
			Log.d("getLicenseID", "androidId used");
		}else
			Log.d("getLicenseID", "IMEI used");

		// Hashing makes the id a 64-character lowercase hex string whichever source was used.
		String licenseID = PublicFunction.hashString(imei);
		return licenseID;
	}

	//將明碼的密碼轉成雜湊碼
	public static String hashString(String str) {
		try {
			// str.getBytes() uses the platform default charset, so the same string hashes the same
			// only where that charset matches.
			MessageDigest digest = MessageDigest.getInstance("SHA-256");//指定Hash加密方式
			digest.update(str.getBytes());
			byte messageDigest[] = digest.digest();

			// 將bytes陣列轉換成十六進位值
			StringBuffer hexString = new StringBuffer();
			for (int i = 0; i < messageDigest.length; i++) {
				// Masking with 0xFF turns the signed byte into 0 to 255 so toHexString never gives
				// the eight-digit form of a negative int. Example: byte -96 becomes 160, which
				// gives "a0".
				int temp = 0xFF & messageDigest[i];
				String messageString = Integer.toHexString(temp);
				// Left-pads single digits so each byte is exactly two characters. Example: 0x0A
				// gives "a", padded to "0a"; the 32 digest bytes give 64 characters.
				if (messageString.length() < 2) {
					messageString = "0" + messageString;
				}
				hexString.append(messageString);
			}
			return hexString.toString();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			return "";
		}
	}

	/**
	 * The key is the raw UTF-8 bytes of password, so it must encode to 16, 24 or 32 bytes. Any
	 * other length makes cipher.init throw, and the method returns "". Base64.DEFAULT output
	 * includes line breaks.
	 */
	public static String EncryptAES(String password, String plainText){

		try {
			byte[] keyBytes = password.getBytes("UTF-8");
			byte[] input = plainText.getBytes("UTF-8");
			// This IV must match the one in DecryptAES exactly; changing either one stops existing
			// ciphertext from decrypting. With a constant IV, equal password and plaintext always
			// give equal output.
			String initialVector = "1234567890abcdef";
			IvParameterSpec iv = new IvParameterSpec(initialVector.getBytes("UTF-8"));
			SecretKeySpec key = new SecretKeySpec(keyBytes, "AES");
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");

			cipher.init(Cipher.ENCRYPT_MODE, key, iv);
			byte[] cipherText = cipher.doFinal(input);

			String encryptedData = Base64.encodeToString(cipherText, Base64.DEFAULT);

			return encryptedData;

		}
		catch(Exception e) {
			return "";
		}
	}


	/**
	 * Reverses EncryptAES with the same key rules and IV. Base64.DEFAULT decoding tolerates the
	 * line breaks that EncryptAES inserts. A wrong password usually fails the padding check and
	 * returns "".
	 */
	public static String DecryptAES(String password, String encryptedText){

		try {
			byte[] keyBytes = password.getBytes("UTF-8");
			byte[] input = Base64.decode(encryptedText, Base64.DEFAULT);
			String initialVector = "1234567890abcdef";
			IvParameterSpec iv = new IvParameterSpec(initialVector.getBytes("UTF-8"));
			SecretKeySpec key = new SecretKeySpec(keyBytes, "AES");
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, key, iv);
			byte[] plaintext = cipher.doFinal(input);

			return new String(plaintext, "UTF-8");
		}
		catch(Exception e) {
			return "";
		}
	}
	/**
	 * Builds a 24-character password in three steps. It pads the input to 12 characters with a
	 * suffix chosen by its last character, shuffles those 12 into five dash-separated groups of
	 * four, then substitutes each character through a fixed table. It returns null when the input
	 * cannot end up exactly 12 characters long.
	 */
	public static String getDecodePassWord(String org_PW){
		String new_pw = org_PW;
		// new_pw_len stays fixed at the original last index. Appends only add to the end, so every
		// later if re-reads that same original character, and at most one padding block applies.
		// An empty input throws at charAt(-1).
		int new_pw_len = new_pw.length()-1;
		if(org_PW.charAt(new_pw_len) == '0'){
			// Keyed on the original length, with a suffix of 12 minus that length. Example: a
			// 10-character name ending in '0' gets "PO". Length 12 is kept unchanged, and anything
			// longer returns null.
			switch(org_PW.length()){
				case 0:
					new_pw =new_pw +"ZYXWVUTSRQPO";
					break;
				case 1:
					new_pw =new_pw +"YXWVUTSRQPO";
					break;
				case 2:
					new_pw =new_pw +"XWVUTSRQPO";
					break;
				case 3:
					new_pw =new_pw +"WVUTSRQPO";
					break;
				case 4:
					new_pw =new_pw +"VUTSRQPO";
					break;
				case 5:
					new_pw =new_pw +"UTSRQPO";
					break;
				case 6:
					new_pw =new_pw +"TSRQPO";
					break;
				case 7:
					new_pw =new_pw +"SRQPO";
					break;
				case 8:
					new_pw =new_pw +"RQPO";
					break;
				case 9:
					new_pw =new_pw +"QPO";
					break;
				case 10:
					new_pw =new_pw +"PO";
					break;
				case 11:
					new_pw =new_pw +"O";
					break;
				case 12:
					new_pw =""+new_pw;
					break;
				default:
					return null;
			}

		}
		if(new_pw.charAt(new_pw_len) == '1'){
			switch(org_PW.length()){
				case 0:
					new_pw =new_pw +"YXWVUTSRQPOZ";
					break;
				case 1:
					new_pw =new_pw +"XWVUTSRQPOZ";
					break;
				case 2:
					new_pw =new_pw +"WVUTSRQPOZ";
					break;
				case 3:
					new_pw =new_pw +"VUTSRQPOZ";
					break;
				case 4:
					new_pw =new_pw +"UTSRQPOZ";
					break;
				case 5:
					new_pw =new_pw +"TSRQPOZ";
					break;
				case 6:
					new_pw =new_pw +"SRQPOZ";
					break;
				case 7:
					new_pw =new_pw +"RQPOZ";
					break;
				case 8:
					new_pw =new_pw +"QPOZ";
					break;
				case 9:
					new_pw =new_pw +"POZ";
					break;
				case 10:
					new_pw =new_pw +"OZ";
					break;
				case 11:
					new_pw =new_pw +"Z";
					break;
				case 12:
					new_pw =""+new_pw;
					break;
				default:
					return null;
			}

		}
		if(new_pw.charAt(new_pw_len) == '2'){
			switch(org_PW.length()){
				case 0:
					new_pw =new_pw +"XWVUTSRQPOZY";
					break;
				case 1:
					new_pw =new_pw +"WVUTSRQPOZY";
					break;
				case 2:
					new_pw =new_pw +"VUTSRQPOZY";
					break;
				case 3:
					new_pw =new_pw +"UTSRQPOZY";
					break;
				case 4:
					new_pw =new_pw +"TSRQPOZY";
					break;
				case 5:
					new_pw =new_pw +"SRQPOZY";
					break;
				case 6:
					new_pw =new_pw +"RQPOZY";
					break;
				case 7:
					new_pw =new_pw +"QPOZY";
					break;
				case 8:
					new_pw =new_pw +"POZY";
					break;
				case 9:
					new_pw =new_pw +"OZY";
					break;
				case 10:
					new_pw =new_pw +"ZY";
					break;
				case 11:
					new_pw =new_pw +"Y";
					break;
				case 12:
					new_pw =""+new_pw;
					break;
				default:
					return null;
			}

		}
		if(new_pw.charAt(new_pw_len) == '3'){
			switch(org_PW.length()){
				case 0:
					new_pw =new_pw +"WVUTSRQPOZYX";
					break;
				case 1:
					new_pw =new_pw +"VUTSRQPOZYX";
					break;
				case 2:
					new_pw =new_pw +"UTSRQPOZYX";
					break;
				case 3:
					new_pw =new_pw +"TSRQPOZYX";
					break;
				case 4:
					new_pw =new_pw +"SRQPOZYX";
					break;
				case 5:
					new_pw =new_pw +"RQPOZYX";
					break;
				case 6:
					new_pw =new_pw +"QPOZYX";
					break;
				case 7:
					new_pw =new_pw +"POZYX";
					break;
				case 8:
					new_pw =new_pw +"OZYX";
					break;
				case 9:
					new_pw =new_pw +"ZYX";
					break;
				case 10:
					new_pw =new_pw +"YX";
					break;
				case 11:
					new_pw =new_pw +"X";
					break;
				case 12:
					new_pw =""+new_pw;
					break;
				default:
					return null;
			}

		}
		if(new_pw.charAt(new_pw_len) == '4'){
			switch(org_PW.length()){
				case 0:
					new_pw =new_pw +"VUTSRQPOZYXW";
					break;
				case 1:
					new_pw =new_pw +"UTSRQPOZYXW";
					break;
				case 2:
					new_pw =new_pw +"TSRQPOZYXW";
					break;
				case 3:
					new_pw =new_pw +"SRQPOZYXW";
					break;
				case 4:
					new_pw =new_pw +"RQPOZYXW";
					break;
				case 5:
					new_pw =new_pw +"QPOZYXW";
					break;
				case 6:
					new_pw =new_pw +"POZYXW";
					break;
				case 7:
					new_pw =new_pw +"OZYXW";
					break;
				case 8:
					new_pw =new_pw +"ZYXW";
					break;
				case 9:
					new_pw =new_pw +"YXW";
					break;
				case 10:
					new_pw =new_pw +"XW";
					break;
				case 11:
					new_pw =new_pw +"W";
					break;
				case 12:
					new_pw =""+new_pw;
					break;
				default:
					return null;
			}

		}
		if(new_pw.charAt(new_pw_len) == '5'){
			switch(org_PW.length()){
				case 0:
					new_pw =new_pw +"UTSRQPOZYXWV";
					break;
				case 1:
					new_pw =new_pw +"TSRQPOZYXWV";
					break;
				case 2:
					new_pw =new_pw +"SRQPOZYXWV";
					break;
				case 3:
					new_pw =new_pw +"RQPOZYXWV";
					break;
				case 4:
					new_pw =new_pw +"QPOZYXWV";
					break;
				case 5:
					new_pw =new_pw +"POZYXWV";
					break;
				case 6:
					new_pw =new_pw +"OZYXWV";
					break;
				case 7:
					new_pw =new_pw +"ZYXWV";
					break;
				case 8:
					new_pw =new_pw +"YXWV";
					break;
				case 9:
					new_pw =new_pw +"XWV";
					break;
				case 10:
					new_pw =new_pw +"WV";
					break;
				case 11:
					new_pw =new_pw +"V";
					break;
				case 12:
					new_pw =""+new_pw;
					break;
				default:
					return null;
			}

		}
		if(new_pw.charAt(new_pw_len) == '6'){
			switch(org_PW.length()){
				case 0:
					new_pw =new_pw +"TSRQPOZYXWVU";
					break;
				case 1:
					new_pw =new_pw +"SRQPOZYXWVU";
					break;
				case 2:
					new_pw =new_pw +"RQPOZYXWVU";
					break;
				case 3:
					new_pw =new_pw +"QPOZYXWVU";
					break;
				case 4:
					new_pw =new_pw +"POZYXWVU";
					break;
				case 5:
					new_pw =new_pw +"OZYXWVU";
					break;
				case 6:
					new_pw =new_pw +"ZYXWVU";
					break;
				case 7:
					new_pw =new_pw +"YXWVU";
					break;
				case 8:
					new_pw =new_pw +"XWVU";
					break;
				case 9:
					new_pw =new_pw +"WVU";
					break;
				case 10:
					new_pw =new_pw +"VU";
					break;
				case 11:
					new_pw =new_pw +"U";
					break;
				case 12:
					new_pw =""+new_pw;
					break;
				default:
					return null;
			}

		}
		if(new_pw.charAt(new_pw_len) == '7'){
			switch(org_PW.length()){
				case 0:
					new_pw =new_pw +"SRQPOZYXWVUT";
					break;
				case 1:
					new_pw =new_pw +"RQPOZYXWVUT";
					break;
				case 2:
					new_pw =new_pw +"QPOZYXWVUT";
					break;
				case 3:
					new_pw =new_pw +"POZYXWVUT";
					break;
				case 4:
					new_pw =new_pw +"OZYXWVUT";
					break;
				case 5:
					new_pw =new_pw +"ZYXWVUT";
					break;
				case 6:
					new_pw =new_pw +"YXWVUT";
					break;
				case 7:
					new_pw =new_pw +"XWVUT";
					break;
				case 8:
					new_pw =new_pw +"WVUT";
					break;
				case 9:
					new_pw =new_pw +"VUT";
					break;
				case 10:
					new_pw =new_pw +"UT";
					break;
				case 11:
					new_pw =new_pw +"T";
					break;
				case 12:
					new_pw =""+new_pw;
					break;
				default:
					return null;
			}
		}
		if(new_pw.charAt(new_pw_len) == '8'){
			switch(org_PW.length()){
				case 0:
					new_pw =new_pw +"RQPOZYXWVUTS";
					break;
				case 1:
					new_pw =new_pw +"QPOZYXWVUTS";
					break;
				case 2:
					new_pw =new_pw +"POZYXWVUTS";
					break;
				case 3:
					new_pw =new_pw +"OZYXWVUTS";
					break;
				case 4:
					new_pw =new_pw +"ZYXWVUTS";
					break;
				case 5:
					new_pw =new_pw +"YXWVUTS";
					break;
				case 6:
					new_pw =new_pw +"XWVUTS";
					break;
				case 7:
					new_pw =new_pw +"WVUTS";
					break;
				case 8:
					new_pw =new_pw +"VUTS";
					break;
				case 9:
					new_pw =new_pw +"UTS";
					break;
				case 10:
					new_pw =new_pw +"TS";
					break;
				case 11:
					new_pw =new_pw +"S";
					break;
				case 12:
					new_pw =""+new_pw;
					break;
				default:
					return null;
			}

		}
		if(new_pw.charAt(new_pw_len) == '9'){
			switch(org_PW.length()){
				case 0:
					new_pw =new_pw +"POZYXWVUTSRQ";
					break;
				case 1:
					new_pw =new_pw +"OZYXWVUTSRQ";
					break;
				case 2:
					new_pw =new_pw +"ZYXWVUTSRQ";
					break;
				case 3:
					new_pw =new_pw +"YXWVUTSRQ";
					break;
				case 4:
					new_pw =new_pw +"XWVUTSRQ";
					break;
				case 5:
					new_pw =new_pw +"WVUTSRQ";
					break;
				case 6:
					new_pw =new_pw +"VUTSRQ";
					break;
				case 7:
					new_pw =new_pw +"UTSRQ";
					break;
				case 8:
					new_pw =new_pw +"TSRQ";
					break;
				case 9:
					new_pw =new_pw +"SRQ";
					break;
				case 10:
					new_pw =new_pw +"RQ";
					break;
				case 11:
					new_pw =new_pw +"Q";
					break;
				case 12:
					new_pw =""+new_pw;
					break;
				default:
					return null;
			}

		}

		// All six of these symbols share one suffix table.
		if(new_pw.charAt(new_pw_len) == '}'|| new_pw.charAt(new_pw_len) == '!' || new_pw.charAt(new_pw_len) == '%' || new_pw.charAt(new_pw_len) == '('
            || new_pw.charAt(new_pw_len) == '_' || new_pw.charAt(new_pw_len) == ')'){
			switch(org_PW.length()){
				case 0:
					new_pw =new_pw +"QPOZYXWVUTSR";
					break;
				case 1:
					new_pw =new_pw +"POZYXWVUTSR";
					break;
				case 2:
					new_pw =new_pw +"OZYXWVUTSR";
					break;
				case 3:
					new_pw =new_pw +"ZYXWVUTSR";
					break;
				case 4:
					new_pw =new_pw +"YXWVUTSR";
					break;
				case 5:
					new_pw =new_pw +"XWVUTSR";
					break;
				case 6:
					new_pw =new_pw +"WVUTSR";
					break;
				case 7:
					new_pw =new_pw +"VUTSR";
					break;
				case 8:
					new_pw =new_pw +"UTSR";
					break;
				case 9:
					new_pw =new_pw +"TSR";
					break;
				case 10:
					new_pw =new_pw +"SR";
					break;
				case 11:
					new_pw =new_pw +"R";
					break;
				case 12:
					new_pw =""+new_pw;
					break;
				default:
					return null;
			}

		}
		// If the last character matches no table, no padding happens, and the name must already be
		// exactly 12 characters or null is returned.
		char[] c_pw = new char[24];
		if(new_pw.length() == 12){
			//處理倒置與切割
			c_pw[0]= new_pw.charAt(6);
			c_pw[1]= new_pw.charAt(0);
			c_pw[2]= new_pw.charAt(3);
			c_pw[3]= new_pw.charAt(8);

			c_pw[4]= '-';

			c_pw[5]= new_pw.charAt(2);
			c_pw[6]= new_pw.charAt(4);
			c_pw[7]= new_pw.charAt(11);
			c_pw[8]= new_pw.charAt(4);

			c_pw[9]= '-';
			c_pw[10]= new_pw.charAt(7);
			c_pw[11]= new_pw.charAt(10);
			c_pw[12]= new_pw.charAt(6);
			c_pw[13]= new_pw.charAt(2);

			c_pw[14]= '-';
			c_pw[15]= new_pw.charAt(0);
			c_pw[16]= new_pw.charAt(8);
			c_pw[17]= new_pw.charAt(9);
			c_pw[18]= new_pw.charAt(6);

			c_pw[19]= '-';
			c_pw[20]= new_pw.charAt(10);
			c_pw[21]= new_pw.charAt(5);
			c_pw[22]= new_pw.charAt(1);
			c_pw[23]= new_pw.charAt(11);

			//倒置處理
			char current;
			// mapped value is kept apart so each character is substituted only once
			char mapped = ' ';
			boolean isNum = false;
			// Every test reads current, the unmodified character, so each position is substituted
			// once. Letters are matched case-insensitively. Characters with no rule, including the
			// dashes, pass through unchanged. Different inputs can share an output: '}' and '8'
			// both give 'T', and ')' and '4' both give 'Y'.
			for(int i = 0; i < 24; i++){

				current = c_pw[i];
				if(current == '}'){
					mapped = 'T';
					isNum = true;
				}
				if(current == '!'){
					mapped = 'I';
					isNum = true;
				}
				if(current == '%'){
					mapped = 'M';
					isNum = true;
				}
				if(current == '('){
					mapped = 'O';
					isNum = true;
				}
				if(current == '_'){
					mapped = 'A';
					isNum = true;
				}
				if(current == ')'){
					mapped = 'Y';
					isNum = true;
				}

				//數字與大寫單位元倒置
				if(current == '0'){
					mapped = 'Q';
					isNum = true;
				}
				if(current == '1'){
					mapped = 'S';
					isNum = true;
				}
				if(current == '2'){
					mapped = 'U';
					isNum = true;
				}
				if(current == '3'){
					mapped = 'W';
					isNum = true;
				}
				if(current == '4'){
					mapped = 'Y';
					isNum = true;
				}
				if(current == '5'){
					mapped = 'Z';
					isNum = true;
				}
				if(current == '6'){
					mapped = 'X';
					isNum = true;
				}
				if(current == '7'){
					mapped = 'V';
					isNum = true;
				}
				if(current == '8'){
					mapped = 'T';
					isNum = true;
				}
				if(current == '9'){
					mapped = 'R';
					isNum = true;
				}

				if(current == 'a' || current == 'A'){
					mapped = '0';
					isNum = true;
				}
				if(current == 'b' || current == 'B'){
					mapped = '2';
					isNum = true;
				}
				if(current == 'c' || current == 'C'){
					mapped = '4';
					isNum = true;
				}
				if(current == 'd' || current == 'D'){
					mapped = '6';
					isNum = true;
				}
				if(current == 'e' || current == 'E'){
					mapped = '8';
					isNum = true;
				}
				if(current == 'f' || current == 'F'){
					mapped = 'A';
					isNum = true;
				}
				if(current == 'g' || current == 'G'){
					mapped = 'C';
					isNum = true;
				}
				if(current == 'h' || current == 'H'){
					mapped = 'E';
					isNum = true;
				}
				if(current == 'i' || current == 'I'){
					mapped = 'G';
					isNum = true;
				}
				if(current == 'j' || current == 'J'){
					mapped = 'I';
					isNum = true;
				}
				if(current == 'k' || current == 'K'){
					mapped = 'K';
					isNum = true;
				}
				if(current == 'l' || current == 'L'){
					mapped = 'M';
					isNum = true;
				}
				if(current == 'm' || current == 'M'){
					mapped = 'O';
					isNum = true;
				}
				if(current == 'n' || current == 'N'){
					mapped = 'P';
					isNum = true;
				}
				if(current == 'o' || current == 'O'){
					mapped = 'N';
					isNum = true;
				}
				if(current == 'p' || current == 'P'){
					mapped = 'L';
					isNum = true;
				}
				if(current == 'q' || current == 'Q'){
					mapped = 'J';
					isNum = true;
				}
				if(current == 'r' || current == 'R'){
					mapped = 'H';
					isNum = true;
				}
				if(current == 's' || current == 'S'){
					mapped = 'F';
					isNum = true;
				}
				if(current == 't' || current == 'T'){
					mapped = 'D';
					isNum = true;
				}
				if(current == 'u' || current == 'U'){
					mapped = 'B';
					isNum = true;
				}
				if(current == 'v' || current == 'V'){
					mapped = '9';
					isNum = true;
				}
				if(current == 'w' || current == 'W'){
					mapped = '7';
					isNum = true;
				}
				if(current == 'x' || current == 'X'){
					mapped = '5';
					isNum = true;
				}
				if(current == 'y' || current == 'Y'){
					mapped = '3';
					isNum = true;
				}
				if(current == 'z' || current == 'Z'){
					mapped = '1';
					isNum = true;
				}
				// Resetting isNum stops a later character that has no rule from being overwritten
				// with the previous mapped value.
				if(isNum){
					c_pw[i] = mapped;
					isNum = false;
				}

			}

			return new String(c_pw);
		}
		// Also reached when the padded string is not exactly 12 characters.
		return null;

	}

	public static void GoogleTracker(Context ctx) {
	}
	
	@SuppressLint("SetJavaScriptEnabled")
	public static void GoogleAnaly(Context context) {
		
		// Returns quietly with no active or available network.
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		if (info == null || !info.isAvailable()) 
			return;

	      // This WebView is never attached to a layout, so it loads the page and runs its scripts
	      // off-screen. Android requires WebView to be created on a thread with a Looper, normally
	      // the main thread.
	      WebView webView = new WebView(context);
          WebSettings webSettings = webView.getSettings();
          webSettings.setJavaScriptEnabled(true);
          // A plain WebViewClient keeps redirects inside this WebView instead of handing them to a
          // browser.
          webView.setWebViewClient(new WebViewClient());
          webView.loadUrl("http://videocloud.publisher.example/googleanalytics4and018.html");
	}
	
	/**
	 * Blocks for about ten seconds in one-second sleeps. Run on the main thread, it would freeze
	 * the UI. An interrupt lands in the catch and ends the wait early.
	 */
	final static Runnable runnable = new Runnable() {
		@Override
		public void run()
	    {
	    	try {
	            int second = 0;
	            while (second < 10) {  
	                Thread.sleep(1000);  
	                second++;
	            }  
	        } catch (Exception e) {  
	            e.printStackTrace();  
	        }
	    }
	};
	
	Handler mHandler;   

	public static boolean copyFile(String fromFile, String toFile)
	{
		
		// Try-with-resources closes both streams even when a read or write throws.
		// FileOutputStream creates toFile or truncates an existing one.
		try (InputStream input = new FileInputStream(fromFile);
		     OutputStream output = new FileOutputStream(toFile))
		{
			
		byte buffer[] = new byte[1024]; 
		int length;  
		// read returns -1 at end of file, which ends the loop; each write copies only the length
		// bytes actually read into the 1024-byte buffer.
		while ((length = input.read(buffer)) > 0)
		{
			output.write(buffer, 0, length);  
		}

	    output.flush();
	    return true;
		} catch (Exception ex) 
	    {
	      Log.d("copyFile","Exception");	
		  ex.printStackTrace(); 
	      return false;
	    }	    
	}
	
	/**
	 * Password-protects a PDF in place. A missing file returns false, and a reader that reports
	 * the document already encrypted returns true without changes. Otherwise it writes an AES copy
	 * to the cache directory, copies it over the original, and returns whether that copy
	 * succeeded. Any exception returns false.
	 */
	public static boolean encryptPdf(Context context,String oldPdfPath) {

        try {
            File file = new File(oldPdfPath);
            if (!file.exists())
                return false;
            Log.d("encryptPdf","PDF Name:"+file.getName());
            String password = file.getName();
            // Uses the name without its extension. Example: "ABCDEFGHI5.pdf" becomes "ABCDEFGHI5".
            // A name with no dot gives lastIndexOf -1, so substring throws and the method returns
            // false.
            String decodePass = getDecodePassWord(password.substring(0, password.lastIndexOf('.')));
            // When the name cannot be turned into a 12-character base, a fixed default user
            // password is used.
            if(decodePass == null)
                decodePass = "P@ssw0rd";

            // The owner password is the user password plus a fixed suffix, so the two always
            // differ.
            String ownerPass = decodePass+"Own";
            Log.d("encryptPdf","Password prepared");
            // The encrypted output goes to a separate file with the same name, because the reader
            // is still reading from the original path.
            String newPdfPath = context.getCacheDir().getPath() + "/" + file.getName();

            // We create the reader for the document
            PdfReader reader = new PdfReader(oldPdfPath);
            Log.d("encryptPdf","Pdf isEncrypted:"+reader.isEncrypted());
            // Leaving an already-encrypted file alone keeps repeated calls from encrypting it
            // twice.
            if(reader.isEncrypted()){
                reader.close();
                return true;
            }
            // Uses AES-128 with decodePass as the password needed to open the file; printing is
            // the only permission granted.
            PdfEncryptor.encrypt(reader,new FileOutputStream(newPdfPath),
                    PdfWriter.ENCRYPTION_AES_128, //加密參數，選擇128位AES加密
                    ownerPass, //添加密碼，文檔擁有者
                    decodePass,//須輸入密碼才能開啟
                    PdfWriter.ALLOW_PRINTING);//允許列印
            reader.close();
            //把已加密pdf移回原路徑
            boolean copied = copyFile(newPdfPath,oldPdfPath);
            File del = new File(newPdfPath);
            del.delete();
            return copied;
        } catch (Exception e) {
            Log.d("encryptPdf","Exception");
            e.printStackTrace();
            return false;
        }
    }

}
