/*
 * Converts official billing configuration documents between JSON and BillingConfig. decode checks
 * an envelope holding a revision number, publication and effective dates and a config object,
 * rejecting anything outside the expected schema with IllegalArgumentException. decimal enforces
 * the text format used for every amount and percentage. config writes a BillingConfig back into
 * that config shape, and validate runs the same checks on a bare config by wrapping it in a
 * minimal envelope.
 */
package com.elteren.zebrarelay;

import com.elteren.zebrarelay.billing.BillingConfig;

import java.math.BigDecimal;
import java.time.Instant;
import java.time.LocalDate;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class BillingConfigCodec {
    /**
     * Amounts must be JSON strings rather than numbers: non-negative, with no leading zeros and at
     * most two decimals. 12.5 and 0.05 pass; 012, 1.234 and the number 12.5 fail.
     */
    static BigDecimal decimal(JSONObject root, String key) throws JSONException {
        Object raw = root.get(key);
        if (!(raw instanceof String value) || !value.matches("(0|[1-9][0-9]*)(\\.[0-9]{1,2})?") ||
                value.length() > 64) {
            throw new IllegalArgumentException("Importe o porcentaje inválido: " + key);
        }
        return new BigDecimal(value);
    }

    static BillingConfig decode(JSONObject value) throws JSONException {
        JSONObject config = value.getJSONObject("config");
        // schemaVersion must be stored as an integer equal to 2, so a value parsed as 2.0 or as
        // the string "2" fails; currency must be EUR.
        if (!(config.get("schemaVersion") instanceof Integer) ||
                config.getInt("schemaVersion") != 2 ||
                !"EUR".equals(config.get("currency"))) {
            throw new IllegalArgumentException("Formato incompatible.");
        }
        Object revisionValue = value.get("number");
        // The revision must be an integral JSON number of at least 1.
        if (!(revisionValue instanceof Integer) && !(revisionValue instanceof Long)) {
            throw new IllegalArgumentException("Versión inválida.");
        }
        long revision = value.getLong("number");
        if (revision < 1) throw new IllegalArgumentException("Versión inválida.");
        Map<String, BigDecimal> prices = new LinkedHashMap<>();
        Map<String, String> names = new LinkedHashMap<>();
        JSONArray tariffs = config.getJSONArray("tariffs");
        for (int index = 0; index < tariffs.length(); index++) {
            JSONObject item = tariffs.getJSONObject(index);
            String id = item.getString("id");
            // put returns the previous price when an id repeats, which rejects the document.
            if (prices.put(id, decimal(item, "price")) != null) {
                throw new IllegalArgumentException("Tarifa duplicada.");
            }
            names.put(id, item.getString("name"));
        }
        // TreeMap keeps fuel months in calendar order whatever order the array uses.
        Map<java.time.YearMonth, BigDecimal> months = new TreeMap<>();
        JSONArray fuelMonths = config.getJSONArray("fuelMonths");
        for (int index = 0; index < fuelMonths.length(); index++) {
            JSONObject item = fuelMonths.getJSONObject(index);
            String month = item.getString("month");
            // Accepts years 1000 to 9999 and months 01 to 12, so 2025-03 passes but 2025-3 and
            // 2025-13 do not.
            if (!month.matches("[1-9][0-9]{3}-(0[1-9]|1[0-2])")) {
                throw new IllegalArgumentException("Mes inválido.");
            }
            if (months.put(java.time.YearMonth.parse(month), decimal(item, "percent")) != null) {
                throw new IllegalArgumentException("Mes duplicado.");
            }
        }
        BigDecimal morning = decimal(config, "morningPercent");
        BigDecimal afternoon = decimal(config, "afternoonPercent");
        // compareTo ignores scale, so 40.5 plus 59.50 equals 100 and passes, while 40 plus 59.99
        // fails.
        if (morning.add(afternoon).compareTo(new BigDecimal("100")) != 0) {
            throw new IllegalArgumentException("Mañana y tarde deben sumar 100 %.");
        }
        // The id is derived from the revision, so revision 7 gives official-7.
        return new BillingConfig("official-" + revision, revision, "autonomo",
                Instant.parse(value.getString("publishedAt")),
                LocalDate.parse(value.getString("effectiveFrom")), prices,
                decimal(config, "vatPercent"), decimal(config, "linkPrice"),
                morning, afternoon, months, java.util.Collections.emptyList(), names);
    }

    /**
     * Writes amounts with toPlainString so they come out as strings that decimal can read back.
     * middayPrice goes under the linkPrice key, which decode reads.
     */
    static JSONObject config(BillingConfig value) throws JSONException {
        JSONArray tariffs = new JSONArray();
        JSONArray months = new JSONArray();
        for (String id : value.tariffs.keySet()) {
            tariffs.put(new JSONObject().put("id", id)
                    .put("name", value.tariffNames.get(id))
                    .put("price", value.tariffs.get(id).toPlainString()));
        }
        for (Map.Entry<java.time.YearMonth, BigDecimal> entry :
                value.allFuelMonths().entrySet()) {
            months.put(new JSONObject().put("month", entry.getKey().toString())
                    .put("percent", entry.getValue().toPlainString()));
        }
        return new JSONObject()
                .put("schemaVersion", 2).put("currency", "EUR")
                .put("tariffs", tariffs)
                .put("fuelMonths", months).put("vatPercent", value.vatPercent.toPlainString())
                .put("morningPercent", value.morningPercent.toPlainString())
                .put("afternoonPercent", value.afternoonPercent.toPlainString())
                .put("linkPrice", value.middayPrice.toPlainString());
    }

    /**
     * Wraps the bare config with revision 1 and fixed dates so decode applies all its checks. The
     * decoded result is discarded, and only an exception matters.
     */
    static void validate(JSONObject config) throws JSONException {
        decode(new JSONObject().put("number", 1)
                .put("publishedAt", "2026-01-01T00:00:00Z")
                .put("effectiveFrom", "2026-01-01").put("config", config));
    }
}
