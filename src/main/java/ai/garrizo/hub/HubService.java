/*
 * Runs a foreground Android service that loads a local language model through Native and serves it
 * over HTTP on the phone's private Wi-Fi IPv4 address, announced by DNS-SD. A network-recovery
 * thread binds the listener, and an accept thread hands each connection to the http pool. serve()
 * parses, authenticates and validates each request, then queues the model work on the
 * single-threaded engine executor. That executor also runs loads, unloads and reconfiguration, so
 * none of them overlaps an inference. A handler loop calls save() every two seconds to record
 * device health, stop on unsafe readings, run a stall watchdog and retry networking, while a
 * SharedPreferences supervisor record counts crash restarts across process deaths.
 */
package ai.garrizo.hub;

import ai.garrizo.common.HubIdentity;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.Process;
import android.os.SystemClock;

import home.garrizo.Capability;
import home.garrizo.Edition;
import home.garrizo.LocalAiHost;
import home.garrizo.LocalModels;
import home.garrizo.ModelAnswer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The service is started, never bound; the token read from config.json is both the bearer
 * credential and the input to the advertised hub id.
 */
public class HubService extends Service {
    /**
     * Fixed TCP port for the listener and the DNS-SD record; it is also reused as the foreground
     * notification id.
     */
    static final int PORT = 8766;
    static final String MODEL = "llama3.2-3b-instruct-q4_k_m";
    /**
     * Byte cap on a request body; a larger Content-Length gets 413 before any body byte is read.
     */
    static final int MAX_BODY = 16_384;

