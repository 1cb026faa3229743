/*
 * Describes one validated billing line: a main quantity, the fuel supplement or a free concept.
 * The private constructor trims and checks the id and name, and requires a non-negative quantity
 * and a non-negative value with at most two decimals, so every instance is valid once built; the
 * factories only choose kind, name and defaults.
 */
package com.elteren.zebrarelay.billing;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Objects;

/** Campo de facturación. */
public final class BillingField {
    public enum Kind { FULL_DAY, MORNING, AFTERNOON, MIDDAY, FUEL, CONCEPT }

    public final String id, name; public final Kind kind; public final BillingConfig.Category category;
    public final BigInteger quantity; public final BigDecimal value; public final String catalogId;

    private BillingField(String id, Kind kind, String name, BigInteger quantity, BigDecimal value,
                         BillingConfig.Category category, String catalogId) {
        this.id = BillingValues.required(id); this.kind = Objects.requireNonNull(kind);
        this.name = BillingValues.required(name); this.quantity = BillingValues.quantity(quantity);
        this.value = BillingValues.decimal(value); this.category = category; this.catalogId = catalogId;
    }
    /**
     * Main fields use the kind name as id, so a simulation holds each main kind at most once;
     * their value is always zero.
     */
    public static BillingField main(Kind kind, BigInteger quantity) {
        if (kind == Kind.FUEL || kind == Kind.CONCEPT) throw new IllegalArgumentException("Tipo de campo incorrecto.");
        String name = switch (kind) {
            case FULL_DAY -> "Días completos"; case MORNING -> "Medio Día [ mañana ]";
            case AFTERNOON -> "Medio Día [ tarde ]"; case MIDDAY -> "Enlace [ descarga ]";
            default -> throw new IllegalArgumentException("Tipo de campo incorrecto."); };
        return new BillingField(kind.name(), kind, name, quantity, BigDecimal.ZERO, null, null);
    }
    /**
     * Fuel carries its amount in value and a zero quantity.
     */
    public static BillingField fuel(BigDecimal value) {
        return new BillingField(Kind.FUEL.name(), Kind.FUEL, "Suplemento combustible",
                BigInteger.ZERO, value, null, null);
    }
    public static BillingField initial(Kind kind) { return kind == Kind.FUEL ? fuel(BigDecimal.ZERO) : main(kind, BigInteger.ZERO); }

    public static BillingField concept(String id, String name, BillingConfig.Category category,
                                       BigInteger quantity, BigDecimal value, String catalogId) {
        // Concepts need a category; a catalog id is optional but, if given, must not be blank.
        return new BillingField(id, Kind.CONCEPT, name, quantity, value, Objects.requireNonNull(category),
                catalogId == null ? null : BillingValues.required(catalogId));
    }
}
