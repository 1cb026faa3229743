/*
 * Converts a personal tariff catalogue to and from a compact binary form built on DataOutputStream
 * and DataInputStream. encode always writes format 2, in which every entry carries its morning and
 * afternoon percentages. decode also accepts format 1 and fills those from
 * BillingConfig.initial2026(). Decoding bounds each count and length by the bytes still left,
 * refuses trailing data, and passes the values to the PersonalTariffs and Entry constructors,
 * whose validation failures come out as IOException.
 */
package com.elteren.zebrarelay.billing;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public final class PersonalTariffCodec {

    private PersonalTariffCodec() {
    }

    public static byte[] encode(PersonalTariffs tariffs) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Format tag, which decode reads and checks before anything else.
        out.writeInt(2);
        out.writeUTF(tariffs.owner);
        out.writeLong(tariffs.revision);
        out.writeInt(tariffs.entries.size());
        for (PersonalTariffs.Entry entry : tariffs.entries) {
            out.writeUTF(entry.id);
            out.writeUTF(entry.name);
            // Decimals are written as plain strings, so they never use exponent notation and
            // decode can rebuild them with new BigDecimal(String).
            writeText(out, entry.price.toPlainString());
            out.writeInt(entry.position);
            out.writeLong(entry.revision);
            out.writeLong(entry.modifiedAt);
            writeText(out, entry.morningPercent.toPlainString());
            writeText(out, entry.afternoonPercent.toPlainString());
        }
        out.writeInt(tariffs.deleted.size());
        for (PersonalTariffs.Deleted deleted : tariffs.deleted) {
            out.writeUTF(deleted.id);
            out.writeLong(deleted.revision);
            out.writeLong(deleted.modifiedAt);
        }
        out.flush();
        return bytes.toByteArray();
    }

    public static PersonalTariffs decode(byte[] data) throws IOException {
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            int format = in.readInt();
            if (format != 1 && format != 2) throw new IOException("Versión local no compatible.");
            String owner = in.readUTF();
            long revision = in.readLong();
            int count = in.readInt();
            if (count < 0 || count > PersonalTariffs.LIMIT) throw new IOException("Número de tarifas inválido.");
            List<PersonalTariffs.Entry> entries = new ArrayList<>();
            List<PersonalTariffs.Deleted> deleted = new ArrayList<>();
            for (int i = 0; i < count; i++) {
                String id = in.readUTF(), name = in.readUTF();
                BigDecimal price = new BigDecimal(readText(in));
                int position = in.readInt();
                long entryRevision = in.readLong(), modifiedAt = in.readLong();
                BillingConfig initial = BillingConfig.initial2026();
                // Format 1 records end after modifiedAt, so nothing is read here and the default
                // split is used instead. Reading would consume the next record's bytes.
                BigDecimal morning = format == 1 ? initial.morningPercent : new BigDecimal(readText(in));
                BigDecimal afternoon = format == 1 ? initial.afternoonPercent : new BigDecimal(readText(in));
                entries.add(new PersonalTariffs.Entry(id, owner, name, price, position, entryRevision, modifiedAt,
                        morning, afternoon));
            }
            int removed = in.readInt();
            // Refuses a removed count higher than one record per 20 remaining bytes, so a corrupt
            // count fails at once instead of looping until EOFException.
            if (removed < 0 || removed > in.available() / 20) throw new IOException("Borrados inválidos.");
            for (int i = 0; i < removed; i++) {
                deleted.add(new PersonalTariffs.Deleted(in.readUTF(), in.readLong(), in.readLong()));
            }
            // Bytes left after the last tombstone do not fit the layout that encode writes, so the
            // input is refused.
            if (in.available() != 0) throw new IOException("Datos adicionales inesperados.");
            return new PersonalTariffs(owner, revision, entries, deleted);
        } catch (IllegalArgumentException error) {
            throw new IOException("Datos locales inválidos.", error);
        }
    }

    /**
     * Writes an int byte count followed by standard UTF-8 bytes, so it avoids writeUTF's modified
     * UTF-8 and its 65535-byte limit.
     */
    private static void writeText(DataOutputStream out, String value) throws IOException {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        out.writeInt(bytes.length);
        out.write(bytes);
    }

    private static String readText(DataInputStream in) throws IOException {
        int length = in.readInt();
        // The length is checked against the remaining bytes before the array is allocated, so a
        // corrupt prefix cannot request a huge buffer.
        if (length < 0 || length > in.available()) throw new IOException("Texto inválido.");
        byte[] bytes = new byte[length];
        in.readFully(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }
}
