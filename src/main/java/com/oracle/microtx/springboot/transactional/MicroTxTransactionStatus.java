package com.oracle.microtx.springboot.transactional;

import org.springframework.stereotype.Component;
import org.springframework.transaction.support.SimpleTransactionStatus;

/**
 * The status MicroTxTransactionManager hands to Spring for every scope. It keeps no state: the
 * manager's stack of frames does.
 */
@Component
public class MicroTxTransactionStatus extends SimpleTransactionStatus {
}
