// Stand-in for play-services-drive's Drive (not served): only its two scopes.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.Scope;
import com.google.api.services.drive.DriveScopes;

public final class Drive {
    public static final Scope SCOPE_FILE = new Scope(DriveScopes.DRIVE_FILE);
    public static final Scope SCOPE_APPFOLDER = new Scope(DriveScopes.DRIVE_APPDATA);
}
