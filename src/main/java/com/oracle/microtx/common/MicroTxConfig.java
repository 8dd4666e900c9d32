package com.oracle.microtx.common;

import jakarta.persistence.EntityManagerFactory;

import javax.sql.XADataSource;

import oracle.tmm.jta.common.DataSourceInfo;
import oracle.tmm.jta.common.TrmXAResourceManager;
import oracle.tmm.jta.common.TrmXAResourceType;
import oracle.ucp.jdbc.PoolXADataSourceImpl;

/**
 * Static helpers that register XA data sources and entity manager factories with
 * TrmXAResourceManager under a resource manager id.
 */
public class MicroTxConfig {
    public static final String DEFAULT_RMID = "default";
    /**
     * Mutable and unset here. The overloads without an rmid read it at call time, so it must be
     * assigned before they run.
     */
    public static String resourceManagerId;
    public static final String MDC_TXN_KEY = "microtx-txnId";

    public static void initXaDataSource(XADataSource xaDataSource, String rmid) {
        DataSourceInfo dataSourceInfo = new DataSourceInfo(rmid);
        TrmXAResourceManager.init(xaDataSource, dataSourceInfo);
    }

    public static void initXaDataSource(XADataSource xaDataSource){
        String rmid = MicroTxConfig.resourceManagerId;
        DataSourceInfo dataSourceInfo = new DataSourceInfo(rmid);
        TrmXAResourceManager.init(xaDataSource, dataSourceInfo);
    }

    /**
     * Overwrites the database type before registering. It becomes PostgreSQL if the info already
     * says so, if the class name contains PGXADataSource, or if a UCP pool uses
     * org.postgresql.xa.PGXADataSource as its factory (case ignored). Every other source is set to
     * TrmXAResourceType.Oracle, replacing any other preset type.
     */
    public static void initXaDataSource(XADataSource xaDataSource, DataSourceInfo dataSourceInfo){

        // check if the xa datasource databaseType set in the datasource info object is configured as postgresql
        // or if the xa datasource is PGXADataSource. If either is true, set databaseType as PostgreSQL
        // Default database as of now is oracle
        if(dataSourceInfo.getDatabaseType() == TrmXAResourceType.PostgreSQL || xaDataSource.getClass().getName().contains("PGXADataSource")
                || (xaDataSource instanceof PoolXADataSourceImpl pxd && pxd.getConnectionFactoryClassName().equalsIgnoreCase("org.postgresql.xa.PGXADataSource")))
        {
            dataSourceInfo.setDatabaseType(TrmXAResourceType.PostgreSQL);
        } else {
            dataSourceInfo.setDatabaseType(TrmXAResourceType.Oracle);
        }

         TrmXAResourceManager.init(xaDataSource, dataSourceInfo);
    }


    public static void initEntityManagerFactory(EntityManagerFactory entityManagerFactory, String dataSourceName, String rmid){
        DataSourceInfo dataSourceInfo = new DataSourceInfo(rmid);
        dataSourceInfo.setDataSourceName(dataSourceName);
        TrmXAResourceManager.init(entityManagerFactory, dataSourceInfo);
    }

    /**
     * Passes the info unchanged, with no database type detection.
     */
    public static void initEntityManagerFactory(EntityManagerFactory entityManagerFactory, DataSourceInfo datasourceInfo){
        TrmXAResourceManager.init(entityManagerFactory, datasourceInfo);
    }

    public static void initEntityManagerFactory(EntityManagerFactory entityManagerFactory, String dataSourceName, String rmid, TrmXAResourceType resourceType){
        DataSourceInfo dataSourceInfo = new DataSourceInfo(rmid);
        dataSourceInfo.setDataSourceName(dataSourceName);
        dataSourceInfo.setDatabaseType(resourceType);
        TrmXAResourceManager.init(entityManagerFactory, dataSourceInfo);
    }

    /**
     * Registers with an empty data source name and the static resourceManagerId.
     */
    public static void initEntityManagerFactory(EntityManagerFactory entityManagerFactory) {
        initEntityManagerFactory(entityManagerFactory,"",resourceManagerId);
    }

    public static void initEntityManagerFactory(EntityManagerFactory entityManagerFactory, String rmid) {
        initEntityManagerFactory(entityManagerFactory, "", rmid);
    }
}
