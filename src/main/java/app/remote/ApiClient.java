/*
 * Sends JSON requests over HttpURLConnection and wraps each reply's status and body in an
 * ApiResponse. The constructor asks the SessionProvider for the base URL and stores it, plus a
 * derived API URL, in static fields, so each new client overwrites them for every instance. post,
 * put, get and delete each open a connection through ConnectionHelper, add headers from the
 * session's tokens, map the status code to a response or null, read the body as text and
 * disconnect. ApiRequest.execute picks among these methods by the request's HttpMethod.
 */
package app.remote;

import android.content.Context;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;

public class ApiClient {
    /**
     * UTF-8 encodes the request bodies written by post and put; response bodies are decoded with
     * the platform default charset instead.
     */
    private static final Charset charset = Charset.forName("UTF-8");

    /**
     * Static, so one value is shared by every ApiClient and replaced by each constructor call.
     */
    public static String serverUrl;
    /**
     * serverUrl with every "/remote/api/v2" replaced by "/remote/app/v1"; equal to serverUrl when
     * that segment is absent.
     */
    public static String apiUrl;

    protected final Context context;
    protected SessionProvider session;
    /**
     * Starts relative and is made absolute once in setServerUrl; unlike the two URLs it belongs to
     * each instance.
     */
    protected String signinPath = "/signin";

    protected ApiClient(Context context, SessionProvider session) {
        this.context = context;
        this.session = session;
        // setServerUrl dereferences the returned URL, so a null base URL throws
        // NullPointerException during construction.
        setServerUrl(session.getBaseUrl(context));
    }

    /**
     * Opens with 10000 ms connect and read timeouts; any failure, including a malformed URL,
     * leaves through rethrow as an undeclared exception.
     */
    private HttpURLConnection openConnection(String url) {
        try {
            return (HttpURLConnection)
                    ConnectionHelper.openConnection(new URL(url), 10000L, 10000L);
        }
        catch (Throwable tr) {
            throw rethrow(tr);
        }
    }

    private void setServerUrl(String url) {
        serverUrl = url;
        // Example: a base ending in "/remote/api/v2" gives an apiUrl ending in "/remote/app/v1"
        // and a signinPath ending in "/remote/app/v1/signin".
        apiUrl = serverUrl.replace("/remote/api/v2", "/remote/app/v1");
        // Prepends to the current value rather than assigning, so it relies on running once per
        // instance while signinPath still holds "/signin".
        signinPath = apiUrl + signinPath;
    }

    /**
     * Returns a response with status 200, 204 or 400, or null for any other status or any
     * exception, whose stack trace is printed. The finally block disconnects on every exit,
     * including the early 204 and null returns.
     */
    public ApiResponse post(ApiRequest request) {
        HttpURLConnection connection = openConnection(request.getUrl());
        InputStream inputStream;

        try {
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("Accept", "application/json");

            // The auth token is only sent when no notification kind is set
            if (session.getNotificationKind() == null && session.getAuthToken() != null) {
                connection.setRequestProperty("Authorization", "Xov1 " + session.getAuthToken());
            }

            if (session.getSoftwareToken() != null) {
                connection.setRequestProperty("X-Software-Token", session.getSoftwareToken());
            }

            // Enables a request body; without it getOutputStream throws. A null body makes write
            // throw, so the method returns null.
            connection.setDoOutput(true);
            OutputStreamWriter writer = new OutputStreamWriter(connection.getOutputStream(), charset);
            writer.write(request.getBody());
            writer.flush();
            writer.close();

            ApiResponse response;
            // A non-null error stream is taken as a failed call: it becomes the body of a 400
            // response without looking at the status code.
            inputStream = connection.getErrorStream();

            if (inputStream == null) {
                // Only reached when there is no error stream. Example: a 201 reads the normal
                // input stream but is stored as 200, while a 401 or 404 returns null.
                switch (connection.getResponseCode()) {
                    case 200:
                    case 201:
                        inputStream = connection.getInputStream();
                        response = new ApiResponse(200);
                        break;
                    case 204:
                        // No body is read for 204, so that response keeps a null body.
                        return new ApiResponse(204);
                    case 400:
                    case 403:
                    case 500:
                        inputStream = connection.getErrorStream();
                        response = new ApiResponse(400);
                        break;
                    default:
                        return null;
                }
            }
            else {
                response = new ApiResponse(400);
            }

            // readLine drops line breaks, so a body of "a\nb" is stored as "ab".
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
            StringBuilder result = new StringBuilder();
            for (String line; (line = reader.readLine()) != null; ) {
                result.append(line);
            }
            reader.close();

            response.setBody(result.toString());
            return response;
        }
        catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        finally {
            connection.disconnect();
        }
    }

    /**
     * Works like post, except the auth token is sent even with a notification kind set. 201 and 403
     * give null. A null body makes the write throw, so null is returned.
     */
    public ApiResponse put(ApiRequest request) {
        // Same flow as post, differing only in the header rule and the status cases.
        ApiResponse response;
        InputStream inputStream;
        HttpURLConnection connection = openConnection(request.getUrl());

        try {
            // Set before getOutputStream is called, which is the only order requirement for it.
            connection.setDoOutput(true);
            connection.setRequestMethod("PUT");
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("Accept", "application/json");

            if (session.getAuthToken() != null) {
                connection.setRequestProperty("Authorization", "Xov1 " + session.getAuthToken());
            }

            if (session.getSoftwareToken() != null) {
                connection.setRequestProperty("X-Software-Token", session.getSoftwareToken());
            }

            OutputStreamWriter writer = new OutputStreamWriter(connection.getOutputStream(), charset);
            writer.write(request.getBody());
            writer.flush();
            writer.close();

            inputStream = connection.getErrorStream();
            // Preset to 400 so the error-stream path, which skips the switch, still has a response
            // to fill.
            response = new ApiResponse(400);
            if (inputStream == null) {
                switch (connection.getResponseCode()) {
                    case 200:
                        inputStream = connection.getInputStream();
                        response = new ApiResponse(200);
                        break;
                    case 204:
                        return new ApiResponse(204);
                    case 400:
                    case 500:
                        inputStream = connection.getErrorStream();
                        response = new ApiResponse(400);
                        break;
                    default:
                        return null;
                }
            }

            // Joins lines without separators, as in post.
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
            StringBuilder result = new StringBuilder();
            for (String line; (line = reader.readLine()) != null; ) {
                result.append(line);
            }
            reader.close();

            response.setBody(result.toString());
            return response;
        }
        catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        finally {
            connection.disconnect();
        }
    }

