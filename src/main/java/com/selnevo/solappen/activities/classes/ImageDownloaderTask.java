/*
 * Fetches an image off the main thread and shows it. doInBackground downloads from the first
 * argument given to execute(), decodes the stream and returns null after logging any IOException.
 * onPostExecute then runs on the main thread and sets the bitmap only when there is one, so on
 * failure the view keeps whatever it showed before.
 */
package com.selnevo.solappen.activities.classes;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/** Downloads the image at the URL it is executed with and shows it in the ImageView. */
public class ImageDownloaderTask extends AsyncTask<String, Void, Bitmap> {
    private final ImageView imageView;
    private final String url;

    public ImageDownloaderTask(ImageView imageView, String url, Context context) {
        this.imageView = imageView;
        this.url = url;
    }

    @Override
    protected Bitmap doInBackground(String... params) {
        // try-with-resources closes the stream on success and on failure. decodeStream returns
        // null for data that is not an image, which also leaves the view unchanged.
        try (InputStream is = new BufferedInputStream(new URL(params[0]).openConnection().getInputStream())) {
            return BitmapFactory.decodeStream(is);
        } catch (IOException e) {
            Log.e("ImageDownloaderTask", "Could not download " + url, e);
            return null;
        }
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
        }
    }
}
