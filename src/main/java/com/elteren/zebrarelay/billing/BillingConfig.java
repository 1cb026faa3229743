/*
 * Holds one immutable billing configuration in EUR: tariff prices and their display names, VAT, a
 * midday price, morning and afternoon percentages, monthly fuel values and extra concepts. The
 * long constructor validates every input and copies it into unmodifiable collections, and the
 * short constructor first generates numbered tariff names. The query methods turn instants into
 * calendar dates or months in ZONE to decide when the configuration applies, to refuse backdated
 * publications and to pick fuel months.
 */
package com.elteren.zebrarelay.billing;

import java.math.BigDecimal;
import java.time.Instant;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;

public final class BillingConfig {
    public enum Category { EXTRAS, ENLACES, OTROS }

    /**
     * A priced extra item; the config constructor rejects two concepts with the same id.
     */
    public static final class Concept {
        public final String id; public final String name;
        public final Category category; public final BigDecimal price;
        public Concept(String id, String name, Category category, BigDecimal price) {
            this.id = BillingValues.required(id); this.name = BillingValues.required(name);
            this.category = Objects.requireNonNull(category); this.price = BillingValues.decimal(price);
        }
    }

    public static final int SCHEMA_VERSION = 1;
    /**
     * All date decisions use this zone, so the day or month of an instant follows local time here,
     * not UTC.
     */
    public static final ZoneId ZONE = ZoneId.of("Europe/Madrid");
    public final String id; public final long revision; public final String scope;
    public final String currency; public final Instant publishedAt; public final LocalDate effectiveFrom;
    public final Map<String,BigDecimal> tariffs; public final Map<String,String> tariffNames;
    public final BigDecimal vatPercent; public final BigDecimal middayPrice;
    public final BigDecimal morningPercent; public final BigDecimal afternoonPercent;
    public final Map<YearMonth,BigDecimal> fuelMonths; public final List<Concept> concepts;

