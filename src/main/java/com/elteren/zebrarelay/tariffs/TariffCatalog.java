/*
 * Holds the tariff picked as active from a list, rejecting null tariffs, null ids and repeated ids
 * while it scans.
 */
package com.elteren.zebrarelay.tariffs;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class TariffCatalog {
    private final Tariff active;
    public TariffCatalog(List<Tariff> tariffs, String activeId) {
        Set<String> ids = new HashSet<>(); Tariff active=null;
        for (Tariff t : tariffs) { if(t==null||t.id==null||!ids.add(t.id)) throw new IllegalArgumentException("Identificadores de tarifa duplicados o inválidos"); if(t.id.equals(activeId)) active=t; }
        // A null activeId is allowed and leaves active() returning null; a non-null id that
        // matches no tariff is rejected.
        if(activeId!=null&&active==null) throw new IllegalArgumentException("Tarifario activo no encontrado");
        this.active=active;
    }
    public Tariff active(){return active;}
}
