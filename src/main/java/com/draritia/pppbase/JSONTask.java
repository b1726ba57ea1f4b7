package com.draritia.pppbase;

import android.os.AsyncTask;
import android.os.SystemClock;

import com.google.gson.JsonObject;
import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.JsonDataException;
import com.squareup.moshi.Moshi;
import com.squareup.moshi.Types;

import java.io.BufferedReader;
import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

/**
 * Runs as an AsyncTask to GET or POST JSON to the server and return the raw response.
 */
public class JSONTask extends AsyncTask<JSONTask.RequestData, Integer, String> {

    public abstract class ServerConfiguration {}

    public ServerConfiguration configuration;

    JSONTask() {
        return;
    }

    /**
     * Generic parent class for GetData and PostData, {@link RequestData} objects are used to
     * bundle all the parameters needed to perform the API call.
     *
     */
    static abstract class RequestData {
        protected URL url;
        protected HashMap params;
        protected Callbacks.ResultCallback callback;

        RequestData(final String urlString, final HashMap params, final Callbacks.ResultCallback callback) {
            try {
                DataManager dm = DataManager.shared();

                // Any string starting with "http" is used as an absolute URL; everything else is
                // appended to dm.useServer.
                if (urlString.startsWith("http") == true) {
                    this.url = new URL(urlString);
                }
                else {
                    this.url = new URL(dm.useServer + urlString);
                }

                this.params = params;
                this.callback = callback;
            }
            catch (Throwable t) {
                // A MalformedURLException escapes unchecked, so the constructors need not declare
                // it.
                throw rethrowUnchecked(t);
            }
            return;
        }

