/*
 * Supplies the prototype bean microTxEntityManager, a JPA EntityManager tied to the transaction
 * state kept in MicroTxXaTxnStoreService. getEntityManagerByName maps a data source name to a
 * resource manager id (rmid), then either reuses the entity manager of an open local transaction
 * for that rmid, opens a new promotable local transaction, or promotes the pending local work and
 * enlists the resource before returning the entity manager of the rmid's XA context. When the
 * store shows neither a MicroTx XA transaction nor an initiator acting as participant, both
 * methods return null instead of throwing.
 */
package com.oracle.microtx.springboot.bean.factory;

import com.oracle.microtx.common.MicroTxPromoteTransaction;
import com.oracle.microtx.springboot.MicroTxClientMain;
import com.oracle.microtx.store.MicroTxXaTxnStoreService;
import com.oracle.microtx.xa.rm.MicroTxResourceManagerClient;

import jakarta.persistence.EntityManager;

import java.lang.invoke.MethodHandles;
import java.sql.SQLException;

import javax.sql.XAConnection;
import javax.sql.XADataSource;

import oracle.tmm.jta.common.ThreadLocalXAConnection;
import oracle.tmm.jta.common.TrmXAResource;
import oracle.tmm.jta.common.TrmXAResourceManager;
import oracle.tmm.jta.common.TrmXAResourceType;
import oracle.tmm.jta.common.TrmXaContext;
import oracle.tmm.jta.exceptions.TrmConnectionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Scope;

@Configuration
public class MicroTxEntityManagerBeanFactory {

	@Autowired
	MicroTxClientMain microTxClientMain;

	@Autowired
	MicroTxPromoteTransaction microTxPromoteTransaction;

	@Autowired
	MicroTxXaTxnStoreService microTxXaTxnStoreService;

	@Autowired
	MicroTxResourceManagerClient microTxResourceManagerClient;

	private static final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

	
	/**
	 * Prototype scope makes Spring run this method on each lookup, so each bean request re-reads
	 * the current transaction state; the String argument is optional and may arrive as null.
	 */
	@Bean(name = "microTxEntityManager")
	@Scope("prototype")
	public EntityManager microTxEntityManager(@Autowired(required=false) String dataSourceName) throws SQLException{
		// Same guard as in getEntityManagerByName, checked here too so a lookup outside a
		// transaction yields null.
		if(this.microTxXaTxnStoreService.isMicroTxXaTrn() || this.microTxXaTxnStoreService.isInitiatorAsParticipant()) {
			return getEntityManagerByName(dataSourceName);
		}
      	else{
    		logger.trace("Not able to find the microtx transaction info");
    		return null;
    	}
	}	