    public BillingConfig(String id, long revision, String scope, Instant publishedAt,
                         LocalDate effectiveFrom, Map<String,BigDecimal> tariffs,
                         BigDecimal vatPercent, BigDecimal middayPrice,
                         BigDecimal morningPercent, BigDecimal afternoonPercent,
                         Map<YearMonth,BigDecimal> fuelMonths, List<Concept> concepts) {
        this(id, revision, scope, publishedAt, effectiveFrom, tariffs, vatPercent, middayPrice,
                morningPercent, afternoonPercent, fuelMonths, concepts, defaultNames(tariffs));
    }
    /**
     * Names follow the key iteration order, so keys a and b become Tarifa 1 and Tarifa 2, which
     * also passes the uniqueness check.
     */
    private static Map<String,String> defaultNames(Map<String,BigDecimal> tariffs) {
        Map<String,String> result = new LinkedHashMap<>();
        int number = 1;
        for (String key : tariffs.keySet()) result.put(key, "Tarifa " + number++);
        return result;
    }
    public BillingConfig(String id, long revision, String scope, Instant publishedAt,
                         LocalDate effectiveFrom, Map<String,BigDecimal> tariffs,
                         BigDecimal vatPercent, BigDecimal middayPrice,
                         BigDecimal morningPercent, BigDecimal afternoonPercent,
                         Map<YearMonth,BigDecimal> fuelMonths, List<Concept> concepts,
                         Map<String,String> tariffNames) {
        this.id = BillingValues.required(id); this.scope = BillingValues.required(scope);
        this.currency = "EUR";
        if (revision < 0) throw new IllegalArgumentException("Revisión negativa.");
        // publishedAt is not checked and may be null, as initial2026 passes.
        this.revision = revision; this.publishedAt = publishedAt;
        this.effectiveFrom = Objects.requireNonNull(effectiveFrom);
        Map<String,BigDecimal> normalized = new LinkedHashMap<>();
        Map<String,String> normalizedNames = new LinkedHashMap<>();
        Set<String> names = new HashSet<>();
        for (String key : tariffs.keySet()) {
            // Keys are 1 to 80 letters, digits, underscores or hyphens, and OTHER and PERSONAL are
            // refused.
            if (key == null || !key.matches("[A-Za-z0-9_-]{1,80}")
                    || key.equals("OTHER") || key.equals("PERSONAL"))
                throw new IllegalArgumentException("Identificador de tarifa inválido.");
            // Every key needs a name, which is trimmed, may be at most 240 characters and must be
            // unique ignoring case, so Tarifa 1 and tarifa 1 collide.
            String name = BillingValues.required(tariffNames.get(key)).trim();
            if (name.length() > 240 || !names.add(name.toLowerCase(Locale.ROOT)))
                throw new IllegalArgumentException("Nombre de tarifa duplicado o inválido.");
            normalizedNames.put(key, name);
            // The LinkedHashMap keeps the caller's key order for tariffs and names.
            normalized.put(key, BillingValues.decimal(tariffs.get(key)));
        }
        this.tariffNames = Collections.unmodifiableMap(normalizedNames);
        this.tariffs = Collections.unmodifiableMap(normalized);
        this.vatPercent = BillingValues.decimal(vatPercent);
        this.middayPrice = BillingValues.decimal(middayPrice);
        this.morningPercent = BillingValues.decimal(morningPercent);
        this.afternoonPercent = BillingValues.decimal(afternoonPercent);
        // The TreeMap copy sorts months in ascending order, and requireNonNull refuses a null
        // month.
        Map<YearMonth,BigDecimal> months = new TreeMap<>();
        for (Map.Entry<YearMonth,BigDecimal> entry : fuelMonths.entrySet()) {
            months.put(Objects.requireNonNull(entry.getKey()), BillingValues.decimal(entry.getValue()));
        }
        this.fuelMonths = Collections.unmodifiableMap(months);
        Set<String> ids = new HashSet<>(); List<Concept> copy = new ArrayList<>();
        // Concept ids must be unique, and the list is copied, so later changes to the caller's
        // list do not reach this config.
        for (Concept concept : concepts) {
            Objects.requireNonNull(concept);
            if (!ids.add(concept.id)) throw new IllegalArgumentException("Concepto duplicado.");
            copy.add(concept);
        }
        this.concepts = Collections.unmodifiableList(copy);
    }
    public boolean isEffectiveAt(Instant instant) {
        // True from the start of the effectiveFrom day in ZONE onward, so any instant on that day
        // counts.
        return !instant.atZone(ZONE).toLocalDate().isBefore(effectiveFrom);
    }
    public void validateNewPublicationAt(Instant publicationTime) {
        // A new publication may take effect on its own publication day or later, never on an
        // earlier day.
        if (effectiveFrom.isBefore(publicationTime.atZone(ZONE).toLocalDate()))
            throw new IllegalArgumentException(
                    "No se permiten nuevas publicaciones retroactivas.");
    }
    // Up to three most recent fuel months not after the month of the given instant.
    public Map<YearMonth,BigDecimal> recentFuelMonths(Instant instant) {
        // With entries for months M-3 through M+1 and an instant in month M, the result is M, M-1
        // and M-2, newest first, and the future month is skipped.
        YearMonth current = YearMonth.from(instant.atZone(ZONE));
        List<YearMonth> months = new ArrayList<>(fuelMonths.keySet());
        months.sort(Collections.reverseOrder()); Map<YearMonth,BigDecimal> result = new LinkedHashMap<>();
        for (YearMonth month : months) {
            if (!month.isAfter(current)) result.put(month, fuelMonths.get(month));
            if (result.size() == 3) break;
        }
        return Collections.unmodifiableMap(result);
    }
    public Map<YearMonth,BigDecimal> allFuelMonths() {
        // A reverse-ordered copy, newest month first.
        Map<YearMonth,BigDecimal> result = new TreeMap<>(Collections.reverseOrder());
        result.putAll(fuelMonths); return Collections.unmodifiableMap(result);
    }
    /**
     * A revision 0 baseline for scope autonomo with four tariffs keyed tariff-1 to tariff-4,
     * default names, 21 percent VAT, no fuel months, no concepts and no publication instant.
     */
    public static BillingConfig initial2026() {
        Map<String,BigDecimal> tariffs = new LinkedHashMap<>();
        String[] prices = {"183.90","195.49","212.67","225.51"};
        for (int i=0;i<prices.length;i++) tariffs.put("tariff-"+(i+1), new BigDecimal(prices[i]));
        return new BillingConfig("autonomo-initial-2026", 0L, "autonomo", null,
                LocalDate.of(2026,1,1), tariffs, new BigDecimal("21"), new BigDecimal("12.69"),
                new BigDecimal("60"), new BigDecimal("40"), Collections.<YearMonth,BigDecimal>emptyMap(),
                Collections.<Concept>emptyList());
    }
}
