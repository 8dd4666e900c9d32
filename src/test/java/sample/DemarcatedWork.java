/*
 * Records which global transaction each demarcated call ran in and writes the call's name into
 * ENTRIES when a connection is available. Each public method differs only in its Transactional
 * propagation and hands off to work. work notes the gtrid, inserts the row and then runs the
 * caller's inner Runnable, so an outer call's entry always comes before the entries of the calls
 * it makes.
 */
package sample;

import com.oracle.microtx.store.MicroTxXaTxnStoreService;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * Work demarcated with each propagation: each method inserts its name into ENTRIES through
 * microTxSqlConnection when it runs in a transaction, notes the gtrid it ran in ("none" outside
 * one), then runs the inner work.
 */
@Service
public class DemarcatedWork {
    /**
     * Every method names this transaction manager bean, so propagation is the only setting that
     * varies between them.
     */
    private static final String MANAGER = "microTxTransactionManager";

    /**
     * Shared by every call; the copy-on-write list lets calls on any thread add entries while a
     * test reads it.
     */
    private final List<String> gtrids = new CopyOnWriteArrayList<>();

    /**
     * The gtrids the methods ran in, in call order.
     */
    public List<String> gtrids() {
        // Returns the live list, not a copy, so later calls show up in it.
        return gtrids;
    }

    @Autowired
    @Qualifier("microTxSqlConnection")
    ObjectProvider<Connection> connection;

    @Autowired
    MicroTxXaTxnStoreService store;

    @Transactional(transactionManager = MANAGER, propagation = Propagation.REQUIRED)
    public void required(String name, Runnable inner) {
        work(name, inner);
    }

    @Transactional(transactionManager = MANAGER, propagation = Propagation.SUPPORTS)
    public void supports(String name, Runnable inner) {
        work(name, inner);
    }

    @Transactional(transactionManager = MANAGER, propagation = Propagation.MANDATORY)
    public void mandatory(String name, Runnable inner) {
        work(name, inner);
    }

    @Transactional(transactionManager = MANAGER, propagation = Propagation.REQUIRES_NEW)
    public void requiresNew(String name, Runnable inner) {
        work(name, inner);
    }

    @Transactional(transactionManager = MANAGER, propagation = Propagation.NOT_SUPPORTED)
    public void notSupported(String name, Runnable inner) {
        work(name, inner);
    }

    @Transactional(transactionManager = MANAGER, propagation = Propagation.NEVER)
    public void never(String name, Runnable inner) {
        work(name, inner);
    }

    @Transactional(transactionManager = MANAGER, propagation = Propagation.NESTED)
    public void nested(String name, Runnable inner) {
        work(name, inner);
    }

    private void work(String name, Runnable inner) {
        // getIfAvailable yields null when no connection bean can be obtained, and the code takes
        // that null to mean it is running outside a transaction.
        Connection current = connection.getIfAvailable();
        String gtrid = store.getGlobalTransactionId();
        // Noted before the insert and the inner work run, so the entry stays even if either of
        // them throws.
        gtrids.add(current == null ? "none" : gtrid);
        if (current != null) {
            try (PreparedStatement statement = current.prepareStatement("INSERT INTO ENTRIES (NAME) VALUES (?)")) {
                statement.setString(1, name);
                statement.executeUpdate();
            } catch (SQLException e) {
                // Wrapped unchecked so it can escape these void methods; a runtime exception also
                // makes Spring roll the transaction back by default.
                throw new IllegalStateException(e);
            }
        }
        inner.run();
    }
}