        // Rethrows any throwable (including checked ones) without declaring it.
        @SuppressWarnings("unchecked")
        private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
            // The cast to T is erased, so the original throwable is thrown unchanged. The
            // RuntimeException return type lets callers write "throw rethrowUnchecked(t)".
            throw (T) thrown;
        }
    }

    /**
     * Data object for a POST call.
     * Concrete implementation of a {@link RequestData} with body data.
     *
     */
    static class PostData extends RequestData {
        private final JsonObject body;

        PostData(final String urlString,
                 final HashMap params,
                 final JsonObject body,
                 final Callbacks.ResultCallback callback) {
            super(urlString, params, callback);
            this.body = body;
            return;
        }
    }

    /**
     * Data object for a GET call.
     * Concrete implementation of a {@link RequestData} without body data.
     *
     */
    static class GetData extends RequestData {
        GetData(final String urlString, final HashMap params, final Callbacks.ResultCallback callback) {
            super(urlString, params, callback);
            return;
        }
    }

    /**
     * Calls an API to Post or Get some data.
     *
     * @param url URL to call.
     * @param params request headers, or null for none.
     * @param body JSON data if it's a POST (null otherwise).
     * @param callback a ResultCallback interface, if the caller expects a direct return value.
     * @param isPost true if we're doing a POST, false otherwise.
     * @param retryCount number of retries after the first attempt.
     * @return JSON response as a raw string.
     */
    private String CallAPI(final URL url,
                           final HashMap<String, String> params,
                           final JsonObject body,
                           final Callbacks.ResultCallback callback,
                           final boolean isPost,
                           final int retryCount) {

        int returnCode = 0;
        String errorMessage = null;
        String jsonString = null;
        HttpURLConnection urlConnection = null;
        // Total attempts are retryCount + 1, so doInBackground's value of 1 allows at most two
        // attempts. Only exceptions and a 504 use up an attempt and try again.
        int retriesLeft = retryCount + 1;

        while (retriesLeft > 0) {
            retriesLeft--;

            try {
                Util.logDebug((isPost == true ? "POSTing " : "GETting JSON ") + url);

                if (url.getProtocol().equals("https") == false) {
                    urlConnection = (HttpURLConnection) url.openConnection();
                } else {
                    urlConnection = (HttpsURLConnection) url.openConnection();
                }
                // This is a static setting. It turns off redirect following for every
                // HttpURLConnection in the process, not only this one.
                HttpURLConnection.setFollowRedirects(false);
                urlConnection.setConnectTimeout(15000);
                urlConnection.setReadTimeout(60000);
                urlConnection.setRequestMethod(isPost == true ? "POST" : "GET");
                if (body != null) {
                    urlConnection.setDoOutput(true);
                    // The declared length must match the bytes written below exactly. Both calls
                    // use getBytes() with the default charset, so change them together.
                    urlConnection.setFixedLengthStreamingMode(body.toString().getBytes().length);
                }
                urlConnection.setUseCaches(false);
                // Content-Type is sent on GET requests too.
                urlConnection.setRequestProperty("Content-Type", "application/json");
                // These entries become request headers, not query parameters. They are set after
                // Content-Type, so a "Content-Type" key here replaces it.
                if (params != null) {
                    for (String key : params.keySet()) {
                        urlConnection.setRequestProperty(key, params.get(key));
                    }
                }

                // The token is read again on every attempt. Its header is set after the caller's
                // headers, so it replaces any X-Auth-Token passed in params.
                String token = UserAccount.authTokenFromKeychain();
                if (token != null) {
                    urlConnection.setRequestProperty("X-Auth-Token", "Token " + token);
                    Util.logDebug("Found token, setting in headers.");
                }
                // Every request property must be set before this call. The body can only be
                // written after it.
                urlConnection.connect();
                if (body != null) {
                    OutputStream os = urlConnection.getOutputStream();
                    os.write(body.toString().getBytes());
                    os.flush();
                    os.close();
                }
                returnCode = urlConnection.getResponseCode();
                CharArrayWriter contents = new CharArrayWriter(512);

                // read raw JSON from the stream...
                try {
                    InputStream is;
                    // For 4xx and 5xx codes getInputStream throws, so the body has to come from
                    // the error stream.
                    if (returnCode >= 400) {
                        // error codes: 400 or above
                        is = urlConnection.getErrorStream();
                    }
                    else {
                        is = urlConnection.getInputStream();
                    }
                    Util.logDebug("response " + returnCode + " for " + url);
                    // An error reply without a body has no error stream.
                    if (is == null) {
                        throw new IOException("No body in response " + returnCode);
                    }

                    InputStreamReader reader = new InputStreamReader(is, StandardCharsets.UTF_8);
                    BufferedReader buffered = new BufferedReader(reader);
                    char[] buffer = new char[1024];
                    int bytesRead = 0;
                    // The count is of decoded UTF-8 chars, not bytes. The buffer size limits each
                    // read, not the response size.
                    while ((bytesRead = buffered.read(buffer, 0, buffer.length)) != -1) {
                        contents.write(buffer, 0, bytesRead);
                    }
                    buffered.close();
                    contents.flush();
                    jsonString = contents.toString();
                }
                catch (IOException e) {
                    Util.logDebug("No response data");
                    jsonString = null;
                }

                // On the last attempt a 504 sets the unreachable message, then falls through to
                // break. Any 504 body is still returned with it.
                if (returnCode == 504) {
                    // gateway timeout: try again if retries are left, otherwise
                    // report the server as unreachable.
                    if (retriesLeft > 0) {
                        // The continue skips the sleep at the bottom of the loop, so there is one
                        // 5 s wait per retry.
                        SystemClock.sleep(5 * 1000);
                        errorMessage = null;
                        continue;
                    }
                    else {
                        errorMessage = Util.getFormattedString(R.string.server_unreachable);
                    }
                }
                else {
                    errorMessage = null;
                }

                // Only 200 and 503 bodies are checked for the maintenance flag. The flag must be a
                // JSON true; strings like "true" do not count.
                if (((returnCode == 503) || (returnCode == 200)) && (jsonString != null))
                {
                    // check whether the server reports maintenance mode
                    Moshi moshi;
                    JsonAdapter jsonAdapter;

                    moshi = new Moshi.Builder().build();
                    jsonAdapter = moshi.adapter(Types.newParameterizedType(Map.class, String.class, Object.class));
                    try {
                        Map map = (Map) jsonAdapter.fromJson(jsonString);
                        if (map != null) {
                            if (Boolean.TRUE.equals(map.get("in_maintenance_mode")) == true) {
                                // A non-string maintenance_message throws ClassCastException. The
                                // generic catch below handles that and stops retrying.
                                errorMessage = MaintenanceMode.buildMaintenanceMessage((String) map.get("maintenance_message"));
                            }
                        }
                    } catch (JsonDataException | IOException e) {
                        // server didn't send back legible JSON, handle gracefully:
                        Util.logDebug("Unexpected- or non-JSON response: " + jsonString);
                    }
                }

                // a 503 always gets the generic maintenance message
                if (returnCode == 503) {
                    // For a 503 this replaces any message taken from the body.
                    errorMessage = MaintenanceMode.buildMaintenanceMessage(null);
                }
                // Any HTTP response, success or error, ends the loop. Its body and code go to the
                // callback.
                break;
            }
            catch (SocketTimeoutException e) {
                // no response or slow connection
                errorMessage = Util.getFormattedString(R.string.jsontask_socket_timeout, "support@app.example");
                if (urlConnection != null) {
                    urlConnection.disconnect();
                    urlConnection = null;
                }
            }
            catch (UnknownHostException e) {
                // DNS lookup failure, e.g.
                errorMessage = Util.getFormattedString(R.string.jsontask_unknown_host);
                if (urlConnection != null) {
                    urlConnection.disconnect();
                    urlConnection = null;
                }
            }
            catch (ConnectException e) {
                errorMessage = Util.getFormattedString(
                        R.string.jsontask_connect_error,
                        "support@app.example",
                        "Exception: " + e.getMessage());
                if (urlConnection != null) {
                    urlConnection.disconnect();
                    urlConnection = null;
                }
            }
            catch (IOException e) {
                errorMessage = Util.getFormattedString(
                        R.string.jsontask_connect_error,
                        "support@app.example",
                        "IOException: " + e.getMessage());
            }
            catch (Exception e) {
                Util.logException(e);
                errorMessage = e.getLocalizedMessage();
                if (urlConnection != null) {
                    urlConnection.disconnect();
                    urlConnection = null;
                }
                // no retry after an unexpected exception
                retriesLeft = 0;
            }
            finally {
                // This runs on every path, including break and continue. The connection is
                // released and nulled, so the next attempt opens a new one.
                if (urlConnection != null) {
                    urlConnection.disconnect();
                    urlConnection = null;
                }
            }

            // This is only reached after an exception. A failed final attempt always returns null.
            if (retriesLeft > 0) {
                Util.logDebug("Failed due to an error: " + errorMessage + ". Will retry in " + 5 + " seconds...");
                SystemClock.sleep(5 * 1000);
            }
            else {
                Util.logDebug("Failed due to an error: " + errorMessage + ". Out of retries.");
                jsonString = null;
                break;
            }
        }

        // The callback gets exactly one report per call, after all attempts. Cancellation replaces
        // the error message, and returnCode stays 0 if no response code was ever read.
        Callbacks.reportResult(callback, jsonString, returnCode,
                isCancelled() == true ? "Cancelled" : errorMessage);
        return jsonString;
    }

    /**
     * GET JSON from the server.
     *
     * @param url .
     * @param params request headers, or null for none.
     * @param callback a ResultCallback interface, if the caller expects a direct return value.
     * @return .
     */
    private String GetJSON(URL url, HashMap<String, String> params, Callbacks.ResultCallback callback, int retries) {
        return this.CallAPI(url, params, null, callback, false, retries);
    }

    /**
     * POST data to the server.
     *
     * @param url
     * @param params request headers, or null for none.
     * @param body JSON data to send.
     * @param callback a ResultCallback interface, if the caller expects a direct return value.
     * @return .
     */
    private String PostJSON(URL url, HashMap<String, String> params, JsonObject body, Callbacks.ResultCallback callback, int retries) {
        return this.CallAPI(url, params, body, callback, true, retries);
    }

    /**
     * Executes an API call to the specified URL - either a GET, or POST if body data is supplied.
     *
     * @param params a single request data object.
     * @return .
     */
    @Override protected String doInBackground(JSONTask.RequestData... params) {
        // Exactly one RequestData is expected; any other count returns null without calling the
        // callback.
        if (params.length != 1) {
            Util.logError("Invalid number of JSONData in JSONTask: " + params.length);
            return null;
        }

        // Anything that is not a PostData is cast to GetData. A third RequestData subclass would
        // throw ClassCastException here.
        if (params[0] instanceof PostData) {
            PostData postData = (PostData) params[0];
            return PostJSON(postData.url, postData.params, postData.body, postData.callback, 1);
        }
        else {
            GetData getData = (GetData) params[0];
            return GetJSON(getData.url, getData.params, getData.callback, 1);
        }
    }
}
