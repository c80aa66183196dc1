package net.jalvovia.connection;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.internal.connection.RealConnection;
import okhttp3.internal.connection.StreamAllocation;
import okhttp3.internal.http.HttpCodec;

/**
 * One request's use of a connection: opens the stream for it on the stream allocation of the
 * interceptor chain, and tells which connection carries it.
 */
public final class Exchange {

    private final StreamAllocation streamAllocation;

    public Exchange(StreamAllocation streamAllocation) {
        this.streamAllocation = streamAllocation;
    }

    public StreamAllocation streamAllocation() {
        return streamAllocation;
    }

    /**
     * Finds or opens a healthy connection for the request and returns the codec that writes the
     * request and reads the response on it.
     */
    public HttpCodec newStream(OkHttpClient client, Interceptor.Chain chain, boolean doExtensiveHealthChecks) {
        return streamAllocation.newStream(client, chain, doExtensiveHealthChecks);
    }

    /** The connection the stream was opened on; null before {@link #newStream}. */
    public RealConnection connection() {
        return streamAllocation.connection();
    }
}
