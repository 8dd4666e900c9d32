/*
 * Stand-in for the JPA provider's connector that the library expects (MicroTxResourceManagerClient
 * takes the XA connection a connector put on the thread), written for this project as a Hibernate
 * ConnectionProvider. It is not the maker's code.
 */
package standin;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.XAConnection;
import javax.sql.XADataSource;

import oracle.tmm.jta.common.ThreadLocalXAConnection;

import org.hibernate.engine.jdbc.connections.spi.ConnectionProvider;
import org.hibernate.service.UnknownUnwrapTypeException;

/**
 * Hands Hibernate the connection of the XA connection that this thread holds for the resource
 * manager, so that an entity manager works on the branch the library started there. Where the
 * thread holds none yet, it opens one from the XA data source and puts it on the thread for the
 * library to find. Set it as the factory's "hibernate.connection.provider_class".
 */
public class ThreadLocalXAConnectionProvider implements ConnectionProvider {
    private final String rmid;
    private final XADataSource xaDataSource;

    public ThreadLocalXAConnectionProvider(String rmid, XADataSource xaDataSource) {
        this.rmid = rmid;
        this.xaDataSource = xaDataSource;
    }

    @Override
    public Connection getConnection() throws SQLException {
        XAConnection xaConnection = ThreadLocalXAConnection.get(rmid);
        if (xaConnection == null) {
            xaConnection = xaDataSource.getXAConnection();
            ThreadLocalXAConnection.set(rmid, xaConnection);
        }
        return xaConnection.getConnection();
    }

    /**
     * Closes the logical connection only: the XA connection stays with its branch.
     */
    @Override
    public void closeConnection(Connection connection) throws SQLException {
        connection.close();
    }

    @Override
    public boolean supportsAggressiveRelease() {
        return false;
    }

    @Override
    public boolean isUnwrappableAs(Class<?> unwrapType) {
        return false;
    }

    @Override
    public <T> T unwrap(Class<T> unwrapType) {
        throw new UnknownUnwrapTypeException(unwrapType);
    }
}
