/*
 * Runs an OkHttp interceptor chain by hand, with this package's BridgeInterceptor followed by
 * OkHttp's CallServerInterceptor, against a JDK HttpServer on a free loopback port. The server's
 * handler records the method and path it received and answers 200 with "ok". The test checks that
 * both sides saw the same exchange.
 */
package net.jalvovia.connection;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.Address;
import okhttp3.Call;
import okhttp3.EventListener;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.internal.connection.StreamAllocation;
import okhttp3.internal.http.CallServerInterceptor;
import okhttp3.internal.http.RealInterceptorChain;

import org.junit.Test;

public class BridgeInterceptorTest {

  @Test public void opensTheConnectionAndPassesTheRequestOn() throws Exception {
    // Port 0 lets the system pick a free port, read back below through getAddress; the backlog of
    // 0 means the system default.
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    AtomicReference<String> seen = new AtomicReference<>();
    server.createContext("/", exchange -> {
      seen.set(exchange.getRequestMethod() + " " + exchange.getRequestURI());
      byte[] body = "ok".getBytes(StandardCharsets.UTF_8);
      exchange.sendResponseHeaders(200, body.length);
      exchange.getResponseBody().write(body);
      exchange.close();
    });
    server.start();
    try {
      OkHttpClient client = new OkHttpClient();
      // A POST to /rules with a one-byte body and no media type. The method and path are exactly
      // what the handler records.
      Request request = new Request.Builder()
          .url("http://127.0.0.1:" + server.getAddress().getPort() + "/rules")
          .post(RequestBody.create(null, "x"))
          .build();
      Call call = client.newCall(request);
      // The three nulls after the socket factory leave out the SSL socket factory, the hostname
      // verifier and the certificate pinner, so the address is plain HTTP. The null proxy makes
      // the client's proxy selector decide.
      Address address = new Address("127.0.0.1", server.getAddress().getPort(), client.dns(),
          client.socketFactory(), null, null, null, client.proxyAuthenticator(), null,
          client.protocols(), client.connectionSpecs(), client.proxySelector());
      StreamAllocation streamAllocation =
          new StreamAllocation(client.connectionPool(), address, call, EventListener.NONE, null);
      // The chain starts at index 0 with no codec and no connection (the two nulls). It is left to
      // BridgeInterceptor to open the connection and hand a codec on to CallServerInterceptor. The
      // three 5000s are the connect, read and write timeouts in milliseconds.
      RealInterceptorChain chain = new RealInterceptorChain(
          Arrays.<Interceptor>asList(new BridgeInterceptor(client), new CallServerInterceptor(false)),
          streamAllocation, null, null, 0, request, call, EventListener.NONE, 5000, 5000, 5000);

      Response response = chain.proceed(request);

      assertEquals(200, response.code());
      assertEquals("ok", response.body().string());
      assertEquals("POST /rules", seen.get());
      // Releases the allocation's hold on its connection before the server is stopped.
      streamAllocation.release();
    } finally {
      server.stop(0);
    }
  }
}
