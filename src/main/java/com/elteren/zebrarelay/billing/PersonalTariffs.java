/*
 * Holds one owner's immutable catalogue of up to 30 tariffs, plus tombstones for deleted ones,
 * under a single revision counter. The constructor enforces the catalogue rules. save, move and
 * delete leave the instance unchanged and return a new catalogue at revision + 1, giving that
 * revision to every entry or tombstone they create or renumber. Untouched entries keep their older
 * revision, so an entry's revision shows when it last changed.
 */
package com.elteren.zebrarelay.billing;

import java.math.BigDecimal;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

public final class PersonalTariffs {

    public static final int LIMIT = 30;

    public final String owner;
    public final long revision;
    public final List<Entry> entries;
    public final List<Deleted> deleted;

    /**
     * The owner must be a UUID, the revision must be non-negative, and there can be at most LIMIT
     * entries. Each entry must belong to the owner, sit at its own list index and be no newer than
     * the catalogue. Its id and case-insensitive name must not be used by an earlier entry.
     */
    public PersonalTariffs(String owner, long revision, List<Entry> entries, List<Deleted> deleted) {
        UUID.fromString(owner);
        if (revision < 0 || entries.size() > LIMIT) throw new IllegalArgumentException("Catálogo inválido.");
        Set<String> identities = new HashSet<>();
        Set<String> names = new HashSet<>();
        for (int i = 0; i < entries.size(); i++) {
            Entry entry = entries.get(i);
            if (!owner.equals(entry.owner) || entry.position != i || entry.revision > revision
                    || !identities.add(entry.id) || !names.add(key(entry.name))) {
                throw new IllegalArgumentException("Catálogo incoherente.");
            }
        }
        for (Deleted item : deleted) {
            // Tombstone ids go into the same set as live ids, so a deleted id cannot belong to a
            // live entry and cannot be recorded twice.
            if (item.revision > revision || !identities.add(item.id)) {
                throw new IllegalArgumentException("Borrados incoherentes.");
            }
        }
        this.owner = owner;
        this.revision = revision;
        // The caller's lists are copied before wrapping, so later changes to them cannot alter
        // this catalogue.
        this.entries = Collections.unmodifiableList(new ArrayList<>(entries));
        this.deleted = Collections.unmodifiableList(new ArrayList<>(deleted));
    }

    public static PersonalTariffs empty(String owner) {
        return new PersonalTariffs(owner, 0, Collections.<Entry>emptyList(), Collections.<Deleted>emptyList());
    }

    /**
     * Normalizes to NFC, collapses every run of whitespace or separator characters to one space,
     * and trims. For example, "  Tarifa\t Base " becomes "Tarifa Base". The limit counts code
     * points, so a character outside the BMP counts once.
     */
    public static String validName(String value) {
        if (value == null) throw new IllegalArgumentException("Introduce un nombre.");
        String name = Normalizer.normalize(value, Normalizer.Form.NFC)
                .replaceAll("[\\s\\p{Z}]+", " ").trim();
        if (name.isEmpty()) throw new IllegalArgumentException("Introduce un nombre.");
        if (name.codePointCount(0, name.length()) > 20) {
            throw new IllegalArgumentException("El nombre admite un máximo de 20 caracteres.");
        }
        for (int i = 0; i < name.length(); i++) {
            if (Character.isISOControl(name.charAt(i))) throw new IllegalArgumentException("Nombre inválido.");
        }
        return name;
    }

    /**
     * Uniqueness key: the validated name lower-cased with the root locale, so "Base" and "BASE"
     * collide.
     */
    private static String key(String value) {
        return validName(value).toLowerCase(Locale.ROOT);
    }

    public static BigDecimal validPrice(String value) {
        BigDecimal price;
        try {
            price = BillingValues.decimal(value);
        } catch (RuntimeException ignored) {
            throw new IllegalArgumentException(
                    "Introduce un importe positivo con un máximo de dos decimales (sin separador de miles).");
        }
        if (price.signum() <= 0) {
            throw new IllegalArgumentException("El importe debe ser mayor que cero.");
        }
        return price;
    }

    public Entry find(String id) {
        for (Entry entry : entries) if (entry.id.equals(id)) return entry;
        return null;
    }

    /**
     * Keeps the existing entry's percentage split, or uses the initial2026 split for a new id. An
     * unknown id falls back to the defaults here and is then refused by the other overload.
     */
    public PersonalTariffs save(String id, String name, String price, long modifiedAt) {
        Entry current = id == null ? null : find(id);
        BillingConfig defaults = BillingConfig.initial2026();
        return save(id, name, price, (current == null ? defaults.morningPercent : current.morningPercent).toPlainString(),
                (current == null ? defaults.afternoonPercent : current.afternoonPercent).toPlainString(), modifiedAt);
    }

