/*
 * Declares abstract operations over okhttp3 types: header building, reading a response code,
 * comparing addresses, finding, deduplicating, storing and releasing pooled connections, applying
 * a TLS connection spec, and wrapping an IOException for a call. The operations are reached
 * through one static instance. Each method takes the builder, pool or connection it acts on as a
 * parameter.
 */
package net.jalvovia.internal;

import java.io.IOException;
import java.net.Socket;

import javax.net.ssl.SSLSocket;

import okhttp3.Address;
import okhttp3.Call;
import okhttp3.ConnectionPool;
import okhttp3.ConnectionSpec;
import okhttp3.Headers;
import okhttp3.Response;
import okhttp3.Route;

import net.jalvovia.connection.Exchange;
import okhttp3.internal.connection.RealConnection;
import okhttp3.internal.connection.RouteDatabase;

/**
 * The shared implementation is held in {@link #instance}.
 */
public abstract class ConnectionPoolInternal {
  /**
   * Holds null until some code assigns an implementation, and every call through it needs that
   * assignment first.
   */
  public static ConnectionPoolInternal instance;

  public abstract void addHeader(Headers.Builder builder, String name, String value);

  public abstract void addHeaderLine(Headers.Builder builder, String line);

  public abstract RouteDatabase getRouteDatabase(ConnectionPool connectionPool);

  public abstract int responseCode(Response.Builder builder);

  public abstract boolean isSameAddress(Address a, Address b);

  public abstract RealConnection findMatchingConnection(ConnectionPool pool, Address address,
      Exchange exchange, Route route);

  public abstract Socket getDeduplicatedSocket(ConnectionPool connectionPool, Address address,
      Exchange exchange);

  public abstract void putConnection(ConnectionPool pool, RealConnection connection);

  public abstract boolean tryReleaseConnection(ConnectionPool connectionPool, RealConnection connection);

  public abstract void applyConnectionSpec(ConnectionSpec tlsConfiguration,
      SSLSocket socket, boolean isFirstAttempt);

  public abstract IOException enhanceIOException(Call call, IOException e);
}
