/*
 * Holds an editable billing draft: a tariff choice (official, manual OTHER price or a personal
 * entry), an ordered list of rows whose quantities and values stay as raw text, and the last
 * computed result. Every edit goes through changed(), which sets the dirty flag and drops the
 * result, so a stored result always matches the current inputs. calculate() parses the rows into
 * BillingField objects and builds a BillingSimulation from calculationConfig() for
 * BillingCalculator, and snapshot() then freezes that result. applyConfiguration and reconcile
 * keep the selection consistent when official tariffs or personal entries change.
 */
package com.elteren.zebrarelay.billing;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

/** Simulación mutable. */
public final class BillingDraft {
    public BillingConfig config;
    /**
     * Cleared only by a successful calculate.
     */
    private String configurationNotice = "";
    private final List<Row> rows = new ArrayList<>();
    private String tariffId, manualPrice = "";
    private PersonalTariffs.Entry personal;
    private boolean dirty; private BillingResult result;

    public BillingDraft(BillingConfig config) { this.config=Objects.requireNonNull(config); }
    public String configurationNotice() { return configurationNotice; }
    public void applyConfiguration(BillingConfig candidate) {
        // Ignores candidates whose revision is not newer, so replaying an equal or older
        // configuration changes nothing.
        if (candidate.revision <= config.revision) return;
        // Checked against the candidate before the swap; only a vanished official tariff counts,
        // so personal and OTHER selections survive. The result is dropped, but the rows and the
        // dirty flag are kept.
        boolean tariffRemoved = personal == null && tariffId != null && !"OTHER".equals(tariffId)
                && !candidate.tariffs.containsKey(tariffId);
        config = candidate;
        if (tariffRemoved) tariffId = null;
        result = null;
        configurationNotice = tariffRemoved
                ? "La tarifa oficial se ha eliminado. Selecciona otra tarifa."
                : "Configuración oficial actualizada. Pulsa CALCULAR para obtener un nuevo resultado.";
    }
    public List<Row> rows() { return Collections.unmodifiableList(rows); }
    public String tariffId() { return tariffId; } public String manualPrice() { return manualPrice; }
    /**
     * Personal entries are keyed as "personal:" plus the entry id; otherwise the raw tariff id,
     * which may be null.
     */
    public String selectedKey() { return personal == null ? tariffId : "personal:" + personal.id; }
    public PersonalTariffs.Entry personal() { return personal; }
    public BigDecimal morningPercent() { return personal == null ? config.morningPercent : personal.morningPercent; }
    public BigDecimal afternoonPercent() { return personal == null ? config.afternoonPercent : personal.afternoonPercent; }
    /**
     * For a personal entry, copies the official configuration but substitutes the entry's morning
     * and afternoon percentages; revision, tariffs, VAT and everything else stay official.
     */
    private BillingConfig calculationConfig() {
        if (personal == null) return config;
        return new BillingConfig(config.id, config.revision, config.scope, config.publishedAt, config.effectiveFrom,
                config.tariffs, config.vatPercent, config.middayPrice, morningPercent(), afternoonPercent(),
                config.fuelMonths, config.concepts, config.tariffNames);
    }
    public boolean isDirty() { return dirty; } public BillingResult result() { return result; }
    /**
     * Requires a calculated result. The name comes from the personal entry, then a fixed OTHER
     * label, then the official lookup; a missing name makes the BillingSnapshot constructor throw.
     */
    public BillingSnapshot snapshot() { if (result == null) throw new IllegalStateException("Calcula una simulación válida."); String name = personal != null ? personal.name : "OTHER".equals(tariffId) ? "Tarifa personalizada" : config.tariffNames.get(tariffId); return new BillingSnapshot(selectedKey(), name, result); }
    /**
     * Previews the fuel unit price without touching rows or result, by calculating a simulation
     * with a single fuel field and reading the first line. Returns null when no tariff is chosen
     * or any input is rejected with IllegalArgumentException.
     */
    public BigDecimal fuelDaily(String fuelValue) {
        if (tariffId == null) return null;
        try {
            BillingSimulation simulation = BillingSimulation.start(calculationConfig());
            // Personal entries are checked first, so the "PERSONAL" marker in tariffId never
            // reaches selectTariff.
            simulation = personal != null ? simulation.selectOther(personal.price)
                    : "OTHER".equals(tariffId)
                    ? simulation.selectOther(BillingValues.decimal(manualPrice)) : simulation.selectTariff(tariffId);
            return BillingCalculator.calculate(simulation.withFields(Collections.singletonList(BillingField.fuel(
                    BillingValues.decimal(fuelValue))))).lines.get(0).unitPrice;
        } catch (IllegalArgumentException ignored) { return null; }
    }
    private void changed() { dirty = true; result = null; }
    public void selectTariff(String value) {
        // Accepts null (clears the selection), OTHER or a known official id. Reselecting the same
        // official id is a no-op, but any call while a personal entry is active switches away from
        // it.
        if (value != null && !"OTHER".equals(value) && !config.tariffs.containsKey(value))
            throw new IllegalArgumentException("Tarifa desconocida."); if (personal == null && Objects.equals(tariffId, value)) return;
        personal = null; tariffId=value; manualPrice=""; changed(); }
    public void selectPersonal(PersonalTariffs.Entry value) {
        // An entry equal in every field (amounts compared with compareTo, so 10.0 equals 10.00)
        // only swaps the reference and keeps the result.
        Objects.requireNonNull(value); if (personal != null && personal.id.equals(value.id)
                && personal.owner.equals(value.owner) && personal.name.equals(value.name)
                && personal.price.compareTo(value.price) == 0
                && personal.morningPercent.compareTo(value.morningPercent) == 0
                && personal.afternoonPercent.compareTo(value.afternoonPercent) == 0) { personal = value; return; }
        personal = value;
        // A non-null marker, so calculate and fuelDaily do not treat the draft as having no
        // tariff.
        tariffId = "PERSONAL"; manualPrice=""; changed(); }
    public void reconcile(PersonalTariffs current) {
        // An entry from another owner's list, or one no longer present, clears the selection via
        // selectTariff(null); a surviving entry invalidates the result only if its data changed.
        if (personal == null) return; PersonalTariffs.Entry latest =
                current.owner.equals(personal.owner) ? current.find(personal.id) : null;
        if (latest == null) selectTariff(null); else selectPersonal(latest);
    }
    /**
     * Stored unparsed; equal text is a no-op and null throws.
     */
    public void setManualPrice(String value) { if(!manualPrice.equals(value)) { manualPrice=Objects.requireNonNull(value); changed(); } }
    /**
     * Only CONCEPT rows may be renamed; other kinds must pass their current name. Values are
     * validated later by calculate.
     */
    public void edit(String id, String name, String quantity, String value) { Row r=find(id); if(r.kind!=BillingField.Kind.CONCEPT && !r.name.equals(name)) throw new IllegalArgumentException("Nombre fijo."); name=Objects.requireNonNull(name); quantity=Objects.requireNonNull(quantity); value=Objects.requireNonNull(value); if(r.name.equals(name)&&r.quantity.equals(quantity)&&r.value.equals(value)) return; r.name=name; r.quantity=quantity; r.value=value; changed(); }
    private Row find(String id){ for(Row r:rows) if(r.id.equals(id)) return r; throw new IllegalArgumentException("Campo desconocido."); }
    public boolean contains(BillingField.Kind kind){ for(Row r:rows) if(r.kind==kind) return true; return false; }
    public void addMain(BillingField.Kind kind){ if(contains(kind)) throw new IllegalArgumentException("Campo ya presente."); rows.add(new Row(BillingField.initial(kind))); changed(); }
    public void addConcept(BillingConfig.Category cat){ addConcept(cat,cat.name(),BigDecimal.ZERO,null); }
    /**
     * Concept rows get a random UUID id and zero quantity, so one category can hold several
     * concepts.
     */
    public void addConcept(BillingConfig.Category cat,String name,BigDecimal val,String catalogId){ rows.add(new Row(BillingField.concept(UUID.randomUUID().toString(),name,cat,BigInteger.ZERO,val,catalogId))); changed(); }
    public void remove(String id){ rows.remove(find(id)); changed(); }
    /**
     * The index must lie within the current list; moving A to 2 in [A,B,C] gives [B,C,A].
     */
    public void move(String id,int index){ if(index<0||index>=rows.size()) throw new IllegalArgumentException("Posición incorrecta."); Row r=find(id); if(rows.indexOf(r)==index) return; rows.remove(r); rows.add(index,r); changed(); }
    public BillingResult calculate(){
        // Cleared first, so a failed calculation leaves no stale result.
        result = null;
        if(tariffId==null) throw new IllegalArgumentException("Selecciona una tarifa.");
        // Any rejection here, including a malformed manual price, is reported with the
        // manual-price message.
        BillingSimulation s=BillingSimulation.start(calculationConfig()); try { s=personal != null ? s.selectOther(personal.price)
                : "OTHER".equals(tariffId)
                ? s.selectOther(BillingValues.decimal(manualPrice))
                : s.selectTariff(tariffId); }
        catch(IllegalArgumentException e){ throw new IllegalArgumentException("Tarifa personalizada: introduce un precio válido, con un máximo de dos decimales."); } List<BillingField> fields=new ArrayList<>();
        // Converted in list order; the first invalid row aborts with a message naming it. Main
        // rows contribute only their quantity.
        for(Row r:rows){ try{ if(r.kind==BillingField.Kind.FUEL) fields.add(BillingField.fuel(BillingValues.decimal(r.value))); else if(r.kind==BillingField.Kind.CONCEPT) fields.add(BillingField.concept(r.id,r.name,r.category,BillingValues.quantity(r.quantity),BillingValues.decimal(r.value),r.catalogId)); else fields.add(BillingField.main(r.kind,BillingValues.quantity(r.quantity))); }catch(IllegalArgumentException e){ throw new IllegalArgumentException(r.name+": revisa los datos. Cantidades enteras no negativas; precios y porcentajes con un máximo de dos decimales."); } }
        // withFields replaces the zeroed defaults from start, so only the draft's rows reach the
        // calculator.
        result=BillingCalculator.calculate(s.withFields(fields)); configurationNotice=""; return result; }
    /**
     * Fixes id, kind, category and catalog id, and keeps name, quantity and value as editable
     * text, initialised with toString and toPlainString, so a zero value becomes "0".
     */
    public static final class Row { public final String id,catalogId; public final BillingField.Kind kind; public final BillingConfig.Category category; private String name,quantity,value; private Row(BillingField f){id=f.id;catalogId=f.catalogId;kind=f.kind;category=f.category;name=f.name;quantity=f.quantity.toString();value=f.value.toPlainString();} public String name(){return name;} public String quantity(){return quantity;} public String value(){return value;} }
}
