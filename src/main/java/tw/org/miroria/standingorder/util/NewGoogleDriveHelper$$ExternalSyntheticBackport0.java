/*
 * An empty final class in this package, with no members.
 */
package tw.org.miroria.standingorder.util;

public final class NewGoogleDriveHelper$$ExternalSyntheticBackport0 {
}
