/*
 * Drives the demarcated methods of DemarcatedWork and the user transaction bean against a running
 * service. It checks which work was kept through three sources: the gtrids the work records, the
 * status and events the coordinator records, and the rows left in ENTRIES. Each test runs in a
 * request of its own, bound by newRequest and unbound by endRequest after the transaction store is
 * cleared. The recorded gtrid list is indexed by call order across the test, with "none" where a
 * method ran without a transaction.
 */
package com.oracle.microtx.xa;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.oracle.microtx.StandInSupport;
import com.oracle.microtx.springboot.transactional.MicroTxTransactionException;
import com.oracle.microtx.store.MicroTxXaTxnStoreService;
import com.oracle.microtx.xa.rm.MicroTxUserTransactionService;

import example.TransferApplication;

import jakarta.transaction.RollbackException;
import jakarta.transaction.Status;

import java.sql.Connection;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.context.ApplicationContext;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

import sample.DemarcatedWork;

/**
 * Declarative demarcation with each propagation, the UserTransaction API and transactions built
 * for a transaction begun elsewhere, each in a request of its own.
 */
@SpringBootTest(classes = {TransferApplication.class, DemarcatedWork.class},
        webEnvironment = SpringBootTest.WebEnvironment.DEFINED_PORT)
class DemarcationTest extends StandInSupport {
    // Picked once per class so the DEFINED_PORT server and the service properties agree on one
    // port.
    static final int PORT = freePort();
    // Body for calls where only the demarcation matters, not any extra work inside it.
    static final Runnable NOTHING = () -> { };

    @DynamicPropertySource
    static void properties(DynamicPropertyRegistry registry) {
        serviceProperties(registry, PORT, "rm-demarcation");
    }

    @Autowired
    DemarcatedWork work;

    @Autowired
    ApplicationContext context;

    @Autowired
    TestRestTemplate http;

