/*
 * Lets the user export every note, with its photo and comment thread, as HTML pages packed into a
 * password-protected AES-256 zip file, and allows only a fixed number of exports, counted in
 * shared preferences. Pressing the export button asks for a password. export() then shows a
 * progress dialog, takes a wake lock and runs an ExportTask on a single-thread executor. The task
 * runs its steps in a fixed order (sync, query, assets, avatars, notes, zip, media scan), and each
 * step runs only when no earlier step failed and no cancel was requested. The task turns
 * asynchronous data and scanner callbacks into blocking calls by waiting on an AtomicReference
 * until it holds a value. Progress and the final result go back to the main thread through
 * TaskListener, where the dialogs, the result text, the counter and the executor are settled.
 */
package com.ar.talrolor.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.text.format.DateUtils;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;
import com.ar.AppConfig;
import com.ar.MainApplication;
import com.ar.Util;
import com.ar.talrolor.data.Note;
import com.ar.talrolor.export.ChatHtmlWriter;
import com.ar.talrolor.export.ExportFolder;
import com.ar.talrolor.export.NoteHtmlWriter;
import com.ar.talrolor.util.FileUtils;
import com.ar.talrolor.util.StorageUtils;
import com.ar.talrolor.widget.PasswordDialog;
import com.ar.db.TMComment;
import com.ar.db.TMDataConfig;
import com.ar.db.TMDataManager;
import com.ar.db.TMService;
import com.ar.db.TMUser;
import com.nostra13.universalimageloader.cache.disc.DiskCache;
import com.nostra13.universalimageloader.cache.disc.naming.FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.galrono.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.progress.ProgressMonitor;
import net.lingala.zip4j.util.Zip4jConstants;

public class ExportActivity extends BaseActivity  {
    private final String sTag = ExportActivity.class.getSimpleName();

    /**
     * ARGB colors for the result text: opaque red for errors and opaque blue for a finished
     * export.
     */
    private static final int COLOR_ERROR = 0xFFFF0000;
    private static final int COLOR_OK = 0xFF0000FF;
    /**
     * 200 * 1024 * 1024 = 209,715,200 bytes; when free external storage is below this after a
     * failure, showErrorResult shows the insufficient-storage text instead of the task's own
     * message.
     */
    private static final long FREE_STORAGE_SIZE_SUGGESTION = 200 * 1024 * 1024;


    private final String OUT_ZIP_FILENAME = "galrono_export.zip";
    /**
     * Fixed output path. Whether this file exists decides if a previous result is shown on
     * opening, and it is checked again in onComplete to confirm success.
     */
    private final File OUT_ZIP_FILE = new File(String.format("%s/%s", TMDataConfig.SD_FOLDER_EXPORT_FOLDER_PATH, OUT_ZIP_FILENAME));
    private ExecutorService mBackgroundExecutor;
    /**
     * Non-null only between export() and onComplete; cancel() dereferences it, and it is reachable
     * only from the progress dialog's button while a task runs.
     */
    private ExportTask mTask = null;
    private AlertDialog mExportProgressDialog = null;
    private ProgressDialog mCancelDialog = null;

    /**
     * Available exports are this limit minus the stored count, e.g. 3 - 1 = 2 after one successful
     * export.
     */
    private final int EXPORT_LIMIT_COUNT = 3;
    private final String EXPORT_PREF_NAME = "EXPORT_PREFERENCE";
    private final String PREF_KEY_EXPORT_COUNT = "EXPORT_COUNT";
    /**
     * Created lazily by safeAcquireWakeLock and held from the start of an export until onComplete.
     */
    private PowerManager.WakeLock mWakelock = null;

