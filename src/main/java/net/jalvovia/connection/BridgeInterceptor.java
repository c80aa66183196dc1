package net.jalvovia.connection;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import okhttp3.internal.http.RealInterceptorChain;

/**
 * Passes the request on, adding only the cookie jar and a flag for every method other than GET.
 */
public final class BridgeInterceptor implements Interceptor {

    public final OkHttpClient cookieJar;

    public BridgeInterceptor(OkHttpClient cookieJar) {
        this.cookieJar = cookieJar;
    }

    @Override public Response intercept(Interceptor.Chain chain) throws IOException {
        RealInterceptorChain realChain = (RealInterceptorChain) chain;
        Request userRequest = realChain.request();

        Exchange exchange = new Exchange(realChain.streamAllocation());

        // Every method other than GET sets this flag
        boolean transparentGzip = false;
        // The comparison is case-sensitive, so "get" counts as a non-GET method.
        if (!userRequest.method().equals("GET")) {
            transparentGzip = true;
        }

        Response networkResponse = realChain.proceed(
                userRequest,
                exchange.streamAllocation(),
                exchange.newStream(
                        cookieJar,
                        chain,
                        transparentGzip),
                exchange.connection());

        return networkResponse;
    }
}
