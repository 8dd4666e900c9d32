/*
 * Runs XA transactions end to end through the example transfer service, the coordinator that the
 * superclass records, and PostgreSQL, with propagation-active on. Tests reach the service in three
 * ways: they call it over HTTP, they begin a transaction at the coordinator and join it through a
 * Link header, or they bind a mock request and use the user transaction bean directly. The branch
 * callbacks under /microtx are driven by hand with JSON payloads naming a resource manager and
 * bqual. Results are checked against balances, prepared branch counts and the coordinator's
 * records. Balances are reset to 1000 before each test, and any bound request is removed after it.
 */
package com.oracle.microtx.xa;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.oracle.microtx.StandInSupport;
import com.oracle.microtx.common.MicroTxConfig;
import com.oracle.microtx.springboot.bean.factory.MicroTxSqlConnectionBeanFactory;
import com.oracle.microtx.springboot.interceptor.MicroTxXaServerInterceptor;
import com.oracle.microtx.xa.coordinator.MicroTxCoordinatorClient;
import com.oracle.microtx.xa.rm.MicroTxUserTransactionService;

import example.TransferApplication;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import jakarta.transaction.Status;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.sql.XADataSource;

import oracle.tmm.jta.common.DataSourceInfo;
import oracle.tmm.jta.common.TrmXAResourceManager;
import oracle.tmm.jta.exceptions.TrmConnectionException;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.slf4j.MDC;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.context.ApplicationContext;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.context.request.ServletRequestAttributes;
import org.springframework.web.reactive.function.client.WebClient;

import standin.CoordinatorStandIn;

/**
 * XA transactions end to end, through the example application, the coordinator stand-in and
 * PostgreSQL: the user transaction and coordinator calls, enlisted connections, the headers of
 * outgoing calls, joining incoming calls, the callbacks and the transaction id in the log context.
 */
@SpringBootTest(classes = TransferApplication.class, webEnvironment = SpringBootTest.WebEnvironment.DEFINED_PORT)
class XaTransactionsTest extends StandInSupport {
    static final int PORT = freePort();
    /**
     * This service's resource manager id, used in callback payloads and recovery queries.
     */
    static final String RMID = "rm-example";

    @DynamicPropertySource
    static void properties(DynamicPropertyRegistry registry) {
        serviceProperties(registry, PORT, RMID);
        registry.add("spring.microtx.propagation-active", () -> true);
    }

    @Autowired
    TestRestTemplate http;

    @Autowired
    ApplicationContext context;

    @BeforeEach
    void accounts() throws Exception {
        execute("UPDATE accounts SET balance = 1000");
    }

    @AfterEach
    void noRequest() {
        // Tests that bind a request of their own need it removed, so later tests start without
        // one.
        RequestContextHolder.resetRequestAttributes();
    }

    @Test
    void transferCommitsBothBranchesOrNeither() throws Exception {
        // Each client style runs a good transfer and a bad one. The transfer to Z answers 500 and
        // moves nothing, so A loses 2 × 10 and B gains 2 × 10, giving 980.00 and 1020.00.
        for (String via : new String[] {"rest", "webclient"}) {
            ResponseEntity<String> done = http.postForEntity("/transfer?from=A&to=B&amount=10&via=" + via, null, String.class);
            assertThat(done.getStatusCode().value()).as(via).isEqualTo(200);
            ResponseEntity<String> failed = http.postForEntity("/transfer?from=A&to=Z&amount=10&via=" + via, null, String.class);
            assertThat(failed.getStatusCode().value()).as(via).isEqualTo(500);
        }
        assertThat(query("SELECT balance FROM accounts WHERE account_id = 'A'")).isEqualTo("980.00");
        assertThat(query("SELECT balance FROM accounts WHERE account_id = 'B'")).isEqualTo("1020.00");
        // Neither outcome leaves a branch prepared.
        assertThat(preparedBranches()).isEqualTo("0");
    }

