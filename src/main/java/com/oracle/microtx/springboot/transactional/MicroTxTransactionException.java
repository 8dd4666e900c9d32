/*
 * Spring TransactionException, hence unchecked, reporting a failed demarcation with or without its
 * cause.
 */
package com.oracle.microtx.springboot.transactional;

import org.springframework.transaction.TransactionException;

/**
 * A demarcation by MicroTxTransactionManager failed.
 */
public class MicroTxTransactionException extends TransactionException {

	public MicroTxTransactionException(String message) {
		super(message);
	}

	public MicroTxTransactionException(String message, Throwable cause) {
		super(message, cause);
	}
}
