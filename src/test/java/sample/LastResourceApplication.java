/*
 * Runs a web service that joins a distributed transaction as its non-XA last resource. The
 * constructor runs the schema script and then registers the PostgreSQL data source. /deposit
 * either updates an account row through the lazily resolved connection or, in user-resource mode,
 * does no SQL. In that mode the work is left to the NonXAResource bean, which logs its begin,
 * commit and rollback calls into calls and keeps commit records for recover. /deposit-quietly
 * repeats the deposit and answers with no body.
 */
package sample;

import com.oracle.microtx.common.MicroTxConfig;
import com.oracle.microtx.common.MicroTxNonXAConfig;
import com.oracle.microtx.springboot.MicroTxClientMain;
import com.oracle.microtx.springboot.nonXA.MicroTxNonXAResourceManager;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.transaction.xa.Xid;

import oracle.tmm.jta.common.DataSourceInfo;
import oracle.tmm.jta.common.TrmXid;
import oracle.tmm.jta.nonxa.NonXAResource;

import org.postgresql.ds.PGSimpleDataSource;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Import;
import org.springframework.context.annotation.Lazy;
import org.springframework.core.io.ClassPathResource;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

/**
 * A service that takes part as the last resource (LLR or LRC, by its spring.microtx settings)
 * with a plain PostgreSQL data source, or with its own NonXAResource when sample.user-resource is
 * set. /deposit writes through microTxNonXASqlConnection, or leaves the work to the user resource.
 */
@SpringBootApplication
@Import(MicroTxClientMain.class)
@RestController
public class LastResourceApplication {

    /**
     * What the user resource was asked, as "begin|commit|rollback xid".
     */
    public static final List<String> calls = new CopyOnWriteArrayList<>();

    /**
     * Lazy injects a proxy that resolves the bean on first use, not at startup, which is before
     * the constructor has registered the data source.
     */
    @Autowired
    @Qualifier("microTxNonXASqlConnection")
    @Lazy
    Connection connection;

    /**
     * Takes the resource manager first, so that its flags are seeded from the settings before the
     * data source is registered.
     */
    public LastResourceApplication(MicroTxNonXAResourceManager resourceManager,
                                   @Value("${example.db-url}") String dbUrl, @Value("${example.db-user}") String dbUser,
                                   @Value("${example.db-password}") String dbPassword,
                                   @Value("${sample.register-with-info:false}") boolean registerWithInfo) throws Exception {
        PGSimpleDataSource dataSource = new PGSimpleDataSource();
        dataSource.setUrl(dbUrl);
        dataSource.setUser(dbUser);
        dataSource.setPassword(dbPassword);
        // The setup connection comes straight from the plain data source, outside any transaction,
        // and is closed before registration; the whole script is passed to execute as one string.
        try (Connection setup = dataSource.getConnection(); Statement statement = setup.createStatement()) {
            statement.execute(new ClassPathResource("llr-commit-record.sql").getContentAsString(StandardCharsets.UTF_8));
        }
        // With sample.register-with-info set, the source is registered under
        // MicroTxConfig.resourceManagerId with the LRC flag set explicitly; otherwise the
        // registration without an info object is used.
        if (registerWithInfo) {
            DataSourceInfo info = new DataSourceInfo(MicroTxConfig.resourceManagerId);
            info.setLRCSupport();
            MicroTxNonXAConfig.initNonXaDataSource(dataSource, info);
        } else {
            MicroTxNonXAConfig.initNonXaDataSource(dataSource);
        }
    }

    /**
     * Created only when the sample.user-resource property is set to something other than false;
     * deposit reads the same property to choose its branch.
     */
    @Bean
    @Qualifier("NonXA")
    @ConditionalOnProperty("sample.user-resource")
    NonXAResource userResource() {
        // Held only in memory, so recover returns just the records committed since this bean was
        // created, as the same list object each time.
        List<byte[]> commitRecords = new CopyOnWriteArrayList<>();
        return new NonXAResource() {
            // Each callback casts the xid to TrmXid to get its context string, so any other Xid
            // type would fail with ClassCastException.
            public void begin(Xid xid) { calls.add("begin " + ((TrmXid) xid).contextString()); }
            public void commit(Xid xid, byte[] commitRecord) {
                calls.add("commit " + ((TrmXid) xid).contextString());
                commitRecords.add(commitRecord);
            }
            public void rollback(Xid xid) { calls.add("rollback " + ((TrmXid) xid).contextString()); }
            public List<byte[]> recover() { return commitRecords; }
        };
    }

    @Value("${sample.user-resource:false}")
    boolean userResource;

    @PostMapping("/deposit")
    public String deposit(@RequestParam String account, @RequestParam BigDecimal amount) throws SQLException {
        if (userResource) {
            // Only account B is accepted; any other name throws, so the request fails without
            // touching the database.
            if (!account.equals("B")) {
                throw new IllegalArgumentException("No account " + account);
            }
            return "noted";
        }
        try (PreparedStatement statement = connection.prepareStatement(
                "UPDATE accounts SET balance = balance + ? WHERE account_id = ?")) {
            statement.setBigDecimal(1, amount);
            statement.setString(2, account);
            // Exactly one row must change; 0 means there is no such account_id, and the exception
            // then propagates out of the request.
            if (statement.executeUpdate() != 1) {
                throw new IllegalArgumentException("No account " + account);
            }
        }
        return "deposited";
    }

    /**
     * The same deposit, answered with no body.
     */
    @PostMapping("/deposit-quietly")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void depositQuietly(@RequestParam String account, @RequestParam BigDecimal amount) throws SQLException {
        // Answers 204 on success; a failed deposit throws just as it does through /deposit.
        deposit(account, amount);
    }
}
