/*
 * Keeps the app's stored data and its SQLite database in step with a folder in the user's Google
 * Drive, after a Google sign-in that grants the Drive file and app-folder scopes. The calling
 * activity runs signIn() or reSignIn() and must pass its onActivityResult calls here, because a
 * fresh sign-in finishes there and then builds the Drive clients. initData() then asks for storage
 * and phone-state permissions and starts the upload chain. That chain finds or creates a folder
 * named after the package, lists its STORE_DATA and YaimmTest files, then merges the JSON store
 * and moves the database one way or the other. The result is saved as a last-upload flag, and that
 * flag picks the direction of the next database transfer.
 */
package tw.org.miroria.standingorder.util;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.Settings;
import android.util.Log;

import com.artifex.mupdfdemo.cache.CouponHelper;
import com.artifex.mupdfdemo.cache.DriveStoreHelper;
import com.artifex.mupdfdemo.model.CouponHistoryData;
import com.artifex.mupdfdemo.model.DriveStoreModel;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveClient;
import com.google.android.gms.drive.DriveContents;
import com.google.android.gms.drive.DriveFile;
import com.google.android.gms.drive.DriveFolder;
import com.google.android.gms.drive.DriveId;
import com.google.android.gms.drive.DriveResourceClient;
import com.google.android.gms.drive.Metadata;
import com.google.android.gms.drive.MetadataChangeSet;
import com.google.android.gms.drive.query.Filters;
import com.google.android.gms.drive.query.Query;
import com.google.android.gms.drive.query.SearchableField;
import com.google.android.gms.tasks.Task;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.tbruyelle.rxpermissions2.RxPermissions;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.BiFunction;
import io.reactivex.schedulers.Schedulers;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import tw.org.miroria.standingorder.BaseActivity;
import tw.org.miroria.standingorder.R;
import tw.org.miroria.standingorder.model.DriveTitleData;
import tw.melveren.bmk.YaimmBmkDbHelper;
import tw.melveren.yaimm.DBAdapter;

/**
 * Each instance belongs to one BaseActivity, which supplies the context and scopes every Drive
 * task listener. Its state (the Drive clients and the two flags) lasts only as long as this
 * object.
 */
public class GoogleDriveHelper {

    private static final String TAG = "GoogleDriveHelper";

    /**
     * Used as the Context for sign-in, permissions, files and preferences. It also scopes the Play
     * services task listeners, which are removed when the activity stops.
     */
    BaseActivity activity;
    /**
     * Supplied by the caller; the upload chain shows it on subscribe and dismisses it when the
     * chain ends.
     */
    ProgressDialog progressDialog;

    /**
     * Stays null until sign-in succeeds, and loginFailProcess() sets it back to null. initData()
     * only uploads when this and mDriveResourceClient are both set.
     */
    private DriveClient mDriveClient;
    private DriveResourceClient mDriveResourceClient;

    /**
     * Passed to startActivityForResult for the sign-in screen; onActivityResult acts only on this
     * code.
     */
    protected static final int REQUEST_CODE_SIGN_IN = 0;
    protected static final int REQUEST_CODE_OPEN_ITEM = 1;
    /**
     * Set by reSignIn() so the next initData() asks Drive to sync before uploading; cleared only
     * after a sync succeeds.
     */
    private boolean isNeedSync = false;
    /**
     * Marks that signIn() has run in this instance; initData() calls signIn() first while it is
     * false.
     */
    private boolean hasLogin = false;

    Disposable checkFileDisposable;

    public GoogleDriveHelper(BaseActivity act, ProgressDialog progressDialog) {
        this.activity = act;
        this.progressDialog = progressDialog;
    }

    /**
     * Both scopes must already be granted to the cached account to skip the sign-in screen. An
     * account with only SCOPE_FILE, for example, still goes through loginGoogleAccount(). With a
     * cached account the clients are built at once, which leads straight into initData().
     */
    public void signIn() {
        hasLogin = true;
        Set<Scope> requiredScopes = new HashSet<>(2);
        requiredScopes.add(Drive.SCOPE_FILE);
        requiredScopes.add(Drive.SCOPE_APPFOLDER);
        GoogleSignInAccount signInAccount = GoogleSignIn.getLastSignedInAccount(activity);
        if (signInAccount != null && signInAccount.getGrantedScopes().containsAll(requiredScopes)) {
            initializeDriveClient(signInAccount);
        } else {
            loginGoogleAccount();
        }
    }