    /**
     * listener is replaced whenever the Wi-Fi address changes; each accept thread keeps its own
     * reference and exits once that socket is closed.
     */
    ServerSocket listener; NsdManager.RegistrationListener registration; PowerManager.WakeLock wake;
    /**
     * Created during construction, so it posts to the main thread's looper; it drives the save
     * loop, delayed retries and the delayed stop or kill.
     */
    final Handler handler = new Handler();
    /**
     * One worker with four queue slots: at most one inference or model operation runs and four
     * wait, and any further submit throws RejectedExecutionException, which serve() turns into
     * 429.
     */
    final ThreadPoolExecutor engine = new ThreadPoolExecutor(1,1,0,TimeUnit.SECONDS,new ArrayBlockingQueue<>(4));
    /**
     * Six connection workers plus eight queued; the fifteenth simultaneous connection is rejected
     * on the accept thread with a 429.
     */
    final ThreadPoolExecutor http = new ThreadPoolExecutor(6, 6, 0, TimeUnit.SECONDS, new ArrayBlockingQueue<>(8));
    /**
     * Maps a peer address to the wall-clock time of its last authenticated request; snapshot()
     * counts entries newer than 120 seconds.
     */
    final ConcurrentHashMap<String, Long> clients = new ConcurrentHashMap<>();
    /**
     * Every open client socket, so onDestroy() can close them all; serve() removes each one in its
     * finally block.
     */
    final Set<Socket> sockets = ConcurrentHashMap.newKeySet();
    /**
     * Number of engine tasks currently generating, reported as active_requests.
     */
    final AtomicInteger active = new AtomicInteger();
    /**
     * Serialises writes to the status, telemetry and request journal files between the handler,
     * engine and http threads.
     */
    final Object fileLock = new Object();
    /**
     * state and lastError are the readable status shown in snapshots and 503 replies; token stays
     * empty until onCreate() reads the config, which keeps wifiEvents from binding any earlier.
     */
    volatile String state = "Starting", ip = "", token = "", lastError = "";
    /**
     * stopping is set by shutdown(), the watchdog or onDestroy() and never cleared; every loop and
     * retry checks it before doing more work.
     */
    volatile boolean loaded = false, stopping=false; volatile JSONObject modelInfo = new JSONObject(), lastMetrics = new JSONObject();
    /**
     * A new random id per service instance, written into snapshots and request journal lines so
     * that records from separate process lifetimes can be told apart.
     */
    final String session = UUID.randomUUID().toString();
    /**
     * The CPU time and elapsed time from the previous snapshot() call, used to turn the CPU time
     * spent between two snapshots into a percentage.
     */
    long cpuBefore; long timeBefore; double cpuPercent;
    /**
     * Zero while idle; otherwise the elapsedRealtime at which the current load or inference began,
     * which save() checks against a 90-second limit.
     */
    volatile long activeSince;
    /**
     * Runtime tuning set by the configure action and passed to Native; modelFile and modelId are
     * replaced from LocalModels.runtime() on each load.
     */
    volatile int threads = 4, affinity = 0; volatile boolean promptCache = true; volatile String modelFile = "model.gguf", modelId = MODEL;
    /**
     * networkBusy stops a second recovery thread from starting; manualUnload blocks automatic
     * reloads until a load or model_reload action clears it.
     */
    long nextNetworkRetry; int networkFailures; int loadFailures; volatile boolean networkBusy, manualUnload;
    /**
     * The supervisor preferences keep the wanted flag, the restart count and the window start,
     * which onCreate() uses to detect and limit crash restarts.
     */
    WifiManager.WifiLock wifiLock; SharedPreferences supervisor; Endurance endurance;
    // Wi-Fi changes reset the backoff and rebind the listener once a token exists
    final ConnectivityManager.NetworkCallback wifiEvents = new ConnectivityManager.NetworkCallback() { @Override public void onAvailable(Network network) { networkFailures = 0; nextNetworkRetry = 0; if (!token.isEmpty()) connectNetwork(); } @Override public void onLinkPropertiesChanged(Network network, LinkProperties properties) { networkFailures = 0; nextNetworkRetry = 0; if (!token.isEmpty()) connectNetwork(); } };
    /**
     * Every getFilesDir() call in this class, including the journal, the status files and the
     * load-in-progress.json check, therefore resolves to LocalModels.aiDir.
     */
    @Override public File getFilesDir() { return LocalModels.aiDir(getApplicationContext()); }
    /**
     * The type argument is ignored; loadModel() looks for the model file in LocalModels.modelDir.
     */
    @Override public File getExternalFilesDir(String type) { return LocalModels.modelDir(getApplicationContext()); }
    /**
     * Once a file passes 8,388,608 bytes it is moved to a ".previous" sibling, replacing any
     * earlier one, so each log keeps at most the current file plus one rotated generation.
     */
    void append(File file, String text) throws Exception { if (file.length() > 8_388_608L) { File old = new File(file.getPath()+".previous"); java.nio.file.Files.move(file.toPath(), old.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING); } java.nio.file.Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8), java.nio.file.StandardOpenOption.CREATE, java.nio.file.StandardOpenOption.APPEND); }
    /**
     * Republishes the DNS-SD record so its name and id attribute follow the current token; it is
     * called after each rebind and after rotate_token.
     */
    void advertise() {
        // The old record is withdrawn first, so a rebind or a token change never leaves two
        // registrations for this service.
        try { if (registration != null) getSystemService(NsdManager.class).unregisterService(registration); } catch (Exception boundedNonCriticalRegistrationCleanup) {}
        try {
            // Both the service name and the id attribute come from HubIdentity.id(token), so a
            // client can match a discovered record to the proof returned by /identity.
            NsdServiceInfo info = new NsdServiceInfo(); info.setServiceName("Garrizo-" + HubIdentity.id(token)); info.setServiceType("_garrizo-ai._tcp."); info.setPort(PORT); info.setAttribute("id", HubIdentity.id(token));
            // Registration outcomes arrive asynchronously; only a failure is recorded, into
            // lastError.
            registration = new NsdManager.RegistrationListener() { public void onServiceRegistered(NsdServiceInfo serviceInfo) {} public void onRegistrationFailed(NsdServiceInfo serviceInfo, int code) { lastError = "NSD registration failed: " + code; } public void onServiceUnregistered(NsdServiceInfo serviceInfo) {} public void onUnregistrationFailed(NsdServiceInfo serviceInfo, int code) {} };
            getSystemService(NsdManager.class).registerService(info, NsdManager.PROTOCOL_DNS_SD, registration);
        } catch (Exception e) { lastError = "Discovery unavailable: " + e.getClass().getSimpleName(); }
    }
    /**
     * Rebinds the listener to the current Wi-Fi address on a background thread. It is called by
     * the Wi-Fi callback, by onCreate() and on every save() tick, so the guards below decide
     * whether anything happens.
     */
    void connectNetwork() {
        // Skips while a recovery is running, before the backoff time, or after eight consecutive
        // failures; only the Wi-Fi callback resets the counter and lets attempts resume.
        if (stopping || networkBusy || SystemClock.elapsedRealtime() < nextNetworkRetry || networkFailures >= 8) return;
        networkBusy = true;
        new Thread(() -> {
            try {
                // wifiIp() throws when no private Wi-Fi IPv4 address exists, which lands in the
                // backoff branch below.
                String address = wifiIp(); ServerSocket current = listener;
                // An open listener already bound to the same address is kept, so the two-second
                // save() calls cost only an address lookup.
                if (current != null && !current.isClosed() && address.equals(ip)) return;
                // The old listener is closed before binding so the port is free, reuse-address
                // allows rebinding while old connections linger, and a backlog of 8 caps pending
                // accepts. On success the failure counters reset and the state shows whether a
                // model is loaded.
                if (current != null) current.close(); ServerSocket replacement = new ServerSocket(); replacement.setReuseAddress(true); replacement.bind(new InetSocketAddress(InetAddress.getByName(address), PORT), 8); listener = replacement; ip = address; networkFailures = 0; nextNetworkRetry = 0; state = loaded ? "Ready" : "Model unloaded"; advertise();
                // The accept loop checks this particular socket, so replacing listener closes it
                // and ends the old loop without touching the new one.
                final ServerSocket boundListener = replacement;
                // Each client gets a 10-second read timeout so a stalled sender frees its http
                // worker. When the pool is full, the 429 is written on this accept thread and the
                // socket is closed at once. Any accept error ends the loop and, unless the socket
                // was closed on purpose, sets lastError.
                new Thread(() -> { while (!stopping && !boundListener.isClosed()) try { Socket client = boundListener.accept(); client.setSoTimeout(10_000); client.setTcpNoDelay(true); sockets.add(client); try { http.execute(() -> serve(client)); } catch (RejectedExecutionException busy) { reply(client, 429, error("server_busy", "Connection limit reached")); sockets.remove(client); client.close(); } } catch (Exception e2) { if (!boundListener.isClosed()) lastError = "Listener failed"; break; } }, "hub-http-listener").start();
            } catch (Exception e) {
                // Backoff after a failed bind is min(60 s, 2^min(failures,5) × 2 s), so failures 1
                // to 4 wait 4, 8, 16 and 32 seconds and later ones wait 60 seconds; the eighth
                // failure makes connectNetwork() stop trying. The listener is closed so no stale
                // address keeps serving.
                ip = ""; networkFailures++; nextNetworkRetry = SystemClock.elapsedRealtime() + Math.min(60_000L, (1L << Math.min(networkFailures,5)) * 2_000L); state = networkFailures >= 8 ? "Network recovery exhausted; restart manually" : "Waiting for household Wi-Fi"; lastError = e.getMessage(); try { if (listener != null) listener.close(); } catch (Exception boundedListenerCleanup) {}
            } finally { networkBusy = false; }
        }, "hub-network-recovery").start();
    }
    /**
     * Writes one server-sent event; locking on the socket keeps chunk events from the engine
     * thread and heartbeats from the serve thread from interleaving their bytes.
     */
    static void event(Socket socket, String data) throws IOException { synchronized(socket){socket.getOutputStream().write(("data: "+data+"\n\n").getBytes(StandardCharsets.UTF_8));socket.getOutputStream().flush();} }
    /**
     * The stream header has no Content-Length, so clients learn where the response ends from the
     * [DONE] event and the closed connection.
     */
    static void beginStream(Socket socket) throws IOException { socket.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Type: text/event-stream; charset=utf-8\r\nCache-Control: no-store\r\nConnection: close\r\nX-Content-Type-Options: nosniff\r\n\r\n".getBytes(StandardCharsets.US_ASCII)); socket.getOutputStream().flush(); }
    /**
     * The content is written in full to a ".tmp" sibling first and then moved over the target, so
     * status.json is replaced in one step rather than rewritten in place.
     */
    static void atomic(File file, JSONObject value) throws Exception { java.nio.file.Path temporary = file.toPath().resolveSibling(file.getName()+".tmp"); java.nio.file.Files.write(temporary, value.toString(2).getBytes(StandardCharsets.UTF_8)); java.nio.file.Files.move(temporary,file.toPath(),java.nio.file.StandardCopyOption.REPLACE_EXISTING); }
    /**
     * Returns config.json when it exists; otherwise it creates the file with a token of 32
     * SecureRandom bytes written as 64 lowercase hex characters. Later calls read the same file,
     * so the token persists across restarts.
     */
    static JSONObject config(Context context) throws Exception { File file=new File(LocalModels.aiDir(context),"config.json"); if(file.exists()) return new JSONObject(new String(java.nio.file.Files.readAllBytes(file.toPath()),StandardCharsets.UTF_8)); byte[] raw=new byte[32]; new SecureRandom().nextBytes(raw); StringBuilder out=new StringBuilder(); for(byte b:raw) out.append(String.format("%02x",b)); JSONObject object=new JSONObject().put("token",out.toString()); atomic(file,object); return object; }
    /**
     * Picks the first site-local IPv4 address (10/8, 172.16/12 or 192.168/16) on any Wi-Fi
     * network. A mobile-data or public address never qualifies, and when none is found the
     * IOException sends connectNetwork() into backoff.
     */
    String wifiIp() throws Exception { ConnectivityManager manager=getSystemService(ConnectivityManager.class); for(Network network:manager.getAllNetworks()){NetworkCapabilities capabilities=manager.getNetworkCapabilities(network);LinkProperties properties=manager.getLinkProperties(network);if(capabilities!=null&&capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)&&properties!=null)for(LinkAddress link:properties.getLinkAddresses())if(link.getAddress() instanceof Inet4Address&&link.getAddress().isSiteLocalAddress())return link.getAddress().getHostAddress();}throw new IOException("Connect to a private household Wi-Fi network");}
    /**
     * Builds the status document served by /health and /status and saved on every tick.
     * cpu_percent_one_core is CPU time divided by the elapsed time since the previous snapshot
     * from any caller: 1,500 ms of CPU over a 2,000 ms gap gives 75. The battery temperature extra
     * is in tenths of a degree, so 385 becomes 38.5. Below API level Q it throws, which save()
     * turns into a safety stop.
     */
    JSONObject snapshot() throws Exception { if(Build.VERSION.SDK_INT<Build.VERSION_CODES.Q) throw new IOException("AI hosting requires Android 10 or later"); ActivityManager.MemoryInfo memory=new ActivityManager.MemoryInfo(); getSystemService(ActivityManager.class).getMemoryInfo(memory); PowerManager power=getSystemService(PowerManager.class); Intent battery=registerReceiver(null,new IntentFilter(Intent.ACTION_BATTERY_CHANGED)); long uptime=SystemClock.elapsedRealtime(); long cpu=Process.getElapsedCpuTime(); if(timeBefore>0) cpuPercent=(cpu-cpuBefore)*100.0/Math.max(1,uptime-timeBefore); timeBefore=uptime; cpuBefore=cpu; int connected=0; for(long seen:clients.values()) if(System.currentTimeMillis()-seen<120_000) connected++; return new JSONObject().put("state",state).put("supports_images",false).put("input_modalities",new JSONArray().put("text")).put("model_loaded",loaded).put("model",modelId).put("model_info",modelInfo).put("last_metrics",lastMetrics).put("last_error",lastError).put("ip",ip).put("port",PORT).put("network","household Wi-Fi IPv4 only").put("session",session).put("server_pid",Process.myPid()).put("device",Build.MODEL).put("timestamp_ms",System.currentTimeMillis()).put("uptime_ms",SystemClock.elapsedRealtime()).put("cpu",CpuTelemetry.sample()).put("inference_threads",threads).put("prompt_cache_enabled",promptCache).put("network_retries",networkFailures).put("load_retries",loadFailures).put("supervised_session",true).put("ram_total_bytes",memory.totalMem).put("ram_available_bytes",memory.availMem).put("low_memory",memory.lowMemory).put("process_pss_kib",android.os.Debug.getPss()).put("cpu_percent_one_core",cpuPercent).put("active_requests",active.get()).put("queued_requests",engine.getQueue().size()).put("connected_clients_last_120s",connected).put("open_connections",sockets.size()).put("screen_interactive",power.isInteractive()).put("power_save_mode",power.isPowerSaveMode()).put("thermal_status",power.getCurrentThermalStatus()).put("wifi_lock_held",wifiLock!=null&&wifiLock.isHeld()).put("battery_temperature_c",battery==null?0:battery.getIntExtra(BatteryManager.EXTRA_TEMPERATURE,0)/10.0).put("battery_percent",battery==null?0:battery.getIntExtra(BatteryManager.EXTRA_LEVEL,0)).put("charging",battery!=null&&battery.getIntExtra(BatteryManager.EXTRA_PLUGGED,0)!=0).put("backend_commit","99db719bdf07f7d537431ca556a0512bf3d995b6").put("rpc_enabled",false); }
    /**
     * Any one of these trips a stop: the low-memory flag, less than 512 MiB available, severe or
     * worse thermal status, a battery at 42 °C or more, or a battery level of 20 or below. A
     * missing battery intent reads as level 0 and so also counts as unsafe.
     */
    boolean unsafe(JSONObject status) { return status.optBoolean("low_memory")||status.optLong("ram_available_bytes")<512L*1024*1024||status.optInt("thermal_status")>=PowerManager.THERMAL_STATUS_SEVERE||status.optDouble("battery_temperature_c")>=42||status.optInt("battery_percent")<=20; }
    /**
     * A failure to write the journal is reported through lastError only and never fails the
     * request being logged.
     */
    void journal(JSONObject event) { try { synchronized(fileLock) { append(new File(getFilesDir(),"requests.jsonl"), event+"\n"); } } catch (Exception e) { lastError="Cannot save request metrics"; } }
    /**
     * Runs every two seconds from the loop posted in onCreate(), and also after loads and
     * configuration. After writing status and telemetry it stops on unsafe readings, and the
     * watchdog kills the process when one load or inference has run over 90 seconds. shutdown() is
     * skipped there, so wanted stays true and any later onCreate() counts the start as a crash
     * restart. The wake lock is renewed when it has lapsed or during the first 3 s of each
     * 5-minute elapsed-time window, which the 2-second tick always hits, well before the 10-minute
     * timeout.
     */
    void save(){ try { JSONObject status=snapshot(); synchronized(fileLock){atomic(new File(getFilesDir(),"status.json"),status); append(new File(getFilesDir(),"telemetry.jsonl"),status+"\n");} if(endurance!=null) endurance.sample(status); if(!stopping&&unsafe(status)) shutdown("Automatic safety stop"); if(!stopping&&activeSince>0&&SystemClock.elapsedRealtime()-activeSince>90_000){stopping=true;state="Watchdog: stalled inference; bounded OS service recovery";Native.cancel();handler.postDelayed(()->Process.killProcess(Process.myPid()),1_000);} if(!stopping)connectNetwork(); if(!stopping&&wake!=null&&(!wake.isHeld()||(SystemClock.elapsedRealtime()%300_000L)<3_000)){if(wake.isHeld()) wake.release();wake.acquire(10*60_000L);} } catch (Exception e) { lastError="Telemetry unavailable"; if(!stopping) shutdown("Safety stop: telemetry unavailable"); } }
    /**
     * Runs only once. wanted=false is committed synchronously so the next onCreate() does not
     * count this stop as a crash, and stopSelf is delayed 500 ms so in-flight replies and the
     * status write can finish.
     */
    void shutdown(String reason){if(stopping)return;stopping=true;state=reason;try{if(endurance!=null)endurance.stop(reason);}catch(Exception e){}if(supervisor!=null)supervisor.edit().putBoolean("wanted",false).putString("stop_reason",reason).commit();Native.cancel();try{if(listener!=null)listener.close();}catch(Exception e){}handler.postDelayed(this::stopSelf,500);}
    /**
     * A load needs stricter conditions than staying up: thermal status no worse than light, a
     * battery under 38 °C, and free RAM of the model size plus 1 GiB (a 2 GiB file needs 3 GiB
     * available). When load-in-progress.json exists, the model must answer a 2-plus-2 prompt with
     * a standalone 4 before healthPassed() is called. On failure, a successful rollback retries at
     * once; otherwise up to three retries follow after 10, 20 and 40 seconds before recovery is
     * declared exhausted. activeSince spans the whole load, so the watchdog also covers a hung
     * load.
     */
    void loadModel(){if(stopping||loaded||manualUnload)return;state="Loading model";activeSince=SystemClock.elapsedRealtime();try{JSONObject runtime=LocalModels.runtime(this);modelFile=runtime.getString("file");modelId=runtime.getString("id");File file=new File(getExternalFilesDir(null),modelFile);JSONObject before=snapshot();if(unsafe(before)||before.getInt("thermal_status")>PowerManager.THERMAL_STATUS_LIGHT||before.getDouble("battery_temperature_c")>=38){shutdown("Safety stop: wait for a cool, charged phone before loading");return;}if(!file.isFile())throw new IOException("Install model.gguf in the Hub model directory");if(before.getLong("ram_available_bytes")<file.length()+1024L*1024*1024)throw new IOException("Not enough safe available RAM for model and runtime");LocalModels.beginLoad(this);modelInfo=new JSONObject(new String(Native.load(file.getAbsolutePath(),2048,threads),StandardCharsets.UTF_8));Native.configure(threads,affinity,promptCache);if(new File(getFilesDir(),"load-in-progress.json").exists()){JSONObject test=new JSONObject(new String(Native.generate(new JSONObject().put("prompt","What is 2 plus 2? Reply only with the number.".concat(modelId.startsWith("qwen3-")?" /no_think":"")).toString().getBytes(StandardCharsets.UTF_8),modelId.startsWith("qwen3-")?32:8,20,true),StandardCharsets.UTF_8));if(!test.optString("text").trim().matches("(?s).*\\b4\\b.*"))throw new IOException("Candidate failed answer health check");}LocalModels.healthPassed(this,runtime.getString("sha256"));loaded=true;state="Ready";lastError="";loadFailures=0;}catch(Exception e){loaded=false;Native.unload();if(LocalModels.rollback(this,e.getMessage()==null?"Model failed":e.getMessage())&&!stopping){loadModel();return;}state="Model unloaded";lastError=e.getMessage();if(++loadFailures<4&&!manualUnload&&!stopping)handler.postDelayed(()->{try{engine.execute(this::loadModel);}catch(Exception boundedReject){}},5_000L<<loadFailures);else state="Model recovery exhausted; restart manually";}activeSince=0;save();}
    /**
     * On start the service goes foreground, takes a one-hour wake lock and a high-performance
     * Wi-Fi lock, then reads the supervisor record; wanted still being true means the last run
     * ended without shutdown(). Restarts within 15 minutes of the window start accumulate. The
     * first crash restart stores 1 and delays the model load by 5 s, later ones by 10, 20 and 40
     * s, and the fifth finds a count of 4 and stops. onStartCommand, on this same line, dispatches
     * the action extra; configure and model_reload run on the engine thread so they never overlap
     * an inference.
     */
    @Override public void onCreate(){super.onCreate();if(!Edition.allows(Capability.AI_HOSTING)){stopping=true;stopSelf();return;}getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel("hub","Local AI server",NotificationManager.IMPORTANCE_LOW));startForeground(PORT,new Notification.Builder(this,"hub").setContentTitle("Garrizo AI Hub").setContentText("Phone-only local AI · supervised session · open Hub to stop").setSmallIcon(android.R.drawable.stat_notify_sync).build());if(!LocalAiHost.INSTANCE.enabled(this)){stopSelf();return;}LocalModels.recoverInterrupted(this);wake=getSystemService(PowerManager.class).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,"GarrizoHub:Inference");wake.acquire(60*60_000L);getSystemService(ConnectivityManager.class).registerNetworkCallback(new NetworkRequest.Builder().addTransportType(NetworkCapabilities.TRANSPORT_WIFI).build(),wifiEvents);wifiLock=((WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF,"GarrizoHub:LocalServer");wifiLock.acquire();supervisor=getSharedPreferences("ai-supervisor",0);endurance=new Endurance(this);long now=System.currentTimeMillis();long window=supervisor.getLong("window",0);boolean resume=supervisor.getBoolean("wanted",false);int restarts=resume&&now-window<15*60_000L?supervisor.getInt("restarts",0):0;supervisor.edit().putLong("window",resume&&now-window<15*60_000L?window:now).putInt("restarts",resume?restarts+1:0).putBoolean("wanted",true).commit();if(resume&&restarts>=4){shutdown("Crash recovery exhausted; start manually");return;}try{token=config(this).getString("token");connectNetwork();handler.postDelayed(()->{if(!stopping)engine.execute(this::loadModel);},resume?Math.min(60_000L,5_000L<<restarts):0);}catch(Exception e){shutdown("Configuration unavailable");}handler.post(new Runnable(){public void run(){save();if(!stopping)handler.postDelayed(this,2_000);}});}    @Override public int onStartCommand(Intent intent,int flags,int startId){if(!Edition.allows(Capability.AI_HOSTING)){stopSelf();return START_NOT_STICKY;}if(intent!=null){String action=intent.getStringExtra("action");if("endurance_start".equals(action)){try{endurance.start();}catch(Exception e){lastError="Could not start bounded endurance";}}if("endurance_stop".equals(action))try{endurance.stop("Stopped by user");}catch(Exception e){}if("stop".equals(action))shutdown("Stopped by user");if("configure".equals(action))try{engine.execute(()->{try{threads=intent.getIntExtra("threads",4);affinity=intent.getIntExtra("affinity",0);promptCache=intent.getBooleanExtra("prompt_cache",false);JSONObject applied=new JSONObject(new String(Native.configure(threads,affinity,promptCache),StandardCharsets.UTF_8));journal(new JSONObject().put("control","configuration").put("profile",applied));save();}catch(Exception e){lastError=e.getMessage();}});}catch(Exception e){}if("rotate_token".equals(action))try{token=config(this).getString("token");advertise();}catch(Exception e){lastError="Credential refresh failed";}if("model_reload".equals(action))try{engine.execute(()->{Native.unload();loaded=false;manualUnload=false;loadFailures=0;loadModel();});}catch(Exception e){}
                // Setting manualUnload before the queued unload keeps loadModel() and its
                // scheduled retries from reloading. Native.cancel() is called here on the caller's
                // thread rather than queued, since the engine thread may be busy with a
                // generation.
                if("unload".equals(action)){manualUnload=true;Native.cancel();try{engine.execute(()->{Native.unload();loaded=false;state="Model unloaded";save();});}catch(Exception e){}}
                // Clears manualUnload and the failure count so a manual load gets a full set of
                // retries; the action is ignored while a model is loaded.
                if("load".equals(action)&&!loaded)try{manualUnload=false;loadFailures=0;engine.execute(this::loadModel);}catch(Exception e){}
                // Exercises the load-error path: after unloading, Native.load is given a file name
                // expected to be absent. The journal records whether the call threw (recovered
                // true) or returned, and the configured model is then reloaded.
                if("failed_load_test".equals(action))try{engine.execute(()->{try{Native.unload();loaded=false;Native.load(new File(getFilesDir(),"deliberately-missing.gguf").getPath(),2048,4);journal(new JSONObject().put("control","invalid_load").put("recovered",false));}catch(Exception expected){try{journal(new JSONObject().put("control","invalid_load").put("recovered",true).put("error","missing model rejected"));}catch(Exception boundedMetricGap){}}loadModel();});}catch(Exception e){}
            }return stopping?START_NOT_STICKY:START_STICKY;}
    /**
     * Teardown order matters. stopping is set first so loops halt; then the network callback and
     * native work are cancelled and the sockets closed, so blocked http and engine threads return
     * before shutdownNow. The final save() records the stopped state without triggering shutdown
     * or a reconnect, because stopping is already set. Killing the process at the end also ends
     * any leftover threads.
     */
    @Override public void onDestroy(){if(!Edition.allows(Capability.AI_HOSTING)){http.shutdownNow();engine.shutdownNow();super.onDestroy();return;}stopping=true;try{getSystemService(ConnectivityManager.class).unregisterNetworkCallback(wifiEvents);}catch(Exception e){}Native.cancel();try{if(listener!=null)listener.close();for(Socket socket:sockets)socket.close();}catch(Exception boundedNonCriticalCleanup){}http.shutdownNow();engine.shutdownNow();handler.removeCallbacksAndMessages(null);save();try{if(registration!=null)getSystemService(NsdManager.class).unregisterService(registration);}catch(Exception e){}if(wake!=null&&wake.isHeld())wake.release();if(wifiLock!=null&&wifiLock.isHeld())wifiLock.release();super.onDestroy();Process.killProcess(Process.myPid());}
    /**
     * Binding is not supported; clients reach the service only over HTTP and through start
     * intents.
     */
    @Override public IBinder onBind(Intent intent){return null;}
    /**
     * The error body shape shared by every failure reply is {"error":{"type":...,"message":...}};
     * it falls back to an empty object if building the JSON fails.
     */
    static JSONObject error(String type,String message){try{return new JSONObject().put("error",new JSONObject().put("type",type).put("message",message));}catch(Exception ignored){return new JSONObject();}}
    /**
     * Rejects image fields, a temperature other than absent or 0, max_tokens outside 1 to 128
     * (default 64), and a model that differs from the loaded id. Chat paths with a messages array
     * need 1 to 16 messages, each with string content and the role system, user or assistant;
     * otherwise, and for every /generate request, a prompt string is required. The summed
     * character count must be 1 to 8,192. Every rejection throws IllegalArgumentException or
     * JSONException, which serve() answers with 400.
     */
    void validate(JSONObject request,String path)throws Exception{if(request.has("images")||request.has("image")||request.has("image_url"))throw new IllegalArgumentException("This installed model/backend accepts text only; image requests are unsupported");if(request.optDouble("temperature",0)!=0)throw new IllegalArgumentException("Only nonstreaming greedy generation is supported");if(request.optInt("max_tokens",64)<1||request.optInt("max_tokens",64)>128)throw new IllegalArgumentException("max_tokens must be 1..128");if(request.has("model")&&!modelId.equals(request.getString("model")))throw new IllegalArgumentException("Unknown model");int total=0;if(!path.equals("/generate")&&request.has("messages")){JSONArray messages=request.getJSONArray("messages");if(messages.length()<1||messages.length()>16)throw new IllegalArgumentException("1..16 messages required");for(int index=0;index<messages.length();index++){JSONObject message=messages.getJSONObject(index);if(message.has("images")||message.has("image")||message.has("image_url")||!(message.get("content") instanceof String))throw new IllegalArgumentException("Text-only model: image content is unsupported");String role=message.getString("role");if(!role.equals("system")&&!role.equals("user")&&!role.equals("assistant"))throw new IllegalArgumentException("Invalid role");total+=message.getString("content").length();}}else total=request.getString("prompt").length();if(total<1||total>8192)throw new IllegalArgumentException("Prompt size limit");}
    /**
     * Reads byte by byte so nothing past the line end is consumed, leaving the body in the stream.
     * CR bytes are dropped, and a line longer than limit bytes throws. It returns null only at end
     * of stream with nothing read, so the blank line before the body returns "".
     */
    static String line(InputStream input,int limit)throws IOException{ByteArrayOutputStream out=new ByteArrayOutputStream();int value;while(true){value=input.read();if(value==-1||value=='\n')break;if(out.size()>=limit)throw new IOException("Header line too long");if(value!='\r')out.write(value);}if(value==-1&&out.size()==0)return null;return out.toString("US-ASCII");}
    /**
     * Headers and body go out in one write, and shutdownOutput() signals the end of the response
     * while leaving the input readable for the drain that follows. Any status other than 200 gets
     * the reason phrase "Error".
     */
    static void reply(Socket socket,int status,JSONObject object)throws IOException{byte[] body=object.toString().getBytes(StandardCharsets.UTF_8);String headers=new StringBuilder("HTTP/1.1 ").append(status).append(" ").append(status==200?"OK":"Error").append("\r\nContent-Type: application/json; charset=utf-8\r\nContent-Length: ").append(body.length).append("\r\nConnection: close\r\nCache-Control: no-store\r\nX-Content-Type-Options: nosniff\r\n\r\n").toString();ByteArrayOutputStream output=new ByteArrayOutputStream();output.write(headers.getBytes(StandardCharsets.US_ASCII));output.write(body);OutputStream network=socket.getOutputStream();network.write(output.toByteArray());network.flush();socket.shutdownOutput();}
    // Error responses drain up to 64 KiB of unread request bytes before the socket is closed
    void serve(Socket socket){String id=UUID.randomUUID().toString();String peer=socket.getInetAddress().getHostAddress();String targetPath="";long started=SystemClock.elapsedRealtime();String errorClass="";int code=500;
        // The outer try catches only Error, to journal it before rethrowing; the inner one maps
        // every Exception to a 400 reply.
        try{try{
            // The peer check applies even though the listener is bound to a private address. After
            // the error reply, reading up to 64 KiB with a 100 ms timeout consumes unread request
            // bytes. Closing a socket with unread input can make TCP send a reset that discards a
            // reply the client has not yet read.
            if(!socket.getInetAddress().isSiteLocalAddress()){code=403;reply(socket,403,error("local_only","Private Wi-Fi clients only"));try{socket.setSoTimeout(100);InputStream drain=socket.getInputStream();byte[]b=new byte[4096];for(int read,total=0;total<65536&&(read=drain.read(b,0,Math.min(b.length,65536-total)))>0;total+=read){}}catch(Exception ignored){}journal(new JSONObject().put("kind","transport").put("id",id).put("peer",peer).put("path","").put("http_status",403).put("inference_response_sent",false).put("error_class","").put("timestamp_ms",System.currentTimeMillis()));return;}
            // A request line over 2,048 bytes throws and ends in a 400.
            InputStream input=socket.getInputStream();String first=line(input,2048);
            // A connection closed before sending anything gets no reply and is journaled with
            // status 500.
            if(first==null){try{socket.setSoTimeout(100);InputStream drain=socket.getInputStream();byte[]b=new byte[4096];for(int read,total=0;total<65536&&(read=drain.read(b,0,Math.min(b.length,65536-total)))>0;total+=read){}}catch(Exception ignored){}journal(new JSONObject().put("kind","transport").put("id",id).put("peer",peer).put("path","").put("http_status",500).put("inference_response_sent",false).put("error_class","").put("timestamp_ms",System.currentTimeMillis()));return;}
            // Exactly three space-separated tokens are required and only HTTP/1.1 is accepted.
            // targetPath is compared whole, so a query string makes any route unknown.
            String[] parts=first.split(" ");if(parts.length!=3||!parts[2].equals("HTTP/1.1"))throw new IOException("HTTP/1.1 required");targetPath=parts[1];
            // Header names are lowercased for lookup and values trimmed. The running size counts
            // the request line and each header line without line ends and must stay within 8,192.
            // A repeated name, or a line with no name before ':', throws and gives 400.
            Map<String,String> headers=new HashMap<>();String lineValue;int headerBytes=first.length();while((lineValue=line(input,2048))!=null&&!lineValue.isEmpty()){headerBytes+=lineValue.length();if(headerBytes>8192)throw new IOException("Headers too large");int index=lineValue.indexOf(':');if(index<1)throw new IOException("Invalid header");if(headers.put(lineValue.substring(0,index).toLowerCase(Locale.ROOT),lineValue.substring(index+1).trim())!=null)throw new IOException("Duplicate headers unsupported");}
            // code becomes 200 once parsing succeeds; later branches overwrite it, and the final
            // journal line records it.
            code=200;boolean get=parts[0].equals("GET");
            // identity proof is answered before authentication so clients can verify the hub
            if(get&&targetPath.equals("/identity")){String challenge=headers.getOrDefault("x-garrizo-challenge","");if(!challenge.matches("[0-9a-f]{64}")){code=400;reply(socket,400,error("challenge_required","Random 32-byte hex challenge required"));try{socket.setSoTimeout(100);InputStream drain=socket.getInputStream();byte[]b=new byte[4096];for(int read,total=0;total<65536&&(read=drain.read(b,0,Math.min(b.length,65536-total)))>0;total+=read){}}catch(Exception ignored){}journal(new JSONObject().put("kind","transport").put("id",id).put("peer",peer).put("path",targetPath).put("http_status",code).put("inference_response_sent",false).put("error_class","").put("timestamp_ms",System.currentTimeMillis()));return;}reply(socket,200,new JSONObject().put("hub_id",HubIdentity.id(token)).put("proof",HubIdentity.proof(token,challenge)));journal(new JSONObject().put("kind","transport").put("id",id).put("peer",peer).put("path",targetPath).put("http_status",code).put("inference_response_sent",false).put("error_class","").put("timestamp_ms",System.currentTimeMillis()));return;}
            // Every route below requires this header to equal "Bearer " plus the token, byte for
            // byte. Failed attempts are not recorded in clients.
            String auth=headers.getOrDefault("authorization","");if(!MessageDigest.isEqual(("Bearer "+token).getBytes(StandardCharsets.UTF_8),auth.getBytes(StandardCharsets.UTF_8))){code=401;reply(socket,401,error("unauthorized","Bearer pairing token required"));try{socket.setSoTimeout(100);InputStream drain=socket.getInputStream();byte[]b=new byte[4096];for(int read,total=0;total<65536&&(read=drain.read(b,0,Math.min(b.length,65536-total)))>0;total+=read){}}catch(Exception ignored){}journal(new JSONObject().put("kind","transport").put("id",id).put("peer",peer).put("path",targetPath).put("http_status",code).put("inference_response_sent",false).put("error_class","").put("timestamp_ms",System.currentTimeMillis()));return;}
            // Only authenticated peers refresh their last-seen time. Chunked bodies are refused
            // because the body reader relies on Content-Length.
            clients.put(peer,System.currentTimeMillis());if(headers.containsKey("transfer-encoding")){code=400;reply(socket,400,error("bad_request","Chunked requests unsupported"));try{socket.setSoTimeout(100);InputStream drain=socket.getInputStream();byte[]b=new byte[4096];for(int read,total=0;total<65536&&(read=drain.read(b,0,Math.min(b.length,65536-total)))>0;total+=read){}}catch(Exception ignored){}journal(new JSONObject().put("kind","transport").put("id",id).put("peer",peer).put("path",targetPath).put("http_status",code).put("inference_response_sent",false).put("error_class","").put("timestamp_ms",System.currentTimeMillis()));return;}
            // The status and model-list routes answer on this http thread without using the
            // engine, so they respond even while an inference runs.
            if(get){if(targetPath.equals("/health")||targetPath.equals("/status")){reply(socket,200,snapshot());journal(new JSONObject().put("kind","transport").put("id",id).put("peer",peer).put("path",targetPath).put("http_status",code).put("inference_response_sent",false).put("error_class","").put("timestamp_ms",System.currentTimeMillis()));return;}if(targetPath.equals("/models")||targetPath.equals("/v1/models")){reply(socket,200,new JSONObject().put("object","list").put("data",new JSONArray().put(new JSONObject().put("id",modelId).put("object","model").put("owned_by","local").put("loaded",loaded))));journal(new JSONObject().put("kind","transport").put("id",id).put("peer",peer).put("path",targetPath).put("http_status",code).put("inference_response_sent",false).put("error_class","").put("timestamp_ms",System.currentTimeMillis()));return;}}
            // Anything other than a POST to one of the three generation paths, including an
            // unmatched GET, ends here with 404.
            if(!parts[0].equals("POST")||!(targetPath.equals("/generate")||targetPath.equals("/chat")||targetPath.equals("/v1/chat/completions"))){code=404;reply(socket,404,error("not_found","Unknown endpoint or method"));try{socket.setSoTimeout(100);InputStream drain=socket.getInputStream();byte[]b=new byte[4096];for(int read,total=0;total<65536&&(read=drain.read(b,0,Math.min(b.length,65536-total)))>0;total+=read){}}catch(Exception ignored){}journal(new JSONObject().put("kind","transport").put("id",id).put("peer",peer).put("path",targetPath).put("http_status",code).put("inference_response_sent",false).put("error_class","").put("timestamp_ms",System.currentTimeMillis()));return;}
            // A missing header defaults to -1 and so gets 411 rather than being treated as an
            // empty body. A non-numeric value throws NumberFormatException, which is an
            // IllegalArgumentException and so becomes 400 bad_request.
            int length=Integer.parseInt(headers.getOrDefault("content-length","-1"));
            if(length<0){code=411;reply(socket,411,error("length_required","Content-Length required"));try{socket.setSoTimeout(100);InputStream drain=socket.getInputStream();byte[]b=new byte[4096];for(int read,total=0;total<65536&&(read=drain.read(b,0,Math.min(b.length,65536-total)))>0;total+=read){}}catch(Exception ignored){}journal(new JSONObject().put("kind","transport").put("id",id).put("peer",peer).put("path",targetPath).put("http_status",code).put("inference_response_sent",false).put("error_class","").put("timestamp_ms",System.currentTimeMillis()));return;}
            // The check uses the declared length, so an oversized body is refused before any
            // buffer is allocated.
            if(length>MAX_BODY){code=413;reply(socket,413,error("request_too_large","Maximum request is 16384 bytes"));try{socket.setSoTimeout(100);InputStream drain=socket.getInputStream();byte[]b=new byte[4096];for(int read,total=0;total<65536&&(read=drain.read(b,0,Math.min(b.length,65536-total)))>0;total+=read){}}catch(Exception ignored){}journal(new JSONObject().put("kind","transport").put("id",id).put("peer",peer).put("path",targetPath).put("http_status",code).put("inference_response_sent",false).put("error_class","").put("timestamp_ms",System.currentTimeMillis()));return;}
            // Only the media-type prefix is checked, case-insensitively; parameters such as
            // charset are ignored.
            if(!headers.getOrDefault("content-type","").toLowerCase(Locale.ROOT).startsWith("application/json")){code=415;reply(socket,415,error("content_type","application/json required"));try{socket.setSoTimeout(100);InputStream drain=socket.getInputStream();byte[]b=new byte[4096];for(int read,total=0;total<65536&&(read=drain.read(b,0,Math.min(b.length,65536-total)))>0;total+=read){}}catch(Exception ignored){}journal(new JSONObject().put("kind","transport").put("id",id).put("peer",peer).put("path",targetPath).put("http_status",code).put("inference_response_sent",false).put("error_class","").put("timestamp_ms",System.currentTimeMillis()));return;}
            // read() may return fewer bytes than asked for, so the loop continues until length
            // bytes arrive. An early end of stream throws, and a read stalled past the 10-second
            // socket timeout also fails the request.
            byte[] body=new byte[length];for(int received=0;received<length;){int read=input.read(body,received,length-received);if(read<0)throw new IOException("Truncated body");received+=read;}
            // validate() is given the path so that /generate always takes the prompt branch.
            JSONObject request=new JSONObject(new String(body,StandardCharsets.UTF_8));validate(request,targetPath);
            // This check comes after full parsing and validation, so a malformed request gets 400
            // even while no model is loaded.
            if(!loaded||stopping){code=503;reply(socket,503,error("model_unavailable",!lastError.isEmpty()?lastError:state));try{socket.setSoTimeout(100);InputStream drain=socket.getInputStream();byte[]b=new byte[4096];for(int read,total=0;total<65536&&(read=drain.read(b,0,Math.min(b.length,65536-total)))>0;total+=read){}}catch(Exception ignored){}journal(new JSONObject().put("kind","transport").put("id",id).put("peer",peer).put("path",targetPath).put("http_status",code).put("inference_response_sent",false).put("error_class","").put("timestamp_ms",System.currentTimeMillis()));return;}
            // cancelled is shared with the engine task and the sink; it is set when the client
            // disconnects or times out, and it stops queued or streaming work.
            boolean chat=!targetPath.equals("/generate");int maxTokens=request.optInt("max_tokens",64);boolean stream=request.optBoolean("stream",false);AtomicBoolean cancelled=new AtomicBoolean();
            // The 200 stream headers go out before queuing so the heartbeats below can keep the
            // connection alive during the queue wait.
            if(stream)beginStream(socket);
            // endpoint is a final copy of targetPath because the lambda cannot capture a local
            // that is reassigned.
            final String endpoint=targetPath;Future<JSONObject> future;
            // The task rechecks conditions when it actually starts. More than 30 s since serve()
            // began, counting header reading and the queue wait, fails with TimeoutException. An
            // unload, a stop, an unsafe snapshot or a disconnect during the wait fails it before
            // generation. Setting activeSince arms the save() watchdog for this generation.
            try{future=engine.submit(()->{double queueSeconds=(SystemClock.elapsedRealtime()-started)/1000.0;if(queueSeconds>30.0)throw new TimeoutException("Queue deadline exceeded");if(!loaded||stopping||unsafe(snapshot()))throw new IOException("Model unavailable or safety stop");if(cancelled.get())throw new IOException("Client disconnected before inference");active.incrementAndGet();activeSince=SystemClock.elapsedRealtime();JSONObject response;
                // The prompt is copied through its JSON text so the suffix appended below leaves
                // request unchanged.
                try{ByteArrayOutputStream pending=new ByteArrayOutputStream();boolean qwen=modelId.startsWith("qwen3-");ModelAnswer answer=new ModelAnswer();JSONObject prompt=new JSONObject(request.toString());
                    // Qwen3 chat requests get " /no_think" appended to the last user turn or the prompt
                    if(qwen&&chat){if(prompt.has("messages")){JSONArray messages=prompt.getJSONArray("messages");for(int index=messages.length()-1;index>=0;index--){JSONObject message=messages.getJSONObject(index);if(message.optString("role").equals("user")){message.put("content",message.getString("content")+" /no_think");break;}}}else prompt.put("prompt",prompt.optString("prompt")+" /no_think");}
                    byte[] bytes=prompt.toString().getBytes(StandardCharsets.UTF_8);
                    // Chunks from Native arrive as raw UTF-8 bytes that may split a character, so
                    // pending keeps the incomplete tail between calls. A failed write sets
                    // cancelled and throws out of the sink.
                    Native.Sink sink=chunk->{if(cancelled.get())throw new IllegalStateException("Client disconnected");try{pending.write(chunk);byte[] buffered=pending.toByteArray();int end;
                        // hold back a trailing UTF-8 sequence that is not yet complete
                        for(end=buffered.length;end>0&&(buffered[end-1]&0xc0)==128;end--){}if(end<buffered.length){int lead=end-1;int leadByte=buffered[lead]&0xff;int needed=leadByte>=240?4:leadByte>=224?3:2;if(buffered.length-lead>=needed)end=buffered.length;else end--;}else if(end>0&&(0x80&buffered[end-1])!=0)end--;
                        // For a buffer ending in bytes E2 82, the backward scan stops after 82.
                        // The lead E2 needs 3 bytes but only 2 are present, so end moves back to
                        // E2 and both bytes wait for the next chunk. Complete text is sent as one
                        // chunk event, passed through answer.piece when the model id carries the
                        // suffix prefix, and the tail after end stays in pending.
                        if(end>0){String text=new String(buffered,0,end,StandardCharsets.UTF_8);String piece=qwen?answer.piece(text,false):text;event(socket,new JSONObject().put("id",id).put("object","chat.completion.chunk").put("choices",new JSONArray().put(new JSONObject().put("index",0).put("delta",new JSONObject().put("content",piece)))).toString());pending.reset();pending.write(buffered,end,buffered.length-end);}}catch(Exception streamFailure){cancelled.set(true);throw new IllegalStateException("Streaming disconnected");}};
                    // The snapshot taken before generation drops last_metrics, so stored metrics
                    // never nest the previous request's metrics.
                    JSONObject before=snapshot();before.remove("last_metrics");SystemClock.elapsedRealtime();
                    // Both calls return the final JSON with text, token counts and finish reason;
                    // for the suffixed model ids the text also passes through ModelAnswer.clean.
                    JSONObject result=new JSONObject(new String(stream?Native.generateStream(bytes,maxTokens,60,chat,sink):Native.generate(bytes,maxTokens,60,chat),StandardCharsets.UTF_8));if(qwen)result.put("text",ModelAnswer.clean(result.getString("text")));
                    // metrics is the native result minus its text, plus queue and total server
                    // seconds; it becomes lastMetrics for later snapshots.
                    JSONObject metrics=new JSONObject(result.toString());metrics.remove("text");metrics.put("queue_seconds",queueSeconds).put("total_server_seconds",(SystemClock.elapsedRealtime()-started)/1000.0).put("before",before);lastMetrics=metrics;
                    // total_tokens is the sum of the two native counts, so 40 prompt tokens and 24
                    // completion tokens give 64; created is in seconds.
                    response=new JSONObject().put("id",id).put("object",chat?"chat.completion":"text_completion").put("created",System.currentTimeMillis()/1000L).put("model",modelId).put("text",result.getString("text")).put("metrics",metrics).put("server",snapshot()).put("usage",new JSONObject().put("prompt_tokens",result.getInt("prompt_tokens")).put("completion_tokens",result.getInt("completion_tokens")).put("total_tokens",result.getInt("prompt_tokens")+result.getInt("completion_tokens")));
                    // Chat responses carry the text as an assistant message, while /generate puts
                    // it in a plain text field.
                    JSONObject choice=new JSONObject().put("index",0).put("finish_reason",result.getString("finish_reason"));if(chat)choice.put("message",new JSONObject().put("role","assistant").put("content",result.getString("text")));else choice.put("text",result.getString("text"));response.put("choices",new JSONArray().put(choice));
                    // The metrics line is written inside the engine task, so it is recorded even
                    // if the client is gone by the time the reply is sent.
                    journal(new JSONObject().put("id",id).put("timestamp_ms",System.currentTimeMillis()).put("peer",peer).put("path",endpoint).put("metrics",metrics).put("session",session));
                }finally{activeSince=0;active.decrementAndGet();}return response;});}
            catch(RejectedExecutionException full){code=429;reply(socket,429,error("queue_full","One inference active; at most four queued"));try{socket.setSoTimeout(100);InputStream drain=socket.getInputStream();byte[]b=new byte[4096];for(int read,total=0;total<65536&&(read=drain.read(b,0,Math.min(b.length,65536-total)))>0;total+=read){}}catch(Exception ignored){}journal(new JSONObject().put("kind","transport").put("id",id).put("peer",peer).put("path",targetPath).put("http_status",code).put("inference_response_sent",false).put("error_class","").put("timestamp_ms",System.currentTimeMillis()));return;}
            // sent becomes true only after the full reply or the final stream event is written. A
            // failed write while waiting counts as a disconnect: code 499, cancelled set, and the
            // task cancelled without interruption. An expired wait gives 504. A task failure gives
            // 504 for the queue deadline and 503 otherwise, sent as an event when streaming.
            boolean sent=false;
            // While streaming, the wait polls every 2 s and writes an SSE comment line as a
            // heartbeat, giving up after 95 s; the final event wraps the whole response object
            // before [DONE]. Non-streaming requests wait up to the same 95 s for a single reply.
            try{if(stream){long deadline=SystemClock.elapsedRealtime()+95_000L;while(true){try{JSONObject result=future.get(2,TimeUnit.SECONDS);event(socket,new JSONObject().put("result",result).toString());event(socket,"[DONE]");socket.shutdownOutput();break;}catch(TimeoutException waiting){if(SystemClock.elapsedRealtime()>deadline)throw waiting;synchronized(socket){socket.getOutputStream().write(": heartbeat\n\n".getBytes(StandardCharsets.US_ASCII));socket.getOutputStream().flush();}}}}else reply(socket,200,future.get(95,TimeUnit.SECONDS));sent=true;}
            catch(IOException disconnected){cancelled.set(true);future.cancel(false);code=499;errorClass="ClientDisconnected";}
            catch(TimeoutException expired){future.cancel(false);if(!stream)reply(socket,504,error("timeout","Request exceeded queue/inference deadline"));else{cancelled.set(true);event(socket,error("timeout","Request exceeded queue/inference deadline").toString());event(socket,"[DONE]");}code=504;}
            catch(ExecutionException failed){Throwable cause=failed.getCause();String message=cause==null?"Inference failed":cause.getMessage();code=cause instanceof TimeoutException?504:503;if(stream){event(socket,error("inference_failed",message).toString());event(socket,"[DONE]");}else reply(socket,code,error("inference_failed",message));}
            // Only failure codes drain the remaining input before the socket is closed.
            if(code>=400){try{socket.setSoTimeout(100);InputStream drain=socket.getInputStream();byte[]b=new byte[4096];for(int read,total=0;total<65536&&(read=drain.read(b,0,Math.min(b.length,65536-total)))>0;total+=read){}}catch(Exception ignored){}}
            // One transport line per request is journaled here, in addition to the metrics line
            // written by the engine task.
            journal(new JSONObject().put("kind","transport").put("id",id).put("peer",peer).put("path",targetPath).put("http_status",code).put("inference_response_sent",sent).put("error_class",errorClass).put("timestamp_ms",System.currentTimeMillis()));
        }catch(JSONException|IllegalArgumentException e){code=400;try{reply(socket,400,error("bad_request","Invalid JSON, fields, or limits"));}catch(Exception ignored){}try{socket.setSoTimeout(100);InputStream drain=socket.getInputStream();byte[]b=new byte[4096];for(int read,total=0;total<65536&&(read=drain.read(b,0,Math.min(b.length,65536-total)))>0;total+=read){}}catch(Exception ignored){}try{journal(new JSONObject().put("kind","transport").put("id",id).put("peer",peer).put("path",targetPath).put("http_status",400).put("inference_response_sent",false).put("error_class","").put("timestamp_ms",System.currentTimeMillis()));}catch(Exception ignored){}
        }catch(Exception e){errorClass=e.getClass().getSimpleName();code=400;try{reply(socket,400,error("request_failed","Malformed, interrupted, or timed-out request"));}catch(Exception ignored){}try{socket.setSoTimeout(100);InputStream drain=socket.getInputStream();byte[]b=new byte[4096];for(int read,total=0;total<65536&&(read=drain.read(b,0,Math.min(b.length,65536-total)))>0;total+=read){}}catch(Exception ignored){}try{journal(new JSONObject().put("kind","transport").put("id",id).put("peer",peer).put("path",targetPath).put("http_status",400).put("inference_response_sent",false).put("error_class",errorClass).put("timestamp_ms",System.currentTimeMillis()));}catch(Exception ignored){}}
        }catch(Error e){if(code>=400){try{socket.setSoTimeout(100);InputStream drain=socket.getInputStream();byte[]b=new byte[4096];for(int read,total=0;total<65536&&(read=drain.read(b,0,Math.min(b.length,65536-total)))>0;total+=read){}}catch(Exception ignored){}}try{journal(new JSONObject().put("kind","transport").put("id",id).put("peer",peer).put("path",targetPath).put("http_status",code).put("inference_response_sent",false).put("error_class",errorClass).put("timestamp_ms",System.currentTimeMillis()));}catch(Exception ignored){}throw e;
        }finally{sockets.remove(socket);try{socket.close();}catch(Exception ignoredAlreadyClosed){}}}

}