    public PersonalTariffs save(String id, String name, String price, String morningPercent,
                                String afternoonPercent, long modifiedAt) {
        String normalizedName = validName(name);
        BigDecimal normalizedPrice = validPrice(price);
        // A null id means create, and a non-null id must name a live entry. The limit blocks only
        // creation, so editing is still allowed at 30 entries.
        if (id != null && find(id) == null) throw new IllegalArgumentException("La tarifa ya no existe.");
        if (id == null && entries.size() >= LIMIT) throw new IllegalArgumentException("Has alcanzado el límite de 30 tarifas.");
        for (Entry item : entries) {
            // The edited entry is skipped, so renaming it to another casing of its own name
            // passes.
            if (!item.id.equals(id) && key(item.name).equals(key(normalizedName))) {
                throw new IllegalArgumentException("Ya tienes una tarifa con ese nombre.");
            }
        }
        List<Entry> next = new ArrayList<>(entries);
        // New entries are appended at the end and edits keep their slot, which preserves the
        // position-equals-index rule.
        int index = id == null ? next.size() : find(id).position;
        Entry replacement = new Entry(id == null ? UUID.randomUUID().toString() : id, owner, normalizedName,
                normalizedPrice, index, revision + 1, modifiedAt, BillingValues.decimal(morningPercent),
                BillingValues.decimal(afternoonPercent));
        if (id == null) next.add(replacement); else next.set(index, replacement);
        return new PersonalTariffs(owner, revision + 1, next, deleted);
    }

    public PersonalTariffs move(String id, int position, long modifiedAt) {
        Entry entry = find(id);
        if (entry == null || position < 0 || position >= entries.size()) {
            throw new IllegalArgumentException("Posición inválida.");
        }
        // An unchanged position returns this without raising the revision.
        if (entry.position == position) return this;
        // Moving C to 0 in [A, B, C] gives [C, A, B]. All three positions change, so all three get
        // the new revision.
        List<Entry> next = new ArrayList<>(entries);
        next.remove(entry);
        next.add(position, entry);
        return reordered(next, deleted, modifiedAt);
    }

    public PersonalTariffs delete(String id, long modifiedAt) {
        Entry entry = find(id);
        if (entry == null) throw new IllegalArgumentException("La tarifa ya no existe.");
        List<Entry> next = new ArrayList<>(entries);
        next.remove(entry);
        List<Deleted> tombstones = new ArrayList<>(deleted);
        // The tombstone takes the new revision. Entries after the removed one move down a place in
        // reordered.
        tombstones.add(new Deleted(id, revision + 1, modifiedAt));
        return reordered(next, tombstones, modifiedAt);
    }

    /**
     * Only entries whose index differs from their stored position are rebuilt with the new
     * revision and modifiedAt. The rest are reused, and the constructor's position check then
     * holds.
     */
    private PersonalTariffs reordered(List<Entry> next, List<Deleted> tombstones, long modifiedAt) {
        List<Entry> changed = new ArrayList<>();
        for (int i = 0; i < next.size(); i++) {
            Entry item = next.get(i);
            changed.add(item.position == i ? item : new Entry(item.id, owner, item.name, item.price, i,
                    revision + 1, modifiedAt, item.morningPercent, item.afternoonPercent));
        }
        return new PersonalTariffs(owner, revision + 1, changed, tombstones);
    }

    public static final class Entry {
        public final String id;
        public final String owner;
        public final String name;
        public final BigDecimal price;
        public final int position;
        public final long revision;
        public final long modifiedAt;
        public final BigDecimal morningPercent;
        public final BigDecimal afternoonPercent;

        public Entry(String id, String owner, String name, BigDecimal price, int position,
                     long revision, long modifiedAt) {
            this(id, owner, name, price, position, revision, modifiedAt,
                    BillingConfig.initial2026().morningPercent, BillingConfig.initial2026().afternoonPercent);
        }

        public Entry(String id, String owner, String name, BigDecimal price, int position,
                     long revision, long modifiedAt, BigDecimal morningPercent,
                     BigDecimal afternoonPercent) {
            UUID.fromString(id); UUID.fromString(owner);
            this.id = id; this.owner = owner; this.name = validName(name);
            this.price = validPrice(price.toPlainString());
            if (position < 0 || revision < 1 || modifiedAt < 0) throw new IllegalArgumentException("Metadatos inválidos.");
            this.position = position; this.revision = revision; this.modifiedAt = modifiedAt;
            this.morningPercent = BillingValues.decimal(morningPercent);
            this.afternoonPercent = BillingValues.decimal(afternoonPercent);
            // compareTo ignores scale, so 60.50 plus 39.5 counts as exactly 100.
            if (morningPercent.add(afternoonPercent).compareTo(new BigDecimal("100")) != 0) {
                throw new IllegalArgumentException("Mañana y tarde deben sumar exactamente el 100 %.");
            }
        }
    }

    public static final class Deleted {
        public final String id; public final long revision; public final long modifiedAt;

        public Deleted(String id, long revision, long modifiedAt) {
            UUID.fromString(id);
            if (revision < 1 || modifiedAt < 0) throw new IllegalArgumentException("Borrado inválido.");
            this.id = id; this.revision = revision; this.modifiedAt = modifiedAt;
        }
    }
}
