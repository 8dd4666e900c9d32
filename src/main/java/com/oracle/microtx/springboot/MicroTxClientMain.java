package com.oracle.microtx.springboot;

import com.oracle.microtx.common.MicroTxConfig;

import oracle.tmm.jta.common.TrmXAResourceType;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.context.properties.EnableConfigurationProperties;

/**
 * Binds the spring.microtx properties. The constructor then copies the resource manager id into
 * the static MicroTxConfig.resourceManagerId. It scans every package of the library, so starting
 * it, or importing it into an application, registers all of the library's beans.
 */
@SpringBootApplication(scanBasePackages = "com.oracle.microtx")
@EnableConfigurationProperties(MicroTxConfigProperties.class)
public class MicroTxClientMain  {
	private final MicroTxConfigProperties microTxConfigProperties;
	public static final String HEADER_LINK_TEXT = "Link";
	public static final String DEFAULT_RMID = "default";
	public static final String HEADER_ORACLE_TMM_TXN_ID_TEXT = "oracle-tmm-txn-id";
	/**
	 * This is static and mutable, so every instance shares it. It starts as TrmXAResourceType.Oracle.
	 */
	public static TrmXAResourceType trmXAResourceType = TrmXAResourceType.Oracle;
	/**
	 * Gives objects that Spring does not create, such as transactions made by
	 * MicroTxUserTransactionService.Builder, the beans it would inject into them.
	 */
	public static AutowireCapableBeanFactory beanFactory;

	public MicroTxClientMain(MicroTxConfigProperties microTxConfigProperties) {
		this.microTxConfigProperties = microTxConfigProperties;
		// Runs in the constructor, so the static resource manager id is set as soon as this bean
		// exists.
		populateDefaultConfig();
	}
	
	public String coordinatorUrl() {
		return microTxConfigProperties.getCoordinatorUrl();
	}
	
	public String participantUrl() {
		return microTxConfigProperties.getParticipantUrl();
	}
	
	public boolean propagationActive() {
		return microTxConfigProperties.isPropagationActive();
	}
	
	public int httpClientConnectionPoolSize() {
		return microTxConfigProperties.getHttpClientConnectionPoolSize();
	}
	
	public int xaTransactionTimeout() {
		return microTxConfigProperties.getXaTransactionTimeout();
	}
	
	public String xaResourceManagerId() {
		return microTxConfigProperties.getXaResourceManagerId();
	}
	
	public boolean xaXaSupport() {
		return microTxConfigProperties.isXaXaSupport();
	}
	
	public boolean xaLlrSupport() {
		return microTxConfigProperties.isXaLlrSupport();
	}
	
	public boolean xaLrcSupport() {
		return microTxConfigProperties.isXaLrcSupport();
	}
	
	public int xaLlrDeleteCommitRecordInterval() {
		return microTxConfigProperties.getXaLlrDeleteCommitRecordInterval();
	}
	
	public boolean xaPromotableActive() {
		return microTxConfigProperties.isXaPromotableActive();
	}
	
	public boolean xaRacActive() {
		return microTxConfigProperties.isXaRacActive();
	}
	
	public boolean xaWeblogicTransactionSupport() {
		return microTxConfigProperties.isXaWeblogicTransactionSupport();
	}
	
	public String xaWeblogicNamespace() {
		return microTxConfigProperties.getXaWeblogicNamespace();
	}
	
	@Autowired
	void setBeanFactory(AutowireCapableBeanFactory beanFactory) {
		MicroTxClientMain.beanFactory = beanFactory;
	}

	public static void main(String[] args) {
		SpringApplication.run(MicroTxClientMain.class, args);
	}

	
	/**
	 * Each call overwrites the static value with this instance's configured id.
	 */
	public void populateDefaultConfig() {
		MicroTxConfig.resourceManagerId = this.xaResourceManagerId();

	}
	
	/**
	 * True only when LLR is the single flag on. For example, xa=false, llr=true, lrc=false gives
	 * true. If both LLR and LRC are on, neither this nor isLRCBranch is true.
	 */
	public boolean isLLRBranch() {
		return !xaXaSupport() && xaLlrSupport() && !xaLrcSupport();
	}
	
	/**
	 * True only when LRC is the single flag on, with XA and LLR both off.
	 */
	public boolean isLRCBranch() {
		return !xaXaSupport() && !xaLlrSupport() && xaLrcSupport();
	}

}
