/*
 * Holds the spring.microtx settings that Spring Boot binds through the setters below; each setter
 * logs the incoming value at info level before storing it, and each getter returns the stored
 * value unchanged. MicroTxClientMain reads every field through its own accessors and, when it is
 * constructed, copies the resource manager id into MicroTxConfig. A key that is never bound leaves
 * its field at the Java default: null for the strings, false for the booleans and 0 for the ints.
 */
package com.oracle.microtx.springboot;

import java.lang.invoke.MethodHandles;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * Spring Boot matches keys under this prefix to setter names, so a key such as
 * spring.microtx.coordinator-url reaches setCoordinatorUrl.
 */
@ConfigurationProperties(prefix = "spring.microtx")
public class MicroTxConfigProperties {
	/**
	 * MethodHandles.lookup().lookupClass() yields this class, so the logger is named after it
	 * without a class literal.
	 */
	private static final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());
	private String coordinatorUrl;
	private String participantUrl;
	private boolean propagationActive;
	private int httpClientConnectionPoolSize;
	private int xaTransactionTimeout;
	/**
	 * Besides feeding MicroTxConfig.resourceManagerId, this is the rmid
	 * MicroTxSqlConnectionBeanFactory uses when it is given a null data source name or the name
	 * "default".
	 */
	private String xaResourceManagerId;
	/**
	 * These three flags decide MicroTxClientMain.isLLRBranch and isLRCBranch, each true only when
	 * its own flag is the sole one set; with all three true, for example, neither branch applies.
	 */
	private boolean xaXaSupport;
	private boolean xaLlrSupport;
	private boolean xaLrcSupport;
	private int xaLlrDeleteCommitRecordInterval;
	private boolean xaPromotableActive;
	private boolean xaRacActive;
	private boolean xaWeblogicTransactionSupport;
	private String xaWeblogicNamespace;
	

	public String getCoordinatorUrl() {
		return coordinatorUrl;
	}
	public void setCoordinatorUrl(String coordinatorUrl) {
		logger.info("Coordinator Url : {}",coordinatorUrl);
		this.coordinatorUrl = coordinatorUrl;
	}
	public boolean isPropagationActive() {
		return propagationActive;
	}
	public void setPropagationActive(boolean propagationActive) {
		logger.info("Propagation Active : {}",propagationActive);
		this.propagationActive = propagationActive;
	}
	public String getParticipantUrl() {
		return participantUrl;
	}
	public void setParticipantUrl(String participantUrl) {
		logger.info("Participant Url : {}",participantUrl);
		this.participantUrl = participantUrl;
	}
	public int getHttpClientConnectionPoolSize() {
		return httpClientConnectionPoolSize;
	}

	public void setHttpClientConnectionPoolSize(int httpClientConnectionPoolSize) {
		logger.info("Http Client Connection pool size : {}",httpClientConnectionPoolSize);
		this.httpClientConnectionPoolSize = httpClientConnectionPoolSize;
	}

	public int getXaTransactionTimeout() {
		return xaTransactionTimeout;
	}

	/**
	 * The bound key follows the setter's name, not this parameter's, so it stays
	 * xa-transaction-timeout.
	 */
	public void setXaTransactionTimeout(int xaTxnTimeout) {
		logger.info("Xa txn timeout : {}",xaTxnTimeout);
		this.xaTransactionTimeout = xaTxnTimeout;
	}

	public String getXaResourceManagerId() {
		return xaResourceManagerId;
	}

	public void setXaResourceManagerId(String xaResourceManagerId) {
		logger.info("XA resource manager Id : {}",xaResourceManagerId);
		this.xaResourceManagerId = xaResourceManagerId;
	}

	public boolean isXaXaSupport() {
		return xaXaSupport;
	}

	public void setXaXaSupport(boolean xaXaSupport) {
		logger.info("Xa txn XA support : {}",xaXaSupport);
		this.xaXaSupport = xaXaSupport;
	}

	public boolean isXaLlrSupport() {
		return xaLlrSupport;
	}

	public void setXaLlrSupport(boolean xaLlrSupport) {
		logger.info("Xa txn LLR support : {}",xaLlrSupport);
		this.xaLlrSupport = xaLlrSupport;
	}

	public boolean isXaLrcSupport() {
		return xaLrcSupport;
	}

	public void setXaLrcSupport(boolean xaLrcSupport) {
		logger.info("Xa txn LRC support : {}",xaLrcSupport);
		this.xaLrcSupport = xaLrcSupport;
	}

	public int getXaLlrDeleteCommitRecordInterval() {
		return xaLlrDeleteCommitRecordInterval;
	}

	public void setXaLlrDeleteCommitRecordInterval(int xaLlrDeleteCommitRecordInterval) {
		logger.info("Xa txn LLR delete commit record interval : {}",xaLlrDeleteCommitRecordInterval);
		this.xaLlrDeleteCommitRecordInterval = xaLlrDeleteCommitRecordInterval;
	}

	public boolean isXaPromotableActive() {
		return xaPromotableActive;
	}

	public void setXaPromotableActive(boolean xaPromotableActive) {
		logger.info("Xa txn promotable enabled : {}",xaPromotableActive);
		this.xaPromotableActive = xaPromotableActive;
	}

	public boolean isXaRacActive() {
		return xaRacActive;
	}

	public void setXaRacActive(boolean xaRacActive) {
		logger.info("Xa txn RAC enabled : {}",xaRacActive);
		this.xaRacActive = xaRacActive;
	}

	public boolean isXaWeblogicTransactionSupport() {
		return xaWeblogicTransactionSupport;
	}

	public void setXaWeblogicTransactionSupport(boolean xaWeblogicTransactionSupport) {
		logger.info("Xa txn wls txn support : {}",xaWeblogicTransactionSupport);
		this.xaWeblogicTransactionSupport = xaWeblogicTransactionSupport;
	}

	public String getXaWeblogicNamespace() {
		return xaWeblogicNamespace;
	}

	public void setXaWeblogicNamespace(String xaWeblogicNamespace) {
		logger.info("Xa txn weblogic namespace : {}",xaWeblogicNamespace);
		this.xaWeblogicNamespace = xaWeblogicNamespace;
	}
	
}
