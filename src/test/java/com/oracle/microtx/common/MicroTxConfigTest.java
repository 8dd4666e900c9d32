package com.oracle.microtx.common;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.Mockito.mock;

import jakarta.persistence.EntityManagerFactory;

import java.io.PrintWriter;
import java.sql.Connection;
import java.util.logging.Logger;

import javax.sql.XAConnection;
import javax.sql.XADataSource;

import oracle.tmm.jta.common.DataSourceInfo;
import oracle.tmm.jta.common.TrmXAResourceManager;
import oracle.tmm.jta.common.TrmXAResourceType;
import oracle.ucp.jdbc.PoolXADataSourceImpl;

import org.junit.jupiter.api.Test;
import org.postgresql.xa.PGXADataSource;

/**
 * J2: resources registered under an rmid and data source name, with PostgreSQL detected.
 */
class MicroTxConfigTest {

    @Test
    void xaDataSourceTypeIsDetectedAndLookedUpByRmidAndName() {
        DataSourceInfo pg = new DataSourceInfo("rm-pg");
        pg.setDataSourceName("orders");
        MicroTxConfig.initXaDataSource(new PGXADataSource(), pg);
        assertThat(TrmXAResourceManager.getXaTrmResource("rm-pg").trmXAResourceType).isEqualTo(TrmXAResourceType.PostgreSQL);
        assertThat(TrmXAResourceManager.getDsToRmidMapWithDefault("orders")).isEqualTo("rm-pg");

        MicroTxConfig.initXaDataSource(pool("org.postgresql.xa.PGXADataSource"), new DataSourceInfo("rm-pool-pg"));
        assertThat(TrmXAResourceManager.getXaTrmResource("rm-pool-pg").trmXAResourceType).isEqualTo(TrmXAResourceType.PostgreSQL);

        DataSourceInfo other = new DataSourceInfo("rm-other");
        other.setDatabaseType(null);
        MicroTxConfig.initXaDataSource(pool("some.other.XADataSource"), other);
        assertThat(TrmXAResourceManager.getXaTrmResource("rm-other").trmXAResourceType).isEqualTo(TrmXAResourceType.Oracle);
        assertThat(TrmXAResourceManager.getDsToRmidMapWithDefault("unknown")).isNull();
    }

    @Test
    void rmidOverloadsRegisterUnderTheGivenOrConfiguredRmid() {
        XADataSource dataSource = new PGXADataSource();
        MicroTxConfig.initXaDataSource(dataSource, "rm-given");
        assertThat(TrmXAResourceManager.getXaDS("rm-given")).isSameAs(dataSource);

        MicroTxConfig.resourceManagerId = "rm-configured";
        MicroTxConfig.initXaDataSource(dataSource);
        assertThat(TrmXAResourceManager.getXaDS("rm-configured")).isSameAs(dataSource);
    }

    @Test
    void entityManagerFactoriesRegisterWithNameRmidAndType() {
        EntityManagerFactory factory = mock(EntityManagerFactory.class);
        MicroTxConfig.initEntityManagerFactory(factory, "inventory", "rm-jpa", TrmXAResourceType.PostgreSQL);
        assertThat(TrmXAResourceManager.getXaTrmResource("rm-jpa").getEntityManagerFactory()).isSameAs(factory);
        assertThat(TrmXAResourceManager.getXaTrmResource("rm-jpa").trmXAResourceType).isEqualTo(TrmXAResourceType.PostgreSQL);
        assertThat(TrmXAResourceManager.getDsToRmidMapWithDefault("inventory")).isEqualTo("rm-jpa");

        MicroTxConfig.resourceManagerId = "rm-jpa-default";
        MicroTxConfig.initEntityManagerFactory(factory);
        assertThat(TrmXAResourceManager.getDsToRmidMapWithDefault("")).isEqualTo("rm-jpa-default");
        assertThat(TrmXAResourceManager.getXaTrmResource("rm-jpa-default").trmXAResourceType).isEqualTo(TrmXAResourceType.Oracle);
    }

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
