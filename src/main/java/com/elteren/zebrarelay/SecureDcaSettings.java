/*
 * Stores the DeCA account in private preferences. The username and password are kept encrypted
 * with AES-GCM under a random app key of its own preferences file; the plate, site URL,
 * delegation and vehicle are plain. access_verified marks an account saved after a successful
 * check, and session_id changes with each saved account.
 */
package com.elteren.zebrarelay;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

final class SecureDcaSettings {
    private SecureDcaSettings() {}

    static SharedPreferences accessPreferences(Context context) {
        return context.getApplicationContext().getSharedPreferences("dca_access", Context.MODE_PRIVATE);
    }

    static DcaCredentials load(Context context) {
        SharedPreferences prefs = accessPreferences(context);
        return new DcaCredentials(decrypt(prefs.getString("username", "")), decrypt(prefs.getString("password", "")),
                prefs.getString("license_plate", ""), prefs.getString("url", ""),
                prefs.getString("delegation", ""), prefs.getString("vehicle", ""));
    }

    static void save(Context context, DcaCredentials credentials) {
        if (!accessPreferences(context).edit()
                .putString("username", encrypt(credentials.username))
                .putString("password", encrypt(credentials.password))
                .putString("license_plate", credentials.licensePlate)
                .putString("url", credentials.url)
                .putString("delegation", credentials.delegation)
                .putString("vehicle", credentials.vehicle)
                .putString("session_id", UUID.randomUUID().toString())
                .putBoolean("access_verified", true)
                .commit()) throw new IllegalStateException("No se pudieron guardar los datos");
    }

    static boolean clear(Context context) {
        return accessPreferences(context).edit().clear().commit();
    }

    static boolean hasVerifiedAccount(Context context) {
        if (!accessPreferences(context).getBoolean("access_verified", false)) return false;
        DcaCredentials credentials = load(context);
        return !credentials.username.isEmpty() && !credentials.password.isEmpty() && !credentials.licensePlate.isEmpty();
    }

    static boolean needsDelegation(Context context) {
        if (!hasVerifiedAccount(context)) return false;
        DcaCredentials credentials = load(context);
        return !DcaCredentials.validDelegation(credentials.delegation) || !DcaCredentials.validVehicle(credentials.vehicle);
    }

    static String sessionId(Context context) {
        return accessPreferences(context).getString("session_id", "");
    }

    static String encrypt(String plain) {
        try {
            byte[] iv = new byte[12];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, key(), new GCMParameterSpec(128, iv));
            byte[] sealed = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(ByteBuffer.allocate(iv.length + sealed.length).put(iv).put(sealed).array(), Base64.NO_WRAP);
        } catch (Exception error) {
            throw new IllegalStateException("Cifrado no disponible", error);
        }
    }

    /**
     * An empty or undecryptable value reads as empty.
     */
    static String decrypt(String stored) {
        if (stored == null || stored.isEmpty()) return "";
        try {
            byte[] data = Base64.decode(stored, Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, data, 0, 12));
            return new String(cipher.doFinal(data, 12, data.length - 12), StandardCharsets.UTF_8);
        } catch (Exception error) {
            return "";
        }
    }

    private static synchronized SecretKeySpec key() throws Exception {
        Context app = (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        SharedPreferences prefs = app.getSharedPreferences("dca_key", Context.MODE_PRIVATE);
        String stored = prefs.getString("key", "");
        if (stored.isEmpty()) {
            byte[] fresh = new byte[32];
            new SecureRandom().nextBytes(fresh);
            stored = Base64.encodeToString(fresh, Base64.NO_WRAP);
            prefs.edit().putString("key", stored).commit();
        }
        return new SecretKeySpec(Base64.decode(stored, Base64.NO_WRAP), "AES");
    }
}
