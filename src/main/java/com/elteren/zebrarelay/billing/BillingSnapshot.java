/*
 * Freezes a result with its selection key and display name, and records the configuration revision
 * the result used; for personal tariffs that is still the official revision.
 */
package com.elteren.zebrarelay.billing;

import java.util.Objects;

/** Snapshot inmutable de un resultado calculado. */
public final class BillingSnapshot {
    public final String selectedKey, tariffName; public final BillingResult result; public final long officialVersion;
    public BillingSnapshot(String selectedKey,String tariffName,BillingResult result){
        this.selectedKey=Objects.requireNonNull(selectedKey); this.tariffName=Objects.requireNonNull(tariffName);
        this.result=Objects.requireNonNull(result); officialVersion=result.config.revision;
    }
}
