/*
 * Sells one one-time Google Play in-app product, named by the "productid" intent extra, and
 * records ownership in the local DBAdapter database. onCreate starts a background task that loads
 * the product's description text and picture over HTTP, then connects the billing client. Once
 * connected, the activity either marks the product as already owned from the database or queries
 * Play for its price, which becomes the purchase button's label. A click launches the billing flow
 * from the cached ProductDetails, and results come back to the purchases-updated listener. A new
 * purchase is recorded after a successful acknowledgement, and an already-owned response is
 * recorded at once.
 */
package tw.org.miroria.standingorder;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryProductDetailsResult;
import com.itextpdf.text.error_messages.MessageLocalization;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

import tw.melveren.yaimm.DBAdapter;

/**
 * 自動代收本梯次購買流程
 *
 * */
public class PurchaseActivity extends Activity {
    final String TAG = "PurchaseActivity";
    /**
     * Built in onCreate and closed in onDestroy. handlePurchase and queryProductDetails are only
     * reached from its callbacks, so it is set whenever they run.
     */
    private BillingClient billingClientPur;
    static final int RC_REQUEST = 10001;
    /**
     * Lowercased product id, used as the Play product id. With every "so" removed, it becomes the
     * database key: "SO123" becomes "so123" for Play and "123" for the database.
     */
    private String mProductid;
    /**
     * Original-case id from the intent, used only to build the description and picture URLs.
     */
    private String mSrcProductid;
    private String mType;
    private Button mPurchaseButton;
    private Button mCancelButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_purchase);

        // The intent must carry a "productid" extra, because the next line calls toLowerCase on
        // it.
        mSrcProductid=getIntent().getStringExtra("productid");
        mProductid=mSrcProductid.toLowerCase();
        mType=getIntent().getStringExtra("type");

        mPurchaseButton = findViewById(R.id.purchaseButton);
        mCancelButton = findViewById(R.id.cancelButton);

        // The button is enabled at once, but a click before product details arrive launches
        // nothing, because startPurchase requires a filled mProductDetailsMap.
        mPurchaseButton.setEnabled(true);
        mCancelButton.setOnClickListener(OC_Cancel);
        mPurchaseButton.setOnClickListener(OC_Purchase);

        // The description download runs independently of the billing connection started below, so
        // either may finish first.
        new getBookInf().execute(mProductid);

        billingClientPur=BillingClient.newBuilder(PurchaseActivity.this)
                .setListener(new PurchasesUpdatedListener() {
                    @Override
                    public void onPurchasesUpdated(@NonNull BillingResult billingResult, @Nullable List<Purchase> list) {
                        // Each delivered purchase goes to handlePurchase. The order row is written
                        // only later, in the acknowledgement listener.
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && list != null) {
                            for (Purchase purchase : list) {
                                handlePurchase(purchase);
                            }
                        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
                            //購買取消
                            mPurchaseButton.setEnabled(true);
                        }
                        else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED)
                        {
                            //購買重複 為先前曾購買!
                            DBAdapter dba=new DBAdapter(PurchaseActivity.this);
                            dba.open();
                            // The key drops every "so", so "so2024" checks book "2024". The row is
                            // added with "000" only when the book is absent, to avoid a duplicate.
                            boolean bookExist=dba.IsBookExist(mProductid.replace("so",""));
                            if(!bookExist)
                            {
                                dba.addOrderProduct(mProductid.replace("so",""),"000");
                            }
                            dba.close();
                            // Play reports the item as already owned, so the button stays disabled
                            // to block another purchase attempt.
                            mPurchaseButton.setEnabled(false);
                            mPurchaseButton.setText("已購買");
                        } else {
                            // 處理其他情況
                            mPurchaseButton.setEnabled(true);
                        }
                    }
                })
                .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
                .enableAutoServiceReconnection()
                .build();

        // Connecting is asynchronous; onBillingSetupFinished runs later, and the Play price query
        // can only start from there.
        billingClientPur.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {
                //檢查是否已訂閱
                    boolean bProcessed;
                    DBAdapter dba=new DBAdapter(PurchaseActivity.this);
                    dba.open();
                        // This is the same key and "000" pair written after a purchase. An
                        // existing row skips the Play query and marks the product as owned.
                        bProcessed=dba.IsOrderProductExist(mProductid.replace("so",""),"000");
                    if(!bProcessed)
                    {
                        queryProductDetails();
                    }
                    else
                    {
                        mPurchaseButton.setText("已擁有");
                        mPurchaseButton.setEnabled(false);
                        // The Toast is posted to the main looper, so it is shown on the UI thread
                        // whatever thread delivered the billing callback.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(PurchaseActivity.this, "已回復購買本梯次，可再次下載書報",Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                    dba.close();
                }
                else {
                    // 處理Billing Client創建失敗。
                    mPurchaseButton.setEnabled(false);
                    // If setup fails, the button is disabled and labelled "登入" (log in) instead of
                    // showing a price.
                    mPurchaseButton.setText("登入");
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // 處理Billing Service中斷連接。
                billingClientPur.startConnection(this);
            }
        });

    }

    /**
     * Shared by all acknowledgements from handlePurchase. Only an OK response grants the product
     * locally.
     */
    AcknowledgePurchaseResponseListener acknowledgePurchaseResponseListener=new AcknowledgePurchaseResponseListener() {
         @Override
         public void onAcknowledgePurchaseResponse(@NonNull BillingResult billingResult) {
             String pstr ="Purchase acknowledged";
             MessageLocalization.getMessage(pstr);

             int responseCode = billingResult.getResponseCode();
             Log.d(TAG,"Purchase successful.");

             // For any other response code nothing is recorded, and the purchase button stays
             // disabled from the click.
             if (responseCode == BillingClient.BillingResponseCode.OK) {
                 // 购买成功，产品已确认，可以向用户发放权益
                 Log.d(TAG,"Purchase is :" + mProductid);
                DBAdapter dba=new DBAdapter(PurchaseActivity.this);
                 dba.open();
                 // Writing this row makes the next opening of the activity show "已擁有" without
                 // querying Play.
                 dba.addOrderProduct(mProductid.replace("so",""),"000");
                 dba.close();
                 // After a successful purchase, the cancel button becomes the close button.
                 mCancelButton.setText(getString(R.string.g_close));
                 new Handler(Looper.getMainLooper()).post(new Runnable() {
                     @Override
                     public void run() {
                         Toast.makeText(PurchaseActivity.this, "請到下載書報頁面，下載本梯次書報",Toast.LENGTH_LONG).show();
                     }
                 });
             }
         }
     };

    /**
     * Only purchases in the PURCHASED state that are not yet acknowledged are acknowledged;
     * pending purchases are left as they are. Play refunds purchases that stay unacknowledged for
     * three days.
     */
    void handlePurchase(Purchase purchase) {
        // 处理新购买或已存在购买的结果
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            if (!purchase.isAcknowledged()) {
                AcknowledgePurchaseParams acknowledgePurchaseParams= AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken())
                        .build();
                billingClientPur.acknowledgePurchase(acknowledgePurchaseParams, acknowledgePurchaseResponseListener
                    );
            }
        }
    }


    /**
     * Asks Play for exactly one INAPP product, identified by the lowercased id. The answer arrives
     * asynchronously in the listener below.
     */
    private void queryProductDetails() {
        List<QueryProductDetailsParams.Product> products = new ArrayList<>();
        products.add(QueryProductDetailsParams.Product.newBuilder()
                .setProductId(mProductid)
                .setProductType(BillingClient.ProductType.INAPP)
                .build());
        QueryProductDetailsParams queryProductDetailsParams = QueryProductDetailsParams.newBuilder()
                .setProductList(products)
                .build();

        billingClientPur.queryProductDetailsAsync(
                queryProductDetailsParams,
                new ProductDetailsResponseListener() {
                    @Override
                    public void onProductDetailsResponse(@NonNull BillingResult billingResult,
                                                         @NonNull QueryProductDetailsResult productDetailsResult) {
                        // 检查billingResult
                        // 处理productDetailsList的情况。
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            // For each returned product, the details are cached, and the button is
                            // labelled with its formatted price, such as a local-currency string
                            // from Play.
                            if(!productDetailsResult.getProductDetailsList().isEmpty())
                            {
                                for (ProductDetails productDetails :
                                        productDetailsResult.getProductDetailsList()) {
                                    // startPurchase looks products up by mProductid, so it finds
                                    // this entry only when Play's product id equals that
                                    // lowercased id.
                                    mProductDetailsMap.put(productDetails.getProductId(),productDetails);
                                    ProductDetails.OneTimePurchaseOfferDetails offerDetails = productDetails.getOneTimePurchaseOfferDetails();
                                    if (offerDetails  != null) {
                                        String price = offerDetails.getFormattedPrice();
                                        mPurchaseButton.setText(price);
                                        mPurchaseButton.setEnabled(true);
                                    }
                                }
                            }
                            else
                            {
                                // When Play knows no such product, the map stays empty, so a click
                                // on this re-enabled button has no details to launch.
                                mPurchaseButton.setEnabled(true);
                                mPurchaseButton.setText("查無資料1");
                                mPurchaseButton.refreshDrawableState();
                            }
                        } else {
                            // 处理错误情况
                            mPurchaseButton.setText("查無資料2");
                            mPurchaseButton.setEnabled(true);
                        }
                    }
                }
        );
    }

    /**
     * Filled by the product-details callback and read by startPurchase. It is keyed by Play
     * product id.
     */
    private final Map<String, ProductDetails> mProductDetailsMap = new HashMap<>();

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (billingClientPur != null) {
            // Ending the connection releases the billing service binding held by this activity.
            billingClientPur.endConnection();
        }
    }

    private void startPurchase() {
            // The empty check keeps the flow from launching before the price query has returned.
            if (!mProductDetailsMap.isEmpty()) {
                ProductDetails productDetails =
                        mProductDetailsMap.get(mProductid);
                // Retrieve a value for "productDetails" by calling queryProductDetailsAsync()
                List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList =
                        Collections.singletonList(
                                BillingFlowParams.ProductDetailsParams.newBuilder()
                                        // retrieve a value for "productDetails" by calling queryProductDetailsAsync()
                                        .setProductDetails(productDetails)
                                        .build()
                        );


                // The outcome of the launched flow arrives in the PurchasesUpdatedListener set up
                // in onCreate.
                BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                        .setProductDetailsParamsList(productDetailsParamsList)
                        .build();
                // Launch the billing flow
                BillingResult billingResult = billingClientPur.launchBillingFlow(this, billingFlowParams);
            }
    }

    private View.OnClickListener OC_Purchase =
            new View.OnClickListener() {
                public void onClick(View v) {
                    // Disabling the button blocks a second launch while the flow is open. The
                    // listener re-enables it on cancel or on errors other than already-owned.
                    mPurchaseButton.setEnabled(false);
                    Log.d(TAG, "Launching purchase flow.");
                    startPurchase();
                }
            };

    private View.OnClickListener OC_Cancel =
            new View.OnClickListener() {
                public void onClick(View v) {
                    finish();      //直接結束
                }
            };


    /**
     * Downloads the product's description text and cover picture in the background, then shows
     * them. The results pass through the resString and resImg fields, not through the returned
     * value.
     */
    private class getBookInf extends AsyncTask<String,Integer,String> {

        private String l_book_number="";
        private String resString="";
        private Bitmap resImg=null;

        @Override
        protected String doInBackground(String... params) {
            l_book_number = params[0];

            // The URLs use the original-case id, not the lowercased parameter stored above.
            String url = String.format("http://%s/subs_product_desc/%s.txt", "books.example", mSrcProductid);
            String picurl = String.format("http://%s/subs_product_pic/%s.jpg", "books.example", mSrcProductid);

            try {
                // HttpGet連接對象
                HttpGet httpRequest = new HttpGet(url);

                // 取得HttpResponse
                HttpResponse httpResponse = new DefaultHttpClient().execute(httpRequest);

                InputStream isMyBook = httpResponse.getEntity().getContent();

                BufferedReader reader = new BufferedReader(new InputStreamReader(isMyBook, "utf-8"), 8);
                StringBuilder sb = new StringBuilder();
                String line = null;
                while ((line = reader.readLine()) != null) {
                    // readLine strips line terminators, so each line gets a "<br>" added instead:
                    // "A\nB" becomes "A<br>B<br>".
                    sb.append(line + "<br>");
                }
                isMyBook.close();
                resString = sb.toString();

                resString = resString.replaceAll("(\\r|\\n)", "<br>");

                URL url2 = new URL(picurl);
                HttpURLConnection connection = (HttpURLConnection) url2.openConnection();
                connection.setDoInput(true);
                connection.connect();
                InputStream isImgs = connection.getInputStream();

                // decodeStream returns null for data it cannot decode, which leaves the image view
                // empty.
                resImg = BitmapFactory.decodeStream(isImgs);
                isImgs.close();
                connection.disconnect();
            } catch (Exception e) {
                // Any failure is only printed. The text read so far, or an empty string, and a
                // possibly null image are still shown in onPostExecute.
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(String result) {
            TextView mTV = findViewById(R.id.bookInfoTextView);
            ImageView img= findViewById(R.id.imageBookView);

            // Html.fromHtml turns the "<br>" markers back into line breaks in the text view.
            mTV.setText(Html.fromHtml(resString));
            img.setImageBitmap(resImg);

        }
    }
}
