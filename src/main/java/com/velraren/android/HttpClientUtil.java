/*
 * Streams one HTTP response into a local file in blocks. A listener learns the expected size,
 * chooses the block size and can stop the copy after any block. openConnection does not connect,
 * so the Accept header is set before the first header read, and that read opens the connection.
 * The content type is checked before the output file is created. The stream, the file and the
 * connection are closed even when an exception is thrown.
 */
package com.velraren.android;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Downloads files over HTTP.
 */
public class HttpClientUtil {

    public interface ProgressListener {
        void setTotalBytes(long totalBytes);

        int getBufferSize();

        /**
         * @return {@code true} to stop the download
         */
        boolean onProgress(long progressBytes);
    }

    /**
     * Downloads the uri into the file. A response of an unacceptable MIME type is refused with
     * an IOException, and the download stops early when the listener asks for it.
     */
    public static void getFile(String uri, File outputFile, String acceptHeader,
                               Collection<String> unacceptableMimeTypes, ProgressListener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null
                    && unacceptableMimeTypes.contains(contentType.split(";")[0].trim().toLowerCase(Locale.US))) {
                throw new IOException("Unacceptable content type " + contentType + " from " + uri);
            }
            // getContentLength gives -1 when the length is unknown, so the listener then receives
            // 0.
            listener.setTotalBytes(Math.max(connection.getContentLength(), 0));
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(outputFile);
            try {
                byte[] buffer = new byte[listener.getBufferSize()];
                long progressBytes = 0;
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    progressBytes += count;
                    if (listener.onProgress(progressBytes)) {
                        // Stopping early leaves the file holding only the bytes read so far.
                        break;
                    }
                }
            }
            finally {
                out.close();
                in.close();
            }
        }
        finally {
            connection.disconnect();
        }
    }
}
