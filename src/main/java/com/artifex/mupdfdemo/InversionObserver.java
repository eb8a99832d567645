/*
 * Reacts to changes in the secure display-inversion setting: each onChange reads it, passes
 * whether it is on to the hosting MuPDFActivity's updateUI, and logs it. The context must be that
 * activity, since onChange casts it.
 */
package com.artifex.mupdfdemo;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;

class InversionObserver extends ContentObserver {
    private final Context context;

    public InversionObserver(Handler handler, Context context) {
        super(handler);
        this.context = context;
    }

    @Override
    public void onChange(boolean selfChange) {
        super.onChange(selfChange);
        ContentResolver resolver = context.getContentResolver();
        // A missing setting reads as 0, so only the value 1 means inverted.
        int inversionState = Settings.Secure.getInt(resolver,
                "accessibility_display_inversion_enabled", 0);
        boolean isInverted = inversionState == 1;

        ((MuPDFActivity) context).updateUI(isInverted); // Notify the Activity
        Log.d("InversionObserver", "顏色反轉狀態變更: " + (isInverted ? "啟用" : "停用"));
    }
}
