/*
 * Stand-in for the coordinator client library (oracle.tmm), written for this project from the
 * callers in src/main/java. It is not the maker's code.
 */
package oracle.tmm.jta.nonxa.internal;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Set;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Deletes expired rows of LLR_COMMIT_RECORD. The gtrids come quoted ('gtrid'); the quotes are
 * taken off and each gtrid is bound as a parameter.
 */
public class AsyncLLRCommitRecordDeletion implements Runnable {
    private static final Logger logger = LoggerFactory.getLogger(AsyncLLRCommitRecordDeletion.class);
    private final DataSource dataSource;
    private final Set<String> quotedGtrids;

    public AsyncLLRCommitRecordDeletion(DataSource dataSource, Set<String> quotedGtrids) {
        this.dataSource = dataSource;
        this.quotedGtrids = quotedGtrids;
    }

    @Override
    public void run() {
        try (Connection connection = dataSource.getConnection();
             PreparedStatement statement = connection.prepareStatement("DELETE FROM LLR_COMMIT_RECORD WHERE GTRID = ?")) {
            for (String quoted : quotedGtrids) {
                statement.setString(1, quoted.replaceAll("^'|'$", ""));
                statement.addBatch();
            }
            statement.executeBatch();
            if (!connection.getAutoCommit()) {
                connection.commit();
            }
        } catch (SQLException e) {
            logger.error("Deleting expired LLR commit records failed: {}", e.getMessage());
        }
    }
}
