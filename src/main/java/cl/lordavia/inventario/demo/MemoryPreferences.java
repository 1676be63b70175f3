/*
 * Implements SharedPreferences over a HashMap held only in memory, so no value outlives the
 * process. Getters lock the instance. Each editor buffers its puts and removals and applies them
 * under the same lock. commit and apply behave the same way and return or finish immediately.
 * Listener registration is accepted but ignored, so no change callbacks fire.
 */
package cl.lordavia.inventario.demo;

import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

final class MemoryPreferences implements SharedPreferences {
    private final Map<String, Object> values = new HashMap<>();

    /**
     * The returned map is a shallow copy, so changing it does not change the store.
     */
    @Override public synchronized Map<String, ?> getAll() { return new HashMap<>(values); }
    @Override public synchronized boolean contains(String key) { return values.containsKey(key); }
    /**
     * A value stored under the key with a different type makes the cast throw ClassCastException
     * instead of returning def. The same holds for the other typed getters.
     */
    @Override public synchronized String getString(String key, String def) { Object v = values.get(key); return v != null ? (String) v : def; }
    @SuppressWarnings("unchecked")
    @Override public synchronized Set<String> getStringSet(String key, Set<String> def) { Object v = values.get(key); return v != null ? new HashSet<>((Set<String>) v) : def; }
    @Override public synchronized int getInt(String key, int def) { Object v = values.get(key); return v != null ? (int) v : def; }
    @Override public synchronized long getLong(String key, long def) { Object v = values.get(key); return v != null ? (long) v : def; }
    @Override public synchronized float getFloat(String key, float def) { Object v = values.get(key); return v != null ? (float) v : def; }
    @Override public synchronized boolean getBoolean(String key, boolean def) { Object v = values.get(key); return v != null ? (boolean) v : def; }

    /**
     * Every call starts a separate, empty batch.
     */
    @Override public SharedPreferences.Editor edit() { return new Change(); }
    @Override public void registerOnSharedPreferenceChangeListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {}
    @Override public void unregisterOnSharedPreferenceChangeListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {}

    private final class Change implements SharedPreferences.Editor {
        /**
         * A null value marks the key for removal, so remove, putString(key, null) and
         * putStringSet(key, null) all delete the key at commit.
         */
        final Map<String, Object> edits = new HashMap<>();
        boolean clear = false;
        public Change putString(String key, String value) { edits.put(key, value); return this; }
        public Change putStringSet(String key, Set<String> values) { edits.put(key, values == null ? null : new HashSet<>(values)); return this; }
        public Change putInt(String key, int value) { edits.put(key, value); return this; }
        public Change putLong(String key, long value) { edits.put(key, value); return this; }
        public Change putFloat(String key, float value) { edits.put(key, value); return this; }
        public Change putBoolean(String key, boolean value) { edits.put(key, value); return this; }
        public Change remove(String key) { edits.put(key, null); return this; }
        public Change clear() { clear = true; return this; }
        public boolean commit() {
            synchronized (MemoryPreferences.this) {
                // The clear runs before the edits are applied, so puts in the same batch survive
                // it whatever order they were called in.
                if (clear) values.clear();
                for (Map.Entry<String, Object> e : edits.entrySet()) if (e.getValue() == null) values.remove(e.getKey()); else values.put(e.getKey(), e.getValue());
                // The batch ends here, so a reused editor starts empty.
                clear = false; edits.clear();
            }
            return true;
        }
        /**
         * The edit takes effect at once on the calling thread; no background write is queued.
         */
        public void apply() { commit(); }
    }
}
