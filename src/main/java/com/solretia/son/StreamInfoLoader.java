/*
 * Fetches and parses a stream server's status line on a background thread. doInBackground builds
 * the 7.html URL from the stream URL, reads the page, strips its HTML and splits it into the seven
 * fields of a ShoutcastInfo. Every failure records a code in error and returns null. onPostExecute
 * then reports the stored url and code before the null result. Because url and error are kept in
 * fields between the two steps, one instance serves one execute.
 */
package com.solretia.son;

import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the status of a live stream from its server's 7.html page: execute(String streamUrl).
 * The page is fetched from scheme://host:port/7.html of the stream URL. Its text, once the HTML is
 * stripped, is one line "currentlisteners,streamstatus,peaklisteners,maxlisteners,
 * uniquelisteners,bitrate,songtitle"; the song title may itself hold commas.
 */
final class StreamInfoLoader extends TrackInfoTask<String, ShoutcastInfo> {

    /**
     * Called on the main thread. After an error, onError comes first and then onInfoLoaded(null),
     * so the caller's progress dialog always closes.
     */
    interface FetchListener {
        void onInfoLoaded(ShoutcastInfo info);

        /**
         * @param url the stream URL given to execute
         * @param code {@link #NOT_STATUS_PAGE}, {@link #IO_ERROR} or {@link #MALFORMED_LINE}
         */
        void onError(String url, int code);
    }

    /** The server answered, but not with a 7.html page. */
    static final int NOT_STATUS_PAGE = -1;
    /** The server could not be reached or read; worth trying again later. */
    static final int IO_ERROR = -2;
    /** The page does not hold a well-formed status line. */
    static final int MALFORMED_LINE = -3;

    /** Many servers answer 7.html only to a browser. */
    private static final String USER_AGENT = "Mozilla/5.0 (compatible)";
    private static final int TIMEOUT_MS = 10000;

    private final FetchListener listener;
    private String url;
    private int error;

    StreamInfoLoader(FetchListener listener) {
        this.listener = listener;
    }

    @Override
    protected ShoutcastInfo doInBackground(String... params) {
        url = params[0];
        String page;
        try {
            URL stream = new URL(url);
            URL statusPage = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            HttpURLConnection connection = (HttpURLConnection) statusPage.openConnection();
            try {
                connection.setConnectTimeout(TIMEOUT_MS);
                connection.setReadTimeout(TIMEOUT_MS);
                connection.setRequestProperty("User-Agent", USER_AGENT);
                // Any status other than 200 counts as a missing status page. getResponseCode
                // itself can throw, which lands in IO_ERROR.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    error = NOT_STATUS_PAGE;
                    return null;
                }
                page = read(connection.getInputStream());
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            e.printStackTrace();
            error = IO_ERROR;
            return null;
        }
        // The limit of 7 leaves any further commas inside the title. For example,
        // "2,1,5,100,3,128,Rock, Live" gives a seventh field "Rock, Live". An empty page gives a
        // single field.
        String[] fields = Html.fromHtml(page).toString().trim().split(",", 7);
        if (fields.length < 7) {
            error = MALFORMED_LINE;
            return null;
        }
        try {
            // The fields map to the constructor in page order: "2,1,5,100,3,128,Evening News"
            // gives 2 current listeners, status 1, peak 5, max 100, unique 3 and bitrate 128.
            return new ShoutcastInfo(number(fields[0]), number(fields[1]), number(fields[2]),
                    number(fields[3]), number(fields[4]), number(fields[5]), fields[6].trim());
        } catch (NumberFormatException e) {
            error = MALFORMED_LINE;
            return null;
        }
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info) {
        if (info == null) {
            listener.onError(url, error);
        }
        listener.onInfoLoaded(info);
    }

    private static int number(String field) {
        // Spaces around a number are allowed; anything else non-numeric throws
        // NumberFormatException, which the caller turns into MALFORMED_LINE.
        return Integer.parseInt(field.trim());
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            // The whole body is buffered and decoded as UTF-8, whatever charset the server
            // declares.
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
