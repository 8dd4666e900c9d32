/*
 * Serves Spring's transaction calls for a single web request by mapping each propagation behaviour
 * onto a MicroTx user transaction. getTransaction looks up the thread's current user transaction
 * through the store service, then begins, joins or suspends one as the behaviour asks. It pushes a
 * TransactionalData frame holding the definition, the transaction in use, whether it was joined,
 * and any suspended predecessor. commit and rollback pop the top frame and act on it, resuming the
 * suspended predecessor afterwards. The status argument is never read and every scope returns the
 * same injected status object, so the frame stack alone decides what is committed and frames must
 * finish in reverse order.
 */
package com.oracle.microtx.springboot.transactional;

import com.oracle.microtx.store.MicroTxXaTxnStoreService;
import com.oracle.microtx.xa.rm.MicroTxUserTransaction;
import com.oracle.microtx.xa.rm.MicroTxUserTransactionService;

import jakarta.transaction.HeuristicMixedException;
import jakarta.transaction.HeuristicRollbackException;
import jakarta.transaction.InvalidTransactionException;
import jakarta.transaction.NotSupportedException;
import jakarta.transaction.RollbackException;
import jakarta.transaction.SystemException;
import jakarta.transaction.TransactionRequiredException;
import jakarta.transaction.UserTransaction;

import java.lang.invoke.MethodHandles;
import java.util.Objects;
import java.util.Stack;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Controller;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.TransactionException;
import org.springframework.transaction.TransactionStatus;
import org.springframework.web.context.annotation.RequestScope;

/**
 * Request scope gives each HTTP request its own instance and so its own frame stack, while the
 * store service it reads keeps its state in thread-locals.
 */
@Controller
@RequestScope
public class MicroTxTransactionManager implements PlatformTransactionManager {

	private static final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

	/**
	 * Holds one frame per open transactional scope of this request, innermost on top; commit and
	 * rollback pop without checking, so calling either with no open scope throws
	 * java.util.EmptyStackException.
	 */
	private Stack<TransactionalData> transactionalDataStack = new Stack<TransactionalData>();

	/**
	 * Injected lazily; this one object is returned by every propagation method, whatever frame it
	 * pushed.
	 */
	@Autowired
	@Lazy
	MicroTxTransactionStatus microTxTransactionStatus;

	@Autowired
	MicroTxXaTxnStoreService microTxXaTxnStoreService;

	/**
	 * The request's own user transaction, begun when REQUIRED, or REQUIRES_NEW, finds no
	 * transaction on the thread; lazy injection defers resolving it until first use.
	 */
	@Autowired
	@Lazy
	MicroTxUserTransactionService microTxUserTransactionService;

	@Override
	public TransactionStatus getTransaction(TransactionDefinition definition) throws TransactionException {

		// Dispatches only on the propagation constant; the definition is kept in the frame so
		// commit and rollback can dispatch on it again.
		int propagation = definition.getPropagationBehavior();

		switch (propagation) {
		case TransactionDefinition.PROPAGATION_REQUIRED:
			return microTxTransactionRequired(definition);
		case TransactionDefinition.PROPAGATION_SUPPORTS:
			return microTxTransactionSupports(definition);
		case TransactionDefinition.PROPAGATION_MANDATORY:
			return microTxTransactionMandatory(definition);
		case TransactionDefinition.PROPAGATION_REQUIRES_NEW:
			return microTxTransactionRequiresNew(definition);
		case TransactionDefinition.PROPAGATION_NOT_SUPPORTED:
			return microTxTransactionNotSupported(definition);
		case TransactionDefinition.PROPAGATION_NEVER:
			return microTxTransactionNever(definition);
		case TransactionDefinition.PROPAGATION_NESTED:
			return microTxTransactionNested(definition);
		// Any value outside the seven Spring propagation constants is refused before a frame is
		// pushed.
		default:
			throw new MicroTxTransactionException("Propagation type not supported");
		}
	}

