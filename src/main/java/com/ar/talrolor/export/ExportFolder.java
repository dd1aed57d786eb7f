/*
 * Manages the on-disk tree an export is written into. The static factory locates the root under
 * the external cache dir, and the constructor creates the image, avatar, chat and css folders
 * right away. makeDir rebuilds them after deleteFoldersAndFiles has removed the whole tree.
 * copyAssets fills in stylesheets, icons and default avatars from the app assets, and the
 * remaining methods map users, events and image names to files and turn those files into links
 * relative to the index page or to a chat page.
 */
package com.ar.talrolor.export;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Environment;
import android.util.Log;

import com.ar.MainApplication;
import com.ar.talrolor.data.Note;
import com.ar.db.TMUser;
import com.galrono.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;

/**
 * Export layout under the external cache dir: galrono_export/index.html, img/, img/avatar/, chat/
 * and css/.
 */
public class ExportFolder {

    private final File rootFolder;
    private final File imageFolder;
    private final File avatarFolder;
    private final File chatFolder;
    private final File indexFile;
    private final File cssFolder;
    private final List<String> ASSET_TO_COPY;

    private static final String ROOT_FOLDER_NAME = "galrono_export";
    private static final String INDEX_FILE_NAME = "index.html";
    private static final String IMAGE_FOLDER_NAME = "img";
    private static final String AVATAR_FOLDER_NAME = "avatar";
    private static final String CHAT_FOLDER_NAME = "chat";
    private static final String CSS_FOLDER_NAME = "css";
    private static final String AVATAR_DEFAULT_FEMALE_FILE_NAME = "avatarplaceholder_female.png";
    private static final String AVATAR_DEFAULT_MALE_FILE_NAME = "avatarplaceholder_male.png";
    private static final String AVATAR_DEFAULT_UNKNOW_FILE_NAME = "avatarplaceholder_undecided.png";

    public static String IMAGE_FILE_EXT = ".jpg";

    public static ExportFolder initExportFolder() throws IOException {
        // Throws IOException before any subfolder is touched if external storage is not mounted or
        // offers no cache dir.
        File folder = getExternalApplicationCacheDir(MainApplication.getApp(), ROOT_FOLDER_NAME);
        return new ExportFolder(folder);
    }

    private ExportFolder(File rootFolder) {
        this.rootFolder = rootFolder;
        // Subfolders are made with single-level mkdir, so the image folder must exist before its
        // avatar child is created.
        this.imageFolder = createSubFolder(this.rootFolder, IMAGE_FOLDER_NAME);
        this.avatarFolder = createSubFolder(imageFolder, AVATAR_FOLDER_NAME);
        this.chatFolder = createSubFolder(this.rootFolder, CHAT_FOLDER_NAME);
        this.cssFolder = createSubFolder(this.rootFolder, CSS_FOLDER_NAME);
        // Only a path; the index file itself is not created here.
        this.indexFile = new File(this.rootFolder.getAbsoluteFile() + "/" + INDEX_FILE_NAME);

        // Each entry serves both as the asset path inside the app package and as the target path
        // under the cache dir, so the assets must mirror the export layout beneath a folder of the
        // same root name.
        this.ASSET_TO_COPY = Arrays.asList(
                String.format("%s/%s/%s", ROOT_FOLDER_NAME, CSS_FOLDER_NAME, "chat_style.css"),
                String.format("%s/%s/%s", ROOT_FOLDER_NAME, CSS_FOLDER_NAME, "custom.css"),
                String.format("%s/%s/%s", ROOT_FOLDER_NAME, IMAGE_FOLDER_NAME, "moment.svg"),
                String.format("%s/%s/%s", ROOT_FOLDER_NAME, IMAGE_FOLDER_NAME, "note.svg"),
                String.format("%s/%s/%s/%s", ROOT_FOLDER_NAME, IMAGE_FOLDER_NAME, AVATAR_FOLDER_NAME, AVATAR_DEFAULT_MALE_FILE_NAME),
                String.format("%s/%s/%s/%s", ROOT_FOLDER_NAME, IMAGE_FOLDER_NAME, AVATAR_FOLDER_NAME, AVATAR_DEFAULT_FEMALE_FILE_NAME),
                String.format("%s/%s/%s/%s", ROOT_FOLDER_NAME, IMAGE_FOLDER_NAME, AVATAR_FOLDER_NAME, AVATAR_DEFAULT_UNKNOW_FILE_NAME)

        );
    }

    public void makeDir() {
        // The first three calls use mkdirs and create missing parents; chat and css use mkdir and
        // rely on the root those calls just made.
        this.rootFolder.mkdirs();
        this.imageFolder.mkdirs();
        this.avatarFolder.mkdirs();
        this.chatFolder.mkdir();
        this.cssFolder.mkdir();
    }

    public void deleteFoldersAndFiles() {
        // Removes the root itself as well, so makeDir is needed before anything is written again.
        deleteRecursive(this.rootFolder);
    }

    public void copyAssets() throws IOException {
        long tStart = System.currentTimeMillis();
        // Uses the parent because the asset paths already include "galrono_export". For example,
        // "galrono_export/css/custom.css" lands in <cache>/galrono_export/css/custom.css.
        copyAssets(MainApplication.getApp(), ASSET_TO_COPY, rootFolder.getParentFile().getAbsolutePath());
        Log.d("azar,tmlog", String.format("copyAssets %d ms", (System.currentTimeMillis() - tStart)));
    }

