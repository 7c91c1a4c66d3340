/*
 * Holds lazily built, app-wide Volley objects in static fields, along with static helpers for
 * alert and progress dialogs. getImageLoader builds on getRequestQueue, so both use the one queue.
 * showProgressDialog and cancelProgressDialog share the single progressDialog field.
 */
package com.fendaren.helper;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

/**
 * The app's one Volley queue and image loader, and the dialogs that the screens show around a
 * request.
 */
public class RequestQueueService {

    private static RequestQueue requestQueue;
    private static ImageLoader imageLoader;
    private static ProgressDialog progressDialog;

    public static RequestQueue getRequestQueue(Context context) {
        if (requestQueue == null) {
            // Built on the application context, so the queue does not hold on to the activity that
            // first asked for it.
            requestQueue = Volley.newRequestQueue(context.getApplicationContext());
        }
        return requestQueue;
    }

    public static ImageLoader getImageLoader(Context context) {
        if (imageLoader == null) {
            // LruCache counts one per entry by default, so this keeps up to 100 bitmaps and drops
            // the least recently used.
            final LruCache<String, Bitmap> cache = new LruCache<>(100);
            imageLoader = new ImageLoader(getRequestQueue(context), new ImageLoader.ImageCache() {
                @Override
                public Bitmap getBitmap(String url) {
                    return cache.get(url);
                }

                @Override
                public void putBitmap(String url, Bitmap bitmap) {
                    cache.put(url, bitmap);
                }
            });
        }
        return imageLoader;
    }

    public static void showAlert(String message, Context context) {
        // The context must be able to show a window, such as an activity. The null listener on OK
        // just dismisses the dialog.
        new AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton("OK", null)
                .show();
    }

    public static void showProgressDialog(Context context) {
        // Dismisses any dialog still showing first, since the field holds only one.
        cancelProgressDialog();
        progressDialog = ProgressDialog.show(context, null, "Loading...");
    }

    public static void cancelProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            // Cleared so that a second call does nothing.
            progressDialog = null;
        }
    }
}
