/*
 * Stand-in for a type of the maker's connection pool, only so that the library compiles: the code
 * tests for it to find PostgreSQL behind a pool. The pool itself is not emulated.
 */
package oracle.ucp.jdbc;

import javax.sql.XADataSource;

/**
 * A pooled XA data source that makes its connections with a named factory class.
 */
public abstract class PoolXADataSourceImpl implements XADataSource {

    public abstract String getConnectionFactoryClassName();
}
