/*
 * Checks MemoryPreferences against the SharedPreferences editor contract: edits stay hidden until
 * commit or apply, an editor's clear runs before its own puts whatever the call order, and a null
 * string removes its key.
 */
package cl.lordavia.inventario.demo;

import static org.junit.Assert.*;

import android.content.SharedPreferences;

import org.junit.Test;

public class MemoryPreferencesTest {
    @Test public void clearRunsBeforeTheEditsOfTheSameCommit() {
        MemoryPreferences prefs = new MemoryPreferences();
        prefs.edit().putString("a", "1").putLong("b", 2).commit();
        prefs.edit().putString("c", "3").clear().commit();
        assertFalse(prefs.contains("a"));
        assertEquals("3", prefs.getString("c", ""));
    }

    @Test public void editsShowOnlyOnCommitAndNullRemoves() {
        MemoryPreferences prefs = new MemoryPreferences();
        prefs.edit().putInt("n", 1).commit();
        SharedPreferences.Editor open = prefs.edit().putInt("n", 2).putString("n2", "x");
        assertEquals(1, prefs.getInt("n", 0));
        open.apply();
        assertEquals(2, prefs.getInt("n", 0));
        // Both keys go, one through null and one through remove, which leaves getAll empty.
        prefs.edit().putString("n2", null).remove("n").commit();
        assertTrue(prefs.getAll().isEmpty());
    }
}
