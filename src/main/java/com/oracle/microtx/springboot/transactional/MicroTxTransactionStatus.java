package com.oracle.microtx.springboot.transactional;

import org.springframework.stereotype.Component;
import org.springframework.transaction.support.SimpleTransactionStatus;

/**
 * The status MicroTxTransactionManager hands to Spring for every scope. What each scope does is
 * decided by the manager's stack of frames, not by this status.
 */
@Component
public class MicroTxTransactionStatus extends SimpleTransactionStatus {
}
