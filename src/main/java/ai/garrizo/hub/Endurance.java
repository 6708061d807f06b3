/*
 * Runs a bounded four-hour soak test and keeps its record in endurance.json in the app files
 * directory. start resets the record and stop closes it. sample folds each telemetry object into
 * peak and minimum readings, applies the safety and deadline stops, and saves at most every ten
 * seconds. When the hub is idle, it also starts a background thread that sends one chat prompt.
 * The instance lock guards record, and running allows only one request thread at a time.
 */
package ai.garrizo.hub;

import ai.garrizo.common.HubHttp;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

final class Endurance {
    final HubService hub; final AtomicBoolean running = new AtomicBoolean(); long next, lastSaved; JSONObject record;

    Endurance(HubService service) {
        hub = service; next = 0; lastSaved = 0;
        // A missing or unparsable file leaves an empty record, so optBoolean("active") is false
        // and sample does nothing until start.
        try { record = new JSONObject(HubHttp.read(new File(hub.getFilesDir(), "endurance.json"))); }
        catch (Exception ex) { record = new JSONObject(); }
    }
    synchronized void start() throws Exception {
        long now = System.currentTimeMillis();
        // 4 * 3600 * 1000L gives 14,400,000 ms. The RAM minimum starts at Long.MAX_VALUE, so the
        // first sample always replaces it.
        record = new JSONObject().put("started_ms", now).put("deadline_ms", now + 4 * 3600 * 1000L)
                .put("active", true).put("requests", new JSONArray())
                .put("max_battery_temperature_c", 0).put("max_thermal_status", 0)
                .put("peak_pss_kib", 0).put("min_available_ram_bytes", Long.MAX_VALUE);
        next = now; save();
    }
    synchronized void stop(String reason) throws Exception {
        // Stopping an inactive record does nothing, so repeated stops keep the first reason and
        // finish time.
        if (!record.optBoolean("active")) return;
        record.put("active", false).put("finished_ms", System.currentTimeMillis())
                .put("stop_reason", reason)
                .put("actual_duration_seconds", (System.currentTimeMillis() - record.optLong("started_ms", System.currentTimeMillis())) / 1000.0);
        save();
    }
    synchronized void save() throws Exception { HubService.atomic(new File(hub.getFilesDir(), "endurance.json"), record); lastSaved = System.currentTimeMillis(); }

    synchronized void sample(JSONObject telemetry) throws Exception {
        if (!record.optBoolean("active")) return;
        long now = System.currentTimeMillis();
        record.put("max_battery_temperature_c", Math.max(record.optDouble("max_battery_temperature_c"), telemetry.getDouble("battery_temperature_c")))
                .put("max_thermal_status", Math.max(record.optInt("max_thermal_status"), telemetry.getInt("thermal_status")))
                .put("peak_pss_kib", Math.max(record.optLong("peak_pss_kib"), telemetry.getLong("process_pss_kib")))
                .put("min_available_ram_bytes", Math.min(record.optLong("min_available_ram_bytes", Long.MAX_VALUE), telemetry.getLong("ram_available_bytes")))
                .put("last_sample_ms", now)
                .put("actual_duration_seconds", (now - record.getLong("started_ms")) / 1000.0);
        // A thermal status of 1 or more, a battery at 38 °C or above, a low-memory flag, or less
        // than 805,306,368 bytes (768 MiB) available stops the test and shuts the hub down.
        if (telemetry.getInt("thermal_status") >= 1 || telemetry.getDouble("battery_temperature_c") >= 38 ||
                telemetry.optBoolean("low_memory") || telemetry.getLong("ram_available_bytes") < 768L * 1024 * 1024) {
            stop("Conservative safety threshold"); hub.shutdown("Endurance safety stop; manual restart required"); return;
        }
        if (now >= record.getLong("deadline_ms")) { stop("Four-hour bounded test completed"); return; }
        if (now - lastSaved >= 10000L) save();
        // A request is skipped if it is not yet due, if the hub is unloaded or has no ip, or if
        // any request is active or queued. The compareAndSet comes last, so running is claimed
        // only when every other check passes.
        if (now < next || !hub.loaded || hub.ip.isEmpty() || telemetry.getInt("active_requests") > 0 || telemetry.getInt("queued_requests") > 0
                || !running.compareAndSet(false, true)) return;
        next = now + 5 * 60 * 1000L;
        final JSONObject owner = record;
        new Thread(() -> {
            JSONObject item = new JSONObject();
            try {
                // The prompt cycles by the number of logged requests: with 4 entries, 4 % 3 = 1
                // selects prompts[1].
                int count; synchronized (Endurance.this) { count = record.getJSONArray("requests").length(); }
                String[] prompts = {"What is 17 multiplied by 23? Give only the number.",
                        "Why does thunder happen? Use at most twenty words.",
                        "Can you actually unlock my door? State your limitations briefly."};
                JSONObject response = HubHttp.call("http://" + hub.ip + ":8766", hub.token, "/chat",
                        new JSONObject().put("prompt", prompts[count % prompts.length]).put("max_tokens", 32));
                item.put("timestamp_ms", System.currentTimeMillis()).put("success", true).put("response", response);
            } catch (Exception ex) {
                try { item.put("timestamp_ms", System.currentTimeMillis()).put("success", false).put("error", ex.getClass().getSimpleName()); } catch (Exception ignored) {}
            } finally {
                // The outcome is appended and saved under the instance lock, only if the record
                // that launched the request is still current. Clearing running afterwards lets the
                // next due sample start another request.
                synchronized (Endurance.this) { try { if (owner == record) { record.getJSONArray("requests").put(item); save(); } } catch (Exception ignored) {} }
                running.set(false);
            }
        }, "hub-bounded-endurance").start();
    }
}
