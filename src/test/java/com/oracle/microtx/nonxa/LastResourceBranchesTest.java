/*
 * Runs the example transfer service in the Spring test context and, for each test, starts a
 * LastResourceApplication participant on another port, both pointed at the shared test coordinator
 * and database. /transfer withdraws 10 from A on the initiator's XA branch and deposits on the
 * participant, whose last-resource kind comes from the settings given to startParticipant.
 * Outcomes are checked in balances, commit records and prepared branches, in the coordinator's
 * events and transactions, in the participant's call log, and in answers to callbacks sent
 * straight to the participant. cleanTables resets state before each test and stopParticipant
 * closes the participant after it.
 */
package com.oracle.microtx.nonxa;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.oracle.microtx.StandInSupport;
import com.oracle.microtx.store.MicroTxXaTxnStoreService;

import example.TransferApplication;

import java.nio.charset.StandardCharsets;
import java.util.List;

import javax.sql.XAConnection;
import javax.transaction.xa.XAResource;

import oracle.tmm.jta.common.TrmXAResourceManager;
import oracle.tmm.jta.common.TrmXid;
import oracle.tmm.jta.exceptions.TrmEnlistmentException;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.core.io.ClassPathResource;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

import sample.LastResourceApplication;

/**
 * LLR and LRC branches, their registration, commit, rollback and recover, and a user's
 * NonXAResource: the example service begins the transfer with its XA branch, and a
 * LastResourceApplication service deposits as the last resource.
 */
@SpringBootTest(classes = TransferApplication.class, webEnvironment = SpringBootTest.WebEnvironment.DEFINED_PORT)
class LastResourceBranchesTest extends StandInSupport {
    /**
     * Taken once per class from freePort, so the two ports differ; the initiator's is fixed before
     * Spring starts because of DEFINED_PORT.
     */
    static final int INITIATOR_PORT = freePort();
    static final int PARTICIPANT_PORT = freePort();
    /**
     * Sent as the participant's commit record delete interval; the sweep test sleeps just past it
     * so earlier records have expired.
     */
    static final int RECORD_INTERVAL_MS = 1500;

    @DynamicPropertySource
    static void properties(DynamicPropertyRegistry registry) {
        serviceProperties(registry, INITIATOR_PORT, "rm-initiator");
        registry.add("example.deposit-url", () -> "http://localhost:" + PARTICIPANT_PORT);
    }

    @Autowired
    TestRestTemplate http;

    ConfigurableApplicationContext participant;

    @BeforeEach
    void cleanTables() throws Exception {
        // Runs before every test, so the script must succeed against an existing table.
        execute(new ClassPathResource("llr-commit-record.sql").getContentAsString(StandardCharsets.UTF_8));
        // Each test starts at A = 1000 and B = 1000, so one transfer of 10 to B gives 990.00 and
        // 1010.00.
        execute("DELETE FROM LLR_COMMIT_RECORD; UPDATE accounts SET balance = 1000");
        // A static list shared with the participant in this JVM; clearing it makes index 0 this
        // test's first call.
        LastResourceApplication.calls.clear();
    }

    @AfterEach
    void stopParticipant() {
        // Request attributes bound to this thread by a test would otherwise reach the next test.
        RequestContextHolder.resetRequestAttributes();
        // Null only when no participant was started; closing it frees PARTICIPANT_PORT for the
        // next test.
        if (participant != null) {
            participant.close();
        }
    }

    @Test
    void llrBranchCommitsWithItsCommitRecordOrRollsBack() throws Exception {
        startParticipant("rm-llr", "spring.microtx.xa-llr-support=true");
        String gtrid = transfer("B", 200);
        assertBalances("990.00", "1010.00");
        // The commit record row for the gtrid holds the gtrid itself as its record string.
        assertThat(query("SELECT RECORDSTR FROM LLR_COMMIT_RECORD WHERE GTRID = ?", gtrid)).isEqualTo(gtrid);

        // Z has no row, so the deposit fails and the transfer answers 500; balances stay at the
        // first transfer's values and no prepared XA branch remains in the database.
        transfer("Z", 500);
        assertBalances("990.00", "1010.00");
        assertThat(preparedBranches()).isEqualTo("0");
    }

