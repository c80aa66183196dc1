/*
 * Creates URL connections instrumented by Firebase Performance Monitoring, with user interaction
 * disabled and redirects followed for HTTP. openWithTimeouts opens through open and then applies
 * each timeout only when it is zero or positive, so a negative value keeps the connection's
 * default. Failures while opening, such as an IOException, leave as undeclared exceptions through
 * rethrow.
 */
package app.remote;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;

final class ConnectionFactory {

    public static URLConnection openWithTimeouts(URL url, Proxy proxy, long connectTimeout, long readTimeout) {
        URLConnection connection = open(url, proxy);
        if (connectTimeout >= 0) connection.setConnectTimeout((int) connectTimeout);
        if (readTimeout >= 0) connection.setReadTimeout((int) readTimeout);
        return connection;
    }

    private static URLConnection open(URL url, Proxy proxy) {
        URLConnection connection;
        try {
            // A null proxy uses the default route; instrument wraps the connection so its network
            // timing is recorded, and the cast restores the URLConnection type.
            connection = (URLConnection) FirebasePerfUrlConnection.instrument(proxy == null ?
                    url.openConnection() : url.openConnection(proxy));
            connection.setAllowUserInteraction(false);
            if (connection instanceof HttpURLConnection) {
                ((HttpURLConnection) connection).setInstanceFollowRedirects(true);
            }
        }
        catch (Throwable tr) {
            throw rethrow(tr);
        }
        return connection;
    }

    // Rethrows a checked exception without declaring it
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
