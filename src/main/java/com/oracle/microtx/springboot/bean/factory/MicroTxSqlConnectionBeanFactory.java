/*
 * Supplies the prototype bean microTxSqlConnection, a JDBC Connection tied to the transaction
 * state in MicroTxXaTxnStoreService. getConnection turns a data source name into a resource
 * manager id (rmid), then either opens a promotable local connection or promotes any pending local
 * work and enlists the rmid before returning the connection of its XA context. It follows the same
 * order as MicroTxEntityManagerBeanFactory, but resolves names differently and never reuses an
 * open local connection.
 */
package com.oracle.microtx.springboot.bean.factory;

import com.oracle.microtx.common.MicroTxPromoteTransaction;
import com.oracle.microtx.springboot.MicroTxClientMain;
import com.oracle.microtx.store.MicroTxXaTxnStoreService;
import com.oracle.microtx.xa.rm.MicroTxResourceManagerClient;

import java.lang.invoke.MethodHandles;
import java.sql.Connection;
import java.sql.SQLException;

import oracle.tmm.jta.common.TrmXAResource;
import oracle.tmm.jta.common.TrmXAResourceManager;
import oracle.tmm.jta.common.TrmXAResourceType;
import oracle.tmm.jta.common.TrmXaContext;
import oracle.tmm.jta.exceptions.TrmConnectionException;
import oracle.tmm.jta.exceptions.TrmPromoteException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Scope;

@Configuration
public class MicroTxSqlConnectionBeanFactory {
	@Autowired
	MicroTxClientMain microTxClientMain;

	@Autowired
	MicroTxPromoteTransaction microTxPromoteTransaction;

	@Autowired
	MicroTxXaTxnStoreService microTxXaTxnStoreService;

	@Autowired
	MicroTxResourceManagerClient microTxResourceManagerClient;
	private static final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

	@Bean (name = "microTxSqlConnection")
	@Scope("prototype")
	public Connection microTxSqlConnection(@Autowired(required=false) String dataSourceName){
		// Same guard as in getConnection, so a lookup outside a transaction yields null.
		if(this.microTxXaTxnStoreService.isMicroTxXaTrn() || this.microTxXaTxnStoreService.isInitiatorAsParticipant()) {
			return getConnection(dataSourceName);
		}
		
		else{
			logger.trace("Not able to find the microtx transaction info");
			return null;
		}
	}

	public Connection getConnection(String dataSourceName) {
		if(!this.microTxXaTxnStoreService.isMicroTxXaTrn() && !this.microTxXaTxnStoreService.isInitiatorAsParticipant()){
			logger.trace("Not able to find the microtx transaction info");
			return null;
		}
		String rmid;
		// Both null and the literal "default" select the configured spring.microtx resource
		// manager id; any other name goes through the data source map.
		if(dataSourceName == null || dataSourceName.equals(MicroTxClientMain.DEFAULT_RMID)) {
			rmid = microTxClientMain.xaResourceManagerId();
		}
		else{
			// The name is trimmed before lookup, so " ds1 " and "ds1" resolve alike; a name with
			// no rmid is rejected with TrmConnectionException.
			if(TrmXAResourceManager.getDsToRmidMapWithDefault(dataSourceName.trim()) == null) {
				logger.error("The provided data source name : {} is not valid",dataSourceName );
				throw new TrmConnectionException("The DataSource name "+ dataSourceName +"is not valid");
			}else{
				rmid = TrmXAResourceManager.getDsToRmidMapWithDefault(dataSourceName.trim());
			}
		}

		TrmXAResource xaResource = TrmXAResourceManager.AvailableRmidToTrmXaResourceMap.get(rmid);
		// Unlike the entity manager factory, nothing here returns an open local connection for the
		// same rmid, so a second request while a local transaction exists goes to promotion below.
		if(this.microTxXaTxnStoreService.isInitiatorAsParticipant() && xaResource.trmXAResourceType.equals(TrmXAResourceType.Oracle)
				&& this.microTxXaTxnStoreService.isPromotable() && !this.microTxXaTxnStoreService.isLocalTransactionPresent()) {
			try {
				logger.debug("Provided local connection for rmid {}", rmid);
				this.microTxXaTxnStoreService.setLocalTransactionRmid(rmid);
				// The context starts with only the XA connection from the resource's xaPds; its
				// plain connection is filled in next.
				TrmXaContext localCtx = new TrmXaContext(xaResource.xaPds.getXAConnection(), null, null, null);
				this.microTxXaTxnStoreService.setLocalTransactionContext(localCtx);
				Connection localConnection = localCtx.xaCon.getConnection();
				localCtx.connection = localConnection;
				// Autocommit off keeps statements in one local transaction until it is committed
				// or promoted.
				localCtx.connection.setAutoCommit(false);
				return localConnection;
			} catch (SQLException e) {
				logger.error("Initiator database connection doesn't support delayed commit {}", e.getMessage());
				throw new TrmConnectionException("message :" + e.getMessage());
			}
		}

		// Any open local transaction, even one for this same rmid, is promoted before another
		// connection is given out; a promotion failure is logged at trace and rethrown unchanged.
		if(this.microTxXaTxnStoreService.isLocalTransactionPresent()) {
			try {
				this.microTxPromoteTransaction.promoteLocalTransaction(this.microTxXaTxnStoreService.getLocalTransactionRmid());
			} catch (TrmPromoteException e) {
				logger.trace("Transaction promotion exception {}", e.getMessage());
				throw e;
			}
		}
		// A promotable user transaction is started at the coordinator before a resource that takes
		// no local path is enlisted, as the client interceptors do before an outgoing call.
		if(this.microTxXaTxnStoreService.isPromotable() && this.microTxXaTxnStoreService.getIsLocalTransactionAvailable()) {
			this.microTxPromoteTransaction.promoteUserTransaction();
		}
		// Enlistment happens once per rmid; any failure is rethrown as TrmConnectionException.
		if(!(this.microTxXaTxnStoreService.containsThreadLocalContext(rmid))) {
	        try {
	        	this.microTxResourceManagerClient.enlist(rmid);
	        }
	        catch(Exception e) {
	        	logger.error("rmid {} is not valid. {}", rmid,e.getMessage());
				throw new TrmConnectionException(e.getMessage());
			}
		} 

		// Returns the connection held by the XA context the store keeps for this rmid.
		return this.microTxXaTxnStoreService.getTrmXaContext(rmid).connection;
	}

}