    @Test
    void lrcBranchCommitsWithoutCommitRecordAndRefusesRecover() throws Exception {
        // An LRC branch commits the deposit without writing a commit record, and recover for its
        // rmid answers 412 with NonXA_Exception.
        startParticipant("rm-lrc", "spring.microtx.xa-lrc-support=true", "sample.register-with-info=true");
        transfer("B", 200);
        assertBalances("990.00", "1010.00");
        assertThat(query("SELECT count(*) FROM LLR_COMMIT_RECORD")).isEqualTo("0");
        assertThat(recover("rm-lrc", 412)).contains("\"status\":\"NonXA_Exception\"");
    }

    @Test
    void userNonXAResourceIsCalledWithTheBranchXidAndAskedOnRecover() {
        startParticipant("rm-user", "spring.microtx.xa-llr-support=true", "sample.user-resource=true");
        String committed = transfer("B", 200);
        transfer("Z", 500);
        // Recover reports the committed transfer's gtrid as a commit record.
        assertThat(recover("rm-user", 200)).contains("\"commitRecord\":\"" + committed + "\"");
        List<String> calls = LastResourceApplication.calls;
        // The first logged call is begin with the xid as text, which must start with 0:, the gtrid
        // and a colon.
        String xid = calls.get(0).substring("begin ".length());
        assertThat(xid).startsWith("0:" + committed + ":");
        assertThat(calls.get(1)).isEqualTo("commit " + xid);
        // Calls after the commit belong to the failed transfer; each xid begun there must be
        // rolled back exactly as often, in any order.
        List<String> failed = calls.subList(2, calls.size());
        assertThat(failed).isNotEmpty();
        assertThat(failed.stream().filter(call -> call.startsWith("rollback")).map(call -> call.substring("rollback ".length())))
                .containsExactlyInAnyOrderElementsOf(failed.stream().filter(call -> call.startsWith("begin"))
                        .map(call -> call.substring("begin ".length())).toList());

        // A recover callback carrying a live transaction in its Link header must add no call; the
        // transaction is deleted afterwards.
        int before = calls.size();
        String url = beginAtCoordinator(http);
        http.exchange("http://localhost:" + PARTICIPANT_PORT + "/microtx/tmm/recover?rmids=rm-user", HttpMethod.GET,
                linkTo(url), String.class);
        http.delete(url);
        assertThat(calls).as("a callback carrying the transaction enlists nothing").hasSize(before);
    }

    /**
     * Prepares a branch directly on the data source registered as rm-initiator, then recovers both
     * rmids: the first answer lists that branch, rm-llr's lists none.
     */
    @Test
    void recoverAnswersEachResourceWithItsOwnTransactions() throws Exception {
        startParticipant("rm-llr", "spring.microtx.xa-llr-support=true");
        XAConnection connection = TrmXAResourceManager.getXaDS("rm-initiator").getXAConnection();
        XAResource resource = connection.getXAResource();
        TrmXid xid = new TrmXid("in-doubt", 0, "b1");
        resource.start(xid, XAResource.TMNOFLAGS);
        resource.end(xid, XAResource.TMSUCCESS);
        resource.prepare(xid);
        try {
            JsonNode answer = new ObjectMapper().readTree(recover("rm-initiator,rm-llr", 200)).get("recoveredTransactions");
            assertThat(answer.get(0).get("transactions")).isNotEmpty();
            assertThat(answer.get(1).get("transactions")).isEmpty();
        } finally {
            // Rolled back in finally so a failed assertion leaves no prepared branch for later
            // preparedBranches checks.
            resource.rollback(xid);
            connection.close();
        }
    }

