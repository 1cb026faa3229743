/*
 * Describes a carrier tariff as immutable data: per-zone weight bands with prices, weight and
 * volumetric settings, VAT and money rounding, insurance, supplements, and a cash-on-delivery
 * charge with its collection rule. The constructor stores the values without checking them. Only
 * the zone map, its band lists and the supplement list are copied and made read-only.
 * Band.contains is the only behaviour here, deciding whether a weight falls inside a band.
 */
package com.elteren.zebrarelay.tariffs;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class Tariff {
    public enum WeightRule { REAL_ONLY, MAX_TOTAL_REAL_VOLUMETRIC }
    public enum Basis { PORTES, DECLARED_VALUE, COD_AMOUNT }
    public enum CollectionRule { REIMBURSEMENT_ONLY, REIMBURSEMENT_PLUS_TRANSPORT }

    /**
     * A weight interval with its own inclusive flag at each end, a price and an insurance amount;
     * the five-argument constructor leaves insuranceAmount null.
     */
    public static final class Band {
        public final BigDecimal lower;
        public final BigDecimal upper;
        public final boolean lowerInclusive;
        public final boolean upperInclusive;
        public final BigDecimal price;
        public final BigDecimal insuranceAmount;

        public Band(BigDecimal lower, boolean lowerInclusive, BigDecimal upper,
                    boolean upperInclusive, BigDecimal price) {
            this(lower, lowerInclusive, upper, upperInclusive, price, null);
        }

        public Band(BigDecimal lower, boolean lowerInclusive, BigDecimal upper,
                    boolean upperInclusive, BigDecimal price, BigDecimal insuranceAmount) {
            this.lower = lower;
            this.upper = upper;
            this.lowerInclusive = lowerInclusive;
            this.upperInclusive = upperInclusive;
            this.price = price;
            this.insuranceAmount = insuranceAmount;
        }

        /**
         * Checks each end separately with compareTo, which ignores scale (10 equals 10.000). For a
         * band with lower 5 exclusive and upper 10 inclusive: 5 gives false, 7.5 true, 10 true and
         * 10.01 false. Adjacent bands therefore need complementary flags at a shared edge to avoid
         * a gap or an overlap.
         */
        public boolean contains(BigDecimal weight) {
            int lowerComparison = weight.compareTo(lower);
            int upperComparison = weight.compareTo(upper);
            return (lowerComparison > 0 || lowerComparison == 0 && lowerInclusive)
                    && (upperComparison < 0 || upperComparison == 0 && upperInclusive);
        }
    }

    /**
     * A priced extra: a fixed part, a rate tied to a Basis, lower and upper limits, and an
     * optional flag, all stored unchecked.
     */
    public static final class Charge {
        public final String id;
        public final String label;
        public final BigDecimal fixed;
        public final BigDecimal rate;
        public final Basis basis;
        public final BigDecimal minimum;
        public final BigDecimal maximum;
        public final boolean optional;

        public Charge(String id, String label, BigDecimal fixed, BigDecimal rate, Basis basis,
                      BigDecimal minimum, BigDecimal maximum, boolean optional) {
            this.id = id;
            this.label = label;
            this.fixed = fixed;
            this.rate = rate;
            this.basis = basis;
            this.minimum = minimum;
            this.maximum = maximum;
            this.optional = optional;
        }
    }

    public final String id;
    public final String companyId;
    public final String name;
    public final String version;
    public final String currency;
    public final boolean confirmed;
    public final LocalDate validFrom;
    public final LocalDate validThrough;
    public final WeightRule weightRule;
    /**
     * Boxed, like moneyScale, so it can hold null, unlike the primitive confirmed.
     */
    public final Boolean realOnlyWithoutDimensions;
    public final BigDecimal kgPerCubicMetre;
    public final BigDecimal weightStep;
    public final BigDecimal vatRate;
    public final Integer moneyScale;
    public final RoundingMode moneyRounding;
    public final String invoiceRule;
    /**
     * Maps each zone id to its bands in the order given; both the map and each list are read-only.
     */
    public final Map<String, List<Band>> zones;
    public final Charge insurance;
    public final List<Charge> supplements;
    public final Charge codCharge;
    public final CollectionRule collectionRule;

    public Tariff(String id, String companyId, String name, String version, String currency,
                  boolean confirmed, LocalDate validFrom, LocalDate validThrough,
                  WeightRule weightRule, Boolean realOnlyWithoutDimensions,
                  BigDecimal kgPerCubicMetre, BigDecimal weightStep, BigDecimal vatRate,
                  Integer moneyScale, RoundingMode moneyRounding, String invoiceRule,
                  Map<String, List<Band>> zones, Charge insurance, List<Charge> supplements,
                  Charge codCharge, CollectionRule collectionRule) {
        this.id = id;
        this.companyId = companyId;
        this.name = name;
        this.version = version;
        this.currency = currency;
        this.confirmed = confirmed;
        this.validFrom = validFrom;
        this.validThrough = validThrough;
        this.weightRule = weightRule;
        this.realOnlyWithoutDimensions = realOnlyWithoutDimensions;
        this.kgPerCubicMetre = kgPerCubicMetre;
        this.weightStep = weightStep;
        this.vatRate = vatRate;
        this.moneyScale = moneyScale;
        this.moneyRounding = moneyRounding;
        this.invoiceRule = invoiceRule;
        // Copying each list detaches the tariff from later edits to the caller's lists, and the
        // LinkedHashMap keeps the caller's zone iteration order.
        Map<String, List<Band>> safe = new LinkedHashMap<>();
        for (Map.Entry<String, List<Band>> entry : zones.entrySet()) {
            safe.put(entry.getKey(), Collections.unmodifiableList(new ArrayList<>(entry.getValue())));
        }
        this.zones = Collections.unmodifiableMap(safe);
        this.insurance = insurance;
        // Supplements are copied into a read-only list, while insurance and codCharge are stored
        // as given and may be null.
        this.supplements = Collections.unmodifiableList(new ArrayList<>(supplements));
        this.codCharge = codCharge;
        this.collectionRule = collectionRule;
    }
}
