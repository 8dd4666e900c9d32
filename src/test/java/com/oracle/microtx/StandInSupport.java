package com.oracle.microtx;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.ServerSocket;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.test.context.DynamicPropertyRegistry;

import standin.CoordinatorStandIn;

/**
 * The coordinator stand-in, started once for all tests, and the test database, as .ci/run sets
 * it up (XA_TEST_DB_URL, XA_TEST_DB_USER and XA_TEST_DB_PASSWORD override it).
 */
public abstract class StandInSupport {
    public static final CoordinatorStandIn coordinator = startCoordinator();
    public static final String DB_URL = env("XA_TEST_DB_URL", "jdbc:postgresql://localhost:5432/xatest");
    public static final String DB_USER = env("XA_TEST_DB_USER", "xatest");
    public static final String DB_PASSWORD = env("XA_TEST_DB_PASSWORD", "xatest");
    private static int nextPort = 20000;

    /**
     * Points a service on the given port at the stand-in and the test database.
     */
    protected static void serviceProperties(DynamicPropertyRegistry registry, int port, String rmid) {
        registry.add("server.port", () -> port);
        registry.add("spring.microtx.coordinator-url", () -> "http://localhost:" + coordinator.port() + "/api/v1");
        registry.add("spring.microtx.participant-url", () -> "http://localhost:" + port);
        registry.add("spring.microtx.xa-resource-manager-id", () -> rmid);
        registry.add("example.db-url", () -> DB_URL);
        registry.add("example.db-user", () -> DB_USER);
        registry.add("example.db-password", () -> DB_PASSWORD);
    }

    /**
     * Begins a transaction at the coordinator as another service would; answers its URL.
     */
    protected static String beginAtCoordinator(TestRestTemplate http) {
        return http.postForObject("http://localhost:" + coordinator.port() + "/api/v1/xa-transaction", json("{}"),
                com.fasterxml.jackson.databind.JsonNode.class).get("internal").asText();
    }

    /**
     * A request that carries the transaction at url in its Link header, as a caller's would.
     */
    protected static HttpEntity<String> linkTo(String url) {
        HttpHeaders headers = new HttpHeaders();
        headers.add("Link", "<" + url + ">; rel=https://otmm.oracle.com/xa-transaction/internal, <" + url
                + ">; rel=https://otmm.oracle.com/xa-transaction/external");
        return new HttpEntity<>(headers);
    }

    protected static HttpEntity<String> json(String body) {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        return new HttpEntity<>(body, headers);
    }

    /**
     * A port that is free now, another at each call, below the ephemeral range, so that no outgoing
     * connection or search for a free port takes it before the service binds it.
     */
    protected static synchronized int freePort() {
        for (;; nextPort++) {
            try (ServerSocket socket = new ServerSocket(nextPort)) {
                return nextPort++;
            } catch (IOException e) {
                // in use: try the next one
            }
        }
    }

    /**
     * The first column of the first row of a query with the values bound, as text (null when there
     * is no row).
     */
    protected static String query(String sql, Object... values) throws SQLException {
        try (Connection connection = DriverManager.getConnection(DB_URL, DB_USER, DB_PASSWORD);
             PreparedStatement statement = prepare(connection, sql, values); ResultSet result = statement.executeQuery()) {
            return result.next() ? result.getString(1) : null;
        }
    }

    protected static void execute(String sql, Object... values) throws SQLException {
        try (Connection connection = DriverManager.getConnection(DB_URL, DB_USER, DB_PASSWORD);
             PreparedStatement statement = prepare(connection, sql, values)) {
            statement.execute();
        }
    }

    /**
     * How many prepared XA branches the test database holds.
     */
    protected static String preparedBranches() throws SQLException {
        return query("SELECT count(*) FROM pg_prepared_xacts WHERE database = current_database()");
    }

    private static PreparedStatement prepare(Connection connection, String sql, Object... values) throws SQLException {
        PreparedStatement statement = connection.prepareStatement(sql);
        for (int i = 0; i < values.length; i++) {
            statement.setObject(i + 1, values[i]);
        }
        return statement;
    }

    private static CoordinatorStandIn startCoordinator() {
        try {
            return new CoordinatorStandIn(0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static String env(String name, String fallback) {
        String value = System.getenv(name);
        return value == null || value.isEmpty() ? fallback : value;
    }
}
