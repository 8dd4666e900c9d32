/*
 * Exercises promotable transactions with xa-promotable-active set. Work that enlists nothing, or
 * only a local connection or entity manager, ends without any coordinator call. The first outgoing
 * call, or a PostgreSQL resource of an initiator that takes part itself, starts a global
 * transaction. The first setUp builds, once for the class, the called service on CALLEE_PORT,
 * which shares the coordinator and database, and registers the local and notes resources;
 * stopCallee closes them after all tests. Each test runs in a request bound by setUp and unbound
 * by endRequest; loops call both to get a fresh request per case. Coordinator calls are detected
 * by comparing the count of recorded events before and after.
 */
package com.oracle.microtx.xa;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.oracle.microtx.StandInSupport;
import com.oracle.microtx.common.MicroTxConfig;
import com.oracle.microtx.springboot.bean.factory.MicroTxEntityManagerBeanFactory;
import com.oracle.microtx.springboot.MicroTxConfigProperties;
import com.oracle.microtx.springboot.bean.factory.MicroTxSqlConnectionBeanFactory;
import com.oracle.microtx.springboot.interceptor.MicroTxXaServerInterceptor;
import com.oracle.microtx.store.MicroTxXaTxnStoreService;
import com.oracle.microtx.xa.rm.MicroTxUserTransactionService;

import example.TransferApplication;

import jakarta.persistence.EntityManager;
import jakarta.persistence.EntityManagerFactory;

import java.sql.Connection;

import oracle.tmm.jta.common.DataSourceInfo;
import oracle.tmm.jta.common.TrmXAResourceType;
import oracle.tmm.jta.exceptions.TrmEnlistmentException;

import org.hibernate.cfg.Configuration;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.postgresql.xa.PGXADataSource;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

import sample.DemarcatedWork;
import sample.Note;
import sample.NoteWork;
import standin.ThreadLocalXAConnectionProvider;

/**
 * Promotable transactions and the entity manager, in a service with xa-promotable-active. Besides
 * its PostgreSQL resource, it registers "rm-local", an XA data source and entity manager factory of
 * the default type (TrmXAResourceType.Oracle) under the names "" and "local", for the local
 * transactions of an initiator that takes part itself, and "rm-notes", a PostgreSQL data source and
 * entity manager factory under the name "notes", whose entity manager works on the branch through
 * ThreadLocalXAConnectionProvider. A second service, which also writes notes, is called.
 */
@SpringBootTest(classes = {TransferApplication.class, DemarcatedWork.class},
        webEnvironment = SpringBootTest.WebEnvironment.DEFINED_PORT)
class PromotableTest extends StandInSupport {
    // This service's port, fixed by DEFINED_PORT; the called service gets CALLEE_PORT.
    static final int PORT = freePort();
    static final int CALLEE_PORT = freePort();
    // Static, so the called service and both factories are built once, by the first setUp, and
    // shared by every test until stopCallee.
    static ConfigurableApplicationContext callee;
    static EntityManagerFactory entityManagerFactory;
    static EntityManagerFactory notesFactory;

    @DynamicPropertySource
    static void properties(DynamicPropertyRegistry registry) {
        serviceProperties(registry, PORT, "rm-promotable");
        // The tests rely on this mode, for example on begin adding no coordinator event until an
        // outgoing call.
        registry.add("spring.microtx.xa-promotable-active", () -> true);
    }

    @Autowired
    ApplicationContext context;

    @Autowired
    DemarcatedWork work;

    @Autowired
    TestRestTemplate http;

    // Fetched again in each setUp, within the new request.
    MicroTxUserTransactionService transaction;