    /**
     * Called when the activity is first created.
     */

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme is set before the layout is inflated by setContentView, so the views pick up
        // the styled theme.
        setTheme(R.style.Theme_Styled);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setActionBarTitle(R.string.page_name_export);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_export);

        // The button label and enabled state depend on the stored export count, and any zip left
        // by an earlier export is reported at once.
        updateExportButton();

        maybeShowExportedResult();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up navigation closes the screen; returning true for every id reports all items as
        // handled.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            default:
                break;
        }
        return true;
    }

    private void updateExportButton() {
        Button exportBtn = (Button) findViewById(R.id.button_export);

        // For example, with 3 exports already recorded this is 0, so the button below is disabled
        // and dimmed to 0.3 alpha; with 1 recorded the label shows 2.
        int availableCount = availableExportCount();

        exportBtn.setText(String.format(getString(R.string.export_button), availableCount));
        exportBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                AppConfig.ANALYTIC.logEvent(AppConfig.ANALYTIC.EVENT_EXPORT_CLICK_EXPORT, false);
                promptPassword();
            }
        });


        exportBtn.setEnabled(availableCount > 0);
        setViewAlpha(exportBtn, availableCount > 0 ? 1f : 0.3f);
    }

    private void setViewAlpha(View view, float alpha) {
        // View.setAlpha exists only from Honeycomb on, so older versions use a zero-length
        // AlphaAnimation with fillAfter to hold the view at the given alpha.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            AlphaAnimation animation = new AlphaAnimation(alpha, alpha);
            animation.setDuration(0);
            animation.setFillAfter(true);
            view.startAnimation(animation);
        } else {
            view.setAlpha(alpha);
        }
    }

    @Override
    protected boolean showErrorFromErrorCenter() {
        // should never show the dialog
        return false;
    }

    /**
     * Only onFinished starts an export, passing the entered password on to the zip step; canceling
     * the dialog does nothing.
     */
    private void promptPassword() {
        PasswordDialog pwDialog = new PasswordDialog.Builder(this)
                .setCancelable(true)
                .setTitle(getString(R.string.password_title))
                .setMessage(getString(R.string.password_desc))
                .setListener(new PasswordDialog.PasswordListener() {

                    @Override
                    public void onFinished(String password) {
                        // export
                        export(password);
                    }

                    @Override
                    public void onCanceled() {
                    }
                })
                .createDialog();

        pwDialog.show();
    }

    private int availableExportCount() {
        return EXPORT_LIMIT_COUNT - exportedCount();
    }

    /**
     * Returns 0 when no count was ever stored.
     */
    private int exportedCount() {
        SharedPreferences preferences = getSharedPreferences(EXPORT_PREF_NAME, MODE_PRIVATE);

        int count = preferences.getInt(PREF_KEY_EXPORT_COUNT, 0);
        return count;
    }

    /**
     * Read, increment, write. apply() updates the in-memory preferences at once and writes to disk
     * later, so the updateExportButton call that follows already sees the new count.
     */
    private void markExported() {
        int currCount = exportedCount();
        currCount++;

        SharedPreferences preferences = getSharedPreferences(EXPORT_PREF_NAME, MODE_PRIVATE);

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putInt(PREF_KEY_EXPORT_COUNT, currCount);
            editor.apply();
        }
    }

    private void export(String password) {
        // Not cancelable by back or outside touch. Its only button closes it (standard AlertDialog
        // behavior) and calls cancel(), which shows a separate canceling dialog until the task
        // reports back.
        mExportProgressDialog = new AlertDialog.Builder(this)
                .setTitle(getString(R.string.exporting_title))
                .setMessage("")
                .setCancelable(false)
                .setPositiveButton(getString(R.string.export_button_cancel), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        cancel();
                    }
                })
                .show();

        // A fresh executor for each export; onComplete shuts it down and clears the field.
        mBackgroundExecutor = Executors.newSingleThreadExecutor();

        mTask = new ExportTask(OUT_ZIP_FILE, password, new TaskListener() {

            @Override
            public void onProgress(String message) {
                // Runs on the main thread, because ExportTask posts every callback through its
                // main-looper handler.
                if (mExportProgressDialog != null) {
                    mExportProgressDialog.setMessage(message);
                }
            }

            @Override
            public void onComplete(boolean ret, String errMessage) {
                // Cleanup comes first, so the wake lock and both dialogs are released whatever the
                // outcome.
                safeReleaseWakeLock();
                
                if (mCancelDialog != null) {
                    mCancelDialog.dismiss();
                    mCancelDialog = null;
                }

                if (mExportProgressDialog != null) {
                    mExportProgressDialog.dismiss();
                }

                // Success needs both the task's flag and the zip on disk. The result text is shown
                // before the count is raised, and the button is refreshed last so it reflects the
                // new count.
                if (ret && OUT_ZIP_FILE.exists()) {
                    maybeShowExportedResult();
                    markExported();
                    updateExportButton();
                } else {
                    showErrorResult(errMessage);
                    // On failure or cancel, any zip left at the output path is removed, so a stale
                    // file is never reported as a result.
                    if (OUT_ZIP_FILE.exists()) {
                        OUT_ZIP_FILE.delete();
                    }
                }

                mTask = null;

                mBackgroundExecutor.shutdown();
                mBackgroundExecutor = null;
            }
        });

        // The wake lock is taken before the task is queued, so the screen and CPU stay on for the
        // whole run.
        safeAcquireWakeLock();
        mBackgroundExecutor.execute(mTask);
    }

    private void maybeShowExportedResult() {
        if (OUT_ZIP_FILE.exists()) {
            // The path shown to the user uses a fixed folder label, not the real directory in
            // OUT_ZIP_FILE.
            String zipFileDisplayPath = String.format("%s/%s", "GalronoDate", OUT_ZIP_FILENAME);
            TextView retTextview = (TextView) findViewById(R.id.export_result);
            retTextview.setTextColor(COLOR_OK);
            retTextview.setText(String.format(getString(R.string.export_result), zipFileDisplayPath));
        }
    }

    /**
     * A cancel shows its own text. Otherwise storage state overrides the task's message: unmounted
     * storage is checked first, then low free space. For example, with 150 MB free the
     * insufficient-storage text replaces the message.
     */
    private void showErrorResult(String errMessage) {
        TextView retTextview = (TextView) findViewById(R.id.export_result);
        retTextview.setTextColor(COLOR_ERROR);
        if (isCancelMessage(errMessage)) {
            retTextview.setText(getString(R.string.export_result_cancel));
        } else {
            if (!StorageUtils.externalStorageAvailable()) {
                errMessage = getString(R.string.export_error_not_mounted);
            } else if (StorageUtils.getAvailableExternalStorageSize() < FREE_STORAGE_SIZE_SUGGESTION) {
                errMessage = getString(R.string.export_error_insufficient_storage);
            }

            retTextview.setText(String.format(getString(R.string.export_result_error), errMessage));
        }
    }

    /**
     * Only a flag is set; the task notices it between steps, between notes and in the zip polling
     * loop, and the canceling dialog stays up until onComplete dismisses it.
     */
    private void cancel() {
        mCancelDialog = new ProgressDialog(this);
        mCancelDialog.setMessage(getString(R.string.export_canceling));
        mCancelDialog.setCancelable(false);
        mCancelDialog.show();

        mTask.cancel();
    }

    /**
     * Compares against the sentinel string that run() and exportFolderToZip put in place of an
     * error message on cancel.
     */
    private boolean isCancelMessage(String message) {
        return (message != null && message.equals(TaskListener.ERROR_MESSAGE_CANCELED));
    }

    /**
     * Runs on the executor thread. Every step returns an error message string, or null on success,
     * and run() stops at the first non-null one.
     */
    private class ExportTask implements Runnable {

        /**
         * Written from the main thread by cancel() and read on the worker thread, so both
         * accessors are synchronized.
         */
        private boolean canceled = false;
        private TaskListener listener;
        /**
         * Bound to the main looper, so listener callbacks reach the UI thread no matter which
         * thread posts them.
         */
        private Handler uiHandler = new Handler(Looper.getMainLooper());
        /**
         * Created at the start of run(); clean() deletes its contents at the end.
         */
        private ExportFolder exportFolder = null;
        private File outZipFile;
        private String password;

        /**
         * JPEG quality used whenever a bitmap is re-encoded instead of copied from the disk cache.
         */
        private final int EXPORT_IMAGE_QUALITY = 90;

        /**
         * Fallback message used when an exception has no usable message.
         */
        private String errorOnStorage;

        public ExportTask(File outZipFile, String password, TaskListener listener) {
            this.listener = listener;
            this.outZipFile = outZipFile;
            this.password = password;

            errorOnStorage = "Failed to create file in storage.";
        }

        @Override
        public void run() {
            String errorMessage = null;

            try {
                // A failure here sets errorMessage, so every later step is skipped.
                exportFolder = ExportFolder.initExportFolder();
                exportFolder.makeDir();
            } catch (IOException e) {
                e.printStackTrace();
                errorMessage = exportErrorMessage(e);
            }

            if (errorMessage == null && !isCanceled()) {
                updateProgressMessage(getString(R.string.exporting_sync));
                // The sync result is not checked; the export goes on with whatever data is stored
                // locally.
                doSyncDataAndBlock();
            }

            List<Note> allNotes = new ArrayList<Note>();
            if (errorMessage == null && !isCanceled()) {
                updateProgressMessage(getString(R.string.exporting_query));
                // Notes come back newest first, ordered by date and then by creation time.
                allNotes = doQueryEventAndBlock();
            }

            if (errorMessage == null && !isCanceled()) {
                updateProgressMessage(getString(R.string.exporting_copy_asset));
                errorMessage = exportAsset();
            }

            // avatar failures do not abort the export
            if (errorMessage == null && !isCanceled()) {
                // The returned message is discarded, so a failed avatar save never stops the
                // export.
                exportAvatarImage();
            }

            if (errorMessage == null && !isCanceled()) {
                errorMessage = exportNotes(allNotes);
            }

            if (errorMessage == null && !isCanceled()) {
                errorMessage = exportFolderToZip(outZipFile, password);
            }

            if (errorMessage == null && !isCanceled()) {
                errorMessage = doMediaScanAndBlock(outZipFile);
            }

            // A cancel seen here replaces any other message, so the listener reports a cancel even
            // if an earlier step also failed.
            if (isCanceled()) {
                errorMessage = TaskListener.ERROR_MESSAGE_CANCELED;
            }

            // Runs on every outcome, deleting the working files through ExportFolder; the zip is
            // written to its own path given by outZipFile.
            clean();

            if (errorMessage == null) {

                log(allNotes);

                AppConfig.ANALYTIC.logEvent(AppConfig.ANALYTIC.EVENT_EXPORT_SUCCEED, false);
            }

            // Success is reported exactly when no step left a message.
            updateComplete(errorMessage == null, errorMessage);
        }

        public synchronized void cancel() {
            canceled = true;
        }

        public synchronized boolean isCanceled() {
            return canceled;
        }

        private void updateProgressMessage(final String message) {
            uiHandler.post(new Runnable() {

                @Override
                public void run() {
                    listener.onProgress(message);
                }
            });
        }

        private void updateComplete(final boolean ret, final String errMessage) {
            uiHandler.post(new Runnable() {

                @Override
                public void run() {
                    listener.onComplete(ret, errMessage);
                }
            });
        }

        private void clean() {
            // exportFolder is still null when initExportFolder threw.
            if (exportFolder != null) exportFolder.deleteFoldersAndFiles();
        }

        /**
         * Analytics for a finished export: the note count and the time since the couple's
         * "first_day" memorial day, each passed through a formatting helper. firstDay stays 0 when
         * there is no current user or no such entry.
         */
        private void log(List<Note> notes) {
            int noteCount = notes != null ? notes.size() : 0;

            long firstDay = 0;
            TMUser user = TMUser.getCurrent();
            if (user != null) {
                List<Map.Entry<String, Long>> anniversary = TMUser.getCurrent().getCoupleInfo().getMemorialDay();
                for (Map.Entry<String, Long> entry : anniversary) {
                    if (entry.getKey().compareTo("first_day") == 0) {
                        firstDay = entry.getValue();
                        break;
                    }
                }
            }

            Map<String, String> params = new HashMap<String, String>();
            String noteCountStr = AppConfig.ANALYTIC.formatEventCount(noteCount);
            String relationshipStr = AppConfig.ANALYTIC.formatRelationshipLength(firstDay);

            params.put(AppConfig.ANALYTIC.PARAMETERS_EVENT_COUNT, noteCountStr);
            params.put(AppConfig.ANALYTIC.PARAMETERS_RELATIONSHIP_LENGTH, relationshipStr);

            AppConfig.ANALYTIC.logEvent(AppConfig.ANALYTIC.EVENT_EXPORT_SUCCEED, params, false);
        }

        /**
         * For each note: export its photo, write its comments to a chat page, then add the note
         * entry pointing to both. Cancel and errors are checked after each step. The note page is
         * saved once, after the loop, and only if nothing failed.
         */
        private String exportNotes(List<Note> notes) {
            String errorMessage = null;

            NoteHtmlWriter noteHtmlWriter = new NoteHtmlWriter(ExportActivity.this, exportFolder);

            for (Note note : notes) {
                if (errorMessage != null || isCanceled()) {
                    break;
                }

                String dateString;
                // "Someday" notes have no real date, so a fixed label is used in the progress
                // text.
                if (note.isSomeday()) {
                    dateString = getString(R.string.someday_timeline);
                } else {
                    dateString = DateUtils.formatDateTime(MainApplication.getApp(), note.mDate,
                            DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR);
                }

                String message = String.format(getString(R.string.exporting_note), dateString);


                File imageFile = null;
                if (note.getPhotoUri() != null) {
                    // The progress text has two lines: which note is being processed, then the
                    // current step.
                    updateProgressMessage(String.format("%s\n%s", message, getString(R.string.exporting_download_image)));
                    Object[] result = exportImage(note);
                    // exportImage returns a pair: [0] the error message or null, [1] the exported
                    // image file or null.
                    errorMessage = (String) result[0];
                    imageFile = (File) result[1];
                }

                if (errorMessage != null || isCanceled()) {
                    break;
                }

                updateProgressMessage(String.format("%s\n%s", message, getString(R.string.exporting_writing_chat)));

                File chatFile = null;
                List<TMComment> comments = doQueryCommentAndBlock(note);
                // chatFile stays null for notes without comments, and the note writer gets that
                // null.
                if (comments != null && !comments.isEmpty()) {
                    chatFile = exportFolder.chatHtmlFile(note);
                    errorMessage = exportChat(comments, chatFile);
                }

                if (errorMessage != null || isCanceled()) {
                    break;
                }

                updateProgressMessage(String.format("%s\n%s", message, getString(R.string.exporting_writing_note)));
                noteHtmlWriter.write(note, imageFile, chatFile);
            }

            if (errorMessage == null && !isCanceled()) {
                try {
                    noteHtmlWriter.save();
                } catch (IOException e) {
                    e.printStackTrace();

                    // Unlike exportErrorMessage, an empty but non-null message is kept here as it
                    // is.
                    if (e.getMessage() != null) {
                        errorMessage = e.getMessage();
                    } else {
                        errorMessage = errorOnStorage;
                    }
                }
            }

            return errorMessage;
        }

        private String exportAsset() {
            String errorMessage = null;
            try {
                exportFolder.copyAssets();
            } catch (IOException e) {
                e.printStackTrace();
                errorMessage = exportErrorMessage(e);
            }

            return errorMessage;
        }

        /**
         * Saves the current user's and the paired user's profile pictures, when ExportFolder says
         * they exist, so chat pages can reference avatarImageFile. Images load without disk
         * caching. A failure on the first picture does not skip the second, and a later failure
         * overwrites an earlier message.
         */
        private String exportAvatarImage() {
            String errorMessage = null;

            // current user
            TMUser thisUser = TMUser.getCurrent();
            if (exportFolder.hasProfilePicture(thisUser)) {
                Bitmap bitmap = loadImage(thisUser.getProfilePictureUriForImageLoader(), false);
                if (bitmap != null) {
                    try {
                        FileUtils.saveBitmapAsJpg(bitmap, exportFolder.avatarImageFile(thisUser).getAbsolutePath(), EXPORT_IMAGE_QUALITY);
                    } catch (IOException e) {
                        e.printStackTrace();
                        errorMessage = exportErrorMessage(e);
                    }
                }
            }

            // paired user
            TMUser theOther = thisUser.getPairedUser();
            if (exportFolder.hasProfilePicture(theOther)) {
                Bitmap bitmap = loadImage(theOther.getProfilePictureUriForImageLoader(), false);
                if (bitmap != null) {
                    try {
                        FileUtils.saveBitmapAsJpg(bitmap, exportFolder.avatarImageFile(theOther).getAbsolutePath(), EXPORT_IMAGE_QUALITY);
                    } catch (IOException e) {
                        e.printStackTrace();
                        errorMessage = exportErrorMessage(e);
                    }
                }
            }

            return errorMessage;
        }

        /**
         * Prefers a byte copy of the image loader's disk-cache file. If the image is not cached,
         * it loads the image with disk caching on, which may put it into the cache, then tries the
         * copy again. Only if there is still no file is the bitmap re-encoded as JPEG, named from
         * the cache's file-name generator plus the image extension. Any IOException yields a
         * message and a null file.
         */
        private Object[] exportImage(Note note) {
            String errorMessage = null;
            File imageFile = null;
            if (note.getPhotoUri() != null) {
                FileNameGenerator fileNameGenerator = MainApplication.getImageLoaderDiskCacheFileNameGenerator();

                try {
                    imageFile = exportImageFromDiskCache(note);

                    Bitmap bitmap = null;
                    if (imageFile == null) {
                        bitmap = loadImage(note.getPhotoUri(), true);
                        imageFile = exportImageFromDiskCache(note);
                    }

                    if (imageFile == null && bitmap != null) {
                        String fullFileName = fileNameGenerator.generate(note.getPhotoUri()) + ExportFolder.IMAGE_FILE_EXT;
                        imageFile = exportFolder.imageFile(fullFileName);
                        FileUtils.saveBitmapAsJpg(bitmap, imageFile.getAbsolutePath(), EXPORT_IMAGE_QUALITY);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    errorMessage = exportErrorMessage(e);
                    imageFile = null;
                }

            }
            return new Object[]{errorMessage, imageFile};
        }

        /**
         * Returns null when the URI has no cache entry or its file is gone; otherwise the copy is
         * named after the cache file plus the image extension.
         */
        private File exportImageFromDiskCache(Note note) throws IOException {
            File imageFile = null;

            ImageLoader imageLoader = MainApplication.getImageLoader(MainApplication.getApp());
            DiskCache diskCache = imageLoader.getDiskCache();
            File diskCacheFile = diskCache.get(note.getPhotoUri());

            if (diskCacheFile != null && diskCacheFile.exists()) {
                // copy file
                String fileName = diskCacheFile.getName() + ExportFolder.IMAGE_FILE_EXT;
                imageFile = exportFolder.imageFile(fileName);
                FileUtils.copyFile(diskCacheFile, imageFile);
            }

            return imageFile;
        }

        /**
         * A synchronous load on the worker thread: no memory caching, EXIF orientation applied,
         * full ARGB_8888 color. cacheOnDisk decides whether the loaded image is also kept in the
         * disk cache.
         */
        private Bitmap loadImage(String uri, boolean cacheOnDisk) {
            ImageLoader imageLoader = MainApplication.getImageLoader(MainApplication.getApp());

            DisplayImageOptions options = new DisplayImageOptions.Builder()
                    .resetViewBeforeLoading(true)
                    .cacheInMemory(false)
                    .cacheOnDisk(cacheOnDisk)
                    .considerExifParams(true)
                    .bitmapConfig(Bitmap.Config.ARGB_8888)
                    .displayer(new SimpleBitmapDisplayer())
                    .build();

            return imageLoader.loadImageSync(uri, null, options);
        }

        /**
         * One chat entry per comment, each linked to its author's avatar path; nothing reaches the
         * file until save().
         */
        private String exportChat(List<TMComment> comments, File chatHtmlFile) {
            String errorMessage = null;

            if (comments != null && !comments.isEmpty()) {
                ChatHtmlWriter writer = new ChatHtmlWriter(exportFolder, chatHtmlFile);

                for (TMComment comment : comments) {
                    writer.write(comment, exportFolder.avatarImageFile(comment.getUser()));
                }

                try {
                    writer.save();
                } catch (IOException e) {
                    e.printStackTrace();
                    errorMessage = exportErrorMessage(e);
                }
            }

            return errorMessage;
        }

        /**
         * Blocking pattern shared by the four do...AndBlock methods: the AtomicReference is both
         * the lock and the result slot, and null means "not done yet". The while loop skips
         * waiting when the callback already finished and tolerates spurious wakeups. Returns true
         * only when the callback reports TRUE, and false if the wait is interrupted.
         */
        private boolean doSyncDataAndBlock() {
            final AtomicReference<Boolean> notifier = new AtomicReference<Boolean>();

            new TMDataManager().syncData(new TMService.ITmCallback<Boolean>() {

                @Override
                public void onPreExecute() {
                }

                @Override
                public void onProgress(Long arg0) {
                }

                @Override
                public void onComplete(Boolean ret, String arg1) {
                    synchronized (notifier) {
                        notifier.set(ret != null && ret);
                        notifier.notify();
                    }
                }
            });

            synchronized (notifier) {
                try {
                    while (notifier.get() == null) {
                        notifier.wait();
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    return false;
                }
            }

            return notifier.get();
        }

        private List<Note> doQueryEventAndBlock() {
            final AtomicReference<List<Note>> notifier = new AtomicReference<List<Note>>();

            // A null result becomes an empty list, so the slot is always set and the waiting
            // thread is released.
            new TMDataManager().query(null, null, null, "date DESC, createdAt DESC", new TMService.ITmCallback<List<ContentValues>>() {

                @Override
                public void onProgress(Long arg0) {
                }

                @Override
                public void onPreExecute() {
                }

                @Override
                public void onComplete(List<ContentValues> ret, String arg1) {
                    synchronized (notifier) {
                        List<Note> thisNotes = new ArrayList<Note>();

                        for (ContentValues values : ret != null ? ret : new ArrayList<ContentValues>()) {
                            thisNotes.add(new Note().parse(values));
                        }

                        notifier.set(thisNotes);
                        notifier.notify();
                    }
                }
            });

            synchronized (notifier) {
                try {
                    while (notifier.get() == null) {
                        notifier.wait();
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    return null;
                }
            }

            return notifier.get();
        }

        /**
         * Comments whose event column equals the note's object id, oldest first. A null result
         * becomes an empty list. An interrupted wait returns null, which exportNotes treats like a
         * note without comments.
         */
        private List<TMComment> doQueryCommentAndBlock(Note note) {
            List<TMComment> ret = null;
            final AtomicReference<List<TMComment>> notifier = new AtomicReference<List<TMComment>>();

            String selection = String.format("%s = ?", "event");
            String[] selectionArgs = new String[]{note.mObjectId};
            String sort = String.format("%s ASC", "createdAt");

            TMComment.query(null, selection, selectionArgs, sort, new TMService.ITmCallback<List<TMComment>>() {

                @Override
                public void onProgress(Long arg0) {
                }

                @Override
                public void onPreExecute() {
                }

                @Override
                public void onComplete(List<TMComment> result, String error) {
                    synchronized (notifier) {
                        notifier.set(result == null ? new ArrayList<TMComment>() : result);
                        notifier.notify();
                    }
                }
            });

            synchronized (notifier) {
                try {
                    while (notifier.get() == null) {
                        notifier.wait();
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    return ret;
                }
            }

            ret = notifier.get();
            return ret;
        }

        /**
         * Asks the media scanner to index the zip so it shows up for other apps. A null URI is
         * stored as an empty string, so the wait still ends, and that empty value is what produces
         * the failure message below.
         */
        private String doMediaScanAndBlock(File file) {
            final AtomicReference<String> notifier = new AtomicReference<String>();

            MediaScannerConnection.scanFile(ExportActivity.this, new String[]{file.getAbsolutePath()}, null, new MediaScannerConnection.OnScanCompletedListener() {

                @Override
                public void onScanCompleted(String path, Uri uri) {
                    synchronized (notifier) {
                        notifier.set(uri != null ? uri.toString() : "");
                        notifier.notify();
                    }
                }
            });

            synchronized (notifier) {
                try {
                    while (notifier.get() == null) {
                        notifier.wait();
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            String message = null;
            if (notifier.get().isEmpty()) {
                message = "Failed to scan the zip file.";
            }

            return message;
        }

        /**
         * Builds the encrypted zip of the export folder. The parent directory is created if
         * needed, and any old target is deleted first so the folder is not added to an old
         * archive. On error or cancel the partial zip is deleted before the message is returned.
         */
        private String exportFolderToZip(File targetZip, String password) {
            String mainMessage = getString(R.string.exporting_zip);
            // The progress string takes the percent done, starting at 0.
            updateProgressMessage(String.format(mainMessage, 0));
            Util.TMLogger.LogD(sTag, "exportFolderToZip");

            String errorMessage = null;

            if (!targetZip.getParentFile().exists()) {
                targetZip.getParentFile().mkdirs();
            }

            if (targetZip.exists()) {
                targetZip.delete();
            }

            long tStart = System.currentTimeMillis();

            // add to zip file
            try {
                ZipFile zipFile = new ZipFile(targetZip);

                ZipParameters parameters = new ZipParameters();
                parameters.setCompressionMethod(Zip4jConstants.COMP_DEFLATE);
                // The fastest deflate level is used; AES-256 encryption with the user's password
                // is applied to every entry, and hidden files are skipped.
                parameters.setCompressionLevel(Zip4jConstants.DEFLATE_LEVEL_FASTEST); // compression level minimum

                parameters.setReadHiddenFiles(false);
                parameters.setEncryptFiles(true);

                parameters.setEncryptionMethod(Zip4jConstants.ENC_METHOD_AES);
                parameters.setAesKeyStrength(Zip4jConstants.AES_STRENGTH_256);
                parameters.setPassword(password);

                ProgressMonitor progressMonitor = zipFile.getProgressMonitor();
                // With run-in-thread on, addFolder returns at once and the work continues on
                // zip4j's own thread, tracked by the progress monitor.
                zipFile.setRunInThread(true);
                zipFile.addFolder(exportFolder.rootFolder(), parameters);

                // Polls every 100 ms while the monitor is busy, posting the percent done and
                // forwarding a cancel request to zip4j.
                while (progressMonitor.getState() == ProgressMonitor.STATE_BUSY) {
                    updateProgressMessage(String.format(mainMessage, progressMonitor.getPercentDone()));

                    if (isCanceled()) {
                        progressMonitor.cancelAllTasks();
                    }

                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        // totally miss, recheck cancel state in the next loop
                    }
                }

                // A zip4j error or cancel shows up only in the monitor's result after the loop,
                // not as a thrown exception.
                if (progressMonitor.getResult() == ProgressMonitor.RESULT_ERROR) {
                    errorMessage = exportErrorMessage(progressMonitor.getException());
                    
                } else if (progressMonitor.getResult() == ProgressMonitor.RESULT_CANCELLED) {
                    errorMessage = TaskListener.ERROR_MESSAGE_CANCELED;
                }

                Util.TMLogger.LogD(sTag, String.format("exportFolderToZip, %d ms", System.currentTimeMillis() - tStart));

            } catch (ZipException e) {
                e.printStackTrace();
                errorMessage = exportErrorMessage(e);
            }

            if (errorMessage != null && targetZip.exists()) {
                targetZip.delete();
            }

            return errorMessage;
        }

        /**
         * Uses the exception text when it is non-empty, else the fixed storage message.
         */
        private String exportErrorMessage(Throwable e) {
            return (e.getMessage() != null && !e.getMessage().isEmpty()) ? e.getMessage() : errorOnStorage;
        }

    }

    /**
     * Contract between ExportTask and the activity; ExportTask calls both methods on the main
     * thread.
     */
    private interface TaskListener {
        /**
         * Sentinel passed as the error message on cancel; isCancelMessage matches it with equals
         * to show the cancel text instead of an error.
         */
        public static final String ERROR_MESSAGE_CANCELED = "ERROR_MESSAGE_CANCELED";

        public void onProgress(String message);

        public void onComplete(boolean ret, String errorMessage);
    }

    /**
     * Creates the screen-dim wake lock once, which keeps the CPU and a dimmed screen on. It is
     * acquired only when not already held, so repeated calls do not stack acquisitions.
     */
    private void safeAcquireWakeLock() {
        if (mWakelock == null) {
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            mWakelock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, this.getClass().getName());
        }

        if (!mWakelock.isHeld()) {
            mWakelock.acquire();
        }
    }

    /**
     * Releases only a lock that is currently held, so the call in onComplete also works when no
     * lock was ever acquired.
     */
    private void safeReleaseWakeLock() {
        if (mWakelock != null && mWakelock.isHeld()) {
            mWakelock.release();
        }
    }
}