    @Test
    void expiredCommitRecordsAreSweptByCommitsAndByRecover() throws Exception {
        startParticipant("rm-llr", "spring.microtx.xa-llr-support=true");
        String first = transfer("B", 200);
        // Sleeping past the interval between commits lets a later commit sweep the first record;
        // awaitNoRecord polls since removal may come after the answer.
        Thread.sleep(RECORD_INTERVAL_MS + 100);
        transfer("B", 200);
        Thread.sleep(RECORD_INTERVAL_MS + 100);
        String last = transfer("B", 200);
        awaitNoRecord(first);

        // A record dated an hour back is already expired: recover must omit and remove it, while
        // the last transfer's record, inside the interval, stays.
        execute("INSERT INTO LLR_COMMIT_RECORD VALUES ('old', now() - interval '1 hour', 'old')");
        assertThat(recover("rm-llr", 200)).contains("\"commitRecord\":\"" + last + "\"").doesNotContain("\"old\"");
        awaitNoRecord("old");
        assertThat(query("SELECT count(*) FROM LLR_COMMIT_RECORD WHERE GTRID = ?", last)).isEqualTo("1");
    }

    @Test
    void onlyTheFinalRetryReleasesTheConnectionOfAFailedCommit() throws Exception {
        startParticipant("rm-llr", "spring.microtx.xa-llr-support=true");
        // For each finalRetry value, a transaction is begun and the participant deposits 5 to B in
        // it; a record already holding the gtrid then makes the one-phase commit answer 412.
        for (boolean finalRetry : new boolean[] {true, false}) {
            String gtrid = joinedDeposit();
            execute("INSERT INTO LLR_COMMIT_RECORD VALUES (?, now(), 'taken')", gtrid);
            String branch = branchPayload(gtrid);
            assertThat(participantHttp(HttpMethod.PUT, "/microtx/" + gtrid + "/commit?onePhase=true&finalRetry=" + finalRetry,
                    branch)).isEqualTo(412);
            int rollback = participantHttp(HttpMethod.PUT, "/microtx/" + gtrid + "/rollback", branch);
            // After a final retry the failed commit's connection is gone, so rollback answers 412;
            // otherwise it is kept and rollback answers 200.
            assertThat(rollback).as("rollback after final retry " + finalRetry).isEqualTo(finalRetry ? 412 : 200);
        }
        // Neither deposit of 5 survives, so B is back at 1000.00.
        assertBalances("1000.00", "1000.00");
    }

    @Test
    void aRequestAfterABodylessAnswerOnTheSameThreadIsOutsideTheTransaction() throws Exception {
        // A single Tomcat thread forces both requests onto one thread, so state left by the first
        // would reach the second.
        startParticipant("rm-llr", "spring.microtx.xa-llr-support=true", "server.tomcat.threads.max=1",
                "server.tomcat.threads.min-spare=1");
        String url = beginAtCoordinator(http);
        String participant = "http://localhost:" + PARTICIPANT_PORT;
        // deposit-quietly answers 204 with no body inside the transaction at url.
        assertThat(http.postForEntity(participant + "/deposit-quietly?account=B&amount=5", linkTo(url), String.class)
                .getStatusCode().value()).isEqualTo(204);
        // Without a Link header this deposit must not run in the leftover transaction; it answers
        // 500.
        int plain = http.postForEntity(participant + "/deposit?account=B&amount=5", null, String.class)
                .getStatusCode().value();
        http.put(url, null);
        assertThat(plain).isEqualTo(500);
        // Only the quiet deposit of 5, committed by the PUT to url, is in B's balance.
        assertBalances("1000.00", "1005.00");
    }

    @Test
    void nonXaConnectionIsNullOutsideATransactionAndRefusedEnlistmentThrows() {
        startParticipant("rm-llr", "spring.microtx.xa-llr-support=true");
        // A mock request is bound to this thread before getBean; stopParticipant resets it.
        RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(new MockHttpServletRequest()));
        assertThat(participant.getBean("microTxNonXASqlConnection").equals(null)).isTrue();

