/*
 * Stand-in for the coordinator client library (oracle.tmm), written for this project from the
 * callers in src/main/java. It is not the maker's code.
 */
package oracle.tmm.jta.exceptions;

/**
 * One-line descriptions of exceptions for the log and for callback answers.
 */
public class ExceptionUtils {

    /**
     * The class and message of the exception and of each cause, "A: m1 caused by B: m2".
     */
    public static String getExceptionMetadata(Throwable throwable) {
        StringBuilder metadata = new StringBuilder();
        for (Throwable t = throwable; t != null; t = t.getCause() == t ? null : t.getCause()) {
            if (metadata.length() > 0) {
                metadata.append(" caused by ");
            }
            metadata.append(t.getClass().getSimpleName()).append(": ").append(t.getMessage());
        }
        return metadata.toString();
    }
}