	@Override
	public void commit(TransactionStatus status) throws TransactionException {

		// Pops the innermost frame, not one tied to the status argument, so commit must pair with
		// the most recent getTransaction still open.
		TransactionalData txnData = transactionalDataStack.pop();
		// A scope that joined the transaction leaves its commit to the scope that began it.
		if (txnData.isJoined()) {
			return;
		}
		// The frame's recorded propagation decides which transaction, if any, is committed and
		// which suspended one is resumed.
		int propagation = txnData.getDefinition().getPropagationBehavior();

		MicroTxUserTransaction userTransaction = null;
		MicroTxUserTransaction prevUserTransaction = null;

		switch (propagation) {
		case TransactionDefinition.PROPAGATION_REQUIRED:
			userTransaction = txnData.getCurrentUserTxn();
			break;
		case TransactionDefinition.PROPAGATION_SUPPORTS:
			if (txnData.getCurrentUserTxn() == null) {
				return;
			}
			userTransaction = txnData.getCurrentUserTxn();
			break;
		case TransactionDefinition.PROPAGATION_MANDATORY:
			userTransaction = txnData.getCurrentUserTxn();
			break;
		case TransactionDefinition.PROPAGATION_REQUIRES_NEW:
			userTransaction = txnData.getCurrentUserTxn();
			prevUserTransaction = txnData.getPrevUserTxn();
			break;
		case TransactionDefinition.PROPAGATION_NOT_SUPPORTED:
			// A NOT_SUPPORTED scope ran with no transaction, so finishing it only puts back the
			// transaction it suspended, if there was one.
			if (txnData.getPrevUserTxn() == null) {
				return;
			}
			txnData.getPrevUserTxn().resume();
			return;
		case TransactionDefinition.PROPAGATION_NEVER:
			return;
		// No NESTED frame is ever pushed, because microTxTransactionNested throws first.
		case TransactionDefinition.PROPAGATION_NESTED:
			return;
		default:
			throw new MicroTxTransactionException("Propagation type not supported");

		}

		try {
			userTransaction.commit();
		} catch (RollbackException | HeuristicMixedException | HeuristicRollbackException | SecurityException
				| IllegalStateException | SystemException e) {
			// Checked JTA failures are rethrown as the unchecked MicroTxTransactionException, as
			// the TransactionException signature requires.
			throw new MicroTxTransactionException(e.getMessage(), e.getCause());
		} finally {
			// Runs once the inner commit has ended, whether it returned or threw, so the outer
			// transaction becomes active again.
			if (prevUserTransaction != null) {
				prevUserTransaction.resume();
			}
		}

	}

	@Override
	public void rollback(TransactionStatus status) throws TransactionException {
		logger.trace("Inside rollback");
		// The frame is popped before anything is checked, so even a failed rollback leaves the
		// stack one frame shorter.
		TransactionalData txnData = transactionalDataStack.pop();
		int propagation = txnData.getDefinition().getPropagationBehavior();

		MicroTxUserTransaction userTransaction = null;
		MicroTxUserTransaction prevUserTransaction = null;

		switch (propagation) {
		case TransactionDefinition.PROPAGATION_REQUIRED:
			userTransaction = txnData.getCurrentUserTxn();
			break;
		case TransactionDefinition.PROPAGATION_SUPPORTS:
			if (txnData.getCurrentUserTxn() == null) {
				return;
			}
			userTransaction = txnData.getCurrentUserTxn();
			break;
		case TransactionDefinition.PROPAGATION_MANDATORY:
			userTransaction = txnData.getCurrentUserTxn();
			break;
		case TransactionDefinition.PROPAGATION_REQUIRES_NEW:
			userTransaction = txnData.getCurrentUserTxn();
			prevUserTransaction = txnData.getPrevUserTxn();
			break;
		case TransactionDefinition.PROPAGATION_NOT_SUPPORTED:
			if (txnData.getPrevUserTxn() == null) {
				return;
			}
			txnData.getPrevUserTxn().resume();
			return;
		// A NEVER frame holds no transaction, so it falls through to the logged branch below
		// instead of a rollback call.
		case TransactionDefinition.PROPAGATION_NEVER:
		case TransactionDefinition.PROPAGATION_NESTED:
			break;
		default:
			throw new MicroTxTransactionException("Propagation type not supported");
		}

		try {
			if (Objects.nonNull(userTransaction)) {
				userTransaction.rollback();
			} else {
				logger.error("Transaction propagation {} type is not supported ", propagation);
			}
		} catch (IllegalStateException | SecurityException | SystemException e) {
			throw new MicroTxTransactionException(e.getMessage(), e.getCause());
		} finally {
			// As in commit, the suspended outer transaction is resumed whether the inner rollback
			// returned or threw.
			if (prevUserTransaction != null) {
				prevUserTransaction.resume();
			}
		}

	}

