package net.jalvovia.connection;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import okhttp3.internal.http.RealInterceptorChain;

/**
 * Passes the request on over a stream the client opens, with extensive health checks for every
 * method other than GET.
 */
public final class BridgeInterceptor implements Interceptor {

    public final OkHttpClient client;

    public BridgeInterceptor(OkHttpClient client) {
        this.client = client;
    }

    @Override public Response intercept(Interceptor.Chain chain) throws IOException {
        RealInterceptorChain realChain = (RealInterceptorChain) chain;
        Request userRequest = realChain.request();

        Exchange exchange = new Exchange(realChain.streamAllocation());

        // Every method other than GET sets this flag
        boolean doExtensiveHealthChecks = false;
        // The comparison is case-sensitive, so "get" counts as a non-GET method.
        if (!userRequest.method().equals("GET")) {
            doExtensiveHealthChecks = true;
        }

        return realChain.proceed(
                userRequest,
                exchange.streamAllocation(),
                exchange.newStream(
                        client,
                        chain,
                        doExtensiveHealthChecks),
                exchange.connection());
    }
}
