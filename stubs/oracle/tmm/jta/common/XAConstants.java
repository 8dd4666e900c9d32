/*
 * Stand-in for the coordinator client library (oracle.tmm), written for this project from the
 * callers in src/main/java. It is not the maker's code.
 */
package oracle.tmm.jta.common;

import java.util.Set;

import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;

/**
 * XA return and error codes by name, and the HTTP status that answers each in a callback.
 */
public class XAConstants {

    public enum XAErrorCode {
        XA_OK(XAResource.XA_OK), XA_RDONLY(XAResource.XA_RDONLY), XA_RETRY(XAException.XA_RETRY),
        XA_HEURMIX(XAException.XA_HEURMIX), XA_HEURRB(XAException.XA_HEURRB), XA_HEURCOM(XAException.XA_HEURCOM),
        XA_HEURHAZ(XAException.XA_HEURHAZ), XA_NOMIGRATE(XAException.XA_NOMIGRATE),
        XA_RBROLLBACK(XAException.XA_RBROLLBACK), XA_RBCOMMFAIL(XAException.XA_RBCOMMFAIL),
        XA_RBDEADLOCK(XAException.XA_RBDEADLOCK), XA_RBINTEGRITY(XAException.XA_RBINTEGRITY),
        XA_RBOTHER(XAException.XA_RBOTHER), XA_RBPROTO(XAException.XA_RBPROTO), XA_RBTIMEOUT(XAException.XA_RBTIMEOUT),
        XA_RBTRANSIENT(XAException.XA_RBTRANSIENT), XAER_ASYNC(XAException.XAER_ASYNC),
        XAER_RMERR(XAException.XAER_RMERR), XAER_NOTA(XAException.XAER_NOTA), XAER_INVAL(XAException.XAER_INVAL),
        XAER_PROTO(XAException.XAER_PROTO), XAER_RMFAIL(XAException.XAER_RMFAIL), XAER_DUPID(XAException.XAER_DUPID),
        XAER_OUTSIDE(XAException.XAER_OUTSIDE);

        private final int code;

        XAErrorCode(int code) {
            this.code = code;
        }

        public String getMessage() {
            return name();
        }

        public static String getErrorMessage(int code) {
            for (XAErrorCode errorCode : values()) {
                if (errorCode.code == code) {
                    return errorCode.name();
                }
            }
            return "XA_UNKNOWN(" + code + ")";
        }
    }

    /**
     * Branch statuses that a recover callback answers with 412.
     */
    public static final Set<String> recoverHttp412Errors = Set.of("NonXA_Exception", "XAER_RMERR", "XAER_RMFAIL");

    /**
     * The HTTP status for a callback whose branches all ended in one status.
     */
    public static int httpErrorCode(String status) {
        switch (status) {
            case "XA_OK":
            case "XA_RDONLY":
                return 200;
            case "XAER_NOTA":
            case "TransactionNotFoundException":
                return 404;
            case "PAYLOAD_PROCESSING_FAIL":
                return 406;
            case "NonXA_Exception":
                return 412;
            case "XA_RETRY":
            case "XAER_RMFAIL":
                return 503;
            default:
                return status.startsWith("XA_RB") || status.startsWith("XA_HEUR") ? 409 : 500;
        }
    }
}
