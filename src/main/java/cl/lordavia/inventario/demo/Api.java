/*
 * Serves the demo app's API surface from memory, with no network. The session token lives in the
 * shared MemoryPreferences instance, and call() only reaches DemoStore while that token is
 * non-empty. clear() wipes both preference stores and DemoStore state under the same
 * DemoStore.class lock that call() holds. So a call made after a reset gets StaleSessionException
 * instead of touching fresh data.
 */
package cl.lordavia.inventario.demo;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;

import org.json.JSONObject;

public final class Api {
    static final MemoryPreferences memory = new MemoryPreferences();
    static class ApiException extends Exception { final int status; ApiException(int status, String message) { super(message); this.status = status; } }
    static class AuthException extends ApiException { AuthException(String message) { super(401, message); } }
    static class StaleSessionException extends IOException { StaleSessionException() { super("La demo se reinició"); } }
    static SharedPreferences prefs(Context ignored) { return memory; }
    static String session(Context ignored) { return memory.getString("token", ""); }
    /**
     * Returns false once clear() has emptied the token, unless the caller's token was itself
     * empty.
     */
    static boolean sameSession(Context ignored, String token) { return token.equals(session(ignored)); }
    /**
     * If InventoryRules.deadline throws for any reason, the raw "expiry" string is returned
     * unchanged.
     */
    static String effectiveExpiry(JSONObject product) { try { return InventoryRules.deadline(product.optString("expiry"), product.optString("opened_at"), product.optInt("after_open_days")); } catch (Exception ignored) { return product.optString("expiry"); } }
    static String fmt(double value) { return InventoryRules.format(value); }
    /**
     * The lock keeps the session check and the store call atomic with respect to clear().
     */
    static JSONObject call(Context ignored, String action, JSONObject data) throws Exception { synchronized (DemoStore.class) { if (session(ignored).isEmpty()) throw new StaleSessionException(); return DemoStore.call(action, data); } }
    /**
     * Uses the fixed job id 301 with the platform's minimum periodic interval, so scheduling again
     * replaces the existing job rather than adding another.
     */
    static void schedule(Context context) { ((JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE)).schedule(new JobInfo.Builder(301, new ComponentName(context, SyncJob.class)).setPeriodic(JobInfo.getMinPeriodMillis()).build()); }
    static void notifyAlerts(Context context, JSONObject result) { StockNotifications.check(context, result); }
    /**
     * commit() writes synchronously, so the token is already empty when the lock is released.
     */
    static void clear() { synchronized (DemoStore.class) { memory.edit().clear().commit(); PendingStore.memory.edit().clear().commit(); DemoStore.db = null; DemoStore.requests.clear(); } }
}
