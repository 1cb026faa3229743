/*
 * Holds a published price table of rows per zone and upper weight, checks each row's amounts
 * against each other, and builds price previews for a shipment that are never billing figures. The
 * constructor validates the rows and groups them by zone in ascending weight order. lookup relies
 * on that order to return the first row whose maximum weight covers the requested kilograms.
 * preview derives a lookup weight through TariffCalculator.previewTotals and the volumetric
 * factor, adds any cash-on-delivery amount, and turns validation failures into a Preview reason
 * instead of throwing.
 */
package com.elteren.zebrarelay.tariffs;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class PublishedTable {

    /**
     * Controls whether Preview.provisionalTotal may add a cash-on-delivery supplement; with a
     * reimbursement present, only NOT_SUBJECT_TO_VAT yields a total.
     */
    public enum CodTaxPreview {
        PENDING,
        NOT_SUBJECT_TO_VAT
    }

    /**
     * Default tax treatment; with this value a cash-on-delivery preview adds both the
     * reimbursement and the supplement to the published total.
     */
    public static final CodTaxPreview COD_TAX_PREVIEW = CodTaxPreview.NOT_SUBJECT_TO_VAT;

    /**
     * One source row of the table: either all seven amounts are present (a priced row) or all are
     * absent (a Consultar row, flagged by consult).
     */
    public static final class Entry {
        public final int sourceRow;
        public final String zone;
        public final BigDecimal upperKg;
        public final String status;
        public final boolean consult;
        public final BigDecimal portes;
        public final BigDecimal insurance;
        public final BigDecimal base;
        public final BigDecimal vat;
        public final BigDecimal publishedTotal;
        public final BigDecimal sourceCalculatedTotal;
        public final BigDecimal sourceDifference;

        public Entry(int sourceRow, String zone, BigDecimal upperKg, String status,
                     boolean consult, BigDecimal portes, BigDecimal insurance,
                     BigDecimal base, BigDecimal vat, BigDecimal publishedTotal,
                     BigDecimal sourceCalculatedTotal, BigDecimal sourceDifference) {
            this.sourceRow = sourceRow;
            this.zone = zone;
            this.upperKg = upperKg;
            this.status = status;
            this.consult = consult;
            this.portes = portes;
            this.insurance = insurance;
            this.base = base;
            this.vat = vat;
            this.publishedTotal = publishedTotal;
            this.sourceCalculatedTotal = sourceCalculatedTotal;
            this.sourceDifference = sourceDifference;
            // Fields are assigned before validation, but a failing check throws, so no invalid
            // Entry is ever returned. Row numbers must be at least 2 and the weight strictly
            // positive.
            if (sourceRow < 2 || zone == null || zone.isEmpty()
                    || upperKg == null || upperKg.signum() <= 0 || status == null) {
                throw new IllegalArgumentException("Fila de origen incompleta");
            }
            // A consult row must have all seven amounts null. A priced row needs all seven, and
            // the first six (all but sourceDifference) must be zero or more, so only the source
            // difference may be negative: a vat of -0.01 fails, while a sourceDifference of -0.01
            // passes.
            BigDecimal[] values = {portes, insurance, base, vat, publishedTotal,
                    sourceCalculatedTotal, sourceDifference};
            for (int index = 0; index < values.length; index++) {
                if (consult ? values[index] != null
                        : values[index] == null || index < 6 && values[index].signum() < 0) {
                    throw new IllegalArgumentException("Importes incompletos o incompatibles con Consultar");
                }
            }
        }

        /**
         * Null for consult rows; otherwise base plus vat at the larger operand's scale, e.g. 10.00
         * + 2.1 = 12.10.
         */
        public BigDecimal recalculatedTotal() {
            return consult ? null : base.add(vat);
        }

        /**
         * Recalculated minus published, so a positive value means the published total is too low:
         * base 10.00, vat 2.10 and published 12.00 give 0.10.
         */
        public BigDecimal difference() {
            return consult ? null : recalculatedTotal().subtract(publishedTotal);
        }

        /**
         * Runs the consistency checks on priced rows only; consult rows always get an empty list.
         * compareTo and signum ignore scale, so 12.1 and 12.10 count as equal. The returned list
         * is read-only.
         */
        public List<String> issues() {
            List<String> result = new ArrayList<String>();
            if (!consult) {
                if (difference().signum() != 0) result.add("Diferencia calculado − publicado: "
                        + difference().toPlainString() + " EUR");
                if (base.compareTo(portes.add(insurance)) != 0) result.add("Base distinta de portes + seguro");
                if (sourceCalculatedTotal.compareTo(recalculatedTotal()) != 0)
                    result.add("Total calculado del Excel distinto de base + IVA");
                if (sourceDifference.compareTo(difference()) != 0)
                    result.add("Diferencia del Excel no coincide con la revisión");
            }
            return Collections.unmodifiableList(result);
        }
    }

    public final String id;
    public final String companyId;
    public final String name;
    public final String version;
    public final BigDecimal kgPerCubicMetre;
    public final BigDecimal codRate;
    public final List<Entry> entries;
    public final Map<String, List<Entry>> zones;

    public PublishedTable(String id, String companyId, String name, String version,
                          BigDecimal kgPerCubicMetre, BigDecimal codRate, List<Entry> entries) {
        // kgPerCubicMetre must be strictly positive, while codRate may be zero but not negative;
        // entries must not be empty.
        if (id == null || id.isEmpty() || companyId == null || companyId.isEmpty()
                || name == null || version == null || kgPerCubicMetre == null
                || kgPerCubicMetre.signum() <= 0 || codRate == null || codRate.signum() < 0
                || entries.isEmpty()) {
            throw new IllegalArgumentException("Tabla incompleta");
        }
        this.id = id;
        this.companyId = companyId;
        this.name = name;
        this.version = version;
        this.kgPerCubicMetre = kgPerCubicMetre;
        this.codRate = codRate;
        // Copied, so later changes to the caller's list do not reach the table.
        this.entries = Collections.unmodifiableList(new ArrayList<Entry>(entries));
        // LinkedHashMap keeps zones in the order they first appear in entries.
        Map<String, List<Entry>> grouped = new LinkedHashMap<String, List<Entry>>();
        Set<Integer> rows = new HashSet<Integer>();
        for (Entry entry : entries) {
            // Source rows must be unique across the whole table, not just within one zone.
            if (!rows.add(entry.sourceRow)) throw new IllegalArgumentException("Fila duplicada");
            List<Entry> zoneEntries = grouped.computeIfAbsent(entry.zone,
                    ignored -> new ArrayList<Entry>());
            // A zone's rows must arrive already sorted by strictly increasing upperKg, because
            // lookup picks the first covering row. Sequences such as 5, 10, 10 or 10, 5 both
            // throw.
            if (!zoneEntries.isEmpty() && zoneEntries.get(zoneEntries.size() - 1).upperKg
                    .compareTo(entry.upperKg) >= 0) {
                throw new IllegalArgumentException("Pesos máximos duplicados o desordenados");
            }
            zoneEntries.add(entry);
        }
        // Each zone list is wrapped read-only before the map is exposed, so callers cannot alter
        // the grouping after validation.
        Map<String, List<Entry>> immutable = new LinkedHashMap<String, List<Entry>>();
        for (Map.Entry<String, List<Entry>> zone : grouped.entrySet()) {
            immutable.put(zone.getKey(), Collections.unmodifiableList(zone.getValue()));
        }
        this.zones = Collections.unmodifiableMap(immutable);
    }

    /**
     * Returns null for an unknown zone, for a missing or non-positive weight, or for a weight
     * above the zone's last row. Example with rows of 5, 10 and 20 kg: 7.2 and 10 both give the 10
     * kg row, and 25 gives null.
     */
    public Entry lookup(String zone, BigDecimal requiredKg) {
        if (requiredKg == null || requiredKg.signum() <= 0 || !zones.containsKey(zone)) return null;
        for (Entry entry : zones.get(zone)) {
            if (requiredKg.compareTo(entry.upperKg) <= 0) return entry;
        }
        return null;
    }

    /**
     * Result of preview: it either holds a matched row or carries a reason explaining why no price
     * can be shown. Previews built from a failure have null input, weights and entry.
     */
    public static final class Preview {
        public final TariffCalculator.Totals input;
        public final BigDecimal volumetricKg;
        public final BigDecimal lookupKg;
        public final Entry entry;
        public final String reason;
        public final BigDecimal reimbursement;
        public final BigDecimal collect = null;
        public final BigDecimal nominalCodSupplement;

        private Preview(TariffCalculator.Totals input, BigDecimal volumetricKg, BigDecimal lookupKg,
                        Entry entry, String reason, BigDecimal reimbursement,
                        BigDecimal nominalCodSupplement) {
            this.input = input;
            this.volumetricKg = volumetricKg;
            this.lookupKg = lookupKg;
            this.entry = entry;
            this.reason = reason;
            this.reimbursement = reimbursement;
            this.nominalCodSupplement = nominalCodSupplement;
        }

        /**
         * A Consultar row sets a reason, so such a preview is not available even though it carries
         * its entry.
         */
        public boolean available() {
            return reason == null;
        }

        /**
         * Returns null when the preview is unavailable or the row is Consultar. Without cash on
         * delivery the result is the published total. With it, only NOT_SUBJECT_TO_VAT gives
         * published + reimbursement + supplement, e.g. 12.10 + 100 + 2.00 = 114.10; PENDING gives
         * null.
         */
        public BigDecimal provisionalTotal(CodTaxPreview codTax) {
            if (!available() || entry == null || entry.consult) return null;
            if (reimbursement == null) return entry.publishedTotal;
            if (codTax != CodTaxPreview.NOT_SUBJECT_TO_VAT || nominalCodSupplement == null) return null;
            return entry.publishedTotal.add(reimbursement).add(nominalCodSupplement);
        }

        /**
         * Always false: previews are never billing figures.
         */
        public boolean usableForBilling() {
            return false;
        }
    }

    public Preview preview(Shipment shipment) {
        // Any IllegalArgumentException thrown before the return, including one from previewTotals,
        // becomes a failed Preview instead of propagating.
        try {
            TariffCalculator.Totals input = TariffCalculator.previewTotals(shipment);
            // Any selected supplement makes the preview fail with a Consultar reason. The check
            // runs after previewTotals, so errors from that call are reported first.
            if (!shipment.selectedSupplements.isEmpty())
                throw new IllegalArgumentException("Consultar: suplementos sin condiciones confirmadas");
            // Volumetric weight is computed only when every dimension is known, e.g. 0.05 m3 × 200
            // kg/m3 = 10.00 kg.
            BigDecimal volumetric = input.allDimensions ? input.volumeM3.multiply(kgPerCubicMetre) : null;
            // Uses the larger of real and volumetric weight, or whichever one exists. If both are
            // missing, lookup receives null and the preview reports that no row matches.
            BigDecimal lookup = input.realKg == null ? volumetric
                    : volumetric == null ? input.realKg : input.realKg.max(volumetric);
            BigDecimal reimbursement = null;
            BigDecimal nominalCodSupplement = null;
            // Cash on delivery needs a positive amount. The supplement is amount × codRate without
            // rounding, e.g. 100 × 0.02 = 2.00.
            if (shipment.cod) {
                if (shipment.codAmount == null || shipment.codAmount.signum() <= 0) {
                    throw new IllegalArgumentException("Introduce un reembolso positivo");
                }
                reimbursement = shipment.codAmount;
                nominalCodSupplement = reimbursement.multiply(codRate);
            }
            Entry entry = lookup(shipment.zone, lookup);
            // A missing row and a Consultar row both set a reason; only the Consultar case keeps
            // its entry.
            String reason = entry == null ? "No existe fila para esta zona y peso"
                    : entry.consult ? "El tarifario indica Consultar" : null;
            return new Preview(input, volumetric, lookup, entry, reason,
                    reimbursement, nominalCodSupplement);
        } catch (IllegalArgumentException exception) {
            // A failure keeps only the exception message, as the reason.
            return new Preview(null, null, null, null, exception.getMessage(), null, null);
        }
    }

    /**
     * Always false for the table as a whole, matching Preview.usableForBilling.
     */
    public boolean usableForBilling() {
        return false;
    }
}
