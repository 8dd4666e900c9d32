/*
 * Stand-in for a type of the maker's database driver, only so that the library compiles: the code
 * casts to it to start a promoted branch. That database does not run here and is not emulated.
 */
package oracle.jdbc.xa;

import javax.transaction.xa.XAResource;

/**
 * The XA resource of the maker's database.
 */
public abstract class OracleXAResource implements XAResource {
}
