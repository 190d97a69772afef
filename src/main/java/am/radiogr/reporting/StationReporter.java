/*
 * Runs a one-shot HTTP probe of a failing stream on an AsyncTask. The background step requests the
 * stream without following redirects; when it gets a 3xx with a different Location, it writes that
 * URL through StationRepository. onPostExecute then calls the listener on the main thread. The
 * task keeps only the application context for the database write.
 */
package am.radiogr.reporting;

import am.radiogr.dao.StationRepository;

import android.content.Context;
import android.os.AsyncTask;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Checks a station whose stream failed to play. A stream that now redirects elsewhere (for
 * example from http to https, which the player does not follow) is stored under its new URL and
 * the host plays the station again; anything else is reported as a play error.
 */
public class StationReporter {
    /**
     * Value in milliseconds, used for both the connect and the read timeout, so each step gives up
     * after 8 s.
     */
    private static final int TIMEOUT = 8000;

    /**
     * Hears the result of {@link #report}; the context passed to it should implement this.
     */
    public interface ReportListener {
        /**
         * The stream could not be mended.
         */
        void onStationPlayError(String id);

        /**
         * The stream URL was updated; the station should be played again.
         */
        void onStationIdSelected(String id);
    }

    public StationReporter() {
    }

    /**
     * Checks streamUrl in the background and tells context, the ReportListener, the outcome.
     */
    public void report(Context context, String stationId, String streamUrl) {
        // The cast throws ClassCastException at once when context is not a ReportListener. The
        // task holds the listener itself, not only the application context, until it ends.
        new ReportTask(context.getApplicationContext(), stationId, streamUrl, (ReportListener) context).execute();
    }

    private static class ReportTask extends AsyncTask<Void, Void, Boolean> {
        private final Context context;
        private final String stationId;
        private final String streamUrl;
        private final ReportListener listener;

        ReportTask(Context context, String stationId, String streamUrl, ReportListener listener) {
            this.context = context;
            this.stationId = stationId;
            this.streamUrl = streamUrl;
            this.listener = listener;
        }

        /**
         * True once a redirect to another URL was found and stored.
         */
        @Override
        protected Boolean doInBackground(Void... params) {
            HttpURLConnection connection = null;
            try {
                URL url = new URL(streamUrl);
                connection = (HttpURLConnection) url.openConnection();
                // Redirects must not be followed here; otherwise getResponseCode would report the
                // final target, and the 3xx with its Location would never be seen.
                connection.setInstanceFollowRedirects(false);
                connection.setConnectTimeout(TIMEOUT);
                connection.setReadTimeout(TIMEOUT);

                // Integer division keeps only the hundreds digit, so 301, 302 and 307 pass while
                // 200 or 404 return false.
                if (connection.getResponseCode() / 100 != 3) {
                    return false;
                }
                String location = connection.getHeaderField("Location");
                if (location == null) {
                    return false;
                }
                // The Location header may be relative to the stream URL.
                String newUrl = new URL(url, location).toString();
                // A redirect back to the same URL would change nothing, so it is treated as a play
                // error.
                if (newUrl.equals(streamUrl)) {
                    return false;
                }
                return StationRepository.updateStationStream(context, stationId, newUrl);
            } catch (Exception e) {
                return false;
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }

        @Override
        protected void onPostExecute(Boolean updated) {
            if (updated) {
                listener.onStationIdSelected(stationId);
            } else {
                listener.onStationPlayError(stationId);
            }
        }
    }
}
