/*
 * Tests PendingStore, which keeps one unsent operation, a path and a JSON body, per owner. It
 * covers how the owner is found, how an older single pendingBody entry is moved over, and that
 * saving replaces while clearing forgets. Every call passes a null context.
 */
package cl.lordavia.inventario.demo;

import static org.junit.Assert.*;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

public class PendingStoreTest {
    @Before public void clean() { Api.clear(); }

    @Test public void ownerIsTheUsernameOrTheSavedState() {
        assertEquals("", PendingStore.owner(null));
        Api.prefs(null).edit().putString("state", "{\"username\":\"ana\"}").commit();
        assertEquals("ana", PendingStore.owner(null));
        // An unreadable saved state yields no owner rather than an error.
        Api.prefs(null).edit().putString("state", "{roto").commit();
        assertEquals("", PendingStore.owner(null));
        // A username entry is used even while the saved state is still unreadable.
        Api.prefs(null).edit().putString("username", "demo").commit();
        assertEquals("demo", PendingStore.owner(null));
    }

    @Test public void legacyOperationMovesToTheUsersStore() {
        Api.prefs(null).edit().putString("username", "demo").putString("pendingBody", "{\"action\":\"consume\"}").commit();
        // The old entry is read as a /product operation and removed from the shared preferences.
        assertEquals("/product", PendingStore.path(null));
        assertEquals("{\"action\":\"consume\"}", PendingStore.body(null));
        assertFalse(Api.prefs(null).contains("pendingBody"));
    }

    @Test public void saveReplacesAndClearForgets() throws Exception {
        Api.prefs(null).edit().putString("username", "demo").commit();
        // Saving without an owner throws IllegalStateException.
        try { PendingStore.save(null, "", "/product", new JSONObject()); fail(); } catch (IllegalStateException expected) {}
        PendingStore.save(null, "demo", "/product", new JSONObject().put("a", 1));
        PendingStore.save(null, "demo", "/checkout", new JSONObject().put("b", 2));
        assertEquals("/checkout", PendingStore.path(null));
        assertEquals("{\"b\":2}", PendingStore.body(null));
        // The body is stored under the owner's name in memory, and unparsable JSON there reads
        // back as empty.
        PendingStore.memory.edit().putString("demo", "{roto").commit();
        assertEquals("", PendingStore.body(null));
        PendingStore.clear(null, "demo");
        assertEquals("", PendingStore.path(null));
    }
}
