/*
 * Opens one HTTP connection and rejects any status but 200 and any listed MIME type. It then
 * copies the body to the file in reads of up to 8 KB. The listener is called each time at least
 * its interval of new bytes has arrived.
 */
package com.welrano.bandams;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

// Fetches a URL into a file over HTTP, reporting progress to a listener
public class DownloadHelper {
    public interface ProgressListener {
        // Returns true when the download should stop
        boolean onProgress(long progressBytes);
        void setTotalBytes(long totalBytes);
        int getUpdateInterval();
    }

    public static void download(String fromUri, File to, String acceptHeader, Collection<String> ignoreMimeTypes, ProgressListener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        try {
            if (acceptHeader != null)
                connection.setRequestProperty("Accept", acceptHeader);
            int code = connection.getResponseCode();
            // Any code other than 200, such as 206, throws before the output file is opened, so
            // the target is not touched.
            if (code != HttpURLConnection.HTTP_OK)
                throw new IOException("HTTP " + code + " for " + fromUri);
            String mimeType = connection.getContentType();
            if (mimeType != null && ignoreMimeTypes != null) {
                // Parameters are cut off and case is ignored, so "audio/MPEG; charset=x" matches
                // an ignored "audio/mpeg".
                mimeType = mimeType.split(";")[0].trim();
                for (String ignored : ignoreMimeTypes) {
                    if (mimeType.equalsIgnoreCase(ignored))
                        throw new IOException("Unacceptable MIME type " + mimeType + " for " + fromUri);
                }
            }
            if (listener != null)
                listener.setTotalBytes(connection.getContentLength());
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(to);
            try {
                byte[] buffer = new byte[8192];
                long total = 0, reported = 0;
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    total += n;
                    // Example: an interval of 65536 with full 8192-byte reads reports at 65536,
                    // 131072 and so on. A true return stops copying and leaves a partial file.
                    if (listener != null && total - reported >= listener.getUpdateInterval()) {
                        reported = total;
                        if (listener.onProgress(total))
                            break;
                    }
                }
                // Bytes after the last report are sent once at the end. A stop leaves total equal
                // to reported, so no extra report follows.
                if (listener != null && total != reported)
                    listener.onProgress(total);
            } finally {
                out.close();
                in.close();
            }
        } finally {
            connection.disconnect();
        }
    }
}
