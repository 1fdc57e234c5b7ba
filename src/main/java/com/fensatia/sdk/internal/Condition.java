/*
 * A single yes/no test, isMet, attached to chain steps through setCondition.
 */
package com.fensatia.sdk.internal;

interface Condition {
    boolean isMet();
}