    @Test
    void userTransactionStatusAndRegisterSyncReachTheCoordinator() throws Exception {
        RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(new MockHttpServletRequest()));
        MicroTxUserTransactionService transaction = context.getBean(MicroTxUserTransactionService.class);
        transaction.begin();
        String gtrid = transaction.getTransactionID();
        assertThat(transaction.getStatus()).isEqualTo(Status.STATUS_ACTIVE);
        // The coordinator records the callback path as a Link to this service's own URL on PORT.
        context.getBean(MicroTxCoordinatorClient.class).registerSync(gtrid, "/sync");
        assertThat(coordinator.transactions.get(gtrid).syncCallbacks.get(0)).startsWith("<http://localhost:" + PORT + "/sync>");
        transaction.rollback();
        assertThat(coordinator.events).contains("begin " + gtrid, "rollback " + gtrid);
        assertThat(coordinator.transactions.get(gtrid).status).isEqualTo("Rolledback");
    }

    @Test
    void outgoingCallsCarryTheTransactionAndTheIncomingHeaders() throws Exception {
        List<Headers> seen = new CopyOnWriteArrayList<>();
        // A small HTTP server on a free loopback port records the headers of each request it gets.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            seen.add(exchange.getRequestHeaders());
            // A length of -1 sends no body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        try {
            MockHttpServletRequest incoming = new MockHttpServletRequest();
            incoming.addHeader("traceparent", "00-trace-span-01");
            incoming.addHeader("authorization", "Bearer user");
            RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(incoming));
            // preHandle takes in the incoming request, whose traceparent and authorization headers
            // the outgoing calls are then checked to carry.
            context.getBean(MicroTxXaServerInterceptor.class).preHandle(incoming, new MockHttpServletResponse(), null);
            MicroTxUserTransactionService transaction = context.getBean(MicroTxUserTransactionService.class);
            transaction.begin();
            String url = "http://localhost:" + server.getAddress().getPort() + "/called";
            // One call goes through each client bean; both must carry the same headers.
            context.getBean("MicroTxXaRestTemplate", RestTemplate.class).getForEntity(url, String.class);
            context.getBean("MicroTxXaWebClientBuilder", WebClient.Builder.class).build().get().uri(url).retrieve()
                    .toBodilessEntity().block();
            transaction.rollback();
            String gtrid = transaction.getTransactionID();
            // The Link header names the gtrid with both the internal and the external relation.
            assertThat(seen).hasSize(2).allSatisfy(headers -> {
                assertThat(headers.getFirst("Link")).contains("/" + gtrid + ">; rel=https://otmm.oracle.com/xa-transaction/internal")
                        .contains("/" + gtrid + ">; rel=https://otmm.oracle.com/xa-transaction/external");
                assertThat(headers.getFirst("traceparent")).isEqualTo("00-trace-span-01");
                assertThat(headers.getFirst("authorization")).isEqualTo("Bearer user");
            });
            // oracle-tmm-txn-id is checked on the RestTemplate call only.
            assertThat(seen.get(0).getFirst("oracle-tmm-txn-id")).isEqualTo(gtrid);
        } finally {
            server.stop(0);
        }
    }

    @Test
    void xaErrorEndingABranchTurnsTheResponseInto500AndABadDataSourceNameIsRefused() throws Exception {
        // Registers the service's data source again with the name-only form; finally restores the
        // DataSourceInfo form.
        XADataSource dataSource = TrmXAResourceManager.getXaDS(RMID);
        MicroTxConfig.initXaDataSource(dataSource, RMID);
        String url = beginAtCoordinator(http);
        try {
            // The deposit's branch fails while ending, so the response is 500 and B stays at
            // 1000.00.
            assertThat(http.postForEntity("/deposit?account=B&amount=5", linkTo(url), String.class).getStatusCode().value())
                    .isEqualTo(500);
        } finally {
            // Deletes the coordinator transaction and restores the registration even if the
            // assertion fails, so later tests use the usual data source.
            http.delete(url);
            MicroTxConfig.initXaDataSource(dataSource, new DataSourceInfo(RMID));
        }
        assertThat(query("SELECT balance FROM accounts WHERE account_id = 'B'")).isEqualTo("1000.00");

        RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(new MockHttpServletRequest()));
        MicroTxUserTransactionService transaction = context.getBean(MicroTxUserTransactionService.class);
        transaction.begin();
        // With a transaction open, a connection name that was never registered throws
        // TrmConnectionException.
        assertThatThrownBy(() -> context.getBean(MicroTxSqlConnectionBeanFactory.class).getConnection("unknown"))
                .isInstanceOf(TrmConnectionException.class);
        transaction.rollback();
    }

    @Test
    void callbacksPrepareCommitRollbackRecoverAndForgetRealBranches() throws Exception {
        // A joined deposit is prepared through the callback, leaving exactly one branch prepared
        // in the database.
        String[] committed = joinedDeposit();
        assertThat(callback(HttpMethod.PUT, committed[0] + "/prepare", committed[1]).getBody()).contains("\"status\":\"XA_OK\"");
        assertThat(preparedBranches()).isEqualTo("1");
        String bqual = coordinator.transactions.get(committed[0]).branches.get(0).bqual();
        // Recovery is read while the branch is still prepared; the commit runs next, and both
        // answers are checked afterwards.
        ResponseEntity<String> inDoubt = http.getForEntity("/microtx/tmm/recover?rmids=" + RMID, String.class);
        ResponseEntity<String> commit = callback(HttpMethod.PUT, committed[0] + "/commit?onePhase=false", committed[1]);
        assertThat(inDoubt.getStatusCode().value()).isEqualTo(200);
        // The in-doubt xid reads as 0, gtrid and bqual joined by colons.
        assertThat(inDoubt.getBody()).contains("\"xid\":\"0:" + committed[0] + ":" + bqual + "\"");
        ResponseEntity<String> unknown = http.getForEntity("/microtx/tmm/recover?rmids=unknown", String.class);
        // An unknown resource manager id answers 404 with XAER_NOTA.
        assertThat(unknown.getStatusCode().value()).isEqualTo(404);
        assertThat(unknown.getBody()).contains("\"status\":\"XAER_NOTA\"");
        assertThat(commit.getStatusCode().value()).isEqualTo(200);
        ResponseEntity<String> none = http.getForEntity("/microtx/tmm/recover?rmids=" + RMID, String.class);
        assertThat(none.getStatusCode().value()).isEqualTo(200);
        // After the commit nothing is in doubt, and B holds 1000 + 5.
        assertThat(none.getBody()).contains("\"transactions\":[]");
        assertThat(query("SELECT balance FROM accounts WHERE account_id = 'B'")).isEqualTo("1005.00");

        // A second deposit is prepared and then rolled back, so B stays at 1005.00 and no branch
        // remains prepared.
        String[] rolledBack = joinedDeposit();
        callback(HttpMethod.PUT, rolledBack[0] + "/prepare", rolledBack[1]);
        ResponseEntity<String> rollback = callback(HttpMethod.PUT, rolledBack[0] + "/rollback", rolledBack[1]);
        assertThat(rollback.getStatusCode().value()).isEqualTo(200);
        assertThat(preparedBranches()).isEqualTo("0");
        assertThat(query("SELECT balance FROM accounts WHERE account_id = 'B'")).isEqualTo("1005.00");

        // A DELETE on the transaction path is the forget callback; it answers XA_OK with a status
        // per branch.
        ResponseEntity<String> forget = callback(HttpMethod.DELETE, rolledBack[0], rolledBack[1]);
        assertThat(forget.getStatusCode().value()).isEqualTo(200);
        assertThat(forget.getBody()).contains("\"status\":\"XA_OK\"").contains("\"branchStatus\":[{");
    }

    @Test
    void branchesFailingWithDifferentStatusesAnswerHeuristicMix() {
        // One branch names an unknown resource manager and the other a bqual never started here,
        // so the branches fail with different statuses and prepare answers 207 with XA_HEURMIX.
        String mixed = "{\"branches\":[{\"resourceManagerId\":\"unknown\",\"bqual\":\"b1\"},"
                + "{\"resourceManagerId\":\"" + RMID + "\",\"bqual\":\"never-started\"}]}";
        ResponseEntity<String> prepare = callback(HttpMethod.PUT, "g-mixed/prepare", mixed);
        assertThat(prepare.getStatusCode().value()).isEqualTo(207);
        assertThat(prepare.getBody()).contains("\"status\":\"XA_HEURMIX\"");
    }

    @Test
    void transactionIdIsInTheLogContextForTheRequestOnly() throws Exception {
        MockHttpServletRequest request = new MockHttpServletRequest("POST", "/deposit");
        // Another relation comes first in the Link header; only the entry with the internal
        // relation yields the id g-mdc.
        request.addHeader("Link", "<http://localhost:1/other>; rel=other, "
                + "<http://localhost:1/api/v1/xa-transaction/g-mdc>; rel=https://otmm.oracle.com/xa-transaction/internal");
        RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(request));
        MicroTxXaServerInterceptor interceptor = context.getBean(MicroTxXaServerInterceptor.class);
        MockHttpServletResponse response = new MockHttpServletResponse();
        interceptor.preHandle(request, response, null);
        assertThat(MDC.get("microtx-txnId")).isEqualTo("g-mdc");
        // afterCompletion removes the id, so it does not outlive the request.
        interceptor.afterCompletion(request, response, null, null);
        assertThat(MDC.get("microtx-txnId")).isNull();
    }

    /**
     * Deposits 5 to B in a transaction begun at the coordinator; answers the callback path prefix
     * and the payload naming the branch the service enlisted.
     */
    private String[] joinedDeposit() {
        String url = beginAtCoordinator(http);
        assertThat(http.postForEntity("/deposit?account=B&amount=5", linkTo(url), String.class)
                .getStatusCode().value()).isEqualTo(200);
        // The gtrid is the last path segment of the transaction URL.
        String gtrid = url.substring(url.lastIndexOf('/') + 1);
        // The first branch the coordinator recorded is the one the deposit enlisted; its rmid and
        // bqual fill the payload.
        CoordinatorStandIn.Branch branch = coordinator.transactions.get(gtrid).branches.get(0);
        return new String[] {gtrid, "{\"branches\":[{\"resourceManagerId\":\"" + branch.rmid() + "\",\"bqual\":\""
                + branch.bqual() + "\"}]}"};
    }

    private ResponseEntity<String> callback(HttpMethod method, String path, String body) {
        // Callbacks go to /microtx/ plus the path, with the body wrapped by json.
        return http.exchange("/microtx/" + path, method, json(body), String.class);
    }
}
