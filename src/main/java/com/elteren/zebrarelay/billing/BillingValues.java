/*
 * Parses and checks user amounts and quantities, and rounds money half-up to cents.
 */
package com.elteren.zebrarelay.billing;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;

/** Validaciones de entrada y el redondeo comercial de dos decimales. */
public final class BillingValues {
    private BillingValues(){}
    public static BigDecimal decimal(String value) {
        // After trimming, accepts digits with an optional dot or comma and one or two decimals, so
        // "12,5" becomes 12.5 while "-1", ".5" and "1." fail.
        if (value==null||!value.trim().matches("[0-9]+([.,][0-9]{1,2})?"))
            throw new IllegalArgumentException("Introduce un importe o porcentaje no negativo con hasta dos decimales.");
        return decimal(new BigDecimal(value.trim().replace(',','.')));
    }
    public static BigDecimal decimal(BigDecimal value) {
        // Also rejects negative scales such as 1E+2.
        if (value==null||value.signum()<0||value.scale()<0||value.scale()>2)
            throw new IllegalArgumentException("Importe o porcentaje no válido.");
        return value;
    }
    public static BigInteger quantity(String value) {
        if (value==null||!value.trim().matches("[0-9]+"))
            throw new IllegalArgumentException("La cantidad debe ser un entero no negativo.");
        return quantity(new BigInteger(value.trim()));
    }
    public static BigInteger quantity(BigInteger value) {
        if (value==null||value.signum()<0) throw new IllegalArgumentException("La cantidad debe ser un entero no negativo.");
        return value;
    }
    static String required(String value) {
        if (value==null||value.trim().isEmpty()) throw new IllegalArgumentException("Falta un identificador o nombre.");
        // Returns the trimmed text.
        return value.trim();
    }
    /**
     * Example: 2.345 becomes 2.35.
     */
    static BigDecimal money(BigDecimal value) { return value.setScale(2, RoundingMode.HALF_UP); }
}