    /**
     * Unlike the other methods, failures are not turned into null: anything thrown, such as a
     * timeout, leaves through rethrow as an undeclared exception, and only a FileNotFoundException
     * inside the inner block yields null. No request body is written.
     */
    public ApiResponse get(ApiRequest request) {
        try {
            InputStream inputStream;
            // Opened inside the outer try so that a malformed URL is rethrown too; the inner
            // finally disconnects once the reading block is entered.
            HttpURLConnection connection = openConnection(request.getUrl());
            connection.setRequestMethod("GET");
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Authorization", "Xov1 " + session.getAuthToken());

            if (session.getSoftwareToken() != null) {
                connection.setRequestProperty("X-Software-Token", session.getSoftwareToken());
            }

            try {
                ApiResponse response;
                // As in post, an error stream means a 400 response carrying that stream as its
                // body.
                inputStream = connection.getErrorStream();

                if (inputStream == null) {
                    switch (connection.getResponseCode()) {
                        case 200:
                            inputStream = connection.getInputStream();
                            response = new ApiResponse(200);
                            break;
                        case 204:
                            return new ApiResponse(204);
                        case 400:
                            inputStream = connection.getErrorStream();
                            response = new ApiResponse(400);
                            break;
                        case 500:
                            inputStream = connection.getErrorStream();
                            response = new ApiResponse(400);
                            break;
                        default:
                            // No stream to read: an empty 400 response is returned
                            response = new ApiResponse(400);
                            break;
                    }
                }
                else {
                    response = new ApiResponse(400);
                }

                byte[] buffer = new byte[1024];
                ByteArrayOutputStream os = new ByteArrayOutputStream();
                int count;

                // The conditional read yields 0 when there is no stream, ending the loop at once,
                // so the default case gives an empty body; -1 at end of stream ends it too.
                while ((count = inputStream != null ? inputStream.read(buffer) : 0) > 0) {
                    os.write(buffer, 0, count);
                }

                if (inputStream != null) {
                    inputStream.close();
                }

                os.close();
                // Decodes with the platform default charset; unlike post and put, line breaks are
                // kept.
                response.setBody(os.toString());
                return response;
            }
            catch (FileNotFoundException e) {
                return null;
            }
            finally {
                connection.disconnect();
            }
        }
        catch (Throwable tr) {
            throw rethrow(tr);
        }
    }

    /**
     * Sends no body and no X-Software-Token header. A 500 stays 500 here, whereas post, put and
     * get report it as 400; other unlisted codes and any exception give null.
     */
    public ApiResponse delete(ApiRequest request) {
        InputStream inputStream;
        HttpURLConnection connection = openConnection(request.getUrl());

        try {
            ApiResponse response;
            connection.setRequestMethod("DELETE");
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("Accept", "application/json");

            if (session.getAuthToken() != null) {
                connection.setRequestProperty("Authorization", "Xov1 " + session.getAuthToken());
            }

            inputStream = connection.getErrorStream();
            // Preset so an error stream, which skips the switch, yields a 400 response.
            response = new ApiResponse(400);

            if (inputStream == null) {
                switch (connection.getResponseCode()) {
                    case 200:
                        inputStream = connection.getInputStream();
                        response = new ApiResponse(200);
                        break;
                    case 204:
                        return new ApiResponse(204);
                    case 400:
                        inputStream = connection.getErrorStream();
                        response = new ApiResponse(400);
                        break;
                    case 500:
                        inputStream = connection.getErrorStream();
                        response = new ApiResponse(500);
                        break;
                    default:
                        return null;
                }
            }

            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
            StringBuilder result = new StringBuilder();
            for (String line; (line = reader.readLine()) != null; ) {
                result.append(line);
            }
            reader.close();

            response.setBody(result.toString());
            return response;
        }
        catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        finally {
            connection.disconnect();
        }
    }

    // Rethrows a checked exception without declaring it
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast is unchecked and erased, and T is inferred as RuntimeException at each call
        // site, so the compiler accepts any Throwable; the return type only lets callers write
        // throw rethrow(...) and no value is ever returned.
        throw (T) thrown;
    }

    /**
     * Selects which ApiClient method ApiRequest.execute calls.
     */
    public enum HttpMethod {
        GET, POST, PUT, DELETE
    }

    /**
     * Inner, non-static class, so instances are tied to an ApiClient; the status is fixed at
     * construction and the body is filled in after reading.
     */
    public class ApiResponse {
        private final int statusCode;
        private String body;

        public ApiResponse(int statusCode) {
            this.statusCode = statusCode;
        }

        public String getBody() {
            return body;
        }

        public int getStatusCode() {
            return statusCode;
        }

        /**
         * Also accepts 201, though post stores a 201 reply as 200; the 400 and 500 statuses built
         * above are failures.
         */
        public Boolean isSuccess() {
            return statusCode == 201 || statusCode == 200 || statusCode == 204;
        }

        public void setBody(String body) {
            this.body = body;
        }
    }
}
