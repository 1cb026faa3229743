/*
 * Holds a shipment's input: destination zone, pieces with optional dimensions, cash-on-delivery
 * and declared-value amounts, and selected supplement ids, plus a strict parser for typed
 * decimals.
 */
package com.elteren.zebrarelay.tariffs;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class Shipment {

    /**
     * One line of pieces; kg and each dimension may be null, and quantity is stored unchecked.
     */
    public static final class Piece {
        public final BigDecimal kg;
        public final BigDecimal lengthCm;
        public final BigDecimal widthCm;
        public final BigDecimal heightCm;
        public final int quantity;

        public Piece(BigDecimal kg, BigDecimal lengthCm, BigDecimal widthCm,
                     BigDecimal heightCm, int quantity) {
            this.kg = kg;
            this.lengthCm = lengthCm;
            this.widthCm = widthCm;
            this.heightCm = heightCm;
            this.quantity = quantity;
        }

        /**
         * True only when all three sides are present; a single missing side counts as no
         * dimensions.
         */
        public boolean dimensionsPresent() {
            return lengthCm != null && widthCm != null && heightCm != null;
        }
    }

    public final String zone;
    public final List<Piece> pieces;
    public final boolean detailed;
    public final boolean cod;
    public final BigDecimal codAmount;
    public final BigDecimal declaredValue;
    public final Set<String> selectedSupplements;

    public Shipment(String zone, List<Piece> pieces, boolean detailed, boolean cod,
                    BigDecimal codAmount, BigDecimal declaredValue,
                    Set<String> selectedSupplements) {
        this.zone = zone;
        // Pieces and supplements are copied into read-only collections, so later changes by the
        // caller are not seen.
        this.pieces = Collections.unmodifiableList(new ArrayList<Piece>(pieces));
        this.detailed = detailed;
        this.cod = cod;
        this.codAmount = codAmount;
        this.declaredValue = declaredValue;
        this.selectedSupplements = Collections.unmodifiableSet(new HashSet<String>(selectedSupplements));
    }

    /**
     * After trimming, accepts 1 to 12 digits plus an optional dot or comma followed by 1 to 6
     * decimals, with no sign or thousands separators. For example, "12,5" becomes 12.5, while
     * "1.234,5" and "-3" are rejected.
     */
    public static BigDecimal decimal(String raw) {
        String value = raw.trim();
        if (!value.matches("[0-9]{1,12}([.,][0-9]{1,6})?")) {
            throw new IllegalArgumentException("Número no válido (sin separadores de miles)");
        }
        return new BigDecimal(value.replace(',', '.'));
    }
}
