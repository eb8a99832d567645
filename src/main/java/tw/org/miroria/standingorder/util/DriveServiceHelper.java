package tw.org.miroria.standingorder.util;

import android.content.Context;
import android.util.Pair;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.api.client.http.FileContent;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/** Drive v3 calls run off the main thread. */
public class DriveServiceHelper {
    private final Executor mExecutor = Executors.newSingleThreadExecutor();
    private final Drive mDriveService;

    public DriveServiceHelper(Context context, Drive driveService) {
        mDriveService = driveService;
    }

    /** The file's name and its content as text. */
    public Task<Pair<String, String>> readFile(String fileId) {
        return Tasks.call(mExecutor, () -> {
            String name = mDriveService.files().get(fileId).execute().getName();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            mDriveService.files().get(fileId).executeMediaAndDownloadTo(out);
            return Pair.create(name, out.toString("UTF-8"));
        });
    }

    public File getFileMetadata(String fileId) throws IOException {
        return mDriveService.files().get(fileId).setFields("id, name, modifiedTime").execute();
    }

    public Task<Void> saveFile(String fileId, String name, FileContent content) {
        return Tasks.call(mExecutor, () -> {
            mDriveService.files().update(fileId, new File().setName(name), content).execute();
            return null;
        });
    }
}
