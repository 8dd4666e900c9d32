/*
 * Checks that MicroTxConfig.initXaDataSource registers data sources in TrmXAResourceManager under
 * the rmid of their DataSourceInfo, with a detected resource type and a data source name mapping.
 * Three registrations are made: a plain PostgreSQL XA data source with a name, a pool whose
 * factory class is the PostgreSQL one, and a pool with another factory and a null database type.
 */
package com.oracle.microtx.common;

import static org.assertj.core.api.Assertions.assertThat;

import java.io.PrintWriter;
import java.util.logging.Logger;

import javax.sql.XAConnection;

import oracle.tmm.jta.common.DataSourceInfo;
import oracle.tmm.jta.common.TrmXAResourceManager;
import oracle.tmm.jta.common.TrmXAResourceType;
import oracle.ucp.jdbc.PoolXADataSourceImpl;

import org.junit.jupiter.api.Test;
import org.postgresql.xa.PGXADataSource;

/**
 * Resources registered under an rmid and data source name, with PostgreSQL detected.
 */
class MicroTxConfigTest {

    /**
     * Lookups are static calls, so each case uses its own rmid and cannot read another's entry.
     */
    @Test
    void xaDataSourceTypeIsDetectedAndLookedUpByRmidAndName() {
        DataSourceInfo pg = new DataSourceInfo("rm-pg");
        pg.setDataSourceName("orders");
        MicroTxConfig.initXaDataSource(new PGXADataSource(), pg);
        assertThat(TrmXAResourceManager.getXaTrmResource("rm-pg").trmXAResourceType).isEqualTo(TrmXAResourceType.PostgreSQL);
        assertThat(TrmXAResourceManager.getDsToRmidMapWithDefault("orders")).isEqualTo("rm-pg");

        // The pool class is the same in both pool cases, so the type must come from the factory
        // class name each one reports.
        MicroTxConfig.initXaDataSource(pool("org.postgresql.xa.PGXADataSource"), new DataSourceInfo("rm-pool-pg"));
        assertThat(TrmXAResourceManager.getXaTrmResource("rm-pool-pg").trmXAResourceType).isEqualTo(TrmXAResourceType.PostgreSQL);

        DataSourceInfo other = new DataSourceInfo("rm-other");
        other.setDatabaseType(null);
        // A non-PostgreSQL factory with no database type set ends up as TrmXAResourceType.Oracle.
        MicroTxConfig.initXaDataSource(pool("some.other.XADataSource"), other);
        assertThat(TrmXAResourceManager.getXaTrmResource("rm-other").trmXAResourceType).isEqualTo(TrmXAResourceType.Oracle);
        // A data source name that was never registered maps to null, not to a default rmid.
        assertThat(TrmXAResourceManager.getDsToRmidMapWithDefault("unknown")).isNull();
    }

    /**
     * Only the factory class name is real; every other method returns null or zero or does
     * nothing, so no pool or database is involved.
     */
    private static PoolXADataSourceImpl pool(String factoryClassName) {
        return new PoolXADataSourceImpl() {
            public String getConnectionFactoryClassName() { return factoryClassName; }
            public XAConnection getXAConnection() { return null; }
            public XAConnection getXAConnection(String user, String password) { return null; }
            public PrintWriter getLogWriter() { return null; }
            public void setLogWriter(PrintWriter out) { }
            public void setLoginTimeout(int seconds) { }
            public int getLoginTimeout() { return 0; }
            public Logger getParentLogger() { return null; }
        };
    }
}
