/*
 * Loads the bundled tariff catalog from the app's assets and turns it into an immutable holder of
 * the active tariff, an optional test-only table, a status line and a last-updated text. load
 * reads and size-checks the JSON, then decode, charge and decodeTest convert each object. They use
 * decimal and nullable for every money or weight value, so only plain decimal strings are
 * accepted. Any failure anywhere, including a bad enum name or date, makes load return a holder
 * with no tariff and a status saying the catalog is not available for billing.
 */
package com.elteren.zebrarelay;

import android.content.Context;

import com.elteren.zebrarelay.tariffs.PublishedTable;
import com.elteren.zebrarelay.tariffs.Tariff;
import com.elteren.zebrarelay.tariffs.TariffCatalog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class TariffAssetRepository {
/**
 * Null when the catalog selects no tariff or fails to load; after a schema 2 load at most one of
 * active and testTable is non-null.
 */
final Tariff active;
final PublishedTable testTable;
final String status;
/**
 * Either a day/month/year date taken from the selected test table or the pending placeholder text.
 */
final String lastUpdated;
private TariffAssetRepository(Tariff active, PublishedTable testTable, String status, String lastUpdated) {
this.active = active;
this.testTable = testTable;
this.status = status;
this.lastUpdated = lastUpdated;
}

/**
 * Never throws: every exception is caught below and replaced by the fallback holder.
 */
static TariffAssetRepository load(Context context) {
try (InputStream in = context.getAssets().open("tariffs/catalog.json")) {
ByteArrayOutputStream bytes = new ByteArrayOutputStream();
byte[] buffer = new byte[4096];
int read;
while ((read = in.read(buffer)) != -1) {
// Checked before writing, so the catalog is rejected as soon as it would exceed 2 MiB (2,097,152
// bytes).
if (bytes.size() + read > 2 * 1024 * 1024) throw new IOException("Catálogo demasiado grande");
bytes.write(buffer, 0, read);
}
JSONObject root = new JSONObject(bytes.toString("UTF-8"));
int schema = root.getInt("schemaVersion");
// Only schema versions 1 and 2 are read; test tables are read only for version 2.
if (schema != 1 && schema != 2) throw new IOException("Formato de tarifario incompatible");
JSONArray array = root.getJSONArray("tariffs");
List<Tariff> tariffs = new ArrayList<>();
// Every tariff is decoded even if it is not selected, so one malformed entry makes the whole
// catalog unusable.
for (int i = 0; i < array.length(); i++) tariffs.add(decode(array.getJSONObject(i)));
// The key must be present, but an explicit JSON null is allowed and means no tariff is selected.
if (!root.has("activeTariffId")) throw new IOException("Falta selección de tarifa");
String activeId = root.isNull("activeTariffId") ? null : root.getString("activeTariffId");
Tariff active = new TariffCatalog(tariffs, activeId).active();
PublishedTable testTable = null;
String updated = "Pendiente de registrar";
if (schema == 2) {
// isNull is also true when the key is absent, so a missing key means no test table is selected.
String activeTestId = root.isNull("activeTestTableId") ? null : root.getString("activeTestTableId");
JSONArray testTables = root.getJSONArray("testTables");
Set<String> ids = new HashSet<>();
for (int i = 0; i < testTables.length(); i++) {
PublishedTable decoded = decodeTest(testTables.getJSONObject(i));
// IDs must be unique across all test tables, not only the selected one.
if (!ids.add(decoded.id)) throw new JSONException("Tabla duplicada");
// With a null selection, equals is always false, so no table is picked.
if (decoded.id.equals(activeTestId)) {
testTable = decoded;
// A missing or empty updatedOn keeps the placeholder. A valid ISO date becomes day/month/year, and
// an unparseable one also keeps the placeholder.
String updatedOn = testTables.getJSONObject(i).optString("updatedOn", "");
if (!updatedOn.isEmpty()) {
try { updated = LocalDate.parse(updatedOn).format(DateTimeFormatter.ofPattern("dd/MM/yyyy")); }
catch (DateTimeParseException ignored) { updated = "Pendiente de registrar"; }
}
}
}
// La tabla de pruebas seleccionada debe existir y nunca convive con una tarifa activa.
if ((activeTestId != null && testTable == null) || (active != null && testTable != null)) throw new JSONException("Selección de catálogo incompatible");
}
// The status prefers the test table, then the absence of an active tariff, and otherwise shows the
// tariff name and version.
String status;
if (testTable != null) status = testTable.name + " · PRUEBAS · NO VÁLIDO PARA COBROS";
else if (active == null) status = "Consultar: sin tarifa validada. No disponible para cobros.";
else status = active.name + " · " + active.version + " · copia local";
return new TariffAssetRepository(active, testTable, status, updated);
} catch (Exception ignored) {
return new TariffAssetRepository(null, null, "Consultar: catálogo local ausente, incompleto o incompatible. No disponible para cobros.", "Pendiente de registrar");
}
}

/**
 * Requires a JSON string of 1 to 12 digits with an optional fraction of 1 to 12 digits. "12.50"
 * passes, while a JSON number, "-1", ".5" or "1e3" is rejected, and a missing key throws from get.
 */
private static BigDecimal decimal(JSONObject object, String name) throws JSONException {
Object value = object.get(name);
if (!(value instanceof String)) throw new JSONException("Decimal no textual: " + name);
if (!((String) value).matches("[0-9]{1,12}(\\.[0-9]{1,12})?")) throw new JSONException("Decimal no válido: " + name);
return new BigDecimal((String) value);
}

/**
 * Returns null only for a key that is present with an explicit null; a missing key falls through
 * to decimal and throws.
 */
private static BigDecimal nullable(JSONObject object, String name) throws JSONException {
return object.has(name) && object.isNull(name) ? null : decimal(object, name);
}

private static PublishedTable decodeTest(JSONObject object) throws JSONException {
// A table must be marked TEST_ONLY, disallow billing and use EUR; otherwise the exception aborts
// the whole load.
if (!"TEST_ONLY".equals(object.getString("mode")) || object.getBoolean("billingAllowed") || !"EUR".equals(object.getString("currency"))) {
throw new JSONException("Tabla de pruebas no autorizada para cobros");
}
List<PublishedTable.Entry> entries = new ArrayList<>();
JSONArray array = object.getJSONArray("entries");
for (int i = 0; i < array.length(); i++) {
JSONObject item = array.getJSONObject(i);
BigDecimal difference = null;
// Unlike decimal, this field may be negative, and a missing or null value yields null.
if (!item.isNull("sourceDifference")) {
Object value = item.get("sourceDifference");
if (!(value instanceof String) || !((String) value).matches("-?[0-9]{1,12}(\\.[0-9]{1,12})?")) throw new JSONException("Diferencia no decimal");
difference = new BigDecimal((String) value);
}
// The amount fields go through nullable, so each must be present even when it is null.
entries.add(new PublishedTable.Entry(item.getInt("sourceRow"), item.getString("zone"), decimal(item, "upperKg"), item.getString("status"), item.getBoolean("consult"), nullable(item, "portes"), nullable(item, "insurance"), nullable(item, "base"), nullable(item, "vat"), nullable(item, "publishedTotal"), nullable(item, "sourceCalculatedTotal"), difference));
}
return new PublishedTable(object.getString("id"), object.getString("companyId"), object.getString("name"), object.getString("version"), decimal(object, "kgPerCubicMetre"), decimal(object, "codRate"), entries);
}

private static Tariff.Charge charge(JSONObject object) throws JSONException {
// basis must match an enum constant name exactly; an unknown name throws IllegalArgumentException,
// which load also catches.
return new Tariff.Charge(object.getString("id"), object.getString("label"), decimal(object, "fixed"), decimal(object, "rate"), Tariff.Basis.valueOf(object.getString("basis")), nullable(object, "minimum"), nullable(object, "maximum"), object.getBoolean("optional"));
}

private static Tariff decode(JSONObject object) throws JSONException {
// LinkedHashMap keeps zones in file order, and each zone's bands keep their file order too.
Map<String, List<Tariff.Band>> zones = new LinkedHashMap<>();
JSONArray zonesArray = object.getJSONArray("zones");
for (int i = 0; i < zonesArray.length(); i++) {
JSONObject zone = zonesArray.getJSONObject(i);
String name = zone.getString("name");
// Duplicate zone names within one tariff are rejected.
if (zones.containsKey(name)) throw new JSONException("Zona duplicada");
JSONArray bandsArray = zone.getJSONArray("bands");
List<Tariff.Band> bands = new ArrayList<>();
for (int j = 0; j < bandsArray.length(); j++) {
JSONObject band = bandsArray.getJSONObject(j);
// insuranceAmount may be absent or null, and both give null; the other band values are required.
bands.add(new Tariff.Band(decimal(band, "lowerKg"), band.getBoolean("lowerInclusive"), decimal(band, "upperKg"), band.getBoolean("upperInclusive"), decimal(band, "price"), band.has("insuranceAmount") ? nullable(band, "insuranceAmount") : null));
}
zones.put(name, bands);
}
List<Tariff.Charge> surcharges = new ArrayList<>();
JSONArray surchargesArray = object.getJSONArray("supplements");
for (int i = 0; i < surchargesArray.length(); i++) surcharges.add(charge(surchargesArray.getJSONObject(i)));
JSONObject rules = object.getJSONObject("rules");
// insurance, codCharge and collectionRule become null when absent or null. validFrom and
// validThrough must be ISO dates, or LocalDate.parse throws.
return new Tariff(object.getString("id"), object.getString("companyId"), object.getString("name"), object.getString("version"), object.getString("currency"), object.getBoolean("confirmed"), LocalDate.parse(object.getString("validFrom")), LocalDate.parse(object.getString("validThrough")), Tariff.WeightRule.valueOf(rules.getString("weightRule")), rules.getBoolean("realOnlyWithoutDimensions"), nullable(rules, "kgPerCubicMetre"), decimal(rules, "weightStepKg"), decimal(rules, "vatRate"), rules.getInt("moneyScale"), RoundingMode.valueOf(rules.getString("moneyRounding")), rules.getString("invoiceRule"), zones, object.isNull("insurance") ? null : charge(object.getJSONObject("insurance")), surcharges, object.isNull("codCharge") ? null : charge(object.getJSONObject("codCharge")), object.isNull("collectionRule") ? null : Tariff.CollectionRule.valueOf(object.getString("collectionRule")));
}
}
