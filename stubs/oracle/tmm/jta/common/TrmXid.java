/*
 * Stand-in for the coordinator client library (oracle.tmm), written for this project from the
 * callers in src/main/java. It is not the maker's code.
 */
package oracle.tmm.jta.common;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.transaction.xa.Xid;

/**
 * An XA branch id made of the coordinator's gtrid and bqual strings. Two Xids are equal when their
 * format ids and bytes are.
 */
public class TrmXid implements Xid {
    private final int formatId;
    private final byte[] gtrid;
    private final byte[] bqual;

    /**
     * @throws IllegalArgumentException if gtrid or bqual is longer than XA allows (64 bytes)
     */
    public TrmXid(String gtrid, int formatId, String bqual) {
        this.formatId = formatId;
        this.gtrid = gtrid == null ? new byte[0] : gtrid.getBytes(StandardCharsets.UTF_8);
        this.bqual = bqual == null ? new byte[0] : bqual.getBytes(StandardCharsets.UTF_8);
        if (this.gtrid.length > MAXGTRIDSIZE || this.bqual.length > MAXBQUALSIZE) {
            throw new IllegalArgumentException("gtrid or bqual longer than " + MAXGTRIDSIZE + " bytes");
        }
    }

    @Override
    public int getFormatId() {
        return formatId;
    }

    @Override
    public byte[] getGlobalTransactionId() {
        return gtrid.clone();
    }

    @Override
    public byte[] getBranchQualifier() {
        return bqual.clone();
    }

    /**
     * "formatId:gtrid:bqual", with no comma, so that lists of them can be comma separated.
     */
    public String contextString() {
        return formatId + ":" + new String(gtrid, StandardCharsets.UTF_8) + ":" + new String(bqual, StandardCharsets.UTF_8);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Xid other && other.getFormatId() == formatId
                && Arrays.equals(other.getGlobalTransactionId(), gtrid) && Arrays.equals(other.getBranchQualifier(), bqual);
    }

    @Override
    public int hashCode() {
        return 31 * Arrays.hashCode(gtrid) + Arrays.hashCode(bqual);
    }

    @Override
    public String toString() {
        return contextString();
    }
}
