/*
 * Runs a REST service that moves an amount between two rows of the accounts table inside one
 * distributed XA transaction. The constructor registers a PostgreSQL XA data source under the
 * configured resource manager id and runs accounts.sql. /transfer runs under the MicroTx
 * transaction manager: it subtracts from the source account, then posts to /deposit over
 * RestTemplate or WebClient, where the destination is credited. Both endpoints share addToBalance,
 * which writes through the lazily resolved microTxSqlConnection and throws when no row matches.
 */
package example;

import com.oracle.microtx.common.MicroTxConfig;
import com.oracle.microtx.springboot.MicroTxClientMain;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

import javax.sql.XAConnection;

import oracle.tmm.jta.common.DataSourceInfo;

import org.postgresql.xa.PGXADataSource;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Import;
import org.springframework.context.annotation.Lazy;
import org.springframework.core.io.ClassPathResource;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.reactive.function.client.WebClient;

/**
 * Moves money between two accounts in one global transaction: /transfer withdraws here and calls
 * /deposit, which writes in the transaction it joined. Both write through microTxSqlConnection.
 */
@SpringBootApplication
@Import(MicroTxClientMain.class)
@RestController
public class TransferApplication {

    /**
     * Lazy injects a proxy, so the connection bean is resolved when a method is called rather than
     * when this controller is built.
     */
    @Autowired
    @Qualifier("microTxSqlConnection")
    @Lazy
    Connection connection;

    @Autowired
    @Qualifier("MicroTxXaRestTemplate")
    RestTemplate restTemplate;

    /**
     * The builder is kept rather than a client, and a new client is built at each webclient
     * transfer.
     */
    @Autowired
    @Qualifier("MicroTxXaWebClientBuilder")
    WebClient.Builder webClientBuilder;

    /**
     * Where /deposit is called: this service unless another one is named.
     */
    @Value("${example.deposit-url:http://localhost:${server.port:8080}}")
    String depositUrl;

    /**
     * URL, user and password fall back to a local xatest database, but the rmid has no default, so
     * startup fails when spring.microtx.xa-resource-manager-id is unset.
     */
    public TransferApplication(@Value("${example.db-url:jdbc:postgresql://localhost:5432/xatest}") String dbUrl,
                               @Value("${example.db-user:xatest}") String dbUser,
                               @Value("${example.db-password:xatest}") String dbPassword,
                               @Value("${spring.microtx.xa-resource-manager-id}") String rmid) throws Exception {
        PGXADataSource dataSource = new PGXADataSource();
        dataSource.setUrl(dbUrl);
        dataSource.setUser(dbUser);
        dataSource.setPassword(dbPassword);
        MicroTxConfig.initXaDataSource(dataSource, new DataSourceInfo(rmid));
        // The whole script goes in one execute call and runs at every startup, so accounts.sql
        // must tolerate tables that already exist.
        String schema = new ClassPathResource("accounts.sql").getContentAsString(StandardCharsets.UTF_8);
        XAConnection xaConnection = dataSource.getXAConnection();
        try (Statement statement = xaConnection.getConnection().createStatement()) {
            statement.execute(schema);
        } finally {
            // Closing in finally releases the physical connection even when the script fails,
            // while the failure still aborts construction.
            xaConnection.close();
        }
    }

    public static void main(String[] args) {
        SpringApplication.run(TransferApplication.class, args);
    }

    /**
     * @param via "rest" for MicroTxXaRestTemplate, "webclient" for MicroTxXaWebClientBuilder
     */
    @PostMapping("/transfer")
    @Transactional(transactionManager = "microTxTransactionManager")
    public String transfer(@RequestParam String from, @RequestParam String to, @RequestParam BigDecimal amount,
                           @RequestParam(defaultValue = "rest") String via) throws SQLException {
        // The withdrawal comes first, so an unknown from account throws before any deposit call is
        // made.
        addToBalance(from, amount.negate());
        // For to=B and amount=10 this gives depositUrl followed by /deposit?account=B&amount=10.
        String url = depositUrl + "/deposit?account=" + to + "&amount=" + amount;
        // Any via other than exactly webclient, including unknown values, takes the RestTemplate
        // path.
        if (via.equals("webclient")) {
            // block() waits for the answer, and retrieve() turns a 4xx or 5xx status into an
            // exception that fails the transfer.
            webClientBuilder.build().post().uri(url).retrieve().toBodilessEntity().block();
        } else {
            restTemplate.postForEntity(url, null, String.class);
        }
        return "transferred " + amount + " from " + from + " to " + to;
    }

    /**
     * Not annotated Transactional, so it begins no transaction itself; the amount is added as
     * given, so a negative amount withdraws.
     */
    @PostMapping("/deposit")
    public String deposit(@RequestParam String account, @RequestParam BigDecimal amount) throws SQLException {
        addToBalance(account, amount);
        return "deposited " + amount + " to " + account;
    }

    /**
     * Exactly one row must be updated, so a missing account throws IllegalArgumentException, and
     * so would an account_id matching several rows.
     */
    private void addToBalance(String account, BigDecimal amount) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement(
                "UPDATE accounts SET balance = balance + ? WHERE account_id = ?")) {
            statement.setBigDecimal(1, amount);
            statement.setString(2, account);
            if (statement.executeUpdate() != 1) {
                throw new IllegalArgumentException("No account " + account);
            }
        }
    }
}
