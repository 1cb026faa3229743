/*
 * Display texts of the billing simulator: concept names as shown, and amounts written the Spanish
 * way with a dot for thousands, a comma for decimals, two decimals and the euro sign.
 */
package com.elteren.zebrarelay.billing;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

public final class BillingDisplay {
    private BillingDisplay() {}

    public static String concept(String name) { return name == null ? "" : name.trim(); }

    public static String money(BigDecimal value) { return spanishMoney(value); }

    /**
     * Example: 1234.5 becomes "1.234,50 €".
     */
    public static String spanishMoney(BigDecimal value) {
        DecimalFormatSymbols symbols = new DecimalFormatSymbols();
        symbols.setGroupingSeparator('.'); symbols.setDecimalSeparator(',');
        return new DecimalFormat("#,##0.00", symbols).format(value.setScale(2, RoundingMode.HALF_UP)) + " €";
    }
}