	public EntityManager getEntityManagerByName(String dataSourceName) throws SQLException{

		if(!this.microTxXaTxnStoreService.isMicroTxXaTrn() && !this.microTxXaTxnStoreService.isInitiatorAsParticipant()){
			logger.trace("Not able to find the microtx transaction info");
			return null;
		}
		// A null name becomes the empty string so the map lookup always gets a non-null key.
		if(dataSourceName == null) dataSourceName = "";
		String rmid = TrmXAResourceManager.getDsToRmidMapWithDefault(dataSourceName);
		// A second request for the rmid that already owns the local transaction gets the same
		// entity manager back; a different rmid falls through and causes promotion below.
		if(this.microTxXaTxnStoreService.isLocalTransactionPresent()) {
			if(this.microTxXaTxnStoreService.getLocalTransactionRmid().equals(rmid)) {
				return this.microTxXaTxnStoreService.getLocalTransactionContext().entityManager;
			}
		} 

		TrmXAResource xaResource = TrmXAResourceManager.AvailableRmidToTrmXaResourceMap.get(rmid);
		// The local, promotable path requires all of these: the initiator acts as participant, the
		// resource is TrmXAResourceType.Oracle, promotion is allowed, and no local transaction exists yet. As a
		// result, at most one local transaction is held at a time.
		if(this.microTxXaTxnStoreService.isInitiatorAsParticipant() && xaResource.trmXAResourceType.equals(TrmXAResourceType.Oracle) && this.microTxXaTxnStoreService.isPromotable() && !this.microTxXaTxnStoreService.isLocalTransactionPresent()) {
			try {
				// Hand out a local entity manager with a local transaction that can be promoted later
				logger.info("Provided local entity manager for rmid {}", rmid);
				EntityManager localEntityManager =   xaResource.entityMgrFactory.createEntityManager();
				this.microTxXaTxnStoreService.setLocalTransactionRmid(rmid);

				// The XA connection comes from one of three places: a
				// hibernate.connection.datasource entry in the factory properties, cast to
				// XADataSource; a connection in ThreadLocalXAConnection for this rmid; or the
				// resource's own XADataSource.
				if(localEntityManager.getEntityManagerFactory().getProperties().get("hibernate.connection.datasource") != null){
					XADataSource xaDataSource = (XADataSource) localEntityManager.getEntityManagerFactory().getProperties().get("hibernate.connection.datasource");
					XAConnection xaConnection = xaDataSource.getXAConnection();
					TrmXaContext localCtx = new TrmXaContext(xaConnection, null, null,
							localEntityManager);
					this.microTxXaTxnStoreService.setLocalTransactionContext(localCtx);
					localEntityManager.getTransaction().begin();
					logger.info("xaConnection: {}", xaConnection);
					// Autocommit off keeps the work uncommitted past each statement, so it can
					// still be committed later or promoted.
					localCtx.connection.setAutoCommit(false);
					this.microTxXaTxnStoreService.setLocalTransactionContext(localCtx);

				}else{
					XAConnection xaConnection;
					xaConnection = ThreadLocalXAConnection.get(rmid);
					localEntityManager.getTransaction().begin();
					// When both a thread-local connection and a stored local context exist, that
					// context is updated in place with this entity manager and a fresh connection
					// rather than replaced.
					if (xaConnection != null && this.microTxXaTxnStoreService.isLocalTransactionPresent()) {
						TrmXaContext localCtx = this.microTxXaTxnStoreService.getLocalTransactionContext();
						localCtx.entityManager = localEntityManager;
						localCtx.connection = localCtx.xaCon.getConnection();
						localCtx.connection.setAutoCommit(false);
						logger.info("xaConnection set by eclipselink connector: {}",xaConnection);
					}else if(xaResource.getXaDS() != null){
						XADataSource xaDataSource = xaResource.getXaDS();
						xaConnection = xaDataSource.getXAConnection();
						TrmXaContext localCtx = new TrmXaContext(xaConnection, null, null,
								localEntityManager);
						localCtx.connection.setAutoCommit(false);
						this.microTxXaTxnStoreService.setLocalTransactionContext(localCtx);
						logger.info("xaConnection: {}",xaConnection);
					}else {
						logger.warn("JPA provider not identified");
					}

				}

				return localEntityManager;
			} catch (SQLException e) {
				logger.error("Initiator database connection doesn't support delayed commit {}", e.getMessage());
				throw new TrmConnectionException("message :" + e.getMessage());
			}
		}

		// Reached when a local transaction already exists for another rmid or the local path's
		// conditions fail; the local work is promoted first so it joins the same transaction as
		// this resource.
		if(this.microTxXaTxnStoreService.isLocalTransactionPresent()) {
			this.microTxPromoteTransaction.promoteLocalTransaction(this.microTxXaTxnStoreService.getLocalTransactionRmid());
		} 

		// A promotable user transaction is started at the coordinator before a resource that takes
		// no local path is enlisted, as the client interceptors do before an outgoing call.
		if(this.microTxXaTxnStoreService.isPromotable() && this.microTxXaTxnStoreService.getIsLocalTransactionAvailable()) {
			this.microTxPromoteTransaction.promoteUserTransaction();
		}
		// Enlistment happens once per rmid; any failure, including an rmid the client rejects, is
		// rethrown as TrmConnectionException.
		if(!(this.microTxXaTxnStoreService.containsThreadLocalContext(rmid))) {
	        try {
	        	this.microTxResourceManagerClient.enlist(rmid);
	        }
	        catch(Exception e) {
	        	logger.error("rmid {} is not valid. {}", rmid,e.getMessage());
				throw new TrmConnectionException(e.getMessage());
			}
		} 
		// Returns the entity manager held by the XA context the store keeps for this rmid.
		return this.microTxXaTxnStoreService.getTrmXaContext(rmid).entityManager;
	}


}
