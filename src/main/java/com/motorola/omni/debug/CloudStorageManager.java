/*
 * Uploads a local file to a cloud storage bucket as a named object and logs the upload's progress.
 * store gets a shared HTTP transport and a JSON factory, then asks getCreds for a service-account
 * credential. getCreds relies on prepareP12 to supply a key file in the app's files directory,
 * which is copied from a bundled asset on first use. Failures along this path are logged and
 * turned into a null result instead of being thrown, except those raised while creating the
 * transport.
 */
package com.motorola.omni.debug;

import android.app.Application;
import android.util.Log;

import com.google.api.client.googleapis.auth.oauth2.GoogleCredential;
import com.google.api.client.googleapis.media.MediaHttpUploader;
import com.google.api.client.googleapis.media.MediaHttpUploaderProgressListener;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.InputStreamContent;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.storage.Storage;
import com.google.api.services.storage.model.StorageObject;
import com.motorola.omni.common.Feedback;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.util.LinkedList;
import java.util.List;

/**
 * Registers itself as the progress listener of each upload, so progressChanged runs on the calling
 * thread while store's execute call is in progress.
 */
public class CloudStorageManager implements MediaHttpUploaderProgressListener {
    private static final String TAG = CloudStorageManager.class.getSimpleName();

    /**
     * Supplies both the files directory and the asset manager when the key file is prepared.
     */
    private final Application mApp;

    public CloudStorageManager(Application app) {
        mApp = app;
    }

    /**
     * Returns key once the object is stored, or null when no credential could be built, the upload
     * threw an IOException or execute returned no object; for example, store(log, "w1") yields
     * "w1" on success. The stream opened on file is read by the upload during execute.
     */
    public String store(File file, String key) throws GeneralSecurityException, IOException {
        String res = null;
        HttpTransport tx = Transport.newHttpTransport();
        JsonFactory json = new JacksonFactory();
        GoogleCredential creds = getCreds(tx, json);
        if (creds != null) {
            try {
                Storage stor = new Storage.Builder(tx, json, creds)
                        .setApplicationName("omnibackendstaging")
                        .build();
                InputStreamContent content = new InputStreamContent(
                        "application/octet-stream",
                        new FileInputStream(file));
                // Inserts into a fixed bucket with no object metadata, so the name set on the next
                // line is what identifies the stored object.
                Storage.Objects.Insert insertObj = stor.objects().insert(
                        "workout-logs", null, content);
                insertObj.setName(key);
                // Must be set before execute so that the listener sees every state change of this
                // upload.
                insertObj.getMediaHttpUploader().setProgressListener(this);
                StorageObject obj = insertObj.execute();
                if (obj != null) {
                    Log.v(TAG, "uploaded item with key " + obj.getName());
                } else {
                    Log.v(TAG, "upload of file failed");
                }
                if (obj != null) {
                    res = key;
                }
            } catch (IOException e) {
                Log.e(TAG, "io issue in store", e);
            }
        } else {
            Log.e(TAG, "no creds cannot upload");
        }
        return res;
    }

    /**
     * Builds a credential limited to the read/write storage scope from the key file. Returns null
     * when the file can't be prepared or reading the key fails, with the cause logged.
     */
    private GoogleCredential getCreds(HttpTransport tx, JsonFactory json) {
        GoogleCredential res = null;
        try {
            File p12 = prepareP12();

            if (p12 != null) {
                List<String> scopes = new LinkedList<>();
                scopes.add("https://www.googleapis.com/auth/devstorage.read_write");

                GoogleCredential.Builder b = new GoogleCredential.Builder();
                b.setTransport(tx);
                b.setJsonFactory(json);
                b.setServiceAccountId(
                        "SERVICE_ACCOUNT_ID@developer.gserviceaccount.com");
                b.setServiceAccountScopes(scopes);
                b.setServiceAccountPrivateKeyFromP12File(p12);

                res = b.build();
            }
        } catch (IOException e) {
            Log.e(TAG, "io issue in getCreds", e);
        } catch (GeneralSecurityException e) {
            Log.e(TAG, "security issue in getCreds", e);
        }
        return res;
    }

    /**
     * Returns the key file, copying the bundled asset into it in 4096-byte chunks only when the
     * file does not exist yet. A copy error makes it return null; an existing file is returned as
     * is.
     */
    private File prepareP12() {
        File p12 = getP12File();
        if (!p12.exists()) {
            // copy the credential asset into the files dir
            byte[] buf = new byte[4096];
            InputStream in = null;
            FileOutputStream out = null;
            try {
                p12.createNewFile();
                out = new FileOutputStream(p12);
                in = mApp.getAssets().open("cred_asset");
                int n;
                // read returns -1 at the end of the asset, and each pass writes only the n bytes
                // actually read, so a short final chunk is not padded.
                while ((n = in.read(buf, 0, buf.length)) != -1) {
                    out.write(buf, 0, n);
                }
                out.flush();
            } catch (IOException e) {
                Log.e(TAG, "issue copying file", e);
                p12 = null;
            } finally {
                // Both streams are closed whether or not the copy succeeded; either may still be
                // null if opening it failed.
                Feedback.FileUtils.closeSilently(in);
                Feedback.FileUtils.closeSilently(out);
            }
        }
        return p12;
    }

    /**
     * A fixed location in the app's private files directory, so later calls find the copy made
     * earlier.
     */
    private File getP12File() {
        File returnFile;
        File fileDir = mApp.getFilesDir();
        returnFile = new File(fileDir, "cred");
        return returnFile;
    }

    ///////////////////////////////////////////////////////////////////////////
    //                      MediaHttpUploaderProgressListener
    ///////////////////////////////////////////////////////////////////////////

    @Override
    public void progressChanged(MediaHttpUploader uploader) throws IOException {
        // Called by the uploader as the upload moves between states and only logs; any other state
        // falls to default and is ignored.
        switch (uploader.getUploadState()) {
            case INITIATION_STARTED:
                Log.v(TAG, "Upload Initiation has started!");
                break;
            case INITIATION_COMPLETE:
                Log.v(TAG, "Upload Initiation is complete!");
                break;
            case MEDIA_IN_PROGRESS:
                Log.v(TAG, "upload progress: " + uploader.getNumBytesUploaded() + " bytes done");
                break;
            case MEDIA_COMPLETE:
                Log.v(TAG, "Upload is complete!");
                break;
            case NOT_STARTED:
                Log.v(TAG, "Upload not started yet");
                break;
            default:
                break;
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    //                      local class for (http)payload transport
    ///////////////////////////////////////////////////////////////////////////

    private static class Transport {
        /**
         * Created on the first request and then reused by every store call.
         */
        private static HttpTransport sTransport;

        /**
         * Synchronized so that concurrent first calls still create only one transport.
         */
        public static synchronized HttpTransport newHttpTransport()
                throws GeneralSecurityException, IOException {
            if (sTransport == null) {
                sTransport = new NetHttpTransport();
            }
            return sTransport;
        }
    }
}
