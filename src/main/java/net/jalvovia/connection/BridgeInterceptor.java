package net.jalvovia.connection;

import p8.a0_2;
import p8.t_2;
import p8.v_2;
import p8.y_2;

import t8.g_2;

/**
 * Passes the request on, adding only the cookie jar and a flag for every method other than GET.
 */
public final class BridgeInterceptor implements t_2 {

    public final v_2 cookieJar;

    public BridgeInterceptor(v_2 cookieJar) {
        this.cookieJar = cookieJar;
    }

    @Override public a0_2 a(t_2.a_2 chain) {
        g_2 realChain = (g_2) chain;
        y_2 userRequest = realChain.b();

        Exchange exchange = realChain.k();

        // Every method other than GET sets this flag
        boolean transparentGzip = false;
        // The comparison is case-sensitive, so "get" counts as a non-GET method.
        if (!userRequest.g().equals("GET")) {
            transparentGzip = true;
        }

        a0_2 networkResponse = realChain.j(
                userRequest,
                exchange,
                exchange.i(
                        cookieJar,
                        chain,
                        transparentGzip),
                exchange.d());

        return networkResponse;
    }
}
