/*
 * Keeps the personal tariffs of the verified DeCA account in a private file named after an owner
 * UUID made from the username, encoded with PersonalTariffCodec, so each user sees only their own tariffs.
 */
package com.elteren.zebrarelay;

import android.content.Context;

import com.elteren.zebrarelay.billing.PersonalTariffCodec;
import com.elteren.zebrarelay.billing.PersonalTariffs;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;

final class PersonalTariffStore {
    private final String owner;
    private final File file;

    private PersonalTariffStore(String owner, File file) { this.owner = owner; this.file = file; }

    static PersonalTariffStore open(Context context) throws IOException {
        if (!SecureDcaSettings.hasVerifiedAccount(context)) throw new IOException("Sin cuenta verificada");
        String owner = UUID.nameUUIDFromBytes(SecureDcaSettings.load(context).username.getBytes(StandardCharsets.UTF_8)).toString();
        return new PersonalTariffStore(owner, new File(context.getFilesDir(), "personal_tariffs_" + owner + ".bin"));
    }

    PersonalTariffs load() throws IOException {
        if (!file.exists()) return PersonalTariffs.empty(owner);
        return PersonalTariffCodec.decode(Files.readAllBytes(file.toPath()));
    }

    void save(PersonalTariffs tariffs) throws IOException {
        File temporary = new File(file.getPath() + ".tmp");
        Files.write(temporary.toPath(), PersonalTariffCodec.encode(tariffs));
        if (!temporary.renameTo(file)) throw new IOException("No se pudo guardar");
    }
}
