package com.teltelio.video.components;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * Destinations in the app's own storage, which need no permission and go with the app.
 */
public final class AppPrivateTarget {

    /** The file of that name in the app's own Movies folder. */
    public static File movies(Context context, String fileName) {
        return new File(context.getExternalFilesDir(Environment.DIRECTORY_MOVIES), fileName);
    }
}