    public File avatarFolder() {
        return this.avatarFolder;
    }

    public File rootFolder() {
        return this.rootFolder;
    }

    public File imageFolder() {
        return this.imageFolder;
    }

    public File chatFolder() {
        return this.chatFolder;
    }

    public File indexHtmlFile() {
        return this.indexFile;
    }

    public File imageFile(String imageName) {
        String fileFullName = String.format("%s", imageName);
        // The name is used as given, so callers add the extension, such as IMAGE_FILE_EXT; abc.jpg
        // maps to <root>/img/abc.jpg.
        return new File(String.format("%s/%s", imageFolder.getAbsolutePath(), fileFullName));
    }

    public File chatHtmlFile(Note event) {
        // One page per event, keyed by object id: id x1 gives <root>/chat/chat_x1.html.
        String fileName = String.format("%s/chat_%s.html", chatFolder.getAbsolutePath(), event.mObjectId);
        return new File(fileName);
    }

    public boolean hasProfilePicture(TMUser user) {
        String profilePicturePath = user.getProfilePicture();
        return (profilePicturePath != null && !profilePicturePath.isEmpty());
    }

    public File avatarImageFile(TMUser user) {
        File result = null;

        String profilePicturePath = user.getProfilePicture();
        if (profilePicturePath != null && !profilePicturePath.isEmpty()) {
            // Keeps only the last segment of the profile picture path, so /p/me.png becomes
            // img/avatar/me.png.
            result = new File(String.format("%s/%s", avatarFolder().getAbsolutePath(), new File(user.getProfilePicture()).getName()));
        } else {
            // Without a picture, the gender picks one of the placeholder images that copyAssets
            // puts in the avatar folder; any gender other than male or female gets the undecided
            // one.
            final int gender = user.getGender();
            switch (gender) {
                case TMUser.GENDER_MALE:
                    result = new File(String.format("%s/%s", avatarFolder().getAbsolutePath(), AVATAR_DEFAULT_MALE_FILE_NAME));
                    break;
                case TMUser.GENDER_FEMALE:
                    result = new File(String.format("%s/%s", avatarFolder().getAbsolutePath(), AVATAR_DEFAULT_FEMALE_FILE_NAME));
                    break;
                default:
                    result = new File(String.format("%s/%s", avatarFolder().getAbsolutePath(), AVATAR_DEFAULT_UNKNOW_FILE_NAME));
                    break;
            }
        }


        return result;
    }


    /**
     * Strips the root prefix by string replacement; a file outside root comes back as an absolute
     * path. Example: /c/galrono_export/img/a.jpg gives img/a.jpg.
     */
    public String makeRelativePathFromRoot(File fileInExportFolder) {
        final String rootFolderPath = rootFolder.getAbsolutePath() + "/";
        return fileInExportFolder.getAbsolutePath().replace(rootFolderPath, "");
    }

    public String makeRelativePathFromChat(File fileInExportFolder) {
        // Chat pages sit one level below the root, so their links gain ../, turning img/a.jpg into
        // ../img/a.jpg.
        return "../" + makeRelativePathFromRoot(fileInExportFolder);
    }

    private static File getExternalApplicationCacheDir(Context ctx, String folderName) throws IOException {
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            throw new IOException(ctx.getString(R.string.error_external_storage_not_mounted));
        }
        File fExternalDir = ctx.getExternalCacheDir();
        if (fExternalDir == null) {
            throw new IOException("Cannot get the external storage");
        }
        // Only one level is created because the cache dir already exists; a folder left by an
        // earlier export is reused as it is.
        File tmpDir = new File(fExternalDir.getAbsolutePath() + String.format("/%s/", folderName));
        if (!tmpDir.exists()) {
            tmpDir.mkdir();
        }
        return tmpDir;
    }

    private static File createSubFolder(File parentFolder, String folderName) {
        File folder = new File(parentFolder.getAbsolutePath() + "/" + folderName);
        if (!folder.exists()) {
            folder.mkdir();
        }
        return folder;
    }


    private void copyAssets(Context ctx, List<String> assetList, String rootFolder) throws IOException {

        for (String assetPath : assetList) {
            File targetFile = new File(rootFolder + "/" + assetPath);
            // Parents are created per file, so an asset can land in a folder that makeDir did not
            // create.
            if (!targetFile.getParentFile().exists()) {
                targetFile.getParentFile().mkdirs();
            }
            copyAssetFile(ctx, assetPath, targetFile);
        }
    }

    private void copyAssetFile(Context ctx, String fileAssetPath, File targetFile) throws IOException {
        AssetManager assetManager = ctx.getAssets();

        InputStream in = null;
        OutputStream out = null;

        try {
            in = assetManager.open(fileAssetPath);
            // Opening the output truncates any existing copy, so repeated exports overwrite the
            // files.
            out = new FileOutputStream(targetFile);

            byte[] buffer = new byte[1024];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            // Streams are closed and nulled on success, so the finally block closes them only when
            // an exception cut the copy short.
            in.close();
            in = null;
            out.flush();
            out.close();
            out = null;
        } finally {
            if (in != null) in.close();
            if (out != null) out.close();
        }
    }

    private void deleteRecursive(File fileOrDirectory) {
        // Children go first because File.delete cannot remove a non-empty directory.
        if (fileOrDirectory.isDirectory())
            for (File child : fileOrDirectory.listFiles())
                deleteRecursive(child);

        fileOrDirectory.delete();
    }
}
