/*
 * Stand-in for the coordinator client library (oracle.tmm), written for this project from the
 * callers in src/main/java. It is not the maker's code.
 */
package oracle.tmm.jta.common;

import java.util.HashMap;
import java.util.Map;

import oracle.tmm.jta.XAOperation;

/**
 * Instrumentation asked for by the coordinator in the microtx-instr header, as comma separated
 * entries such as "prepare.before=200": a pause in milliseconds before or after an operation.
 */
public class InstrUtil {

    public static Map<String, String> getInstrProp(String microTxInstr) {
        Map<String, String> props = new HashMap<>();
        if (microTxInstr == null) {
            return props;
        }
        for (String entry : microTxInstr.split(",")) {
            String[] keyValue = entry.split("=", 2);
            if (keyValue.length == 2) {
                props.put(keyValue[0].trim().toLowerCase(), keyValue[1].trim());
            }
        }
        return props;
    }

    public static void execInstrBefore(Map<String, String> props, XAOperation operation) {
        pause(props.get(operation.name().toLowerCase() + ".before"));
    }

    public static void execInstrAfter(Map<String, String> props, XAOperation operation) {
        pause(props.get(operation.name().toLowerCase() + ".after"));
    }

    private static void pause(String millis) {
        if (millis == null) {
            return;
        }
        try {
            Thread.sleep(Long.parseLong(millis));
        } catch (NumberFormatException e) {
            // not a pause: nothing to do
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
