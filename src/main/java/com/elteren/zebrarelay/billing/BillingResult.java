/*
 * Computed outcome of one simulation: per-line amounts, base, VAT and total, plus the source
 * simulation kept for identity checks.
 */
package com.elteren.zebrarelay.billing;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Resultado calculado con base, IVA y total. */
public final class BillingResult {
    public static final class Line {
        public final BillingField field; public final BigDecimal quantity, unitPrice, exactAmount, amount;
        public final boolean includeInPdf;
        Line(BillingField field, BigDecimal quantity, BigDecimal unitPrice, BigDecimal exactAmount, boolean includeInPdf) {
            this.field=field; this.quantity=quantity; this.unitPrice=unitPrice; this.exactAmount=exactAmount;
            // Each line's amount is its exact amount rounded half-up to cents.
            this.amount=BillingValues.money(exactAmount); this.includeInPdf=includeInPdf;
        }
    }
    private final BillingSimulation source;
    public final BillingConfig config; public final String tariffId; public final BigDecimal dailyPrice;
    public final List<Line> lines; public final BigDecimal equivalentDays, base, vat, total;

    BillingResult(BillingSimulation source, List<Line> lines, BigDecimal equivalentDays) {
        this.source=source; config=source.config; tariffId=source.tariffId; dailyPrice=source.dailyPrice();
        this.lines=Collections.unmodifiableList(new ArrayList<>(lines)); this.equivalentDays=equivalentDays;
        // The base sums already rounded line amounts; VAT is the base times vatPercent over 100,
        // rounded once. Example: a base of 10.05 at 21 gives 2.1105, so VAT is 2.11 and the total
        // 12.16.
        BigDecimal subtotal=new BigDecimal("0.00"); for(Line l:lines) subtotal=subtotal.add(l.amount);
        base=subtotal; vat=BillingValues.money(base.multiply(config.vatPercent).movePointLeft(2)); total=base.add(vat);
    }

    /**
     * Compares by reference, so only the very simulation instance passed in counts as current.
     */
    public boolean isCurrentFor(BillingSimulation simulation) { return source==simulation; }

    public List<Line> pdfLines() {
        List<Line> output=new ArrayList<>();
        for(Line line:lines) if(line.includeInPdf) output.add(line);
        return Collections.unmodifiableList(output);
    }
}
