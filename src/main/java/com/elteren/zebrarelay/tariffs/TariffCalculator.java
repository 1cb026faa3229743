/*
 * Prices a parcel shipment against a tariff and returns either a full breakdown or an unavailable
 * result that carries a reason. calculate first reduces the shipment's pieces to total real weight
 * and volume through totals. It then checks the tariff with validate, works out the billable
 * weight and the single matching band, and prices insurance, supplements and cash on delivery
 * through charge, which rounds each line with money. Every rule failure is raised by require as
 * IllegalArgumentException and turned into a Result by calculate's catch, so callers test
 * available() instead of catching exceptions.
 */
package com.elteren.zebrarelay.tariffs;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class TariffCalculator {
    private static final BigDecimal ZERO = BigDecimal.ZERO;

    public PublishedTable.Preview preview(PublishedTable table, Shipment shipment){return table.preview(shipment);} 

    private static void require(boolean ok, String reason) { if (!ok) throw new IllegalArgumentException(reason); }
    private static boolean positive(BigDecimal n) { return n != null && n.signum() > 0; }
    private static boolean nonnegative(BigDecimal n) { return n != null && n.signum() >= 0; }


    /**
     * Shipment totals: realKg is null when any piece lacks a weight, and allDimensions is false
     * when any piece lacks dimensions, in which case volumeM3 covers only the pieces that had
     * them.
     */
    public static final class Totals { public final BigDecimal realKg; public final BigDecimal volumeM3; public final boolean allDimensions;
        Totals(BigDecimal r, BigDecimal v, boolean a){realKg=r; volumeM3=v; allDimensions=a;}
    }
    public static final class Result {
        public final String reason; public final Totals input; public final BigDecimal volumetricKg; public final BigDecimal billableKg; public final BigDecimal portes; public final BigDecimal insurance; public final Map<String,BigDecimal> supplementLines; public final BigDecimal supplements; public final BigDecimal codSupplement; public final BigDecimal base; public final BigDecimal vat; public final BigDecimal transport; public final BigDecimal reimbursement; public final BigDecimal collect;
        /**
         * supplements is summed from the lines only for an available result and stays null when a
         * reason is present.
         */
        private Result(String r,Totals i,BigDecimal vk,BigDecimal bk,BigDecimal p,BigDecimal ins,Map<String,BigDecimal> lines,BigDecimal cod,BigDecimal b,BigDecimal v,BigDecimal t,BigDecimal re,BigDecimal c){reason=r;input=i;volumetricKg=vk;billableKg=bk;portes=p;insurance=ins;supplementLines=Collections.unmodifiableMap(new LinkedHashMap<>(lines));supplements=r==null?lines.values().stream().reduce(ZERO,BigDecimal::add):null;codSupplement=cod;base=b;vat=v;transport=t;reimbursement=re;collect=c;}
        public boolean available(){return reason==null;}
        /**
         * Builds an unavailable result that keeps only the reason and the totals, which are null
         * when the failure happened while computing them.
         */
        static Result consult(String r,Totals i){return new Result(r,i,null,null,null,null,Collections.emptyMap(),null,null,null,null,null,null);}    }

    public static Totals totals(Shipment s) { return totals(s, false); }
    /**
     * Preview path: lets a piece omit its weight when all three dimensions are given.
     */
    public static Totals previewTotals(Shipment s) { return totals(s, true); }
    private static Totals totals(Shipment s, boolean forPreview) {
        require(s != null && !s.pieces.isEmpty() && s.pieces.size() <= 100, "Introduce entre 1 y 100 líneas de bultos");
        // Quick mode must hold exactly one line with quantity 1, which stands for the whole
        // shipment.
        require(s.detailed || (s.pieces.size() == 1 && s.pieces.get(0).quantity == 1), "El modo rápido representa un único envío total");
        BigDecimal kg = ZERO, vol = ZERO; boolean hasKg=true, dims=true;
        for (Shipment.Piece p : s.pieces) {
            require(p != null && p.quantity > 0 && p.quantity <= 10_000, "Revisa la cantidad de cada bulto");
            // Weight may be left null only on the preview path, and only when the piece is fully
            // measured.
            require(positive(p.kg) || (forPreview && p.kg==null && p.dimensionsPresent()), "Introduce un peso positivo o las tres medidas: largo, ancho y alto");
            require((p.lengthCm == null && p.widthCm == null && p.heightCm == null) || p.dimensionsPresent(), "Introduce las tres dimensiones o deja las tres vacías");
            require(!s.detailed || p.dimensionsPresent(), "En modo detallado se requieren dimensiones de cada bulto");
            BigDecimal qty = BigDecimal.valueOf(p.quantity);
            // One missing weight makes the whole real total unknown, so the running sum is then
            // dropped.
            if (p.kg == null) hasKg=false; else kg=kg.add(p.kg.multiply(qty));
            if (p.dimensionsPresent()) {
                // Volume example: 40×30×20 cm is 24000 cm³, moved six places to 0.024 m³, and
                // times quantity 2 gives 0.048 m³.
                require(positive(p.lengthCm) && positive(p.widthCm) && positive(p.heightCm), "Las dimensiones deben ser positivas");
                // cm³ to m³
                vol=vol.add(p.lengthCm.multiply(p.widthCm).multiply(p.heightCm).movePointLeft(6).multiply(qty));
            }
            else dims=false;
        }
        return new Totals(hasKg?kg:null, vol, dims);
    }

    /**
     * issuedAt must fall within the tariff's validity dates, with both ends included.
     */
    public Result calculate(Tariff t, Shipment s, LocalDate issuedAt) {
        Totals in = null;
        try {
            in = totals(s);
            require(t != null, "No hay un tarifario activo validado. Falta Transportes Ejemplo 2026 y sus condiciones");
            validate(t, issuedAt);
            require(s.zone != null && t.zones.containsKey(s.zone), "Selecciona una zona con tarifa");
            // Volumetric weight exists only when every piece has dimensions and the factor is
            // positive; for example, 0.048 m³ at 250 kg/m³ gives 12 kg.
            BigDecimal volumetric = in.allDimensions && positive(t.kgPerCubicMetre) ? in.volumeM3.multiply(t.kgPerCubicMetre) : null;
            BigDecimal measured = in.realKg;
            // Under the max rule, a shipment without full dimensions is rejected unless the tariff
            // allows real weight alone; otherwise the larger of the real and volumetric weights
            // wins.
            if (t.weightRule == Tariff.WeightRule.MAX_TOTAL_REAL_VOLUMETRIC) {
                if (!in.allDimensions) require(Boolean.TRUE.equals(t.realOnlyWithoutDimensions), "Faltan dimensiones para confirmar el peso facturable");
                else measured = measured.max(volumetric);
            }
            // Rounds up to a multiple of weightStep: 12.3 kg with step 0.5 gives 24.6, which
            // rounds up to 25, times 0.5 is 12.5 kg. A zero step leaves the weight as measured.
            BigDecimal billable = t.weightStep.signum() > 0 ? measured.divide(t.weightStep, 0, RoundingMode.CEILING).multiply(t.weightStep) : measured;
            Tariff.Band band = null;
            // Scans every band of the zone, so a weight matched by two bands is rejected instead
            // of taking the first match.
            for (Tariff.Band candidate : t.zones.get(s.zone)) if (candidate.contains(billable)) { require(band == null, "Tramos solapados"); band = candidate; }
            require(band != null, "No existe tramo para este peso facturable");
            BigDecimal portes = money(t, band.price);
            // A band's own insurance amount overrides the tariff's insurance rule; validate
            // ensures that rule exists whenever a band has none.
            BigDecimal insurance = band.insuranceAmount == null ? charge(t, t.insurance, portes, s) : money(t, band.insuranceAmount);
            BigDecimal cod = ZERO; BigDecimal reimbursement = ZERO;
            Set<String> definitions = new HashSet<>();
            Map<String,BigDecimal> supplementLines = new LinkedHashMap<>();
            for (Tariff.Charge supplement : t.supplements) {
                definitions.add(supplement.id);
                // Mandatory supplements are always charged; optional ones are charged only when
                // the shipment selected their id.
                if (supplement.optional && !s.selectedSupplements.contains(supplement.id)) continue;
                supplementLines.put(supplement.id, charge(t, supplement, portes, s));
            }
            // Runs after the loop because the known ids are collected during it; any selected id
            // that the tariff does not define fails the calculation.
            require(definitions.containsAll(s.selectedSupplements), "Suplemento no reconocido");
            if (s.cod) {
                require(positive(s.codAmount), "Introduce un importe de contrarreembolso positivo");
                require(t.codCharge != null && t.collectionRule != null, "Faltan condiciones de contrarreembolso y cobro");
                // UNNECESSARY throws ArithmeticException when the amount has more decimals than
                // moneyScale, and the catch turns that into an unavailable result.
                reimbursement = s.codAmount.setScale(t.moneyScale, RoundingMode.UNNECESSARY);
                cod = charge(t, t.codCharge, portes, s);
            }
            BigDecimal base = portes.add(insurance).add(cod);
            for (BigDecimal line : supplementLines.values()) base = base.add(line);
            // Tax is applied once, to the sum of lines that are already rounded, which is the
            // order that validate's LINES_THEN_TAX_ON_SUM check demands.
            BigDecimal vat = money(t, base.multiply(t.vatRate));
            BigDecimal transport = base.add(vat);
            // Example: with cash on delivery of 100 and transport of 20, REIMBURSEMENT_ONLY
            // collects 100 and any other rule collects 120; without cash on delivery, only
            // transport is collected.
            BigDecimal collect = s.cod ? (t.collectionRule == Tariff.CollectionRule.REIMBURSEMENT_ONLY ? reimbursement : reimbursement.add(transport)) : transport;
            return new Result(null, in, volumetric, billable, portes, insurance, supplementLines, cod, base, vat, transport, reimbursement, collect);
        } catch (IllegalArgumentException | ArithmeticException e) {
            return Result.consult(e.getMessage()==null?"Condiciones numéricas no aplicables":e.getMessage(), in);
        }
    }

    private static BigDecimal money(Tariff t, BigDecimal amount) { return amount.setScale(t.moneyScale, t.moneyRounding); }
    /**
     * Fixed part plus rate times basis, clamped to the minimum and then the maximum, then rounded:
     * fixed 1 and rate 0.01 on a declared value of 500 give 6, which a minimum of 8 raises to 8.
     */
    private static BigDecimal charge(Tariff tariff, Tariff.Charge c, BigDecimal portes, Shipment s) {
        validateCharge(c);
        BigDecimal value = ZERO;
        // The basis is read only for a positive rate, so a fixed-only charge needs neither a
        // declared value nor a cash-on-delivery amount.
        if (c.rate.signum() > 0) {
            BigDecimal basis = switch (c.basis) {
                case PORTES -> portes;
                case DECLARED_VALUE -> s.declaredValue;
                case COD_AMOUNT -> s.codAmount;
                default -> ZERO;
            };
            require(nonnegative(basis), "Falta el importe base de " + c.label);
            value = basis;
        }
        BigDecimal result = c.fixed.add(value.multiply(c.rate));
        if (c.minimum != null) result = result.max(c.minimum);
        if (c.maximum != null) result = result.min(c.maximum);
        return money(tariff, result);
    }

    private static void validateCharge(Tariff.Charge c) {
        require(c != null, "Faltan condiciones de seguro o suplemento");
        require(c.id != null && !c.id.isEmpty() && c.label != null && !c.label.isEmpty() && nonnegative(c.fixed) && nonnegative(c.rate) && c.basis != null, "Regla de suplemento incompleta");
        require((c.minimum == null || nonnegative(c.minimum)) && (c.maximum == null || nonnegative(c.maximum)) && (c.minimum == null || c.maximum == null || c.minimum.compareTo(c.maximum) <= 0), "Límites de suplemento no válidos");
    }

    /**
     * Rejects a tariff whose identity, validity, money, tax, weight, charge or band rules are
     * incomplete or inconsistent.
     */
    private static void validate(Tariff t, LocalDate issuedAt) {
        require(t.confirmed, "Condiciones del tarifario pendientes de confirmar");
        require(t.id != null && !t.id.isEmpty() && t.companyId != null && !t.companyId.isEmpty() && t.version != null && !t.version.isEmpty(), "Identificación de tarifa incompleta");
        require(issuedAt != null && t.validFrom != null && t.validThrough != null && !issuedAt.isBefore(t.validFrom) && !issuedAt.isAfter(t.validThrough), "Tarifario fuera de vigencia o vigencia sin confirmar");
        require(t.currency != null && !t.currency.isEmpty() && t.moneyScale != null && t.moneyScale >= 0 && t.moneyScale <= 6 && t.moneyRounding != null, "Falta moneda o política de redondeo");
        require("LINES_THEN_TAX_ON_SUM".equals(t.invoiceRule), "Orden de cálculo o tratamiento fiscal no confirmado/compatible");
        require(nonnegative(t.vatRate), "Falta el IVA confirmado");
        require(t.weightRule != null && nonnegative(t.weightStep) && t.realOnlyWithoutDimensions != null, "Reglas de peso incompletas");
        require(t.weightRule != Tariff.WeightRule.MAX_TOTAL_REAL_VOLUMETRIC || positive(t.kgPerCubicMetre), "Falta el factor volumétrico confirmado");
        if (t.insurance != null) validateCharge(t.insurance);
        Set<String> supplementIds = new HashSet<>();
        for (Tariff.Charge supplement : t.supplements) {
            validateCharge(supplement);
            require(supplementIds.add(supplement.id), "Suplementos duplicados");
        }
        require(!t.zones.isEmpty(), "No hay zonas configuradas");
        for (var e : t.zones.entrySet()) {
            require(e.getKey() != null && !e.getKey().isEmpty() && !e.getValue().isEmpty(), "Zona sin tramos");
            List<Tariff.Band> bands = new ArrayList<>(e.getValue());
            for (Tariff.Band b : bands) require(b != null && nonnegative(b.lower) && positive(b.upper) && b.lower.compareTo(b.upper) < 0 && nonnegative(b.price), "Tramo incompleto o no válido");
            // Each band needs either its own insurance amount or a tariff-wide insurance rule to
            // fall back on.
            for (Tariff.Band b : bands) require(b.insuranceAmount == null ? t.insurance != null : nonnegative(b.insuranceAmount), "Falta seguro por tramo o regla de seguro válida");
            // Sorts a copy by lower bound so that only neighbouring bands need comparing; the
            // tariff's own list keeps its order.
            bands.sort(Comparator.comparing((Tariff.Band b) -> b.lower));
            for (int i=1;i<bands.size();i++) {
                Tariff.Band p=bands.get(i-1), c=bands.get(i); int cmp=p.upper.compareTo(c.lower);
                // Neighbouring bands may touch only if one side excludes the shared bound: [0,5]
                // and [5,10] with both ends inclusive are rejected, but an exclusive upper bound
                // of 5 passes.
                require(cmp < 0 || (cmp == 0 && (!p.upperInclusive || !c.lowerInclusive)), "Tramos solapados");
            }
        }
    }
}
