/*
 * Immutable calculation input: configuration, chosen tariff, optional manual price and an ordered
 * field list. Every modifier copies the list and goes through the private constructor, so each new
 * instance gets the same checks: supported scope, known tariff, unique ids and one field per
 * non-concept kind. Callers chain start, a tariff selection and withFields before handing the
 * result to the calculator.
 */
package com.elteren.zebrarelay.billing;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * Simulación inmutable: cada cambio devuelve una nueva instancia.
 */
public final class BillingSimulation {
    public final BillingConfig config;
    public final String tariffId;
    public final BigDecimal manualPrice;
    public final List<BillingField> fields;

    private BillingSimulation(BillingConfig config, String tariffId, BigDecimal manualPrice,
                              List<BillingField> fields) {
        this.config = Objects.requireNonNull(config);
        // Only the "autonomo" scope is accepted, so start fails for any other configuration.
        if (!"autonomo".equals(config.scope)) throw new IllegalArgumentException("Ámbito todavía no disponible.");
        if (tariffId != null && !"OTHER".equals(tariffId) && !config.tariffs.containsKey(tariffId))
            throw new IllegalArgumentException("Tarifa desconocida.");
        this.tariffId = tariffId;
        // The manual price is validated and kept only for OTHER; for any other tariff it is
        // discarded.
        this.manualPrice = "OTHER".equals(tariffId) ? BillingValues.decimal(manualPrice) : null;
        Set<String> ids = new HashSet<>(); Set<BillingField.Kind> kinds = new HashSet<>();
        List<BillingField> copy = new ArrayList<>();
        for (BillingField field : fields) {
            Objects.requireNonNull(field);
            // Ids must be unique across all fields, and each non-concept kind may appear once;
            // concepts may repeat as long as their ids differ.
            if (!ids.add(field.id) || field.kind != BillingField.Kind.CONCEPT && !kinds.add(field.kind))
                throw new IllegalArgumentException("Campo principal o identificador duplicado.");
            copy.add(field);
        }
        this.fields = Collections.unmodifiableList(copy);
    }

    public static BillingSimulation start(BillingConfig config) {
        List<BillingField> initial = new ArrayList<>();
        // Seeds one zero field per non-concept kind in enum order: FULL_DAY, MORNING, AFTERNOON,
        // MIDDAY, FUEL.
        for (BillingField.Kind kind : BillingField.Kind.values())
            if (kind != BillingField.Kind.CONCEPT) initial.add(BillingField.initial(kind));
        return new BillingSimulation(config, null, null, initial);
    }

    public BillingSimulation selectTariff(String value) {
        // OTHER needs a price, so it must go through selectOther.
        if ("OTHER".equals(value)) throw new IllegalArgumentException("Introduce el importe de OTRA.");
        return new BillingSimulation(config, value, null, fields);
    }
    public BillingSimulation selectOther(BigDecimal value) {
        return new BillingSimulation(config, "OTHER", value, fields);
    }
    public BillingSimulation withFields(List<BillingField> values) {
        return new BillingSimulation(config, tariffId, manualPrice, values);
    }

    public BillingSimulation replace(BillingField value) {
        List<BillingField> values = new ArrayList<>(fields);
        for (int i = 0; i < values.size(); i++)
            if (values.get(i).id.equals(value.id)) { values.set(i, value); return withFields(values); }
        throw new IllegalArgumentException("El campo no está presente.");
    }

    public BillingSimulation add(BillingField value) {
        List<BillingField> values = new ArrayList<>(fields); values.add(value); return withFields(values);
    }
    public BillingSimulation remove(String id) {
        List<BillingField> values = new ArrayList<>(fields);
        if (!values.removeIf(field -> field.id.equals(id)))
            throw new IllegalArgumentException("Campo desconocido.");
        return withFields(values);
    }
    public BillingSimulation move(String id, int targetIndex) {
        // The target is checked against the size before removal; moving A to 2 in [A,B,C] yields
        // [B,C,A].
        if (targetIndex < 0 || targetIndex >= fields.size()) throw new IllegalArgumentException("Posición incorrecta.");
        List<BillingField> values = new ArrayList<>(fields);
        for (int i = 0; i < values.size(); i++)
            if (values.get(i).id.equals(id)) {
                values.add(targetIndex, values.remove(i)); return withFields(values);
            }
        throw new IllegalArgumentException("Campo desconocido.");
    }

    public BigDecimal dailyPrice() {
        if (tariffId == null) throw new IllegalArgumentException("Selecciona una tarifa.");
        // Throws when nothing is selected; OTHER yields the manual price, and any other tariff its
        // configured price.
        return "OTHER".equals(tariffId) ? manualPrice : config.tariffs.get(tariffId);
    }
}
