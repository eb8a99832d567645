/*
 * Holds the app's custom C2D_MESSAGE permission name as a string constant.
 */
package tw.org.miroria.standingorder;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="tw.org.miroria.standingorder.permission.C2D_MESSAGE";
    }
}
