// Stand-in for iText's MessageLocalization (iText is AGPL, not taken): there is no message table, so a key is its
// own message.
package com.itextpdf.text.error_messages;

public final class MessageLocalization {
    public static String getMessage(String key) {
        return key;
    }
}
