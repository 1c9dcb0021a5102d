// Stand-in for Google Play services' InstanceID (GCM): a push-messaging service not served by any registry here.
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.io.IOException;
import java.util.UUID;

/** Hands out a random token per sender and scope, made once and kept in SharedPreferences for this app install. */
public class InstanceID {

    private static final String PREFS = "com.google.android.gms.iid.InstanceID";

    private final SharedPreferences prefs;

    private InstanceID(Context context) {
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static InstanceID getInstance(Context context) {
        return new InstanceID(context);
    }

    public synchronized String getToken(String authorizedEntity, String scope, Bundle extras) throws IOException {
        String key = "token|" + authorizedEntity + "|" + scope;
        String token = prefs.getString(key, null);
        if (token == null) {
            // Made locally and never throws, unlike Play services, which registers online.
            token = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString(key, token).commit();
        }
        return token;
    }
}
