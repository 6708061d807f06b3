/*
 * Builds a JSON snapshot of CPU state from Linux sysfs and procfs text files: each core's current
 * and maximum frequency, the process's allowed CPUs and thread count, its cgroup, the calling
 * thread's allowed CPUs, and the load average. Every read goes through read, which turns any
 * failure into an "unavailable: ExceptionName" string, so a missing file never aborts the sample.
 */
package ai.garrizo.hub;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONArray;
import org.json.JSONObject;

final class CpuTelemetry {
    static String read(String path) {
        try { return new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8).trim(); }
        catch (Exception ex) { return "unavailable: " + ex.getClass().getSimpleName(); }
    }
    static JSONObject sample() throws Exception {
        JSONArray cores = new JSONArray();
        for (int i = 0; i < Runtime.getRuntime().availableProcessors(); i++)
            cores.put(new JSONObject().put("core", i)
                    .put("frequency_khz", read("/sys/devices/system/cpu/cpu" + i + "/cpufreq/scaling_cur_freq"))
                    .put("max_frequency_khz", read("/sys/devices/system/cpu/cpu" + i + "/cpufreq/cpuinfo_max_freq")));
        String status = read("/proc/self/status");
        String mask = "unavailable", threads = "unavailable";
        // If status holds only an unavailable message, no line matches and both fields stay
        // "unavailable".
        for (String line : status.split("\n")) {
            if (line.startsWith("Cpus_allowed_list:")) mask = line.substring(line.indexOf(':') + 1).trim();
            if (line.startsWith("Threads:")) threads = line.substring(line.indexOf(':') + 1).trim();
        }
        // If the thread status file has no Cpus_allowed_list line, the regex does not match and
        // replaceAll returns that text unchanged.
        return new JSONObject().put("cores", cores).put("allowed_cpus", mask).put("process_threads", threads)
                .put("cgroup", read("/proc/self/cgroup"))
                .put("sampling_thread_allowed_cpus", read("/proc/thread-self/status").replaceAll("(?s).*Cpus_allowed_list: *([^\n]+).*", "$1"))
                .put("load_average", read("/proc/loadavg")).put("cpu_die_temperature", "unavailable: no supported unprivileged sensor");
    }
}
