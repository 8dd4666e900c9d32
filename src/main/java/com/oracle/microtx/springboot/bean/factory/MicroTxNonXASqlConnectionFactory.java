/*
 * Supplies the prototype bean microTxNonXASqlConnection, a plain JDBC Connection for the non-XA
 * resource in the current MicroTx transaction. On the first request in a transaction no non-XA
 * context exists yet, so the resource manager is enlisted with the transaction URLs and request id
 * read from MicroTxXaTxnStoreService; the connection is then taken from the context the store
 * holds. Outside a transaction the result is null, and when no connection is available a
 * SQLException is thrown.
 */
package com.oracle.microtx.springboot.bean.factory;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.oracle.microtx.springboot.nonXA.MicroTxNonXAResourceManager;
import com.oracle.microtx.store.MicroTxXaTxnStoreService;

import java.lang.invoke.MethodHandles;
import java.sql.Connection;
import java.sql.SQLException;

import oracle.tmm.jta.common.TrmXid;
import oracle.tmm.jta.exceptions.TrmEnlistmentException;
import oracle.tmm.jta.nonxa.internal.TrmNonXAContext;
import oracle.tmm.jta.pojo.TcsEnlistErrorResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Scope;

@Configuration
public class MicroTxNonXASqlConnectionFactory {
	@Autowired
	MicroTxXaTxnStoreService microTxXaTxnStoreService;
	
	@Autowired
	MicroTxNonXAResourceManager microTxNonXAResourceManager;
	
	private static final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

	@Bean (name = "microTxNonXASqlConnection")
	@Scope("prototype")
	public Connection connection() throws SQLException{

		if(this.microTxXaTxnStoreService.isMicroTxXaTrn() || this.microTxXaTxnStoreService.isInitiatorAsParticipant()) {
			TrmNonXAContext context =  this.microTxXaTxnStoreService.getNonXaContext();
			// A null context means the non-XA resource has not been enlisted in this transaction
			// yet.
			if(context == null) {	
				String rmid = MicroTxNonXAResourceManager.getResourceManagerId();
				String internalTransactionUrl = microTxXaTxnStoreService.getInternalURI();
				String externalTransactionUrl =  microTxXaTxnStoreService.getExternalURI();
				String requestId = microTxXaTxnStoreService.getRequestId();

				try {
					// The rmid comes from a static getter, so every request enlists the same
					// non-XA resource manager.
					TrmXid xid =  this.microTxNonXAResourceManager.enlistNonXA(MicroTxNonXAResourceManager.getResourceManagerId(),internalTransactionUrl,externalTransactionUrl,requestId);
					logger.debug("Resource manager Id {} enlisted successfully with xid {}",rmid, xid.contextString());
				} catch (Exception e) {
					e.printStackTrace();
					logger.error("Enlistment Failed for resource manager Id : {}",rmid);

					// The failure message is parsed as a JSON TcsEnlistErrorResponse; if it
					// parses, its error text becomes the TrmEnlistmentException message, otherwise
					// the raw message is used.
					ObjectMapper objectMapper = new ObjectMapper();
					try {
						TcsEnlistErrorResponse response = objectMapper.readValue(e.getMessage(), TcsEnlistErrorResponse.class);
						throw new TrmEnlistmentException(response.getError());
					} catch (JsonProcessingException ex)  {
						throw new TrmEnlistmentException(e.getMessage());
					}
				}
			}
			// Read again because enlistment may have just stored the context; a missing context or
			// connection ends in SQLException.
			context = this.microTxXaTxnStoreService.getNonXaContext();
			if(context != null  && context.connection != null) {
				return context.connection;
			}else {
				throw new SQLException("TrmNonXASQLConnection: No active connections found");
			}
		}
		
		else{
			logger.trace("Not able to find the microtx transaction info");
			return null;
		}
	}

}