    @BeforeEach
    void setUp() throws Exception {
        // callee doubles as the once-only guard for all the static setup below.
        if (callee == null) {
            // The called service has its own resource manager id, rm-callee, but the same
            // coordinator and database, so its branch ends with this service's transaction.
            callee = new SpringApplicationBuilder(TransferApplication.class, NoteWork.class).properties("server.port=" + CALLEE_PORT,
                    "spring.microtx.xa-resource-manager-id=rm-callee",
                    "spring.microtx.coordinator-url=http://localhost:" + coordinator.port() + "/api/v1",
                    "spring.microtx.participant-url=http://localhost:" + CALLEE_PORT,
                    "example.db-url=" + DB_URL, "example.db-user=" + DB_USER, "example.db-password=" + DB_PASSWORD).run();
            PGXADataSource dataSource = new PGXADataSource();
            dataSource.setUrl(DB_URL);
            dataSource.setUser(DB_USER);
            dataSource.setPassword(DB_PASSWORD);
            // Registers the XA data source for rm-local with the default resource type; the entity
            // manager factory below binds to the same id.
            MicroTxConfig.initXaDataSource(dataSource, "rm-local");
            // A plain Hibernate factory with its own connection settings; hbm2ddl update creates
            // or updates the table for Note.
            entityManagerFactory = new Configuration().addAnnotatedClass(Note.class)
                    .setProperty("hibernate.connection.url", DB_URL).setProperty("hibernate.connection.username", DB_USER)
                    .setProperty("hibernate.connection.password", DB_PASSWORD)
                    .setProperty("hibernate.hbm2ddl.auto", "update").buildSessionFactory();
            MicroTxConfig.initEntityManagerFactory(entityManagerFactory, "local", "rm-local");
            // rm-notes reuses the same PGXADataSource under the data source name notes.
            DataSourceInfo notes = new DataSourceInfo("rm-notes");
            notes.setDataSourceName("notes");
            MicroTxConfig.initXaDataSource(dataSource, notes);
            Configuration configuration = new Configuration().addAnnotatedClass(Note.class);
            // The notes entity manager takes its connections from ThreadLocalXAConnectionProvider,
            // so its writes go onto the XA branch rather than onto a connection of its own.
            configuration.getProperties().put("hibernate.connection.provider_class",
                    new ThreadLocalXAConnectionProvider("rm-notes", dataSource));
            notesFactory = configuration.buildSessionFactory();
            // Given the PostgreSQL type explicitly, unlike the local factory, which keeps the
            // default.
            MicroTxConfig.initEntityManagerFactory(notesFactory, "notes", "rm-notes", TrmXAResourceType.PostgreSQL);
        }
        // NOTES is emptied too, since the entity manager tests compare its rows.
        execute("CREATE TABLE IF NOT EXISTS ENTRIES (NAME VARCHAR(64) PRIMARY KEY); DELETE FROM ENTRIES; DELETE FROM NOTES;"
                + "UPDATE accounts SET balance = 1000");
        RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(new MockHttpServletRequest()));
        transaction = context.getBean(MicroTxUserTransactionService.class);
    }

    @AfterEach
    void endRequest() {
        // Clears the store so a promotable transaction that ended on this thread does not carry
        // into the next request.
        context.getBean(MicroTxXaTxnStoreService.class).clear();
        RequestContextHolder.resetRequestAttributes();
    }

    /**
     * Rolls the transaction back when no row is expected to stay, else commits it.
     */
    private void end(String expected) throws Exception {
        // A null expectation means rollback, matching the null that string_agg returns for an
        // empty table.
        if (expected == null) {
            transaction.rollback();
        } else {
            transaction.commit();
        }
    }

    @AfterAll
    static void stopCallee() {
        // Closes the called service and both factories that setUp built once.
        callee.close();
        entityManagerFactory.close();
        notesFactory.close();
    }

    @Test
    void withNothingEnlistedADemarcatedMethodCommitsOrRollsBackWithNoCoordinatorCall() {
        // Events recorded so far; an unchanged count afterwards shows that neither the commit nor
        // the rollback reached the coordinator.
        int events = coordinator.events.size();
        work.required("alone", () -> { });
        assertThatThrownBy(() -> work.required("failed", () -> { throw new IllegalArgumentException("no"); }))
                .isInstanceOf(IllegalArgumentException.class);
        assertThat(coordinator.events).hasSize(events);
    }

    @Test
    void aPostgreSQLResourceOfAnInitiatorTakingPartStartsTheGlobalTransaction() throws Exception {
        // The same steps run twice, first rolling back (null) and then committing ("global"), each
        // with a fresh request.
        for (String expected : new String[] {null, "global"}) {
            endRequest();
            setUp();
            // begin(true) marks this service as an initiator that takes part itself; the insert
            // through the PostgreSQL connection then starts the global transaction, so its gtrid
            // has a coordinator record.
            transaction.begin(true);
            context.getBean("microTxSqlConnection", Connection.class).createStatement()
                    .execute("INSERT INTO ENTRIES (NAME) VALUES ('global')");
            String gtrid = transaction.getTransactionID();
            end(expected);
            assertThat(coordinator.transactions.get(gtrid).status).isEqualTo(expected == null ? "Rolledback" : "Committed");
            assertThat(query("SELECT string_agg(NAME, ',') FROM ENTRIES")).isEqualTo(expected);
        }
    }

    @Test
    void theEntityManagerWorksOnTheBranchesOfTheInitiatorAndOfAParticipant() throws Exception {
        for (String expected : new String[] {null, "initiator,participant"}) {
            endRequest();
            setUp();
            transaction.begin(true);
            // The notes entity manager writes on the initiator's branch and the outgoing call adds
            // the called service's branch, so a rollback leaves no note and a commit leaves both.
            EntityManager entityManager = context.getBean(MicroTxEntityManagerBeanFactory.class).getEntityManagerByName("notes");
            entityManager.persist(new Note("initiator"));
            // flush sends the insert now, while the branch is open, rather than at the end of the
            // transaction.
            entityManager.flush();
            context.getBean("MicroTxXaRestTemplate", RestTemplate.class)
                    .postForEntity("http://localhost:" + CALLEE_PORT + "/note?name=participant", null, String.class);
            end(expected);
            assertThat(query("SELECT string_agg(NAME, ',' ORDER BY NAME) FROM NOTES")).isEqualTo(expected);
        }
        // No branch stays prepared after either pass.
        assertThat(preparedBranches()).isEqualTo("0");
    }

    @Test
    void withoutAnOutgoingCallTheLocalConnectionCommitsWithNoCoordinatorCall() throws Exception {
        int events = coordinator.events.size();
        transaction.begin(true);
        // The local connection takes part only locally; with no outgoing call the commit stays
        // local and the event count is unchanged.
        Connection local = context.getBean(MicroTxSqlConnectionBeanFactory.class).getConnection("local");
        local.createStatement().execute("INSERT INTO ENTRIES (NAME) VALUES ('local')");
        transaction.commit();
        assertThat(coordinator.events).hasSize(events);
        assertThat(query("SELECT string_agg(NAME, ',') FROM ENTRIES")).isEqualTo("local");
    }

    @Test
    void theLocalEntityManagerCommitsOrIsUndoneWithNoCoordinatorCall() throws Exception {
        int events = coordinator.events.size();
        transaction.begin(true);
        // The default entity manager bean works locally; its flushed note is undone by the
        // rollback with no coordinator call.
        EntityManager undone = context.getBean("microTxEntityManager", EntityManager.class);
        undone.persist(new Note("undone"));
        undone.flush();
        transaction.rollback();
        assertThat(query("SELECT count(*) FROM NOTES")).isEqualTo("0");
        endRequest();
        setUp();
        transaction.begin(true);
        // No flush before commit: the commit itself writes the kept note.
        context.getBean("microTxEntityManager", EntityManager.class).persist(new Note("kept"));
        transaction.commit();
        assertThat(coordinator.events).hasSize(events);
        assertThat(query("SELECT string_agg(NAME, ',') FROM NOTES")).isEqualTo("kept");
    }

    @Test
    void aThreadThatRanAPromotableTransactionTakesPartInAnotherOnceTheStoreIsCleared() throws Exception {
        // A promotable transaction first runs and ends on this thread; after the store is cleared,
        // the thread joins a transaction begun at the coordinator.
        work.required("alone", () -> { });
        endRequest();
        String url = beginAtCoordinator(http);
        MockHttpServletRequest incoming = new MockHttpServletRequest();
        incoming.addHeader("Link", "<" + url + ">; rel=https://otmm.oracle.com/xa-transaction/internal");
        RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(incoming));
        // preHandle reads the Link header as for a real incoming call, so the outgoing deposit
        // carries that transaction to the called service.
        context.getBean(MicroTxXaServerInterceptor.class).preHandle(incoming, new MockHttpServletResponse(), null);
        context.getBean("MicroTxXaRestTemplate", RestTemplate.class)
                .postForEntity("http://localhost:" + CALLEE_PORT + "/deposit?account=B&amount=5", null, String.class);
        // Ends the transaction at the coordinator with a PUT to its URL; B then reads 1000 + 5 =
        // 1005.00.
        http.put(url, null);
        assertThat(query("SELECT balance FROM accounts WHERE account_id = 'B'")).isEqualTo("1005.00");
    }

    @Test
    void aFailedStartOfThePromotedTransactionStopsTheOutgoingCall() throws Exception {
        MicroTxConfigProperties properties = context.getBean(MicroTxConfigProperties.class);
        String coordinatorUrl = properties.getCoordinatorUrl();
        // Points the coordinator URL at a free port where nothing listens, so starting the
        // promoted transaction fails.
        properties.setCoordinatorUrl("http://localhost:" + freePort() + "/api/v1");
        try {
            transaction.begin();
            // The failed start surfaces as TrmEnlistmentException from the outgoing call.
            assertThatThrownBy(() -> context.getBean("MicroTxXaRestTemplate", RestTemplate.class)
                    .postForEntity("http://localhost:" + CALLEE_PORT + "/deposit?account=B&amount=5", null, String.class))
                    .isInstanceOf(TrmEnlistmentException.class);
        } finally {
            // Restored in finally because the properties bean is shared by the whole context.
            properties.setCoordinatorUrl(coordinatorUrl);
        }
    }

    @Test
    void theFirstOutgoingCallStartsTheGlobalTransactionThatCommitsBothServices() throws Exception {
        int events = coordinator.events.size();
        transaction.begin();
        // begin alone makes no coordinator call; the next event recorded is the begin that the
        // outgoing call causes.
        assertThat(coordinator.events).hasSize(events);
        context.getBean("MicroTxXaRestTemplate", RestTemplate.class)
                .postForEntity("http://localhost:" + CALLEE_PORT + "/deposit?account=B&amount=5", null, String.class);
        String gtrid = transaction.getTransactionID();
        assertThat(coordinator.events.get(events)).isEqualTo("begin " + gtrid);
        context.getBean("microTxSqlConnection", Connection.class).createStatement()
                .execute("UPDATE accounts SET balance = balance - 5 WHERE account_id = 'A'");
        EntityManager enlisted = context.getBean("microTxEntityManager", EntityManager.class);
        // After promotion, the entity manager bean also reports an active transaction.
        assertThat(enlisted.getTransaction().isActive()).isTrue();
        transaction.commit();
        assertThat(coordinator.transactions.get(gtrid).status).isEqualTo("Committed");
        // A ends at 1000 - 5 = 995.00 and B at 1000 + 5 = 1005.00, through one commit.
        assertThat(query("SELECT string_agg(balance::text, ',' ORDER BY account_id) FROM accounts WHERE account_id IN ('A', 'B')"))
                .isEqualTo("995.00,1005.00");
    }
}
