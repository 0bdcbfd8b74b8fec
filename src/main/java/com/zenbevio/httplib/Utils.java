/*
 * Helpers for the library: emptiness checks, a close call for one chain of wrapped streams, and
 * two copy loops, one of which stops once a byte limit is passed.
 */
package com.zenbevio.httplib;

import android.util.Log;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

final class Utils
{
    private static final String TAG = "Httplib Utils";

    static boolean isEmpty(String input) {
        return input == null || input.length() == 0;
    }

    /**
     * A lone NUL byte, the encoding of an empty C string, also counts as empty.
     */
    static boolean isEmpty(byte[] input) {
        return input == null || input.length == 0 || (input.length == 1 && input[0] == '\0');
    }

    private Utils() { }

    // Closes only the first non-null closeable; callers pass the outermost wrapper first.
    static void close(Closeable... closeables) {
        for (Closeable closeable: closeables) {
            if (closeable == null) {
                continue;
            }
            try {
                // Closing the outermost wrapper closes what it wraps, so the rest are skipped; a
                // close failure is only logged.
                closeable.close();
                return;
            } catch (IOException e) {
                Log.e(TAG, "Exception occurred: " + e.getMessage());
                return;
            }
        }
    }

    static void copy(InputStream is, OutputStream os) throws IOException {
        byte[] buffer = new byte[4096];
        int bytesRead;
        // read returns -1 at end of stream, which ends the loop.
        while ((bytesRead = is.read(buffer)) > 0) {
            os.write(buffer, 0, bytesRead);
        }
        os.flush();
    }

    /**
     * Writes at most maxBytes and returns false once more than maxBytes have been read. With
     * maxBytes 1048576 and full 4096-byte reads, 256 reads reach exactly the limit and copying
     * continues. Any further read writes min(n, 0) = 0 bytes and returns false, so a body of
     * exactly maxBytes succeeds.
     */
    static boolean copyNoMoreThan(InputStream is, OutputStream os, int maxBytes) throws IOException {
        byte[] buffer = new byte[4096];
        int totalBytesRead = 0;
        int bytesRead;
        while ((bytesRead = is.read(buffer)) > 0) {
            os.write(buffer, 0, Math.min(bytesRead, maxBytes - totalBytesRead));
            totalBytesRead += bytesRead;
            if (totalBytesRead > maxBytes) {
                return false;
            }
        }
        os.flush();
        return true;
    }
}
