/*
 * Opens connections for ApiClient without a proxy, leaving timeouts and instrumentation to
 * ConnectionFactory, then adds an Accept-Language header to HTTP connections.
 */
package app.remote;

import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.util.Locale;

final class ConnectionHelper {

    public static URLConnection openConnection(URL url, long connectionTimeout, long readTimeout) {
        return openWithProxy(url, connectionTimeout, readTimeout, null);
    }

    private static URLConnection openWithProxy(URL url,long connectionTimeout, long readTimeout, Proxy proxyOrNull) {
        URLConnection connection =
                ConnectionFactory.openWithTimeouts(url, proxyOrNull, connectionTimeout, readTimeout);
        if (connection instanceof HttpURLConnection) {
            // Sends only the default locale's language code, such as "en" for an English locale,
            // without the country.
            connection.setRequestProperty("Accept-Language", Locale.getDefault().getLanguage());
        }
        return connection;
    }
}
