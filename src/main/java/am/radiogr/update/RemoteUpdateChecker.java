/*
 * Fetches a small JSON document in the background at most once a day. If it names a package, a
 * dialog that back and outside taps cannot close offers a button that opens that package's store
 * page. checkForUpdate gates on DailyCheck, starts FetchUpdateTask and records the time. The task
 * returns the package name to onPostExecute on the main thread, which calls showUpdateDialog.
 */
package am.radiogr.update;

import am.radiogr.R;
import am.radiogr.storage2.AppPreferences;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;

import org.json.simple.JSONObject;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class RemoteUpdateChecker {
    protected final Context context;

    public RemoteUpdateChecker(Context context) {
        this.context = context;
    }

    /**
     * setCancelable(false) blocks back and outside taps, leaving the update button as the only way
     * out. That button opens the market URI through ACTION_VIEW using the stored context.
     */
    private void showUpdateDialog(final String appId) {
        final AlertDialog.Builder dlg = new AlertDialog.Builder(this.context);
        dlg.setTitle(R.string.dms_title);
        dlg.setMessage(R.string.dms_message);
        dlg.setPositiveButton(R.string.dms_update, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                context.startActivity(
                        new Intent(
                                Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=" + appId)
                        )
                );
            }
        });
        dlg.setCancelable(false);
        dlg.create();
        dlg.show();
    }

    public void checkForUpdate() {
        DailyCheck dms = new DailyCheck(this.context);
        if (dms.isDue()) {
            new FetchUpdateTask(this.context).execute();
            // The stamp is written as soon as the task starts, without waiting for its result, so
            // a failed fetch still waits a full day before the next try.
            AppPreferences.setDmsCheck(this.context, System.currentTimeMillis());
        }
    }

    private class FetchUpdateTask extends AsyncTask<Void, Void, String> {
        FetchUpdateTask(Context context) {
        }

        /**
         * Lines are joined without separators, which JSON parsing tolerates. A read error returns
         * whatever was read so far.
         */
        private String readStream(InputStream is) {
            BufferedReader rd = new BufferedReader(new InputStreamReader(is));
            StringBuilder sb = new StringBuilder();
            String line;
            try {
                while ((line = rd.readLine()) != null) {
                    sb.append(line);
                }
                is.close();
            } catch (IOException ignored) {
            }
            return sb.toString();
        }

        @Override
        protected String doInBackground(Void... params) {
            HttpURLConnection urlConnection = null;
            try {
                // Putting the current time in the query makes each request URL distinct. Caches
                // are also turned off below, so a stale copy is not served.
                URL url = new URL("https://app.station-update.example/dms/on.json?c=" + System.currentTimeMillis());

                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setReadTimeout(15000);
                urlConnection.setConnectTimeout(15000);
                urlConnection.setUseCaches(false);

                urlConnection.connect();

                // Integer division accepts every 2xx status; for example, 204 / 100 is 2.
                if (urlConnection.getResponseCode() / 100 == 2) {
                    BufferedInputStream in = new BufferedInputStream(urlConnection.getInputStream());
                    String jsonString = this.readStream(in);

                    // A body that is not a JSON object, or a "p" that is not a string, throws a
                    // ClassCastException. The catch below turns that into null.
                    Object json = new org.json.simple.parser.JSONParser().parse(jsonString);

                    if (json != null) {
                        // Field "p" holds the package to open in the store
                        return (String) ((JSONObject) json).get("p");
                    } else {
                        return null;
                    }
                } else {
                    return null;
                }
            } catch (Exception e) {
                // Every failure, whether network, parse or cast, ends as null, and onPostExecute
                // then shows no dialog.
                return null;
            } finally {
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }
        }

        @Override
        protected void onPostExecute(String appId) {
            if (null != appId) {
                showUpdateDialog(appId);
            }
        }
    }
}
