/*
 * Each getter reads the JSON string under its key and turns it back into its model class through
 * one shared Jackson mapper that knows Kotlin classes, and each setter writes the JSON or removes
 * the key when given null. A missing or unparseable value reads as null, which getInfluencer
 * replaces with an empty influencer.
 */
package br.com.mellafen.influencer.util;

import android.content.Context;
import android.content.SharedPreferences;

import br.com.mellafen.influencer.main.Influencer;
import br.com.mellafen.influencer.user.Customer;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.module.kotlin.ExtensionsKt;

import java.io.IOException;

/**
 * The app's stored state: the logged-in customer (null when logged out) and the influencer, kept
 * as JSON in SharedPreferences. Written in Java so that callers can use both the property form
 * (prefs.customer = x) and the method form (getCustomer(), setCustomer(x)).
 */
public class Prefs {
    private static final String KEY_CUSTOMER = "customer";
    private static final String KEY_INFLUENCER = "influencer";
    /**
     * Unknown fields are skipped, so stored JSON that has properties the model class lacks still
     * reads.
     */
    private static final ObjectMapper MAPPER = ExtensionsKt.registerKotlinModule(new ObjectMapper())
            .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);

    private final SharedPreferences preferences;

    public Prefs(Context context) {
        preferences = context.getSharedPreferences("influencer_prefs", Context.MODE_PRIVATE);
    }

    public Customer getCustomer() {
        return read(KEY_CUSTOMER, Customer.class);
    }

    public void setCustomer(Customer customer) {
        write(KEY_CUSTOMER, customer);
    }

    public Influencer getInfluencer() {
        Influencer influencer = read(KEY_INFLUENCER, Influencer.class);
        // Callers never get null here: with nothing stored, the result is Influencer("", null).
        return influencer != null ? influencer : new Influencer("", null);
    }

    public void setInfluencer(Influencer influencer) {
        write(KEY_INFLUENCER, influencer);
    }

    private <T> T read(String key, Class<T> type) {
        String json = preferences.getString(key, null);
        // A key that was never written, or was removed by a null set, reads as null without
        // parsing.
        if (json == null) return null;
        try {
            return MAPPER.readValue(json, type);
        } catch (IOException e) {
            // A corrupt value is logged and treated as absent, but it stays in storage until the
            // next write.
            e.printStackTrace();
            return null;
        }
    }

    private void write(String key, Object value) {
        if (value == null) {
            // Removing the key is what makes getCustomer return null afterwards, for example after
            // logout.
            preferences.edit().remove(key).apply();
            return;
        }
        try {
            // apply updates the in-memory preferences at once and saves to disk in the background,
            // so a read right after this already sees the new value.
            preferences.edit().putString(key, MAPPER.writeValueAsString(value)).apply();
        } catch (IOException e) {
            // A value the mapper cannot serialize becomes an unchecked exception, so setters need
            // no throws clause.
            throw new IllegalStateException(e);
        }
    }
}