        // Pointing the store at a transaction the coordinator does not know makes the bean's next
        // lookup fail, with TrmEnlistmentException as root cause.
        participant.getBean(MicroTxXaTxnStoreService.class)
                .setInternalURI("http://localhost:" + coordinator.port() + "/api/v1/xa-transaction/unknown");
        assertThatThrownBy(() -> participant.getBean("microTxNonXASqlConnection"))
                .hasRootCauseInstanceOf(TrmEnlistmentException.class).rootCause().hasMessageContaining("no transaction unknown");
    }

    /**
     * Test settings go in first and the fixed ones after, so ports, rmid, coordinator, interval
     * and database are set for every participant.
     */
    private void startParticipant(String rmid, String... settings) {
        participant = new SpringApplicationBuilder(LastResourceApplication.class).properties(settings).properties(
                "server.port=" + PARTICIPANT_PORT, "spring.microtx.xa-resource-manager-id=" + rmid,
                "spring.microtx.coordinator-url=http://localhost:" + coordinator.port() + "/api/v1",
                "spring.microtx.participant-url=http://localhost:" + PARTICIPANT_PORT,
                "spring.microtx.xa-llr-delete-commit-record-interval=" + RECORD_INTERVAL_MS,
                "example.db-url=" + DB_URL, "example.db-user=" + DB_USER, "example.db-password=" + DB_PASSWORD).run();
    }

    /**
     * Transfers 10 from A to the account through the example; answers the transaction's gtrid.
     */
    private String transfer(String to, int expectedStatus) {
        // A relative URL reaches the initiator, since the TestRestTemplate is bound to this test's
        // port.
        int status = http.postForEntity("/transfer?from=A&to=" + to + "&amount=10", null, String.class).getStatusCode().value();
        assertThat(status).isEqualTo(expectedStatus);
        List<String> events = coordinator.events;
        // The gtrid is the second space-separated word of the coordinator's last event, so this
        // transfer must be the last event recorded.
        return events.get(events.size() - 1).split(" ")[1];
    }

    /**
     * Deposits 5 to B on the participant in a transaction begun at the coordinator; answers its gtrid.
     */
    private String joinedDeposit() {
        String url = beginAtCoordinator(http);
        assertThat(http.postForEntity("http://localhost:" + PARTICIPANT_PORT + "/deposit?account=B&amount=5",
                linkTo(url), String.class).getStatusCode().value()).isEqualTo(200);
        // The gtrid is the URL's last path segment, e.g. .../xa-transaction/abc gives abc.
        return url.substring(url.lastIndexOf('/') + 1);
    }

    private String branchPayload(String gtrid) {
        // Only the first registered branch goes into the commit and rollback body.
        var branch = coordinator.transactions.get(gtrid).branches.get(0);
        return "{\"branches\":[{\"resourceManagerId\":\"" + branch.rmid() + "\",\"bqual\":\"" + branch.bqual() + "\"}]}";
    }

    /**
     * The body of the participant's answer to recover for the rmid, which comes with the status.
     */
    private String recover(String rmid, int status) {
        ResponseEntity<String> answer = http.getForEntity("http://localhost:" + PARTICIPANT_PORT
                + "/microtx/tmm/recover?rmids=" + rmid, String.class);
        assertThat(answer.getStatusCode().value()).isEqualTo(status);
        return answer.getBody();
    }

    private int participantHttp(HttpMethod method, String path, String body) {
        return http.exchange("http://localhost:" + PARTICIPANT_PORT + path, method, json(body), String.class)
                .getStatusCode().value();
    }

    private void assertBalances(String a, String b) throws Exception {
        assertThat(query("SELECT balance FROM accounts WHERE account_id = 'A'")).isEqualTo(a);
        assertThat(query("SELECT balance FROM accounts WHERE account_id = 'B'")).isEqualTo(b);
    }

    private void awaitNoRecord(String gtrid) throws Exception {
        String sql = "SELECT count(*) FROM LLR_COMMIT_RECORD WHERE GTRID = ?";
        // Polls at most 50 times with 100 ms sleeps, about 5 seconds, then asserts so a remaining
        // record fails with its gtrid named.
        for (int i = 0; i < 50 && !"0".equals(query(sql, gtrid)); i++) {
            Thread.sleep(100);
        }
        assertThat(query(sql, gtrid)).as("record of " + gtrid).isEqualTo("0");
    }
}