    @BeforeEach
    void newRequest() throws Exception {
        // Every test starts from an empty ENTRIES table and balances of 1000, since the assertions
        // compare exact names and amounts.
        execute("CREATE TABLE IF NOT EXISTS ENTRIES (NAME VARCHAR(64) PRIMARY KEY); DELETE FROM ENTRIES;"
                + "UPDATE accounts SET balance = 1000");
        // Gives each test a request of its own on this thread; endRequest unbinds it.
        RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(new MockHttpServletRequest()));
        // gtrids accumulates across calls on the shared bean, so it is emptied to make indices 0,
        // 1, 2 refer to this test's calls in order.
        work.gtrids().clear();
    }

    @AfterEach
    void endRequest() {
        // Clears the stored transaction before unbinding the request, so a transaction a failed
        // test left open is not seen by the next one.
        context.getBean(MicroTxXaTxnStoreService.class).clear();
        RequestContextHolder.resetRequestAttributes();
    }

    @Test
    void requiredBeginsOrJoinsAndRollsBackOnARuntimeException() throws Exception {
        // The inner required call joins the outer one, so both record one gtrid and a single
        // commit keeps both rows.
        work.required("outer", () -> work.required("joined", NOTHING));
        assertThat(work.gtrids().get(0)).isEqualTo(work.gtrids().get(1)).isNotEqualTo("none");
        assertThat(coordinator.transactions.get(work.gtrids().get(0)).status).isEqualTo("Committed");
        assertThat(entries()).isEqualTo("joined,outer");

        // The runtime exception rolls back the new transaction, gtrid index 2, and is rethrown;
        // the row 'failed' is not kept.
        assertThatThrownBy(() -> work.required("failed", () -> { throw new IllegalArgumentException("no"); }))
                .isInstanceOf(IllegalArgumentException.class);
        assertThat(coordinator.transactions.get(work.gtrids().get(2)).status).isEqualTo("Rolledback");
        assertThat(entries()).isEqualTo("joined,outer");
    }

    @Test
    void supportsRunsWithOrWithoutATransaction() throws Exception {
        work.supports("alone", NOTHING);
        work.required("outer", () -> work.supports("inside", NOTHING));
        // Alone, supports records "none"; inside required, both calls share the outer gtrid at
        // index 1.
        assertThat(work.gtrids()).containsExactly("none", work.gtrids().get(1), work.gtrids().get(1));
        assertThat(entries()).isEqualTo("inside,outer");
    }

    @Test
    void mandatoryNeverAndNestedRefuse() throws Exception {
        // mandatory refuses with no transaction; inside required it joins, and its row commits.
        assertThatThrownBy(() -> work.mandatory("outside", NOTHING)).isInstanceOf(MicroTxTransactionException.class);
        work.required("outer", () -> work.mandatory("inside", NOTHING));
        // never throws inside a transaction, and that exception also rolls back the surrounding
        // required call, so neither 'never' nor 'inner' stays; nested is refused outright.
        assertThatThrownBy(() -> work.required("never", () -> work.never("inner", NOTHING)))
                .isInstanceOf(MicroTxTransactionException.class);
        assertThatThrownBy(() -> work.nested("nested", NOTHING)).isInstanceOf(MicroTxTransactionException.class);
        assertThat(entries()).isEqualTo("inside,outer");
    }

    @Test
    void requiresNewAndNotSupportedSuspendAndResumeTheOuterTransaction() throws Exception {
        // requiresNew runs in a transaction of its own, notSupported with none, and supports then
        // sees the outer one again, giving outer, inner, none, outer.
        work.required("outer", () -> {
            work.requiresNew("new", NOTHING);
            work.notSupported("unsupported", NOTHING);
            work.supports("resumed", NOTHING);
        });
        String outer = work.gtrids().get(0);
        String inner = work.gtrids().get(1);
        assertThat(inner).isNotEqualTo(outer);
        assertThat(work.gtrids()).containsExactly(outer, inner, "none", outer);
        // The inner begin and commit fall between the outer begin and commit, so the outer
        // transaction stayed open while set aside.
        assertThat(coordinator.events).containsSubsequence("begin " + outer, "begin " + inner, "commit " + inner,
                "commit " + outer);
        assertThat(entries()).isEqualTo("new,outer,resumed");

        MicroTxXaTxnStoreService store = context.getBean(MicroTxXaTxnStoreService.class);
        work.required("again", () -> {
            // Marking the new transaction rollback-only makes its commit fail; the outer one
            // resumes and still commits, so 'again' and 'kept' stay and 'failed' does not.
            assertThatThrownBy(() -> work.requiresNew("failed", () -> store.getUserTransaction().setRollbackOnly()))
                    .isInstanceOf(MicroTxTransactionException.class);
            work.supports("kept", NOTHING);
        });
        // Indices 4, 5 and 6 are again, failed and kept: kept sees the outer gtrid, not the failed
        // inner one.
        assertThat(work.gtrids().get(6)).isEqualTo(work.gtrids().get(4)).isNotEqualTo(work.gtrids().get(5));
        assertThat(coordinator.transactions.get(work.gtrids().get(4)).status).isEqualTo("Committed");
        assertThat(entries()).isEqualTo("again,kept,new,outer,resumed");
    }

    @Test
    void userTransactionTimeoutStatusSuspendResumeAndRollbackOnly() throws Exception {
        MicroTxUserTransactionService transaction = context.getBean(MicroTxUserTransactionService.class);
        MicroTxXaTxnStoreService store = context.getBean(MicroTxXaTxnStoreService.class);
        // A timeout set before begin is sent with the begin, as the coordinator's recorded 77
        // shows.
        transaction.setTransactionTimeout(77);
        transaction.begin();
        String gtrid = transaction.getTransactionID();
        assertThat(coordinator.transactions.get(gtrid).timeout).isEqualTo(77);
        assertThat(transaction.getStatus()).isEqualTo(Status.STATUS_ACTIVE);
        // Writes through the enlisted connection bean, so the later rollback has a row to undo.
        context.getBean("microTxSqlConnection", Connection.class).createStatement()
                .execute("INSERT INTO ENTRIES (NAME) VALUES ('marked')");

        // While suspended, the store holds no user transaction and the connection bean compares
        // equal to null; resume puts the transaction back.
        transaction.suspend();
        assertThat(store.getUserTransaction()).isNull();
        assertThat(context.getBean("microTxSqlConnection").equals(null)).isTrue();
        transaction.resume();
        assertThat(store.getUserTransaction()).isNotNull();

        transaction.setRollbackOnly();
        assertThat(transaction.getStatus()).isEqualTo(Status.STATUS_MARKED_ROLLBACK);
        // Commit of a rollback-only transaction throws RollbackException, rolls back at the
        // coordinator and leaves no row and no prepared branch.
        assertThatThrownBy(transaction::commit).isInstanceOf(RollbackException.class);
        assertThat(coordinator.transactions.get(gtrid).status).isEqualTo("Rolledback");
        assertThat(entries()).isEmpty();
        assertThat(preparedBranches()).isEqualTo("0");
    }

    @Test
    void builderMakesATransactionForOneBegunElsewhere() throws Exception {
        // The transaction is begun at the coordinator and the deposit joins it through
        // linkTo(url), before any local transaction object exists.
        String url = beginAtCoordinator(http);
        http.postForEntity("/deposit?account=B&amount=5", linkTo(url), String.class);

        // Builder wraps the existing transaction by its URL and stores it, so this commit ends the
        // deposit branch: 1000 + 5 gives 1005.00.
        MicroTxUserTransactionService transaction = new MicroTxUserTransactionService.Builder(url, url).build();
        assertThat(context.getBean(MicroTxXaTxnStoreService.class).getUserTransaction()).isSameAs(transaction);
        assertThat(transaction.getStatus()).isEqualTo(Status.STATUS_ACTIVE);
        transaction.commit();
        assertThat(transaction.getStatus()).isEqualTo(Status.STATUS_COMMITTED);
        assertThat(query("SELECT balance FROM accounts WHERE account_id = 'B'")).isEqualTo("1005.00");
    }

    private static String entries() throws Exception {
        // coalesce returns '' rather than null on an empty table, and ordering by name keeps the
        // string independent of insert order.
        return query("SELECT coalesce(string_agg(NAME, ',' ORDER BY NAME), '') FROM ENTRIES");
    }
}