    /**
     * Always shows the sign-in screen, even when an account is cached, and marks that a Drive sync
     * must come before the next upload.
     */
    public void reSignIn() {
        isNeedSync = true;
        loginGoogleAccount();
    }

    /**
     * The result comes back through the activity's onActivityResult, which must call this helper's
     * onActivityResult to finish.
     */
    private void loginGoogleAccount() {
        GoogleSignInOptions requiredOptions = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestScopes(Drive.SCOPE_FILE)
                .requestScopes(Drive.SCOPE_APPFOLDER)
                .requestEmail().requestProfile()
                .build();
        GoogleSignInClient client = GoogleSignIn.getClient(activity, requiredOptions);
        // Runs on the activity, so the result goes to the activity and not to this helper.
        activity.startActivityForResult(client.getSignInIntent(), REQUEST_CODE_SIGN_IN);
    }

    /**
     * Both clients are tied to the given account. The account email and a logged-in flag are saved
     * through CouponHelper before initData(), so the upload chain and mergeDriveToLocalData can
     * read the account.
     */
    private void initializeDriveClient(GoogleSignInAccount signInAccount) {
        mDriveClient = Drive.getDriveClient(activity.getApplicationContext(), signInAccount);
        mDriveResourceClient = Drive.getDriveResourceClient(activity.getApplicationContext(), signInAccount);
        CouponHelper.setAccount(activity, signInAccount.getEmail());
        CouponHelper.setLogin(activity, true);
        initData();
    }

