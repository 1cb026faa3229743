/*
 * Keeps at most one draft for the current account, created lazily by get and dropped whenever the
 * account changes or becomes null.
 */
package com.elteren.zebrarelay.billing;

import java.util.Objects;

/** Borrador sólo en memoria, reservado por sesión y liberado al cambiar de cuenta. */
public final class BillingSession {
    private String account; private BillingDraft draft;
    public void updateAccount(String value) {
        if(!Objects.equals(account,value)) { draft=null; account=value; }
        if(value==null) draft=null;
    }
    public BillingDraft get(BillingConfig config) {
        if(account==null) throw new IllegalStateException("Se requiere una cuenta validada.");
        if(draft==null) draft=new BillingDraft(config); return draft;
    }
    public BillingDraft reset(BillingConfig config) { draft=null; return get(config); }
    /**
     * True only for the exact instance held while an account is set.
     */
    public boolean isCurrent(BillingDraft value) { return account!=null && draft==value; }
}