	private MicroTxTransactionStatus microTxTransactionRequired(TransactionDefinition definition)
			throws TransactionException {
		logger.info("MicroTxTransactionManager Required");
		MicroTxUserTransaction tx = microTxXaTxnStoreService.getUserTransaction();
		// An existing thread transaction is joined rather than begun; the joined flag makes commit
		// skip it so only the scope that began it commits.
		boolean joined = tx != null;
		if (tx == null) {
			tx = microTxUserTransactionService;
			try {
				tx.begin();
			} catch (NotSupportedException | SystemException e) {
				throw new MicroTxTransactionException(e.getMessage(), e.getCause());
			}
		}
		TransactionalData txnData = new TransactionalData(definition, tx);
		txnData.setJoined(joined);
		transactionalDataStack.push(txnData);
		return microTxTransactionStatus;
	}

	private TransactionStatus microTxTransactionSupports(TransactionDefinition definition) throws TransactionException {
		logger.info("MicroTxTransactionManager Supports");
		// SUPPORTS begins nothing; it records whatever the thread has, possibly null, and commit
		// and rollback return early on a null one.
		MicroTxUserTransaction tx = microTxXaTxnStoreService.getUserTransaction();
		TransactionalData txnData = new TransactionalData(definition, tx);
		txnData.setJoined(tx != null);
		transactionalDataStack.push(txnData);
		return microTxTransactionStatus;
	}

	private TransactionStatus microTxTransactionMandatory(TransactionDefinition definition) throws TransactionException {
		logger.info("MicroTxTransactionManager Mandatory");
		MicroTxUserTransaction tx = microTxXaTxnStoreService.getUserTransaction();
		// Without a thread transaction this throws before pushing, leaving the stack unchanged.
		if (tx == null) {
			throw new MicroTxTransactionException("Called outside of Transaction", new TransactionRequiredException());
		}
		TransactionalData txnData = new TransactionalData(definition, tx);
		txnData.setJoined(true);
		transactionalDataStack.push(txnData);
		return microTxTransactionStatus;
	}

	private TransactionStatus microTxTransactionRequiresNew(TransactionDefinition definition)
			throws TransactionException {
		logger.info("MicroTxTransactionManager RequiresNew");
		MicroTxUserTransaction tx = microTxXaTxnStoreService.getUserTransaction();
		MicroTxUserTransaction prev = null;
		if (tx != null) {
			prev = tx;
			// The outer transaction is suspended before the new one begins and is kept in the
			// frame so commit or rollback can resume it.
			prev.suspend();
		}
		// The suspended transaction may be this request's service, so the new one is an instance of
		// its own.
		tx = prev == null ? microTxUserTransactionService : MicroTxUserTransactionService.newTransaction();
		boolean begun = false;
		try {
			tx.begin();
			begun = true;
		} catch (NotSupportedException | SystemException e) {
			throw new MicroTxTransactionException(e.getMessage(), e.getCause());
		} finally {
			// A failed begin pushes no frame, so the outer transaction is resumed here.
			if (!begun && prev != null) {
				prev.resume();
			}
		}
		TransactionalData txnData = new TransactionalData(definition, tx);
		txnData.setPrevUserTxn(prev);
		transactionalDataStack.push(txnData);
		return microTxTransactionStatus;
	}

	private TransactionStatus microTxTransactionNotSupported(TransactionDefinition definition)
			throws TransactionException {
		logger.info("MicroTxTransactionManager NotSupported");
		MicroTxUserTransaction tx = microTxXaTxnStoreService.getUserTransaction();
		// The suspended transaction is stored as the previous one while the frame's current
		// transaction stays null, so finishing the scope only resumes it.
		if (tx != null) {
			tx.suspend();
		}
		TransactionalData txnData = new TransactionalData(definition, null);
		txnData.setPrevUserTxn(tx);
		transactionalDataStack.push(txnData);
		return microTxTransactionStatus;
	}

	private TransactionStatus microTxTransactionNever(TransactionDefinition definition) throws TransactionException {
		logger.info("MicroTxTransactionManager Never");
		UserTransaction tx = microTxXaTxnStoreService.getUserTransaction();
		// Any thread transaction makes NEVER throw, and no frame is pushed.
		if (tx != null) {
			throw new MicroTxTransactionException("Called inside Transaction context",
					new InvalidTransactionException());
		}
		TransactionalData txnData = new TransactionalData(definition, null);
		transactionalDataStack.push(txnData);
		return microTxTransactionStatus;
	}

	private TransactionStatus microTxTransactionNested(TransactionDefinition definition) throws TransactionException {
		logger.info("MicroTxTransactionManager Nested");
		// NESTED is refused outright, so getTransaction always fails for this behaviour.
		throw new MicroTxTransactionException("Nested not supported", new InvalidTransactionException());
	}

}
