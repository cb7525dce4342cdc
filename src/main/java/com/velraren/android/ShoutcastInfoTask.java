/*
 * Runs as an AsyncTask. doInBackground derives the status page URL from the stream URL, reads the
 * whole body as UTF-8 and gives it to StreamInfo.parse, then onPostExecute hands the result to the
 * listener on the UI thread. A malformed URL, a refused connection or any other IOException,
 * including an error status where getInputStream throws, yields StreamInfo.empty().
 */
package com.velraren.android;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a live stream's status page, "7.html" on the host and port of the stream URL.
 */
public class ShoutcastInfoTask extends TrackInfoTask<String, StreamInfo> {

    /**
     * Receives the stream's status on the UI thread; {@link StreamInfo#empty()} when it could not
     * be read.
     */
    public interface Listener {
        void onStreamInfoReady(StreamInfo info);
    }

    private final Listener listener;

    public ShoutcastInfoTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected StreamInfo doInBackground(String... urls) {
        try {
            URL stream = new URL(urls[0]);
            // Keeps protocol, host and port, so a stream on port 8000 at /live is asked for
            // /7.html on port 8000; port -1, when the URL names none, means the protocol's
            // default.
            URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            HttpURLConnection connection = (HttpURLConnection) page.openConnection();
            // A SHOUTCAST v1 server sends the page only to a browser; anything else gets the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                StringBuilder text = new StringBuilder();
                // Lines are joined without separators, so the page reaches the parser as one
                // string.
                for (String line; (line = reader.readLine()) != null; )
                    text.append(line);
                return StreamInfo.parse(text.toString());
            }
            finally {
                // Runs also when reading or parsing throws, so the connection is dropped on every
                // path.
                connection.disconnect();
            }
        }
        catch (IOException e) {
            return StreamInfo.empty();
        }
    }

    @Override
    protected void onPostExecute(StreamInfo info) {
        listener.onStreamInfoReady(info);
    }
}
