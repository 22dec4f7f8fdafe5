/*
 * Loads the signed-in account's login and user name on a background thread and adds a display name
 * and a circle-cropped photo thumbnail from the contacts provider. The result goes to a callback
 * as a Bundle. getInstance creates one shared loader that holds the application context and a
 * Handler on its own HandlerThread. loadProfile posts work to that Handler, so loads run one at a
 * time in the order they were requested, and the callback runs on that background thread rather
 * than the caller's. A null Bundle means there is no account; on AccountNotFoundException no
 * callback is made and the account settings screen opens instead.
 */
package com.motorola.omni;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.OperationCanceledException;
import android.os.Process;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v4.content.ContextCompat;

import com.motorola.ccc.sso.accounts.AccountNotFoundException;
import com.motorola.ccc.sso.accounts.MotoAccount;
import com.motorola.ccc.sso.accounts.MotoAccountManager;
import com.motorola.omni.common.CommonUtils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class UserProfileLoader {
    private static final String TAG = UserProfileLoader.class.getSimpleName();

    /**
     * Receives the loaded profile on the loader's background thread, with null when no account
     * exists.
     */
    interface UserProfileLoad {
        void onUserProfileLoaded(Bundle bundle);
    }

    /**
     * Created lazily under the class lock in getInstance and shared by every caller in the
     * process.
     */
    private static UserProfileLoader sInstance;

    /**
     * The application context is kept so the long-lived singleton does not hold an activity.
     */
    private Context mContext;
    private Handler mBackgroundHandler;

    private UserProfileLoader(Context context) {
        mContext = context.getApplicationContext();

        // The thread is started and never quit, so it lives as long as the process, and its looper
        // runs posted loads strictly in sequence.
        HandlerThread thread = new HandlerThread(TAG, Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();
        mBackgroundHandler = new Handler(thread.getLooper());
    }

    /**
     * Only the first caller's context is used; once the instance exists, later contexts are
     * ignored.
     */
    public static synchronized UserProfileLoader getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new UserProfileLoader(context);
        }

        return sInstance;
    }

    /**
     * Returns at once; the account lookup, contacts query and photo decoding all happen later on
     * the background thread.
     */
    public void loadProfile(final UserProfileLoad callback) {
        mBackgroundHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    MotoAccountManager accountManager =
                            MotoAccountManager.get(mContext.getApplicationContext());

                    MotoAccount account = accountManager.getAccount();
                    if (account == null) {
                        // Null rather than an empty Bundle lets the caller tell "no account" apart
                        // from an account with no contact data.
                        callback.onUserProfileLoaded(null);
                        return;
                    }

                    final String userEmail = account.getLogin();
                    final String userName = account.getUserName();

                    Bundle b = new Bundle();

                    // The account values and a null photo are written first, so the Bundle is
                    // complete even when READ_CONTACTS is denied or no contact matches.
                    try{
                        b.putString(Email.ADDRESS, userEmail);
                        b.putString(Email.DISPLAY_NAME, userName);
                        b.putParcelable("com.motorola.omni.MainActivity.PhotoThumbnail", null);

                        Cursor cursor = null;
                        ContentResolver cr = mContext.getContentResolver();
                        // Without the permission the cursor stays null and the whole contact
                        // lookup is skipped.
                        if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.READ_CONTACTS)
                                == PackageManager.PERMISSION_GRANTED) {
                            // Selects the name and thumbnail URI of every row whose email address
                            // equals the login; String.valueOf turns a null login into the text
                            // "null".
                            cursor = cr.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                                    new String[]{
                                            ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                                            ContactsContract.CommonDataKinds.Phone.PHOTO_THUMBNAIL_URI}, Email.ADDRESS
                                            + " = ?",
                                    new String[]{String.valueOf(userEmail)},
                                    null);
                        }
                        if (cursor != null) {
                            if (cursor.moveToFirst()) {
                                // Rows are visited until one yields a decodable photo, and each
                                // visited row may overwrite the name, so the last visited row's
                                // name is kept.
                                do {
                                    String uriData = cursor.getString(
                                            cursor.getColumnIndex(Phone.PHOTO_THUMBNAIL_URI));
                                    b.putString(Email.ADDRESS, userEmail);
                                    // The contact name replaces the account name only when it
                                    // differs from the login, so a contact whose name is just the
                                    // email address keeps the account's user name.
                                    if (userEmail != null && !userEmail.equals(cursor.getString(
                                            cursor.getColumnIndex(Phone.DISPLAY_NAME)))) {
                                        b.putString(Email.DISPLAY_NAME, cursor.getString(
                                                cursor.getColumnIndex(Phone.DISPLAY_NAME)));
                                    }

                                    Bitmap photoThumbnail = null;
                                    if (uriData != null) {

                                        Uri uri = Uri.parse(uriData);
                                        InputStream inputStream = null;
                                        try {
                                            // A FileNotFoundException leaves the thumbnail null
                                            // and the scan moves to the next row; the stream is
                                            // closed in finally either way.
                                            inputStream = cr.openInputStream(uri);
                                            photoThumbnail = BitmapFactory.decodeStream(inputStream);
                                        } catch (FileNotFoundException e) {
                                            // No big deal
                                        } finally {
                                            if (inputStream != null) {
                                                try {
                                                    inputStream.close();
                                                } catch (IOException e) {
                                                    // No big deal
                                                }
                                            }
                                        }
                                    }
                                    // The first decodable photo is cropped and ends the scan;
                                    // otherwise the photo key is reset to null for this row.
                                    if (photoThumbnail != null) {
                                        b.putParcelable("com.motorola.omni.MainActivity.PhotoThumbnail",
                                                CommonUtils.cropToCircle(photoThumbnail));
                                        break;
                                    } else {
                                        b.putParcelable("com.motorola.omni.MainActivity.PhotoThumbnail", null);
                                    }
                                }
                                while (cursor.moveToNext());
                            }
                            // Also reached after the break, so the cursor is closed once the scan
                            // ends.
                            cursor.close();
                        }

                        // This checks the account's user name, not the contact name: if it is null
                        // or equals the login, the display name is blanked even when a contact
                        // name was stored above.
                        if (userName == null || userName.equals(userEmail)) {
                            b.putString(Email.DISPLAY_NAME, "");
                        }

                        // Reached only when no cancellation was thrown while the Bundle was built.
                        callback.onUserProfileLoaded(b);
                    } catch (OperationCanceledException e) {
                        // cancelled, nothing to load
                    }
                } catch (OperationCanceledException e) {
                    // cancelled, nothing to load
                } catch (AccountNotFoundException e) {
                    e.printStackTrace();
                    // No callback is made on this path; the user is sent to account settings
                    // instead.
                    openMotoAccountSettings();
                }
            }
        });
    }

    // Open account settings when no account was found
    private void openMotoAccountSettings() {
        MotoAccountManager accountManager = MotoAccountManager
                .get(mContext.getApplicationContext());

        // launch settings activity
        Intent intent = accountManager.newAccountSettingsIntent();
        // NEW_TASK is required because an application context has no task to launch an activity
        // into.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);
    }
}
