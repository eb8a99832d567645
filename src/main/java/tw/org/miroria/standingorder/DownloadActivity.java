/*
 * Lets the user obtain one book or a bundle of books. onCreate reads the book number, type and
 * batch from the intent, derives a billing product id, and uses the local database to decide
 * whether the download button downloads directly or must go through Play Billing first. A purchase
 * runs from queryProductDetails to startPurchase, then the purchases listener, handlePurchase and
 * the acknowledgement listener, which calls downloadBook just as a direct download does.
 * downloadBook enqueues a zip with DownloadManager, and a Timer polls the shared downloadId to
 * feed the progress bar through a main-thread Handler. When the completion broadcast for that id
 * arrives, decompressBook runs on a background task: it unpacks the zip with a password into one
 * or more book folders, turns each PDF into a .dcs file and adds each book to the database.
 */
package tw.org.miroria.standingorder;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.dd.plist.NSDictionary;
import com.dd.plist.PropertyListParser;
import com.itextpdf.text.error_messages.MessageLocalization;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;

import okhttp3.Request;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

import tw.melveren.yaimm.DBAdapter;
import tw.melveren.yaimm.PublicFunction;

public class DownloadActivity extends Activity {


    final String TAG = "DownloadActivity";

    private ProgressBar pbbar;
    private Button mDownloadButton, mCancelButton;
    /**
     * mType selects the purchase rules: only "000" and "001" are tested, and onCreate derives
     * mProductid from it.
     */
    private String mBookNumber, mType, mProductid, mBatch;
    /**
     * Non-null only while a download is being polled; onDestroy uses this to decide whether to
     * remove the download.
     */
    private Timer myTimer = null;
    private DownloadManager downloadManager;
    /**
     * True once the user may download without going through billing; it is set from the intent, by
     * several onCreate branches and by the ITEM_ALREADY_OWNED result.
     */
    private Boolean IsDownLoad = false;
    /**
     * Id of the current download, shared by the timer task, the completion receiver and onDestroy;
     * each downloadBook call overwrites it.
     */
    private long downloadId;
    /**
     * Book numbers read from a bundle's pklist.plist in decompressBook, which appends to it.
     */
    private ArrayList<String> bookNumList = new ArrayList<>();
    private BillingClient billingClient;
    static final int RC_REQUEST = 10001;


