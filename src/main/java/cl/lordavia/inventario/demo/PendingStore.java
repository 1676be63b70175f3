/*
 * Holds one pending request per user as a JSON object {path, body}, stored under the username in a
 * static MemoryPreferences, so it is lost when the process ends. The user is read from the
 * 'username' preference, falling back to the username inside the 'state' JSON. operation reads the
 * entry, first moving any old pendingBody/pendingPath into it. body and path read its parts, save
 * overwrites the entry, and clear removes it.
 */
package cl.lordavia.inventario.demo;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

/** Keeps at most one pending operation per user, held in memory. */
final class PendingStore {
    static final MemoryPreferences memory = new MemoryPreferences();
    /**
     * The context is ignored, so every caller shares the same static store.
     */
    private static SharedPreferences store(Context context) { return memory; }

    static String owner(Context context) {
        String username = Api.prefs(context).getString("username", "");
        if (username.isEmpty()) {
            // Malformed 'state' JSON is ignored and leaves the username empty.
            try { username = new JSONObject(Api.prefs(context).getString("state", "{}")).optString("username", ""); }
            catch (Exception ignored) {}
        }
        return username;
    }

    static JSONObject operation(Context context) {
        String owner = owner(context);
        // Without a user, an empty object is returned, which body and path turn into ''.
        if (owner.isEmpty()) return new JSONObject();
        try {
            String encoded = store(context).getString(owner, "");
            // Move a legacy pending operation from the app preferences into the per-user store.
            if (encoded.isEmpty() && !Api.prefs(context).getString("pendingBody", "").isEmpty()) {
                // '/product' is used as the path when only a body was kept. If save throws, the
                // catch below returns an empty object and the old keys stay in place.
                save(context, owner, Api.prefs(context).getString("pendingPath", "/product"), new JSONObject(Api.prefs(context).getString("pendingBody", "{}")));
                Api.prefs(context).edit().remove("pendingBody").remove("pendingPath").apply();
                encoded = store(context).getString(owner, "");
            }
            return encoded.isEmpty() ? new JSONObject() : new JSONObject(encoded);
        } catch (Exception e) { return new JSONObject(); }
    }

    /**
     * A missing body, or one that is not an object, yields ''.
     */
    static String body(Context context) { JSONObject b = operation(context).optJSONObject("body"); return b == null ? "" : b.toString(); }
    static String path(Context context) { return operation(context).optString("path", ""); }

    static void save(Context context, String owner, String path, JSONObject body) {
        if (owner.isEmpty()) throw new IllegalStateException("Vuelve a iniciar sesión para guardar cambios");
        try {
            // This replaces any earlier operation for the same owner. A JSONException from put is
            // rethrown as IllegalStateException.
            if (!store(context).edit().putString(owner, new JSONObject().put("path", path).put("body", body).toString()).commit())
                throw new IllegalStateException("No se pudo guardar la operación en el teléfono");
        } catch (JSONException e) { throw new IllegalStateException(e); }
    }

    static void clear(Context context, String owner) { store(context).edit().remove(owner).commit(); }
}
