/*
 * Registers a plain, non-XA DataSource with the non-XA resource manager for a branch that is meant
 * to be LLR or LRC. One overload takes a DataSourceInfo built by the caller. The other builds one
 * from MicroTxConfig.resourceManagerId and the branch mode that the resource manager reports.
 */
package com.oracle.microtx.common;

import com.oracle.microtx.springboot.nonXA.MicroTxNonXAResourceManager;

import java.lang.invoke.MethodHandles;
import java.sql.SQLException;

import javax.sql.DataSource;

import oracle.tmm.jta.common.DataSourceInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MicroTxNonXAConfig {

    private static final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

    /**
     * Initialize non-XA DataSource.
     */
    public static void initNonXaDataSource(DataSource dataSource, DataSourceInfo dataSourceInfo) throws SQLException {
        // A DataSourceInfo with neither LLR nor LRC support is only logged as an error, and the
        // data source is still registered.
        if (!dataSourceInfo.isLRCSupport() && !dataSourceInfo.isLLRSupport())
            logger.error("initNonXaDataSource is called for non LLR/LRC branch. Make sure to set the branch as LLR/LRC only");

        MicroTxNonXAResourceManager.registerNonXaDataSource(dataSource, dataSourceInfo);
    }


    /**
     * Initialize non-XA DataSource for only one branch, using the configured resource manager id.
     */
    public static void initNonXaDataSource(DataSource dataSource) throws SQLException {
        if (!MicroTxNonXAResourceManager.isLLRBranch() && !MicroTxNonXAResourceManager.isLRCBranch() )
            logger.error("initNonXaDataSource is called for non LLR/LRC branch. Make sure to set the branch as LLR/LRC only");

        DataSourceInfo dataSourceInfo = new DataSourceInfo(MicroTxConfig.resourceManagerId);
        // LLR is checked first, so if both modes report true the info gets only LLR support, and
        // if neither does, no support flag is set.
        if (MicroTxNonXAResourceManager.isLLRBranch())
            dataSourceInfo.setLLRSupport();
        else if (MicroTxNonXAResourceManager.isLRCBranch())
            dataSourceInfo.setLRCSupport();

        MicroTxNonXAResourceManager.registerNonXaDataSource(dataSource, dataSourceInfo);
    }
}