    /**
     * Runs when the acknowledgePurchase call from handlePurchase completes. Only an OK result
     * starts the download, disables the button and starts the 2-second progress timer, mirroring
     * the direct path in OC_Download; any other response code does nothing here.
     */
    AcknowledgePurchaseResponseListener acknowledgePurchaseResponseListener = billingResult -> {
        MessageLocalization.getMessage("Purchase acknowledged");
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            Log.d(TAG, "Purchase successful.");
            Log.d(TAG, "Purchase is :"+mProductid);
            mDownloadButton.setEnabled(false);
            mDownloadButton.setText("下載中1");
            // downloadId must be assigned before the timer starts, because the timer task and the
            // completion receiver both filter DownloadManager by this field.
            downloadId = downloadBook(mBookNumber);
            myTimer = new Timer();
            myTimer.schedule(DownloadActivity.this.task, 0, 2000);

            new Handler(Looper.getMainLooper()).post(
                    () -> Toast.makeText(DownloadActivity.this,
                            "下載完成後請點關閉鍵，回到書櫃閱讀",
                            Toast.LENGTH_LONG).show()
            );


        }
    };

    /**
     * Acknowledges only purchases that are in the PURCHASED state and not yet acknowledged. The
     * download starts from acknowledgePurchaseResponseListener, so a pending purchase, or one
     * already acknowledged, starts no download from here.
     */
    void handlePurchase(Purchase purchase) {

        if (purchase.getPurchaseState() == (Purchase.PurchaseState.PURCHASED)) {
            if (!purchase.isAcknowledged()) {
                AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams
                        .newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken())
                        .build();
                billingClient.acknowledgePurchase(acknowledgePurchaseParams, acknowledgePurchaseResponseListener);
            }
        }

    }

    /**
     * Closes the screen with RESULT_OK whether or not a download happened; onDestroy then removes
     * any download still being polled.
     */
    private Button.OnClickListener OC_Cancel = new Button.OnClickListener()
    { @Override
    public void onClick(View view)
    {
        setResult(RESULT_OK);
        finish();
    }
    };

    /**
     * Filled only by queryProductDetails and keyed by product id; startPurchase reads it and does
     * nothing while it is empty.
     */
    private Map<String, ProductDetails> mProductDetailsMap = new HashMap<>();

    /**
     * Asks Play Billing for the single in-app product named mProductid and caches whatever comes
     * back. The answer arrives asynchronously, and the download button is re-enabled only inside
     * that callback.
     */
    private void queryProductDetails() {
        List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
        productList.add(
                QueryProductDetailsParams.Product.newBuilder()
                .setProductId(mProductid)
                .setProductType(BillingClient.ProductType.INAPP)
                .build());
        QueryProductDetailsParams queryProductDetailsParams = QueryProductDetailsParams.newBuilder()
                .setProductList(productList)
                .build();
        // Each returned product re-enables the button. An empty list with an OK code means no such
        // product is listed, and a non-OK code means the query failed; both cases re-enable the
        // button with their own label.
        billingClient.queryProductDetailsAsync(queryProductDetailsParams, (billingResult, queryProductDetailsResult) -> {
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                for (ProductDetails productDetails : queryProductDetailsResult.getProductDetailsList()) {

                        // Add to product details map
                        mProductDetailsMap.put(productDetails.getProductId(), productDetails);

                        if (productDetails.getOneTimePurchaseOfferDetails() != null) {
                            productDetails.getOneTimePurchaseOfferDetails().getFormattedPrice();
                        }
                    mDownloadButton.setEnabled(true);
                }
                if(queryProductDetailsResult.getProductDetailsList().isEmpty()){
                    //這個項目未上架
                    mDownloadButton.setEnabled(true);
                    mDownloadButton.setText("查無資料1");
                    mDownloadButton.refreshDrawableState();
                }
            } else {
                //其他錯誤
                mDownloadButton.setText("查無資料2");
                mDownloadButton.setEnabled(true);
            }
        });
    }

    /**
     * Launches the Play purchase sheet using details cached by queryProductDetails. The outcome
     * returns through the purchases listener set in onCreate, not through this method; with no
     * cached details nothing is launched.
     */
    private void startPurchase() {
        if (!mProductDetailsMap.isEmpty()) {
            ProductDetails productDetails = mProductDetailsMap.get(mProductid);

            BillingFlowParams.ProductDetailsParams productDetailsParams =
                    BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(productDetails).build();

            List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList =
                    Collections.singletonList(productDetailsParams);

            BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                    .setProductDetailsParamsList(productDetailsParamsList)
                    .build();

            billingClient.launchBillingFlow(this, billingFlowParams);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Only the type 001 purchase branch of onCreate builds the billing client, so it can be
        // null here.
        if (billingClient != null) {
            billingClient.endConnection();
        }
        // A live timer means a download is still being tracked, so the download is removed from
        // DownloadManager before polling stops. The completion receiver nulls the timer first, so
        // a finished download is kept.
        if(myTimer!=null) {
            downloadManager.remove(downloadId);
            myTimer.cancel();
            myTimer = null;
        }
        // Pairs with the registerReceiver call at the end of onCreate.
        unregisterReceiver(newBookFinish);
    }

    /**
     * Has three paths: IsDownLoad true downloads at once, a book already in the local database
     * downloads again without payment, and anything else disables the button and starts the
     * billing flow.
     */
    private Button.OnClickListener OC_Download = new Button.OnClickListener()
    {

        @Override
        public void onClick(View view)
        {

            if(IsDownLoad) {
                downloadId = downloadBook(mBookNumber);
                mDownloadButton.setText("下載中");
                mDownloadButton.setEnabled(false);
                myTimer = new Timer();
                myTimer.schedule(task, 0, 2000);

                new Handler(Looper.getMainLooper()).post(
                        () -> Toast.makeText(DownloadActivity.this,
                                "下載完成後請點關閉鍵，回到書櫃閱讀",
                                Toast.LENGTH_LONG).show()
                );
            }else {
                // The database is opened for this check only; downloadBook opens its own adapter.
                DBAdapter db2 = new DBAdapter(DownloadActivity.this);
                db2.open();
                if (db2.IsBookExist(mBookNumber)) {
                    //訂單已存在，不需重新購買
                    downloadId = downloadBook(mBookNumber);
                    mDownloadButton.setText("下載中");
                    mDownloadButton.setEnabled(false);
                    myTimer = new Timer();
                    myTimer.schedule(task, 0, 2000);
                    new Handler(Looper.getMainLooper()).post(
                            () -> Toast.makeText(DownloadActivity.this,
                                    "下載完成後請點關閉鍵，回到書櫃閱讀",
                                    Toast.LENGTH_LONG).show()
                    );
                }else {
                    // The button is disabled before the purchase sheet opens, so repeated taps
                    // cannot launch it twice; the purchases listener re-enables it on cancel or
                    // error.
                    mDownloadButton.setEnabled(false);
                    startPurchase();
                }

                db2.close();
            }

        }
    };

    /**
     * Fetches the book's description text and cover picture off the main thread. doInBackground
     * fills the two fields, and onPostExecute shows them and ignores the null result.
     */
    private class getBookInf extends AsyncTask<String, Integer, String> {
        private String resString ="";
        private Bitmap resImg =null;

        @Override
        protected String doInBackground(String... params)
        {
            // Both addresses are built from mBookNumber alone; the params passed to execute are
            // not read.
            String desc_url_str = String.format("https://%s/subs_product_desc/%s.txt", "books.example",mBookNumber);
            String img_url_str = String.format("https://%s/subs_product_pic/%s.jpg", "books.example",mBookNumber);

            try
            {
                HttpGet httpRequest_file = new HttpGet(desc_url_str);
                DefaultHttpClient httpclient_file = new DefaultHttpClient();
                HttpResponse response_file = httpclient_file.execute(httpRequest_file);
                HttpEntity entity_file = response_file.getEntity();
                InputStream is_file = entity_file.getContent();
                // 處理 中文問題 -----------------------------------------
                BufferedReader reader_file = new BufferedReader(new InputStreamReader(is_file, "utf-8"), 8);

                StringBuilder sb = new StringBuilder();

                // Every line gets a trailing <br> so Html.fromHtml keeps the line breaks. For
                // example, the lines "a" and "b" become "a<br>b<br>"; the replaceAll below turns
                // any CR or LF into <br> as well.
                for (String line_file = null; (line_file = reader_file.readLine()) != null;)
                {
                    sb.append(line_file + "<br>");
                }

                is_file.close();
                resString = sb.toString().replaceAll("(\\r|\\n)", "<br>");

                // 圖片下載
                URL myFileUrl = new URL(img_url_str);
                // The image is fetched only after the text step succeeded. An exception in either
                // step is caught below and leaves resString empty or resImg null, and
                // onPostExecute shows whatever was filled.
                HttpURLConnection conn = (HttpURLConnection) myFileUrl.openConnection();
                conn.setDoInput(true);
                conn.connect();
                InputStream is_img = conn.getInputStream();
                resImg = BitmapFactory.decodeStream(is_img);
                is_img.close();
                conn.disconnect();



            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(String result)
        {
            TextView bookInfoTextView = findViewById(R.id.bookInfoTextView);
            ImageView imageView = findViewById(R.id.imageBookView);

            // Runs on the main thread, so the views may be changed here; a null bitmap clears the
            // image view.
            bookInfoTextView.setText(Html.fromHtml(resString));
            imageView.setImageBitmap(resImg);

        }
    }

    /**
     * Builds a DownloadManager request from an OkHttp request by reusing its URL and copying each
     * header name with the single value header(name) returns, skipping nulls. The file always
     * lands in the public Downloads folder under one fixed name.
     */
    public DownloadManager.Request convertToDownloadManagerRequest(Request request) {
        Uri uri = Uri.parse(request.url().toString());
        DownloadManager.Request downloadRequest = new DownloadManager.Request(uri);
        request.headers().names().forEach(name -> {
            String value = request.header(name);
            if (value != null) {
                downloadRequest.addRequestHeader(name, value);
            }
        });

        // 設置其他 Request 選項...
        downloadRequest.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        downloadRequest.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
        downloadRequest.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "filename_here");


        return downloadRequest;
    }

    /**
     * Enqueues the zip for book_number and returns the DownloadManager id, which callers store in
     * downloadId. Every caller passes mBookNumber, so the old-file path built from the field and
     * the download built from the parameter refer to the same book.
     */
    private long downloadBook(String book_number) {
            File myFile;
            // An old zip is removed first, so decompressBook, which reads this same
            // storage-directory path, cannot unpack a leftover file.
            myFile = new File(YaimmStatic.getStorageDirectory(DownloadActivity.this) + "/temp/" + mBookNumber + ".zip");
            if (myFile.isFile())
            {
                myFile.delete();
            }

        String url = String.format("https://%s/subs_product_file/%s.zip", "books.example", book_number);

        Log.d(TAG, url);
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        // Saved under the app's external files directory in a temp subfolder; no notification or
        // network-type settings are made here.
        request.setDestinationInExternalFilesDir(this, null, "/temp/"+book_number+".zip");
        DBAdapter db = new DBAdapter(DownloadActivity.this);
        db.open();
        // The order row is written with type 000 before the download starts. onCreate checks
        // IsOrderProductExist(book, "000") to show the re-download label, so in the zpk and z
        // cases any book that was ever enqueued gets that label.
        db.addOrderProduct(book_number,"000");
        db.close();
        return downloadManager.enqueue(request);
    }

    /**
     * Polls the download row for downloadId every 2 seconds on the Timer's own thread. It forwards
     * the percentage to uiMessageHandler because views cannot be changed from this thread.
     */
    private TimerTask task = new TimerTask() {
        @Override
        public void run() {
            // 建立搜尋條件 -> 透過 downloadID 搜尋 下載紀錄
            // (downloadId 是呼叫 enqueue() 時, 會回傳的 id)
            DownloadManager.Query q = new DownloadManager.Query();
            q.setFilterById(downloadId);

            // 透過 DownloadManager 執行搜尋
            // 會回傳 cursor
            Cursor cursor = downloadManager.query(q);

            // 透過 cursor 取得此次下載的進度

            try{
                // The percent uses integer arithmetic on the two byte counts: 3,000,000 of
                // 12,000,000 bytes gives 300,000,000 / 12,000,000 = 25. A value of 100 is not
                // forwarded; the bar is set to 100 only after installation.
                if(cursor.isClosed() == false) {
                    cursor.moveToFirst();

                    // 取得 已下載 bytes 量
                    long currentBytes = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                    // 取得 下載 bytes 總量
                    long totalBytes = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                    // 計算 下載百分比
                    int percent = (int) (currentBytes * 100L / totalBytes);

                    // 將 percent 值透過 Message 傳給 UI thread
                    if (percent < 100) {
                        Message msg = new Message();
                        msg.arg1 = percent;
                        uiMessageHandler.sendMessage(msg);
                    }

                    cursor.close();
                }
            } catch(Exception e) {
                // Any failure while reading the row, such as an empty cursor, is absorbed after
                // the cursor is closed, so that poll is simply skipped.
                cursor.close();
            }
        }
    };

    // 透過 handler 處理 message.
    // 收到 message 時, 更新 UI 顯示下載百分比
    private Handler uiMessageHandler = new Handler() {
        // The Handler is created while the activity is constructed on the main thread. Messages
        // sent from the Timer thread are therefore handled there, and the progress bar is changed
        // only on the main thread.
        @Override
        public void handleMessage(Message msg) {
            Log.d(TAG,"DownloadPercent:"+msg.arg1);
            pbbar.setProgress(msg.arg1);
        }
    };

    /**
     * Order matters here: mProductid must be derived before the button-state branches, which test
     * it, and the billing client is built only in the last branch.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_download);
        mBookNumber = getIntent().getStringExtra("book_number");
        mType = getIntent().getStringExtra("type");
        mBatch = getIntent().getStringExtra("batch");
        // The flag arrives as a string; Boolean.valueOf gives true only for "true" in any letter
        // case, and a missing extra gives false.
        IsDownLoad = Boolean.valueOf(getIntent().getStringExtra("IsDownLoad"));
        Log.d(TAG,"mType:"+mType);
        // Type 000 uses the batch as the product id, so batch "12" gives "so12". Type 001 uses the
        // book number with '-' turned into '_' and lowercased, so "AB-12z" gives "ab_12z".
        if (mType.compareTo("000")==0){ //基本訂戶 000 加購方案 ＝001
           mProductid ="so"+mBatch;
        } else  if (mType.compareTo("001")==0) { //001購買書籍
           mProductid = mBookNumber.replace('-','_').toLowerCase();
        }
        Log.d(TAG,"mProductid:"+mProductid);
        mDownloadButton = findViewById(R.id.downloadButton);
        mCancelButton = findViewById(R.id.cancelButton);
        pbbar = findViewById(R.id.downloadPrograssBar);
        downloadManager = (DownloadManager) this.getSystemService(this.DOWNLOAD_SERVICE);

        DBAdapter db2 = new DBAdapter(DownloadActivity.this);
        db2.open();
        // This sets only the first label; the branches below may overwrite it.
        if(db2.IsBookExist(mBookNumber)){ mDownloadButton.setText("重新安裝");} //檢查是否已購買過，購買過變成重新安裝


        // The first matching case wins: a basic subscriber whose batch order is recorded, a 001
        // product whose id contains "zpk", any other id containing "z", and otherwise the purchase
        // path. The first three set IsDownLoad so that a tap skips billing.
        if ((mType.compareTo("000")==0) && (db2.IsOrderProductExist(mBatch,mType))) { //基本訂戶 000 加購方案 ＝001
            IsDownLoad = true;
            mDownloadButton.setEnabled(true);
            mDownloadButton.setText("下載");
            if(db2.IsBookExist(mBookNumber)){ mDownloadButton.setText("重新下載");} //檢查是否已購買過，購買過變成重新下載
        }else if ((mType.compareTo("001") == 0) && (mProductid.contains("zpk"))){//buzpk 這一類，非zpk就走下一個
            // In this case the re-download label depends on the order row written by downloadBook,
            // not on the book table.
            IsDownLoad = true;
            mDownloadButton.setEnabled(true);
            mDownloadButton.setText("下載");

            if(db2.IsOrderProductExist(mBookNumber,"000")){ mDownloadButton.setText("重新下載");}
        }else if(mProductid.contains("z")) { //可安裝沒下載
            // This case sets IsDownLoad but leaves the button's enabled state as the layout
            // defines it.
            IsDownLoad = true;
            if(db2.IsBookExist(mBookNumber)){ mDownloadButton.setText("重新安裝");} //檢查是否已購買過，購買過變成重新安裝
            if(db2.IsOrderProductExist(mBookNumber,"000")){ mDownloadButton.setText("重新安裝");} //安裝可zpk
        }else{

            // A type 000 user without the batch order cannot download, so the button is disabled
            // and no billing client is built.
            if ((mType.compareTo("000")==0)) {//購買基本方案只要要呼叫mDownloadButton.setEnabled(false);
                mDownloadButton.setEnabled(false);
                mDownloadButton.setText("請先購買基本訂戶");
            }
            if (mType.compareTo("001")==0) {
                // The purchases listener receives every Play result. OK purchases go to
                // handlePurchase, a cancel or an unhandled error re-enables the button, and
                // ITEM_ALREADY_OWNED sets IsDownLoad so the next tap downloads without billing.
                billingClient = BillingClient.newBuilder(DownloadActivity.this)
                        .setListener((billingResult, list) -> {
                            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                                    && list != null) {
                                for (Purchase purchase : list) {//購買成功，下載書籍
                                    handlePurchase(purchase);

                                }
                            } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
                                // Handle an error caused by a user canceling the purchase flow.
                                mDownloadButton.setEnabled(true);

                            } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                                //購買成功，但沒下載
                                IsDownLoad = true;
                                mDownloadButton.setEnabled(true);
                                mDownloadButton.setText("重新下載");
                            } else {
                                // Handle any other error codes.
                                mDownloadButton.setEnabled(true);
                            }

                        }).enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
                        .enableAutoServiceReconnection()
                        .build();

                // Product details are queried only after setup succeeds; until then startPurchase
                // finds an empty map.
                billingClient.startConnection(new BillingClientStateListener() {

                    @Override
                    public void onBillingServiceDisconnected() {
                        Log.d(TAG, "BillingServiceDisconnected");
                        Toast.makeText(DownloadActivity.this, "BillingServiceDisconnected: ", Toast.LENGTH_LONG).show();
                        // Reconnects with the same listener, so a later successful setup runs the
                        // product check and query again.
                        billingClient.startConnection(this);
                    }


                    @Override
                    public void onBillingSetupFinished(BillingResult billingResult) {
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {

                            DBAdapter db3 = new DBAdapter(DownloadActivity.this);
                            db3.open();
                            // The key is the product id with every "so" removed, not mBookNumber.
                            // When an order row of type 000 exists under that key, the query is
                            // skipped and the details map stays empty.
                            if(db3.IsOrderProductExist(mProductid.replace("so",""),"000")){
                                // 已經在書櫃了，所以不需要在購買

                            }else{
                                queryProductDetails();
                            }
                            db3.close();
                        }

                    }
                });

            }
        }
        // db2 is closed before the asynchronous billing callbacks run, and they open their own
        // adapter.
        db2.close();

        mCancelButton.setOnClickListener(OC_Cancel);
        mDownloadButton.setOnClickListener(OC_Download);
        // The description and cover fetch starts on every open, whatever the purchase state.
        new DownloadActivity.getBookInf().execute();
        // DownloadManager broadcasts completion for every download, so the receiver filters by id;
        // it is registered after downloadManager is set.
        registerReceiver(newBookFinish, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE), Context.RECEIVER_EXPORTED);
    }

    /**
     * Reacts only to the completion broadcast for downloadId. It stops polling, checks the final
     * status, and if the download succeeded installs the book on a background task before updating
     * the buttons.
     */
    private BroadcastReceiver newBookFinish = new BroadcastReceiver() {


        @Override
        public void onReceive(Context context, Intent intent)
        {
            // An intent without the id extra yields -1 and is ignored, like any other download's
            // id.
            if (intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1) != downloadId) return;
            if(myTimer!=null) {
                myTimer.cancel();
                myTimer = null;
            }
            Cursor cursor = downloadManager.query(new DownloadManager.Query().setFilterById(downloadId));
            // A missing row, or any status other than STATUS_SUCCESSFUL, counts as a failure, and
            // the method stops with the failure label and no install.
            boolean downloaded = cursor.moveToFirst() && cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_SUCCESSFUL;
            cursor.close();
            if (!downloaded) {
                mDownloadButton.setText("下載失敗");
                return;
            }
            Toast.makeText(DownloadActivity.this, "安裝中，請稍待...", Toast.LENGTH_SHORT).show();
            // decompressBook does file I/O and encryption, so it runs in doInBackground. An
            // IOException, including a wrapped ZipException, yields false and the failure label.
            new AsyncTask<Void, Void, Boolean>() {
                @Override
                protected Boolean doInBackground(Void... params) {
                    try {
                        decompressBook();
                        return true;
                    } catch (IOException e) {
                        e.printStackTrace();
                        return false;
                    }
                }

                @Override
                protected void onPostExecute(Boolean installed) {
                    // The bar reaches 100 only here, since the timer never forwards 100; the
                    // cancel button becomes a close button either way.
                    pbbar.setProgress(100);
                    mDownloadButton.setText(installed ? "安裝完成" : "安裝失敗");
                    mCancelButton.setText(DownloadActivity.this.getString(R.string.g_close));
                    mCancelButton.setEnabled(true);
                }
            }.execute();
        }
    };

    /**
     * Installs the downloaded zip and is called from a background thread, so view changes go
     * through runOnUiThread. A book number containing "pk" is treated as a bundle that lists
     * several books; any other is treated as one book. Throws IOException when the zip cannot be
     * opened or extracted.
     */
    private void decompressBook() throws IOException {
        // The net effect is a disabled cancel button while unpacking; onPostExecute re-enables it.
        runOnUiThread(() -> {
            mCancelButton.setEnabled(true);
            mDownloadButton.setText("解壓縮中");
            mCancelButton.setEnabled(false);
        });

        String zipPath = YaimmStatic.getStorageDirectory(this) + "/temp/" + mBookNumber + ".zip";
        File file = new File(zipPath);
        Log.d(TAG,"decompress:"+zipPath);
        // When the zip is missing, nothing is installed, only a log line is written, and the
        // method returns without an exception.
        if (file.isFile()) {
            if (mBookNumber.contains("pk")) {
                //訂閱解壓縮
                File myFile2;
                myFile2 = new File(YaimmStatic.getStorageDirectory(DownloadActivity.this) + "/temp/" + mBookNumber);
                // Any earlier extraction folder for this bundle is removed first, so files from an
                // older package cannot mix with the new ones.
                if (myFile2.exists()) {
                    Log.d(TAG,"file exist:"+YaimmStatic.getStorageDirectory(DownloadActivity.this) + "/temp/" + mBookNumber);
                    YaimmStatic.deleteDirectory(YaimmStatic.getStorageDirectory(DownloadActivity.this) + "/temp/" + mBookNumber);
                }
                //解開
                String DecodePassWord = PublicFunction.getDecodePassWord(mBookNumber.replaceAll("z",""));
                // The password comes from PublicFunction.getDecodePassWord given the book number
                // with every 'z' removed, so "ab12zpk" gives "ab12pk".
                try {
                    ZipFile zipFile1 = new ZipFile(file);
                    zipFile1.setPassword(DecodePassWord); // If the zip file password protected
                    zipFile1.extractAll(YaimmStatic.getStorageDirectory(this) + "/temp/" + mBookNumber);
                } catch (ZipException e) {
                    // ZipException is wrapped so that the caller's single IOException catch covers
                    // extraction failures.
                    throw new IOException(e);
                }
                //讀List

                String pklistPath = YaimmStatic.getStorageDirectory(this) + "/temp/" + mBookNumber+"/pklist.plist";

                // pklist.plist is read as plain text, not parsed. Each line holding <string> has
                // both tags removed, and the rest, including any leading whitespace, is added to
                // bookNumList as one book number.
                File pklistFile = new File(pklistPath);
                BufferedReader br = null;
                if (pklistFile.exists()) {
                    String line;
                    try {
                        br = new BufferedReader(new FileReader(pklistPath));
                        // The first line is read and printed but not checked; only the lines after
                        // it are tested for <string>.
                        line = br.readLine();
                        while (line != null) {
                            System.out.println(line);
                            line = br.readLine();
                            if(line!=null){
                                if(line.contains("<string>")){
                                    line = line.replace("<string>","");
                                    line = line.replace("</string>","");
                                    bookNumList.add(line);
                                }
                            }
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        runOnUiThread(() -> Toast.makeText(this, "error:" + e.getMessage(), Toast.LENGTH_LONG).show());
                    }
                }

                // If pklist.plist is absent, br stays null and bookNumList gets no new entries.
                if (br != null) br.close();
                //備份
                for (int i=0;i<bookNumList.size();i++){
                    // For each listed book, the old book folder is replaced and four files are
                    // copied from the extraction folder: the PDF, the plist and two cover images.
                    // The PDF is then encrypted and renamed to .dcs, and the book is added to the
                    // database.
                    File myFile;
                    myFile = new File(YaimmStatic.getStorageDirectory(this) + "/book/" + bookNumList.get(i));
                    if (myFile.exists())
                    {
                        //刪除目錄
                        if(myFile.exists())
                        {Log.d(TAG,"file exist:"+YaimmStatic.getStorageDirectory(this) + "/book/" + bookNumList.get(i));
                            YaimmStatic.deleteDirectory(YaimmStatic.getStorageDirectory(this) + "/book/" + bookNumList.get(i));
                        }
                    }

                    File folder = new File(YaimmStatic.getStorageDirectory(this) + "/book/" + bookNumList.get(i));
                    folder.mkdirs();
                    //拷貝pdf
                    File source = new File(YaimmStatic.getStorageDirectory(this) + "/temp/" + mBookNumber+"/"+bookNumList.get(i)+".pdf");
                    File dest = new File(YaimmStatic.getStorageDirectory(this) + "/book/" + bookNumList.get(i)+"/"+bookNumList.get(i)+".pdf");
                    //拷貝plist
                    File plistSource = new File(YaimmStatic.getStorageDirectory(this) + "/temp/" + mBookNumber+"/"+bookNumList.get(i)+".plist");
                    File plistDest = new File(YaimmStatic.getStorageDirectory(this) + "/book/" + bookNumList.get(i)+"/"+bookNumList.get(i)+".plist");
                    //拷貝圖l
                    File coverSource = new File(YaimmStatic.getStorageDirectory(this) + "/temp/" + mBookNumber+"/"+bookNumList.get(i)+"l.png");
                    File coverDest = new File(YaimmStatic.getStorageDirectory(this) + "/book/" + bookNumList.get(i)+"/"+bookNumList.get(i)+"l.png");
                    //2xl
                    File cover2xSource = new File(YaimmStatic.getStorageDirectory(this) + "/temp/" + mBookNumber+"/"+bookNumList.get(i)+"l@2x.png");
                    File cover2xDest = new File(YaimmStatic.getStorageDirectory(this) + "/book/" + bookNumList.get(i)+"/"+bookNumList.get(i)+"l@2x.png");
                    // All four copies must finish before encryptPdf, which works on the copied PDF
                    // in the book folder.
                    PublicFunction.copyFile(source.getPath(), dest.getPath());
                    PublicFunction.copyFile(plistSource.getPath(), plistDest.getPath());
                    PublicFunction.copyFile(coverSource.getPath(), coverDest.getPath());
                    PublicFunction.copyFile(cover2xSource.getPath(), cover2xDest.getPath());
                    //加密
                    String dcsPath = YaimmStatic.getStorageDirectory(this) + "/book/" + bookNumList.get(i)+"/"+bookNumList.get(i)+".pdf";
                    // encryptPdf is applied to the PDF at this path. The file at that path is then
                    // renamed to .dcs, replacing any earlier .dcs, so after a successful rename no
                    // .pdf name remains.
                    PublicFunction.encryptPdf(this, dcsPath);
                    File OriginalPDF = new File(dcsPath);
                    File DCSPDF = new File(YaimmStatic.getStorageDirectory(this) + "/book/" + bookNumList.get(i)+"/"+bookNumList.get(i)+".dcs");
                    if (DCSPDF.exists())
                        DCSPDF.delete();
                    OriginalPDF.renameTo(DCSPDF);

                    //寫入資料庫
                    DBAdapter db2 = new DBAdapter(DownloadActivity.this);
                    db2.open();
                    // These defaults, an empty name and type 1, are used when the plist cannot be
                    // read. The inner try keeps a name that was read even if bookCategory is
                    // missing or not an integer.
                    String book_name = "";
                    int book_type = 1;
                    String plist_file = YaimmStatic.getStorageDirectory(this) + "/book/" + bookNumList.get(i)+"/"+bookNumList.get(i)+".plist";
                    //取出book_name、book_type
                    try
                    {

                        NSDictionary plist_d = (NSDictionary)PropertyListParser.parse(new File(plist_file));

                        book_name = plist_d.objectForKey("bookName").toString();

                        try
                        {
                            book_type = Integer.valueOf(plist_d.objectForKey("bookCategory").toString());
                        }
                        catch (Exception e)
                        {
                            Log.d(TAG, "Exception");
                        }

                    }
                    catch (Exception e)
                    {
                        Log.d(TAG, "Exception");
                    }
                    Log.d(TAG, "book_name:"+book_name);
                    Log.d(TAG, "book_type:"+book_type);
                    // The database row is written for each listed book whether or not its files or
                    // plist were found.
                    db2.addBook(bookNumList.get(i), book_name, book_type);
                    db2.close();
                    YaimmStatic.DisplayDirectory(YaimmStatic.getStorageDirectory(this) + "/book/" + bookNumList.get(i));
                }

                //刪除temp
                File myFile2_d;
                // The extraction folder is deleted only after every listed book has been copied
                // out of it.
                myFile2_d = new File(YaimmStatic.getStorageDirectory(DownloadActivity.this) + "/temp/" + mBookNumber);
                if (myFile2_d.exists())
                {
                    //刪除目錄
                    if(myFile2_d.exists())
                    {Log.d(TAG,"file exist:"+YaimmStatic.getStorageDirectory(DownloadActivity.this) + "/temp/" + mBookNumber);
                        YaimmStatic.deleteDirectory(YaimmStatic.getStorageDirectory(DownloadActivity.this) + "/temp/" + mBookNumber);
                    }
                }

            }else{
                //單本解壓縮
                File myFile2;
                // A single book unpacks straight into its own book folder, which is deleted and
                // recreated first so that no file from an earlier install remains.
                myFile2 = new File(YaimmStatic.getStorageDirectory(DownloadActivity.this) + "/book/" + mBookNumber);
                if (myFile2.exists()) {
                    Log.d(TAG,"file exist:"+YaimmStatic.getStorageDirectory(DownloadActivity.this) + "/book/" + mBookNumber);
                    YaimmStatic.deleteDirectory(YaimmStatic.getStorageDirectory(DownloadActivity.this) + "/book/"+mBookNumber);
                }
                //解開
                myFile2.mkdir();
                // Uses the same password rule as the bundle branch: the book number with every 'z'
                // removed.
                String DecodePassWord = PublicFunction.getDecodePassWord(mBookNumber.replaceAll("z", ""));
                try {
                    ZipFile zipFile1 = new ZipFile(file);
                    // Here the zip is validated before the password is set; the invalid case
                    // becomes an IOException through the catch below.
                    if (!zipFile1.isValidZipFile()) {
                        throw new ZipException("Invalid ZIP file.");
                    }
                    zipFile1.setPassword(DecodePassWord); // If the zip file password protected
                    zipFile1.extractAll(YaimmStatic.getStorageDirectory(this) + "/book/" + mBookNumber);
                } catch (ZipException e) {
                    throw new IOException(e);
                }
                // The zip is deleted only after a successful extraction; a failure above throws
                // first and leaves it in temp.
                file.delete();
                //加密
                String dcsPath = YaimmStatic.getStorageDirectory(this) + "/book/" + mBookNumber+"/"+mBookNumber.replaceAll("z","")+".pdf";
                // The PDF and plist inside the folder are named after the book number without 'z',
                // so folder "ab12z" holds "ab12.pdf". The PDF is encrypted, then renamed to .dcs,
                // replacing any earlier one.
                PublicFunction.encryptPdf(this, dcsPath);
                File OriginalPDF = new File(dcsPath);
                File DCSPDF = new File(YaimmStatic.getStorageDirectory(this) + "/book/" + mBookNumber+"/"+mBookNumber.replaceAll("z","")+".dcs");
                if (DCSPDF.exists())
                    DCSPDF.delete();
                OriginalPDF.renameTo(DCSPDF);
                //寫入資料庫
                DBAdapter db3 = new DBAdapter(DownloadActivity.this);
                db3.open();
                String book_name = "";
                int book_type = 1;
                String plist_file = YaimmStatic.getStorageDirectory(this) + "/book/" + mBookNumber+"/"+mBookNumber.replaceAll("z","")+".plist";
                Log.d(TAG,"plist_file:" + plist_file);
                //取出book_name、book_type
                try
                {

                    // Both keys share one try here. A failure on bookName skips bookCategory, so
                    // the row gets an empty name and type 1; a failure on bookCategory keeps the
                    // name already read.
                    NSDictionary plist_d = (NSDictionary)PropertyListParser.parse(new File(plist_file));

                    book_name = plist_d.objectForKey("bookName").toString();

                    book_type = Integer.valueOf(plist_d.objectForKey("bookCategory").toString());

                }
                catch (Exception e)
                {   Log.d(TAG, "Exception");

                }
                Log.d(TAG, "book_name:"+book_name);
                Log.d(TAG, "book_type:"+book_type);
                // The row is keyed by the full mBookNumber, including any 'z', while the files
                // inside the folder use the stripped name.
                db3.addBook(mBookNumber, book_name, book_type);
                db3.close();
                YaimmStatic.DisplayDirectory(YaimmStatic.getStorageDirectory(this) + "/book/" + mBookNumber);
            }
        }else{
            //檔案毀損
            Log.d(TAG,"重覆解書");

        }
    }
}
