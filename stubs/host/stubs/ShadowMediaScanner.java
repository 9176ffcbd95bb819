// Host stand-in for the device's media scanner (Robolectric shadow of MediaScannerConnection,
// registered in robolectric.properties): MediaScannerConnection.scanFile hands each path to the
// MediaIndex provider registered for this test, then reports the path's uri to the callback.
package stubs;

import android.content.ContentProvider;
import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContentResolver;

@Implements(MediaScannerConnection.class)
public class ShadowMediaScanner {
    @Implementation
    protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
            MediaScannerConnection.OnScanCompletedListener callback) {
        ContentProvider index = ShadowContentResolver.getProvider(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
        for (int i = 0; i < paths.length; i++) {
            Uri uri = index instanceof MediaIndex
                    ? ((MediaIndex) index).scan(context, paths[i], mimeTypes != null ? mimeTypes[i] : null)
                    : null;
            // Runs before scanFile returns, unlike Android, which calls back later on another
            // thread.
            if (callback != null) callback.onScanCompleted(paths[i], uri);
        }
    }
}