    /**
     * The subscription result is not kept, hence the lint suppression. It is the entry point after
     * sign-in and also the retry target of the rationale dialog.
     */
    @SuppressLint("CheckResult")
    public void initData() {
        // With no sign-in in this instance, signIn() may lead back here through
        // initializeDriveClient, either at once or after the sign-in screen returns.
        if (!hasLogin) {
            signIn();
            return;
        }

        RxPermissions permissions = new RxPermissions(activity);
        // requestEachCombined emits one combined result for the three permissions. granted is true
        // only if all three are granted.
        permissions.requestEachCombined(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .subscribe(permission -> {
                    if (permission.granted) {
                        // Skips quietly when sign-in has not built both clients, for example after
                        // loginFailProcess().
                        if (getDriveClient() != null && getDriveResourceClient() != null) {
                            if (isNeedSync) {
                                syncFile();
                            } else {
                                uploadLatestData();
                            }
                        }
                    } else if (permission.shouldShowRequestPermissionRationale) {
                        new AlertDialog.Builder(activity)
                                .setTitle(R.string.permission_title)
                                .setMessage(R.string.permission_message)
                                .setPositiveButton(R.string.g_retry, (dialog, which) -> initData())
                                .setNegativeButton(R.string.g_cancel, (dialog, which) -> {
                                })
                                .show();
                    } else {
                        // Otherwise the permission is blocked from further prompts, so the only
                        // way forward is the app's system settings page, opened with a package
                        // URI.
                        new AlertDialog.Builder(activity)
                                .setTitle(R.string.permission_title)
                                .setMessage(R.string.permission_message)
                                .setPositiveButton(R.string.g_ok, (dialog, which) -> {
                                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                    intent.setData(Uri.fromParts("package", activity.getPackageName(), null));
                                    activity.startActivity(intent);
                                })
                                .setNegativeButton(R.string.g_cancel, (dialog, which) -> {
                                })
                                .show();
                    }
                });

    }

    private DriveResourceClient getDriveResourceClient() {
        return mDriveResourceClient;
    }

    private DriveClient getDriveClient() {
        return mDriveClient;
    }

    /**
     * Uploads whether or not the sync works. Only success clears isNeedSync, so after a failed
     * sync the next initData() tries to sync again.
     */
    private void syncFile() {
        Log.i(TAG, "syncFile");
        getDriveClient().requestSync()
                .addOnSuccessListener(activity, result -> {
                    isNeedSync = false;
                    uploadLatestData();
                })
                .addOnFailureListener(activity, e -> uploadLatestData());
    }

    /**
     * checkAppFolderExist runs as the Observable source, and the whole Drive chain after it
     * reports through that one emitter. The dialog stays up until the emitter completes or errors.
     */
    private void uploadLatestData() {
        Log.i(TAG, "uploadLatestData");
        Observable.create(this::checkAppFolderExist)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(disposable -> progressDialog.show())
                .doFinally(() -> progressDialog.dismiss())
                .subscribe(
                        new Observer<Boolean>() {
                            @Override
                            public void onSubscribe(Disposable d) {

                            }

                            @Override
                            public void onNext(Boolean success) {
                                // This flag decides in checkDBInsideFolder whether the next run
                                // pushes the local database to Drive (true) or pulls Drive's copy
                                // down (false).
                                DriveStoreHelper.setLastUploadIsSuccess(activity, success);
                            }

                            @Override
                            public void onError(Throwable e) {
                                // Errors come from a failed folder query or a failure in the
                                // zipped checks; both count as a failed upload.
                                DriveStoreHelper.setLastUploadIsSuccess(activity, false);
                            }

                            @Override
                            public void onComplete() {

                            }
                        }
                );
    }

    /**
     * The query matches any non-trashed Drive item owned by the user whose title contains the
     * package name. It then either continues into that folder or creates one and repeats the
     * query.
     */
    private void checkAppFolderExist(ObservableEmitter<Boolean> emitter) {
        Log.i(TAG, "checkAppFolderExist");
        Query query = new Query.Builder()
                .addFilter(Filters.and(
                        Filters.contains(SearchableField.TITLE, activity.getPackageName()),
                        Filters.eq(SearchableField.TRASHED, false),
                        Filters.ownedByMe()))
                .build();
        getDriveResourceClient().query(query)
                .addOnSuccessListener(activity, metadataBuffer -> {
                    List<DriveTitleData> appFolderData = new ArrayList<>();
                    // Trashed items are skipped a second time on the client side before counting
                    // matches.
                    for (Metadata metadata : metadataBuffer) {
                        if (metadata.isTrashed())
                            continue;
                        appFolderData.add(new DriveTitleData(metadata.getDriveId(), metadata.getTitle(), metadata.getModifiedDate().getTime()));
                    }

                    if (appFolderData.size() > 0) {
                        // The folder's DriveId is read from the buffer's first entry; this must
                        // happen before release() below, which frees the buffer.
                        queryDataInFolder(emitter, metadataBuffer.get(0).getDriveId());
                    } else {
                        createAppFolder(emitter);
                    }
                    metadataBuffer.release();
                })
                .addOnFailureListener(activity, e -> {
                    Log.i(TAG, "294 checkAppFolderExist failure:" + e.getMessage());
                    // The failure becomes an Observable error, so onError in uploadLatestData
                    // records a failed upload.
                    emitter.onError(new Throwable(e.getMessage()));
                });
    }

    /**
     * Creates a starred folder under the Drive root, titled with the package name so that the
     * query in checkAppFolderExist finds it.
     */
    private void createAppFolder(ObservableEmitter<Boolean> emitter) {
        getDriveResourceClient()
                .getRootFolder()
                .continueWithTask(task -> {
                    // getResult() throws if getting the root folder failed, which makes the
                    // continued task fail too and leads to the failure listener.
                    DriveFolder parentFolder = task.getResult();
                    MetadataChangeSet changeSet = new MetadataChangeSet.Builder()
                            .setTitle(activity.getPackageName())
                            .setMimeType(DriveFolder.MIME_TYPE)
                            .setStarred(true)
                            .build();
                    return getDriveResourceClient().createFolder(parentFolder, changeSet);
                })
                .addOnSuccessListener(activity, driveFolder -> checkAppFolderExist(emitter))
                .addOnFailureListener(activity, e -> {
                    emitter.onNext(false);
                    emitter.onComplete();
                });
    }

    /**
     * Lists the app folder's direct children and sorts them by exact title into STORE_DATA entries
     * and YaimmTest entries. Other titles are ignored. Either list may be empty, which later leads
     * to creating that file, or hold several entries, of which the newest is used.
     */
    private void queryDataInFolder(ObservableEmitter<Boolean> emitter, DriveId appFolderDriveId) {

        Log.i(TAG, "queryDataInFolder");
        getDriveResourceClient().listChildren(appFolderDriveId.asDriveFolder())
                .addOnSuccessListener(activity, dataBuffer -> {

                    List<DriveTitleData> dataFolderData = new ArrayList<>();
                    List<DriveTitleData> dbFileData = new ArrayList<>();
                    for (Metadata metadata : dataBuffer) {
                        if (metadata.isTrashed())
                            continue;
                        if (metadata.getTitle().equals("STORE_DATA")) {
                            dataFolderData.add(new DriveTitleData(metadata.getDriveId(), metadata.getTitle(), metadata.getModifiedDate().getTime()));
                        } else if (metadata.getTitle().equals("YaimmTest")) {
                            dbFileData.add(new DriveTitleData(metadata.getDriveId(), metadata.getTitle(), metadata.getModifiedDate().getTime()));
                        }
                    }
                    queryDataAndDatabaseInFolder(emitter, dataFolderData, dbFileData, appFolderDriveId);
                    // The buffer is released only after the lists are built, because the
                    // DriveTitleData objects copy what they need out of each Metadata.
                    dataBuffer.release();
                })
                .addOnFailureListener(activity, e -> {
                    emitter.onNext(false);
                    emitter.onComplete();
                });
    }

    /**
     * Waits for both the JSON merge and the database transfer. It then makes sure every saved
     * coupon history batch has a matching order product row with "000" before it reports true to
     * the outer emitter.
     */
    private void queryDataAndDatabaseInFolder(ObservableEmitter<Boolean> emitter, List<DriveTitleData> dataFolderData, List<DriveTitleData> dbFileData, DriveId appFolderDriveId) {
        Log.i(TAG, "queryDataAndDatabaseInFolder");

        // zip pairs the first value from each check, so it emits only after both have emitted
        // once.
        Observable.zip(checkDataInsideFolder(dataFolderData, appFolderDriveId),
                checkDBInsideFolder(dbFileData, appFolderDriveId),

                new BiFunction<Boolean, Boolean, Boolean>() {
                    @Override
                    public Boolean apply(Boolean dataResult, Boolean dbResult) throws Exception {
                        // The combiner ignores both values and returns true, so this stream emits
                        // true once both checks have emitted.
                        return true;
                    }
                }
        )
                .map(res -> {
                    Log.i(TAG, "queryDataAndDatabaseInFolder map");
                    DBAdapter dbAdapter = new DBAdapter(activity);
                    // The order product rows are written after the database check, so the rows go
                    // into whichever database file that check left in place, local or downloaded.
                    dbAdapter.open();
                    List<CouponHistoryData> couponHistoryDataList = DriveStoreHelper.getCouponHistoryDataList(activity);
                    for (CouponHistoryData couponHistoryData : couponHistoryDataList) {
                        // Checking first keeps batch and "000" pairs unique. A batch already
                        // present is not added a second time.
                        if (!dbAdapter.IsOrderProductExist(couponHistoryData.getBatch(), "000")) {
                            dbAdapter.addOrderProduct(couponHistoryData.getBatch(), "000");
                        }
                    }
                    dbAdapter.close();
                    return res;
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(disposable -> checkFileDisposable = disposable)
                .subscribe(uploaded -> {
                    Log.i(TAG, "queryDataAndDatabaseInFolder onComplete");
                    emitter.onNext(true);
                    emitter.onComplete();
                    checkFileDisposable.dispose();
                }, emitter::onError);
    }

    /**
     * With no STORE_DATA file in the folder, one is created holding the local DriveStoreModel as
     * JSON. Otherwise the newest copy is merged with the local data and written back.
     */
    private Observable<Boolean> checkDataInsideFolder(List<DriveTitleData> dataFolderData, DriveId appFolderDriveId) {
        Log.i(TAG, "checkDataInsideFolder");
        return Observable.create(emitter -> {
            if (emitter.isDisposed())
                return;

            if (dataFolderData.size() == 0) {
                getDriveResourceClient().createContents()
                        .continueWithTask(task -> {
                            DriveContents contents = task.getResult();
                            OutputStream outputStream = contents.getOutputStream();
                            Gson gson = new Gson();
                            DriveStoreModel driveStoreModel = DriveStoreHelper.getDriveStoreModel(activity);
                            String json = gson.toJson(driveStoreModel);
                            // getBytes() uses the platform default charset, which on Android is
                            // UTF-8.
                            outputStream.write(json.getBytes());
                            MetadataChangeSet changeSet = new MetadataChangeSet.Builder()
                                    .setTitle("STORE_DATA")
                                    .setMimeType("text/plain")
                                    .build();
                            // createFile uploads the contents written above as a new text file in
                            // the app folder.
                            return getDriveResourceClient().createFile(appFolderDriveId.asDriveFolder(), changeSet, contents);
                        })
                        .addOnSuccessListener(activity, driveFile -> {
                            emitter.onNext(true);
                            emitter.onComplete();
                        })

                        .addOnFailureListener(activity, e -> {
                            emitter.onNext(false);
                            emitter.onComplete();
                        });

            } else {
                // Sorts newest first by modify time. For times 100 and 200 the list becomes [200,
                // 100], so get(0) is the most recent copy.
                Collections.sort(dataFolderData, (data1, data2) -> data2.getModifyData().compareTo(data1.getModifyData()));
                mergeDriveToLocalData(emitter, dataFolderData.get(0).getDriveId(), appFolderDriveId);
            }

        });
    }

    /**
     * With no YaimmTest file on Drive, the local database file is uploaded as a new one. Otherwise
     * the last-upload flag picks whether to push the local database or pull Drive's copy.
     */
    private Observable<Boolean> checkDBInsideFolder(List<DriveTitleData> dbFileData, DriveId appFolderDriveId) {
        Log.i(TAG, "checkDBInsideFolder");
        return Observable.create(emitter -> {
            if (emitter.isDisposed())
                return;
            if (dbFileData.size() == 0) {
                getDriveResourceClient().createContents().continueWithTask(task -> {
                    MetadataChangeSet changeSet = new MetadataChangeSet.Builder()
                            .setTitle("YaimmTest")
                            .setMimeType("application/x-sqlite3")
                            .build();
                    final DriveContents driveContents = task.getResult();
                    OutputStream outputStream = driveContents.getOutputStream();
                    if (outputStream != null) {
                        try {
                            // The database's path comes from getDatabasePath, so it resolves to
                            // the app's databases directory.
                            String databasePath = activity.getDatabasePath("YaimmTest")
                                    .getPath();
                            File file = new File(databasePath);
                            // Only the parent directory is checked here; if it is missing the
                            // result is false and null is returned from the continuation.
                            if (!file.getParentFile().exists()) {
                                emitter.onNext(false);
                                emitter.onComplete();
                                return null;
                            }
                            InputStream inputStream = new FileInputStream(file);
                            byte[] buffer = new byte[4096];
                            int byteLength;
                            // Copies in 4096-byte chunks until read returns 0 or -1 at end of
                            // file.
                            while ((byteLength = inputStream.read(buffer, 0, buffer.length)) > 0) {
                                outputStream.write(buffer, 0, byteLength);
                                outputStream.flush();
                            }
                            // The stream is closed before createFile, so all bytes are in the
                            // contents when they are committed.
                            outputStream.close();

                        } catch (IOException e) {
                            emitter.onNext(false);
                            emitter.onComplete();
                            return null;
                        }
                        // Creates the file in the app folder with a SQLite MIME type and the
                        // contents just written.
                        return getDriveResourceClient().createFile(appFolderDriveId.asDriveFolder(), changeSet, driveContents);
                    }
                    return null;
                })
                        .addOnSuccessListener(activity, driveFile -> {
                            emitter.onNext(true);
                            emitter.onComplete();
                        })
                        .addOnFailureListener(activity, e -> {
                            emitter.onNext(false);
                            emitter.onComplete();
                        });
            } else {
                Collections.sort(dbFileData, (data1, data2) -> data2.getModifyData().compareTo(data1.getModifyData()));
                // A successful last upload means the local copy is the one to trust, so it goes
                // up. Otherwise the newest Drive copy replaces the local file.
                if (DriveStoreHelper.isLastUploadSuccess(activity)) {
                    updateDriveDB(emitter, dbFileData.get(0).getDriveId());
                } else {
                    updateLocalDB(emitter, dbFileData.get(0).getDriveId());
                }
            }
        });
    }

    /**
     * Overwrites the local YaimmTest database with the Drive file's bytes. Any failure to open the
     * Drive file or to copy it ends in false.
     */
    private void updateLocalDB(ObservableEmitter<Boolean> emitter, DriveId databaseDriveId) {
        Log.i(TAG, "updateLocalDB");
        getDriveResourceClient().openFile(databaseDriveId.asDriveFile(), DriveFile.MODE_READ_ONLY)
                .addOnSuccessListener(activity, driveContents -> {
                    InputStream inputStream = driveContents.getInputStream();
                    String databasePath = activity.getDatabasePath("YaimmTest")
                            .getPath();
                    try {
                        File file = new File(databasePath);
                        // Opening the database through the helper creates the file and its
                        // directory when they are missing, so the FileOutputStream below has
                        // somewhere to write.
                        if (!file.exists()) {
                            YaimmBmkDbHelper mDbHelper = new YaimmBmkDbHelper(activity);
                            mDbHelper.getReadableDatabase();
                            mDbHelper.close();
                        }
                        ByteArrayOutputStream downloaded = new ByteArrayOutputStream();
                        byte[] buffer = new byte[4096];
                        int count;
                        // Read the whole database before the local file is opened (and emptied)
                        while ((count = inputStream.read(buffer)) != -1)
                        {
                            downloaded.write(buffer, 0, count);
                        }
                        OutputStream outputStream = new FileOutputStream(file);
                        // The local file is replaced as a whole with the downloaded bytes.
                        downloaded.writeTo(outputStream);
                        outputStream.flush();
                        outputStream.close();
                        inputStream.close();
                        emitter.onNext(true);
                        emitter.onComplete();
                    } catch (IOException e) {
                        e.printStackTrace();
                        emitter.onNext(false);
                        emitter.onComplete();
                    }
                })
                .addOnFailureListener(activity, e -> {
                    emitter.onNext(false);
                    emitter.onComplete();
                });
    }

    /**
     * Replaces the content of the Drive database file with the local YaimmTest file and commits
     * it. Write-only mode means Drive keeps only what is written here.
     */
    private void updateDriveDB(ObservableEmitter<Boolean> emitter, DriveId databaseDriveId) {
        Log.i(TAG, "updateDriveDB");
        getDriveResourceClient().openFile(databaseDriveId.asDriveFile(), DriveFile.MODE_WRITE_ONLY)
                .addOnSuccessListener(activity, driveContents -> {
                    Log.i(TAG, "updateDriveDB addOnSuccessListener");
                    OutputStream outputStream = driveContents.getOutputStream();
                    String databasePath = activity.getDatabasePath("YaimmTest").getPath();
                    try {
                        File file = new File(databasePath);
                        // With no local database to push, it falls back to downloading Drive's
                        // copy instead; that call then reports through the same emitter.
                        if (!file.exists()) {
                            updateLocalDB(emitter, databaseDriveId);
                            return;
                        }
                        InputStream inputStream = new FileInputStream(file);
                        byte[] buffer = new byte[1024];
                        int byteLength;
                        while ((byteLength = inputStream.read(buffer, 0, buffer.length)) > 0) {
                            outputStream.write(buffer, 0, byteLength);
                        }

                        outputStream.flush();
                        outputStream.close();
                        // commitContents is what uploads the written bytes; a null change set
                        // keeps the file's metadata as it is.
                        getDriveResourceClient().commitContents(driveContents, null);
                        Log.i(TAG, "updateDriveDB addOnSuccessListener success");
                        emitter.onNext(true);
                        emitter.onComplete();
                    } catch (IOException e) {
                        Log.i(TAG, "updateDriveDB addOnSuccessListener IOException");
                        e.printStackTrace();
                        emitter.onNext(false);
                        emitter.onComplete();
                    }
                })
                .addOnFailureListener(activity, e -> {
                    Log.i(TAG, "updateDriveDB addOnFailureListener");
                    emitter.onNext(false);
                    emitter.onComplete();
                });
    }

    /**
     * Reads the Drive STORE_DATA JSON, merges it into the local store, and writes the merged
     * result back over the same Drive file. Read-write mode allows both reading and writing
     * through one file descriptor.
     */
    private void mergeDriveToLocalData(ObservableEmitter<Boolean> emitter, DriveId dataFileDriveId, DriveId appFolderDriveId) {
        Log.i(TAG, "mergeDriveToLocalData");
        getDriveResourceClient().openFile(dataFileDriveId.asDriveFile(), DriveFile.MODE_READ_WRITE)
                .addOnSuccessListener(activity, contents -> {
                    Log.i(TAG, "mergeDriveToLocalData addOnSuccessListener");
                    try {
                        ParcelFileDescriptor parcelFileDescriptor = contents.getParcelFileDescriptor();
                        FileInputStream fileInputStream = new FileInputStream(parcelFileDescriptor.getFileDescriptor());
                        InputStreamReader inputStreamReader = new InputStreamReader(fileInputStream);
                        BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                        StringBuilder builder = new StringBuilder();
                        String line;
                        // Lines are joined with no separators, which is harmless for JSON because
                        // newlines there are only whitespace between tokens.
                        while ((line = bufferedReader.readLine()) != null) {
                            builder.append(line);
                        }
                        inputStreamReader.close();
                        fileInputStream.close();
                        DriveStoreModel driveStoreModel = null;
                        try {
                            driveStoreModel = new Gson().fromJson(builder.toString(), DriveStoreModel.class);
                        } catch (JsonSyntaxException e) {
                            driveStoreModel = new DriveStoreModel();
                        }

                        DBAdapter dbAdapter = new DBAdapter(activity);
                        dbAdapter.open();
                        // Each batch stored with "000" becomes a coupon history entry for the
                        // saved account, stamped with the current time, before the merge.
                        List<String> orderProductList = dbAdapter.getOrderProduct("000");
                        if (orderProductList.size() > 0) {
                            for (String batch : orderProductList) {
                                CouponHistoryData couponHistoryData = new CouponHistoryData(CouponHelper.getAccount(activity), batch, "", "", String.valueOf(Calendar.getInstance().getTimeInMillis()));
                                DriveStoreHelper.saveCouponHistory(activity, couponHistoryData);
                            }
                        }
                        // DriveStoreHelper returns the merged model. It is stamped with the
                        // current time and saved locally, and the local copy is what gets written
                        // back to Drive.
                        DriveStoreModel localDriveStoreModel = DriveStoreHelper.checkModifyDateAndMerge(activity, driveStoreModel);
                        localDriveStoreModel.setUpdateTime(Calendar.getInstance().getTimeInMillis());
                        DriveStoreHelper.setDriveStoreModel(activity, localDriveStoreModel);

                        FileOutputStream outputStream = new FileOutputStream(parcelFileDescriptor.getFileDescriptor());
                        FileChannel channel = outputStream.getChannel();
                        // Reading left the descriptor at the end of the file. truncate(0) empties
                        // the file and moves the position back to 0, so a shorter JSON does not
                        // leave old bytes after it.
                        channel.truncate(0);
                        Writer out = new OutputStreamWriter(outputStream);
                        out.write(new Gson().toJson(DriveStoreHelper.getDriveStoreModel(activity)));
                        out.flush();
                        outputStream.close();
                        // The merged JSON reaches Drive only through this commit.
                        getDriveResourceClient().commitContents(contents, null);

                        Log.i(TAG, "mergeDriveToLocalData addOnSuccessListener success");
                        emitter.onNext(true);
                        emitter.onComplete();
                    } catch (IOException e) {
                        e.printStackTrace();
                        Log.i(TAG, "mergeDriveToLocalData addOnSuccessListener fail");
                        emitter.onNext(false);
                        emitter.onComplete();
                    }
                })
                .addOnFailureListener(activity, e -> {
                    Log.i(TAG, "mergeDriveToLocalData addOnFailureListener fail");
                    emitter.onNext(false);
                    emitter.onComplete();
                });
    }

    /**
     * Clearing both clients makes initData() skip the upload until a later sign-in succeeds; the
     * logged-in flag in CouponHelper is also cleared.
     */
    private void loginFailProcess() {
        Log.i(TAG, "loginFailProcess");
        mDriveResourceClient = null;
        mDriveClient = null;
        CouponHelper.setLogin(activity, false);
    }

    /**
     * Must be called from the activity's onActivityResult. A cancelled screen or a failed account
     * task clears the login, and success builds the clients and goes on into initData().
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_CODE_SIGN_IN:
                if (resultCode != Activity.RESULT_OK) {
                    loginFailProcess();
                    return;
                }
                // The account is read from the returned Intent; the task's isSuccessful() tells
                // whether sign-in really worked.
                Task<GoogleSignInAccount> getAccountTask = GoogleSignIn.getSignedInAccountFromIntent(data);
                if (getAccountTask.isSuccessful()) {
                    initializeDriveClient(getAccountTask.getResult());
                } else {
                    loginFailProcess();
                }
                break;
        }
    }
}
