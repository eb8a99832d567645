package tw.org.miroria.standingorder;

import android.content.Context;
import android.util.Log;

import java.io.File;

public class YaimmStatic {
    private static final String TAG = "YaimmStatic";

    /** The app's external files folder, where DownloadManager saves the books. */
    public static String getStorageDirectory(Context context) {
        return context.getExternalFilesDir(null).getAbsolutePath();
    }

    public static boolean deleteDirectory(String path) {
        File[] files = new File(path).listFiles();
        if (files != null) {
            for (File f : files) {
                deleteDirectory(f.getPath());
            }
        }
        return new File(path).delete();
    }

    public static void DisplayDirectory(String path) {
        File[] files = new File(path).listFiles();
        if (files == null) {
            Log.d(TAG, path + " is not a folder");
            return;
        }
        for (File f : files) {
            Log.d(TAG, f.getPath() + (f.isDirectory() ? "/" : " " + f.length()));
        }
    }
}
