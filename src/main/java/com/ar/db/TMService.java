/*
 * Sets up and holds process-wide back-end state in static fields: an S3 client, a Parse
 * connection, local database helpers, shared preferences, storage folders and three single-thread
 * executors, all filled once by initialize. The image helpers shrink and re-encode photos into
 * local files before putting them to S3, and bring objects back either as a raw stream or into a
 * local file. TMAsyncTask runs a precheck and a background step on a given executor, then posts
 * the result to the main thread, and TMServerAsyncTask adds a connectivity precheck. initialize
 * must run before any other member, because they all read the fields it sets.
 */
package com.ar.db;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.S3ClientOptions;
import com.amazonaws.services.s3.model.Bucket;
import com.amazonaws.services.s3.model.DeleteObjectRequest;
import com.amazonaws.services.s3.model.GetObjectRequest;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.amazonaws.services.s3.model.S3ObjectInputStream;
import com.amazonaws.services.s3.model.S3ObjectSummary;
import com.ar.ImageUtility;
import com.ar.Util;
import com.ar.sollelor.PurchaseDbHelper;
import com.parse.Parse;
import com.parse.ParseFacebookUtils;
import com.galrono.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TMService {
    private static String TAG = TMService.class.getSimpleName();

    /**
     * Guards initialize so repeated calls do nothing; it is set only after every step has
     * finished, so an exception partway through leaves it false and the next call starts over.
     */
    static boolean sIsInitialized = false;

    /**
     * Shared by all the upload, download, list and delete helpers; null until initialize runs.
     */
    static volatile AmazonS3Client s3Client = null;

    static volatile TMEventDbHelper sEventDb = null;
    static volatile TMCommentDbHelper sCommentDb = null;
    static volatile TMNotificationDbHelper sNotificationDb = null;
    static volatile SharedPreferences sDBPreferences = null;
    static volatile SharedPreferences sProfilePreferences = null;
    static volatile Context sApplicationContext = null;
    /**
     * Each of the three executors is single-threaded, so tasks handed to the same one run one at a
     * time in submission order.
     */
    public static volatile ExecutorService sServerCommandExecutor2 = null;
    public static volatile ExecutorService sLocalCommandExecutor = null;
    public static volatile ExecutorService sDownloadCommandExecutor = null;
    static volatile TMPicksDbHelper sPicksDb = null;
    static volatile TMStickerDbHelper sStickerDb = null;
    public static volatile PurchaseDbHelper sPurchaseDb = null;

    public interface ITmDataChangeObserver<T_TYPE, T_DATA> {
        public void onChange(T_TYPE type, T_DATA data);
    }

    public interface ITmCallback<T> {
        public void onPreExecute();
        public void onProgress(Long progress);
        public void onComplete(T result, String error);
    }

    public static void initialize(Context useContext) {
        if (sIsInitialized == false) {
            // Only the application context is kept, so this static field never holds on to an
            // Activity.
            sApplicationContext = useContext.getApplicationContext();

            s3Client = new AmazonS3Client(
                    new BasicAWSCredentials("YOUR_AWS_ACCESS_KEY", "YOUR_AWS_SECRET_KEY"));
            s3Client.setEndpoint(useContext.getString(R.string.s3_endpoint));
            // Path-style access puts the bucket name in the URL path rather than in the host name
            // of the configured endpoint.
            s3Client.setS3ClientOptions(new S3ClientOptions().withPathStyleAccess(true));

            // Whether the TMDataConfig.TEST_SERVER file exists on disk picks which Parse
            // application id and client key are used and sets IS_TEST_SERVER; the server URL comes
            // from the same resource in both branches.
            File testServer = new File(TMDataConfig.TEST_SERVER);
            if (!testServer.exists()) {
                Parse.initialize(new Parse.Configuration.Builder(useContext).applicationId("YOUR_PARSE_APPLICATION_ID")
                        .clientKey("YOUR_PARSE_CLIENT_KEY").server(useContext.getString(R.string.parse_server_url)).build());
                IS_TEST_SERVER = false;
            } else {
                Parse.initialize(new Parse.Configuration.Builder(useContext).applicationId("YOUR_PARSE_TEST_APPLICATION_ID")
                        .clientKey("YOUR_PARSE_TEST_CLIENT_KEY").server(useContext.getString(R.string.parse_server_url)).build());
                IS_TEST_SERVER = true;
            }

            // Likewise, a DEBUG_FILE on disk turns on app logging and verbose Parse logging;
            // without it, app logging is switched off.
            File DEBUG_FILE = new File(TMDataConfig.DEBUG_FILE);
            if (DEBUG_FILE.exists()) {
                Util.TMLogger.enable(true);
                Parse.setLogLevel(Parse.LOG_LEVEL_VERBOSE);
            } else {
                Util.TMLogger.enable(false);
            }

            sEventDb = new TMEventDbHelper(useContext);
            sCommentDb = new TMCommentDbHelper(useContext);
            sNotificationDb = new TMNotificationDbHelper(useContext);
            sPicksDb = new TMPicksDbHelper(useContext);
            sStickerDb = new TMStickerDbHelper(useContext);
            sPurchaseDb = new PurchaseDbHelper(useContext);
            ParseFacebookUtils.initialize(useContext.getString(R.string.app_id));
            sDBPreferences = useContext.getSharedPreferences(
                    "DB_PREFERENCE", Context.MODE_PRIVATE);
            sProfilePreferences = useContext.getSharedPreferences(
                    "PROFILE_PREFERENCE", Context.MODE_PRIVATE);

            String[] folder = {
                    TMDataConfig.SD_FOLDER_PHOTO_V1, TMDataConfig.SD_FOLDER_PHOTO_V2,
                    TMDataConfig.SD_FOLDER_CACHE, TMDataConfig.SD_FOLDER_PROFILE,
                    TMDataConfig.SD_FOLDER_SAVE_PHOTO, TMDataConfig.SD_FOLDER_STICKERS};
            for (String curfolder: folder) {
                File dummy = new File(curfolder);
                // mkdirs returns false when the folder already exists, so a logged false on later
                // launches is expected.
                boolean ret = dummy.mkdirs();
                Util.TMLogger.LogD(TAG, "make dir:" + ret);
            }

            sServerCommandExecutor2 = Executors.newSingleThreadExecutor();
            sLocalCommandExecutor = Executors.newSingleThreadExecutor();
            sDownloadCommandExecutor = Executors.newSingleThreadExecutor();

            TMVersion.initialize(useContext);

            sIsInitialized = true;
        }
    }

    /**
     * Set by initialize from the test-server marker file; false until then.
     */
    public static boolean IS_TEST_SERVER = false;

    /**
     * Empties every database table, deletes the files in both photo folders and the profile
     * folder, and clears the DB preferences. The cache, saved-photo and sticker folders and the
     * profile preferences are left as they are. Every helper used here is null until initialize
     * has run.
     */
    public static void clearAllDbData() {
        Util.TMLogger.LogD(TAG, "clearAllDbData");
        sEventDb.resetTable();
        sCommentDb.resetTable();
        sPicksDb.resetTable();
        sNotificationDb.resetTable();
        sStickerDb.resetTable();
        sPurchaseDb.resetTable();

        Util.deleteFilesInFolder(TMDataConfig.SD_FOLDER_PHOTO_V1);
        Util.deleteFilesInFolder(TMDataConfig.SD_FOLDER_PHOTO_V2);
        Util.deleteFilesInFolder(TMDataConfig.SD_FOLDER_PROFILE);

        SharedPreferences.Editor dbEditor = sDBPreferences.edit();
        dbEditor.clear();
        // commit writes synchronously, so the cleared preferences are stored before this method
        // returns.
        dbEditor.commit();
    }

    /**
     * Decodes the source image limited by max_pixels and re-encodes it as JPEG at quality 90 into
     * a local TMPhotoFile named fileId in folder. It then copies the EXIF data across and uploads
     * that local file to the bucket under the key fileId, with AES-256 server-side encryption. The
     * local copy is not deleted here, and any failure propagates to the caller.
     */
    protected static void uploadImageToS3WithFileId(String file, String folder, String s3BuckName,
                                                    String fileId, int max_pixels)
            throws Exception {
        Util.TMLogger.LogD(TAG, "going to upload file to s3: " + file);
        TMPhotoFile oPhotoFile = null;
        FileOutputStream oStream = null;
        try {
            long time = System.currentTimeMillis();
            Bitmap bitmap = ImageUtility.decodeBitmapSize(file, max_pixels, true);
            Util.TMLogger.LogD(TAG, "PhotoProcess:" + (System.currentTimeMillis() - time));

            int quality = 90;
            oPhotoFile = new TMPhotoFile(folder, fileId);
            oStream = new FileOutputStream(oPhotoFile);
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, oStream);
            // The stream is closed before copyExif so the JPEG is fully written when the EXIF tags
            // are copied into it.
            if (oStream != null) {
                oStream.close();
            }
            ImageUtility.copyExif(file, oPhotoFile.getAbsolutePath());

            oPhotoFile.setReady();

            Util.TMLogger.LogD(TAG, String.format("w = %d, h = %d, ori_size=%d, compressd_size = %d",
                    bitmap.getWidth(), bitmap.getHeight(), bitmap.getWidth() * bitmap.getHeight(), oPhotoFile.length()));

            // send the file to S3
            PutObjectRequest por = new PutObjectRequest(s3BuckName, fileId, oPhotoFile);
            ObjectMetadata metadata = new ObjectMetadata();
            metadata.setServerSideEncryption(ObjectMetadata.AES_256_SERVER_SIDE_ENCRYPTION);
            por.setMetadata(metadata);
            s3Client.putObject(por);
            // Recycling frees the decoded pixel memory right away instead of waiting for the
            // bitmap to be garbage collected.
            if (!bitmap.isRecycled()) {
                bitmap.recycle();
                System.gc();
            }
        } catch (Exception e) {
            throw e;
        } finally {
            if (oStream != null) oStream.close();
        }
    }

    /**
     * A random UUID serves as both the local file name and the S3 key, and it is returned so the
     * caller can store the key.
     */
    protected static String uploadImageToS3(String file, String folder, String s3BuckName, int max_pixels) throws Exception {
        String fileId = UUID.randomUUID().toString();
        uploadImageToS3WithFileId(file, folder, s3BuckName, fileId, max_pixels);
        return fileId;
    }

    /**
     * Logs every object key in the "tm-event" bucket with its size in whole kilobytes; because of
     * integer division, a 3000-byte object logs as 2. Errors are logged, not thrown.
     */
    public static void listObject() {
        try {
            List<S3ObjectSummary> s3objects = s3Client.listObjects("tm-event").getObjectSummaries();
            Util.TMLogger.LogD(TAG, "size=" + (s3objects == null ? "null" : s3objects.size()));
            if (s3objects != null) {
                for (S3ObjectSummary obj: s3objects) {
                    Util.TMLogger.LogD(TAG, String.format("key:%s, size:%d", obj.getKey(), obj.getSize() / 1024));
                }
            }
        } catch (Exception e) {
            Util.TMLogger.LogD(TAG, e.toString());
        }
    }

    /**
     * Logs the name of each bucket the client can list; errors are only logged.
     */
    public static void listBucket() {
        try {
            List<Bucket> s3Buckets = s3Client.listBuckets();
            if (s3Buckets != null) {
                for (Bucket bucket: s3Buckets) {
                    Util.TMLogger.LogD(TAG, String.format("bucket name:%s", bucket.getName()));
                }
            }
        } catch (Exception e) {
            Util.TMLogger.LogD(TAG, e.toString());
        }
    }

    /**
     * Returns the live object content stream; the caller owns it and must close it, because it
     * keeps the underlying HTTP connection open.
     */
    public static InputStream getInputStreamFromS3(String s3BucketName, String filename)
            throws Exception {
        Util.TMLogger.LogD(TAG, "Going to get input stream from s3, file id = " + filename);
        S3ObjectInputStream iStream = null;
        // download file from s3
        GetObjectRequest gor = new GetObjectRequest(s3BucketName, filename);
        try {
            iStream = s3Client.getObject(gor).getObjectContent();
            return iStream;
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Streams the object into a local TMPhotoFile at targetPath in 1 KB chunks and returns that
     * file's path. setReady is called only after every byte has been written and flushed; if
     * reading or writing fails, the partial file is deleted and the exception rethrown.
     */
    protected static String downloadFileFromS3(String s3BucketName, String filename,
                                               String targetPath) throws Exception {
        Util.TMLogger.LogD(TAG, "Going to download file from s3, file id = " + filename);
        S3ObjectInputStream iStream = null;
        // download file from s3
        GetObjectRequest gor = new GetObjectRequest(s3BucketName, filename);
        try {
            iStream = s3Client.getObject(gor).getObjectContent();
        } catch (Exception e) {
            throw e;
        }
        // save the file to sdcard
        Util.TMLogger.LogD("", "file path: " + targetPath);
        TMPhotoFile oPhotoFile = new TMPhotoFile(targetPath);
        FileOutputStream oStream;
        try {
            oStream = new FileOutputStream(oPhotoFile);
        } catch (FileNotFoundException e) {
            // If the local file cannot be opened, the S3 stream is closed here, because the later
            // finally block is not reached on this path.
            iStream.close();
            throw e;
        }

        byte[] buffer = new byte[1024];
        Long totalRead = 0L;
        try {
            while (true) {
                int bytesRead = iStream.read(buffer);
                // read returns -1 at end of stream, which ends the loop; a return of 0 ends it as
                // well.
                if (bytesRead > 0) {
                    oStream.write(buffer, 0, bytesRead);
                    totalRead += bytesRead;
                    Util.TMLogger.LogD(TAG, "bytes read: " + totalRead);
                } else {
                    break;
                }
            }
            oStream.flush();
            oPhotoFile.setReady();
        } catch (Exception e) {
            oPhotoFile.delete();
            throw e;
        } finally {
            // Each close has its own try, so a failure closing the input does not skip closing the
            // output.
            try {
                iStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                oStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return oPhotoFile.getPath();
    }

    /**
     * Removes the object with the given key; exceptions go to the caller.
     */
    protected static void deleteFileOnS3(String s3BucketName, String filename) throws Exception {
        // delete file from s3
        try {
            DeleteObjectRequest request = new DeleteObjectRequest(s3BucketName, filename);
            s3Client.deleteObject(request);
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Runs a task on the given Executor. onPreExecute runs on the calling thread; preChecking and,
     * only if it passes, doInBackgroundInner then run on the executor thread. onPostExecute
     * finally runs on the main thread with the last result. If preChecking fails, its result,
     * holding the error message, goes straight to onPostExecute.
     */
    public static abstract class TMAsyncTask<T_PARAM, T_PROGRESS> {
        Executor mExecutor;
        public TMAsyncTask(Executor executor) {
            mExecutor = executor;
        }

        /**
         * The default precheck always passes; subclasses override it to stop the background step.
         */
        protected AsyncTaskResult preChecking() {
            return new AsyncTaskResult();
        };

        protected abstract void onPreExecute();
        protected abstract AsyncTaskResult doInBackgroundInner(T_PARAM... params);
        protected abstract void onProgressUpdate(T_PROGRESS... progress);
        protected abstract void onPostExecute(AsyncTaskResult result);

        /**
         * Always returns true, whatever the outcome; only onPostExecute learns whether the work
         * succeeded.
         */
        public boolean execute(final T_PARAM... params) {
            onPreExecute();
            mExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    AsyncTaskResult ret = preChecking();
                    if (ret.isSucceed()) {
                        ret = doInBackgroundInner(params);
                    }
                    postExecute(ret);
                }
            });
            return true;
        }

        private void postExecute(final AsyncTaskResult ret) {
            // A Handler on the main looper is created for each post, so onPostExecute runs on the
            // UI thread whichever executor did the work.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    onPostExecute(ret);
                }
            });
        }

        /**
         * Meant to be called from doInBackgroundInner. Updates queue on the main looper, so they
         * arrive in the order they were published and before an onPostExecute posted later from
         * the same thread.
         */
        protected void publishProgress(final T_PROGRESS... progress) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    onProgressUpdate(progress);
                }
            });
        }
    }

    public static abstract class TMServerAsyncTask<T_PARAM, T_PROGRESS> extends TMAsyncTask<T_PARAM, T_PROGRESS> {
        public TMServerAsyncTask(Executor executor) {
            super(executor);
        }

        /**
         * Fails the task before any network work when there is no active connection, passing the
         * localized disconnected message to onPostExecute. It reads sApplicationContext, so
         * initialize must have run.
         */
        @Override
        protected AsyncTaskResult preChecking() {
            AsyncTaskResult ret = new AsyncTaskResult();
            if (!isOnline()) {
                ret.setErrorMessage(sApplicationContext.getResources().getString(R.string.error_netowk_disconnected));
            }
            return ret;
        }

        @Override
        protected abstract AsyncTaskResult doInBackgroundInner(T_PARAM... params);

        @Override
        protected void onPreExecute() {}

        @Override
        protected void onProgressUpdate(T_PROGRESS... progress) {
        }

        @Override
        protected void onPostExecute(AsyncTaskResult result) {

        }
    }

    /**
     * Starts as a success with an empty message and no data. setErrorMessage switches it to
     * failure and appends rather than replaces, so calls with "A" and then "B" leave "AB". setData
     * does not change the success flag.
     */
    public static class AsyncTaskResult {
        boolean ret = true;
        String errorMessage = "";
        Object retData = null;
        public boolean isSucceed() { return ret; };
        public String getErrorMessage() { return errorMessage; }
        public void setErrorMessage(String message) { ret = false; errorMessage += message; }
        public void setData(Object data) { retData = data; }
        public Object getData() { return retData; }
    }

    /**
     * Executor backed by one HandlerThread named "server-thread". Each instance starts its own
     * thread, and posted commands run one at a time, in the order they were posted, on that
     * thread's looper.
     */
    static class SerialExecutor implements Executor {
        HandlerThread thread = null;
        Handler handler = null;

        SerialExecutor() {
            thread = new HandlerThread("server-thread");
            thread.start();
            handler = new Handler(thread.getLooper());
        }

        @Override
        public void execute(Runnable command) {
            handler.post(command);
        }
    }

    /**
     * True when the active network is connected or still connecting; no active network counts as
     * offline. It reads sApplicationContext, so initialize must have run.
     */
    public static boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) sApplicationContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnectedOrConnecting()) {
            return true;
        }
        return false;
    }
}
