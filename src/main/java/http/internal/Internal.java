/*
 * Declares abstract operations on header builders, TLS socket setup, response codes, connection
 * pools and exchanges, all reached through the one static instance. Internal.instance must be
 * assigned before any of these methods is called.
 */
package http.internal;

import connection.RealConnection;
import connection.RouteDatabase;
import connection.StreamAllocation;

import http.Address;
import http.Call;
import http.Connection;
import http.ConnectionSpec;
import http.Exchange;
import http.Headers;
import http.Response;

import java.io.IOException;
import java.net.Socket;

import javax.annotation.Nullable;
import javax.net.ssl.SSLSocket;

public abstract class Internal {
    /**
     * Stays null until some code assigns an implementation; nothing in this class sets it.
     */
    public static Internal instance;

    public abstract void addHeaderLine(Headers.HeadersBuilder builder, String line);
    public abstract void addHeader(Headers.HeadersBuilder builder, String name, String value);
    public abstract void applyConnectionSpec(ConnectionSpec connectionSpec, SSLSocket sslSocket,
            boolean isFallback);
    public abstract int responseCode(Response.ResponseBuilder responseBuilder);

    public abstract boolean releaseConnection(Connection pool, RealConnection connection);
    public abstract Socket acquireSocket(Connection pool, Address address,
            StreamAllocation streamAllocation);

    public abstract RealConnection getConnection(Connection pool, Address address,
            StreamAllocation streamAllocation, Call call);

    public abstract void putConnection(Connection pool, RealConnection connection);
    public abstract RouteDatabase routeDatabase(Connection connectionPool);
    public abstract boolean sameAddress(Address a, Address b);

    /**
     * Per its annotations, this accepts a null exception and may also return null.
     */
    @Nullable
    public abstract IOException handleException(Exchange exchange,
            @Nullable IOException e);
}
