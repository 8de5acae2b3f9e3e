// Stand-in for androidx.core.graphics.TypefaceCompatUtil (closeQuietly, getTempFile, copyToFile),
// merged by the build with the Kotlin CollectionsKt superclass chain (the int constructor).
package app.util;

import android.content.Context;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class TypefaceCompatUtil {
    /**
     * The kind argument is ignored.
     */
    public TypefaceCompatUtil(int kind) {
    }

    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
            }
        }
    }

    public static File getTempFile(Context context) {
        File cacheDir = context.getCacheDir();
        if (cacheDir == null) {
            return null;
        }
        String prefix = ".font" + android.os.Process.myPid() + "-" + android.os.Process.myTid() + "-";
        for (int i = 0; i < 100; i++) {
            File file = new File(cacheDir, prefix + i);
            try {
                if (file.createNewFile()) {
                    return file;
                }
            } catch (IOException ignored) {
            }
        }
        return null;
    }

    /**
     * Unlike androidx, this neither relaxes the StrictMode disk-write policy nor logs a failed
     * copy; it just returns false.
     */
    public static boolean copyToFile(File file, InputStream inputStream) {
        try (FileOutputStream out = new FileOutputStream(file, false)) {
            byte[] buffer = new byte[1024];
            int read;
            while ((read = inputStream.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
