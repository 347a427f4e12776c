package org.seltanex.dbm;

/**
 * MDBMオペレーション.
 */
public interface MDbmOp {
}
