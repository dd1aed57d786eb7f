/*
 * Extends the Universal Image Loader downloader so that a URI the library does not recognise can
 * name an event photo. That photo is read from a local copy when one exists and otherwise from S3,
 * and every other URI goes through the base downloader.
 */
package com.ar.talrolor.util.ImageLoader;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.ar.MainApplication;
import com.ar.db.TMPhotoFile;
import com.ar.db.TMService;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.galrono.R;

import java.io.IOException;
import java.io.InputStream;

public class TMImageDownloader extends BaseImageDownloader {

    public TMImageDownloader(Context context) {
        super(context);
    }

    @Override
    public InputStream getStream(String imageUri, Object extra) throws IOException {
        InputStream stream;
        // Only URIs the library classes as UNKNOWN are checked against TMScheme, and any scheme
        // other than AWS_EVENT_FILE still falls back to the base class.
        switch (ImageDownloader.Scheme.ofUri(imageUri)) {
            case UNKNOWN:
                TMScheme scheme = TMScheme.ofUri(imageUri);
                if (scheme == TMScheme.AWS_EVENT_FILE) {
                    stream = getStreamFromAwsEvent(imageUri, extra);
                } else {
                    stream = super.getStream(imageUri, extra);
                }
                break;
            default:
                stream = super.getStream(imageUri, extra);
                break;
        }
        return stream;
    }

    /**
     * Retrieves {@link InputStream} of an image by given URI and extra information,
     * from the local copy if present, otherwise from AWS S3 event picture storage.
     */
    private InputStream getStreamFromAwsEvent(String imageUri, Object extra) throws IOException {
        InputStream streamFromFile = null;
        String awsS3Path = TMScheme.AWS_EVENT_FILE.crop(imageUri);
        // A non-null result is a local file path for the cropped S3 key, so no download is needed.
        String localFilePath = TMPhotoFile.checkIfEventPhotoExisted(awsS3Path);

        if (localFilePath != null) {
            // The path is wrapped with the file scheme because getStreamFromFile crops that scheme
            // off the URI it is given.
            return super.getStreamFromFile(ImageDownloader.Scheme.FILE.wrap(localFilePath), extra);
        }

        //Not in local
        try {
            streamFromFile = TMService.getInputStreamFromS3("tm-event", awsS3Path);

        } catch (final Exception e){
            // The error report is posted to the main looper so it runs on the UI thread rather
            // than on the loader thread calling getStream.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    MainApplication.getApplication(context).getErrorCenter().setError(context.getString(R.string.error_download_image),e.getMessage(),true);
                }
            });
            e.printStackTrace();
            // Any failure leaves as an IOException, the only checked type getStream declares, so
            // the loader treats it as a failed download.
            throw new IOException(e.getMessage());
        }
        return streamFromFile;
    }
}
