package com.oracle.microtx.springboot.transactional;

import com.oracle.microtx.xa.rm.MicroTxUserTransaction;

import org.springframework.transaction.TransactionDefinition;

/**
 * One frame of MicroTxTransactionManager: the definition of a scope, the transaction it runs in
 * and the one it suspended.
 */
public class TransactionalData {
	private final TransactionDefinition definition;
	private final MicroTxUserTransaction currentUserTxn;
	private MicroTxUserTransaction prevUserTxn;
	private boolean joined;

	public TransactionalData(TransactionDefinition definition, MicroTxUserTransaction currentUserTxn) {
		this.definition = definition;
		this.currentUserTxn = currentUserTxn;
	}

	public TransactionDefinition getDefinition() {
		return definition;
	}

	public MicroTxUserTransaction getCurrentUserTxn() {
		return currentUserTxn;
	}

	public MicroTxUserTransaction getPrevUserTxn() {
		return prevUserTxn;
	}

	public void setPrevUserTxn(MicroTxUserTransaction prevUserTxn) {
		this.prevUserTxn = prevUserTxn;
	}

	/**
	 * True when the scope runs in a transaction that an enclosing scope began.
	 */
	public boolean isJoined() {
		return joined;
	}

	public void setJoined(boolean joined) {
		this.joined = joined;
	}
}
