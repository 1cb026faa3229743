/*
 * Turns a billing simulation into one priced line per field plus a total of worked days. The first
 * pass sums worked days as quantity times each field's day fraction, which is 1 for a full day,
 * the configured percentage for a morning or afternoon and zero for the other kinds. The second
 * pass prices each field, and fuel lines are charged over that day total, so the total must be
 * complete before any line is built.
 */
package com.elteren.zebrarelay.billing;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public final class BillingCalculator {
    private BillingCalculator() {}

    /**
     * Percentages are stored as whole numbers, so 60 becomes 0.60 by moving the decimal point two
     * places.
     */
    private static BigDecimal fraction(BillingField.Kind kind, BillingConfig config) {
        switch (kind) {
            case FULL_DAY: return BigDecimal.ONE;
            case MORNING: return config.morningPercent.movePointLeft(2);
            case AFTERNOON: return config.afternoonPercent.movePointLeft(2);
            default: return BigDecimal.ZERO;
        }
    }

    public static BillingResult calculate(BillingSimulation simulation) {
        BigDecimal ordinary = simulation.dailyPrice();
        BigDecimal days = BigDecimal.ZERO;
        for (BillingField field : simulation.fields) {
            days = days.add(new BigDecimal(field.quantity)
                    .multiply(fraction(field.kind, simulation.config)));
        }
        List<BillingResult.Line> lines = new ArrayList<>();
        for (BillingField field : simulation.fields) {
            BigDecimal quantity = new BigDecimal(field.quantity);
            BigDecimal used;
            boolean applicable;
            BigDecimal price;
            // Lines with zero or negative quantity are still listed but flagged as not applicable.
            boolean positive = quantity.signum() > 0;
            switch (field.kind) {
                case FULL_DAY:
                case MORNING:
                case AFTERNOON:
                    // Half days scale the daily price, so 200 with a 60 percent morning gives 120
                    // per morning.
                    price = ordinary.multiply(fraction(field.kind, simulation.config));
                    used = quantity;
                    applicable = positive;
                    break;
                case MIDDAY:
                    price = simulation.config.middayPrice;
                    used = quantity;
                    applicable = positive;
                    break;
                case CONCEPT:
                    price = field.value;
                    used = quantity;
                    applicable = positive;
                    break;
                case FUEL:
                    // Fuel surcharge is a percentage of the daily price over all worked days.
                    price = ordinary.multiply(field.value).movePointLeft(2);
                    // With a daily price of 200 and fuel at 5, the price is 10 per day; 3 full
                    // days and 2 mornings at 60 percent make 4.2 days, for an amount of 42.
                    used = days;
                    applicable = field.value.signum() > 0 && days.signum() > 0;
                    break;
                default:
                    // A kind without a case here makes calculate throw for the whole simulation.
                    throw new IllegalArgumentException("Tipo no soportado.");
            }
            lines.add(new BillingResult.Line(field, used, price,
                    price.multiply(used), applicable));
        }
        return new BillingResult(simulation, lines, days);
    }
}
