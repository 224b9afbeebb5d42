/*
 * Keeps small string secrets for the page, encrypted under a single AES key in the
 * AndroidKeyStore. Each call first checks the key name with name(). set encrypts the value with
 * key() and stores the IV plus ciphertext as Base64 in private SharedPreferences under that name.
 * get reverses this, and remove deletes the entry.
 */
package com.bravovan.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * Secure secret store using only SDK classes —
 * an AES/GCM key held in the AndroidKeyStore, with ciphertext (IV prefixed)
 * persisted in app-private SharedPreferences.
 *
 *   SecureKeyStore.set({ key, value })
 *   SecureKeyStore.get({ key })     -> { value } | { value: null }
 *   SecureKeyStore.remove({ key })
 */
@CapacitorPlugin(name = "SecureKeyStore")
public class SecureKeyStorePlugin extends Plugin {

    private static final String PREFS = "ew_secure_store";
    private static final String ALIAS = "bravovan_offline_v1";

    /**
     * Checks the key name against the pattern, for example "ew_token" passes and "EW_x" fails. On
     * failure it has already rejected the call and returns null, so callers must return at once
     * instead of resolving.
     */
    private String name(PluginCall call) {
        String k = call.getString("key", "");
        if (k == null || !k.matches("^ew_[a-z0-9_]{1,40}$")) {
            call.reject("bad key name");
            return null;
        }
        return k;
    }

    private SharedPreferences prefs() {
        return getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Reuses the entry under ALIAS if it exists. Otherwise the first call creates a 256-bit AES
     * key limited to GCM with no padding, and all later calls share it.
     */
    private SecretKey key() throws Exception {
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        ks.load(null);
        if (ks.containsAlias(ALIAS)) {
            return ((KeyStore.SecretKeyEntry) ks.getEntry(ALIAS, null)).getSecretKey();
        }
        KeyGenerator kg = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        kg.init(new KeyGenParameterSpec.Builder(ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(256)
            .build());
        return kg.generateKey();
    }

    @PluginMethod
    public void get(PluginCall call) {
        String k = name(call); if (k == null) return;
        JSObject out = new JSObject();
        String blob = prefs().getString(k, null);
        // An absent entry is not an error; it resolves with value null.
        if (blob == null) { out.put("value", org.json.JSONObject.NULL); call.resolve(out); return; }
        try {
            byte[] all = Base64.decode(blob, Base64.NO_WRAP);
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            // Takes bytes 0–11 as the IV with a 128-bit tag. For example, a 33-byte blob leaves 21
            // bytes for doFinal, and after the 16-byte tag is checked, 5 plaintext bytes remain.
            c.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, all, 0, 12));
            byte[] pt = c.doFinal(all, 12, all.length - 12);
            out.put("value", new String(pt, StandardCharsets.UTF_8));
        } catch (Exception e) {
            // Unreadable blob or key — drop the blob and report no value.
            prefs().edit().remove(k).apply();
            out.put("value", org.json.JSONObject.NULL);
        }
        call.resolve(out);
    }

    @PluginMethod
    public void set(PluginCall call) {
        String k = name(call); if (k == null) return;
        String value = call.getString("value");
        if (value == null) { call.reject("missing value"); return; }
        try {
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            // No IV is passed, so the provider picks a fresh one for each write, and getIV reads
            // it back.
            c.init(Cipher.ENCRYPT_MODE, key());
            byte[] iv = c.getIV();
            byte[] ct = c.doFinal(value.getBytes(StandardCharsets.UTF_8));
            byte[] all = new byte[iv.length + ct.length];
            System.arraycopy(iv, 0, all, 0, iv.length);
            System.arraycopy(ct, 0, all, iv.length, ct.length);
            prefs().edit().putString(k, Base64.encodeToString(all, Base64.NO_WRAP)).apply();
            call.resolve();
        } catch (Exception e) {
            call.reject("keystore error");
        }
    }

    @PluginMethod
    public void remove(PluginCall call) {
        String k = name(call); if (k == null) return;
        // Succeeds whether or not the entry existed; apply() writes to disk asynchronously.
        prefs().edit().remove(k).apply();
        call.resolve();
    }
}
