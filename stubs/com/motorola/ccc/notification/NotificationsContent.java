// Stand-in for the vendor's central notification store (not served here): only the address of its provider.
package com.motorola.ccc.notification;

import android.net.Uri;

public class NotificationsContent {
    public static final Uri CONTENT_URI = Uri.parse("content://com.motorola.ccc.notification/notifications");
}
