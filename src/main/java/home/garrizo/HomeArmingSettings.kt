/*
 * Builds the home-arming settings screen from the engine's arming, peer and connection flows, and
 * turns button presses into arming commands, auto-arm settings and starts or stops of
 * HomeArmingService. The controls shown depend on the store's role. A STATION gets local arm and
 * disarm, a permission request, a choice of personal device and its saved clip list. A PERSONAL
 * device gets departure buttons and, when the release allows it, geofence tests. The station
 * service is only started through the permission launcher, and only after camera and microphone
 * are both granted.
 */
package home.garrizo

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.FileProvider
import java.io.File
import java.text.DateFormat
import java.util.Date

@Composable fun HomeArmingSettings(engine: Engine) { val context = LocalContext.current
// canControl is true when any STATION peer has a connection state that DeviceActions.live accepts.
// A peer with no connection entry is treated as DISCOVERING.
val state by engine.arming.state.collectAsState(); val autoState by engine.arming.automatic.collectAsState(); val activeState by engine.arming.enabled.collectAsState(); val peers by engine.peers.collectAsState(); val connections by engine.connections.states.collectAsState(); val canControl = peers.any { it.member.role=="STATION" && DeviceActions.live(connections[it.member.id]?.state ?: ConnectionState.DISCOVERING) }
// The first choice is the watched id. Failing that, a PERSONAL device picks itself, and any other
// device picks the only PERSONAL peer. With zero or several such peers it stays blank, which the
// auto-arm switch refuses. remember has no keys, so later peer changes do not reseed it.
var selected by remember { mutableStateOf(engine.arming.getWatched().ifBlank { if(engine.store.role=="PERSONAL") engine.store.self.id else peers.singleOrNull{it.member.role=="PERSONAL"}?.member?.id.orEmpty() }) }
var refresh by remember { mutableIntStateOf(0) }
// The result map is ignored and permissions are checked again with checkSelfPermission.
// POST_NOTIFICATIONS may be asked for, but only camera and microphone decide whether prepare runs.
val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { if(listOf(android.Manifest.permission.CAMERA, android.Manifest.permission.RECORD_AUDIO).any{context.checkSelfPermission(it)!=PackageManager.PERMISSION_GRANTED}) engine.status.value="Arming needs camera and microphone permission for video + audio clips" else prepare(context,engine) }
HorizontalDivider(); Text("Home arming", fontSize=22.sp); Text("Say security on everywhere or security off everywhere. Use here for this station, or say a station name. Arm and disarm commands also work.", fontSize=13.sp)
Row {
    // && binds tighter than ||, so this is enabled when a station peer is live, or when this
    // device is a station whose arming is ready.
    OutlinedButton(onClick={ engine.armingCommand(ArmCommand(true,"all")) }, enabled=canControl || engine.store.role=="STATION" && state.ready) { Text("Arm everywhere") }
    // Disarm also accepts armed without ready, so a local station that lost readiness can still be
    // disarmed.
    OutlinedButton(onClick={ engine.armingCommand(ArmCommand(false,"all")) }, enabled=canControl || engine.store.role=="STATION" && (state.ready || state.armed)) { Text("Disarm everywhere") }
}
val armSound by engine.arming.armSound.collectAsState()
Row(verticalAlignment=Alignment.CenterVertically) { Switch(armSound, { engine.arming.setArmSound(it) }); Text("Play confirmation sound when this station arms") }
val requestedHistory by engine.arming.history.collectAsState(); var showHistory by remember { mutableStateOf(false) }
TextButton(onClick={showHistory=!showHistory}) { Text(if(showHistory) "Hide arming history" else "Show arming history") }
if(showHistory) Text(if(requestedHistory.isBlank()) "No saved arming events yet" else requestedHistory, fontSize=12.sp)
DepartureButtons(engine)
if (ReleaseExperience.current.geofence && engine.store.role == "PERSONAL") GeofenceTestSettings(engine)
if (ReleaseExperience.current.diagnostics) StationArmingButtons(engine)
if(engine.store.role=="STATION") {
    // Only detail strings beginning "ARMED -" or "Disarmed -" are reformatted with this station's
    // name. Any other detail is shown as it is.
    Text(if (state.detail.startsWith("ARMED -") || state.detail.startsWith("Disarmed -")) ArmingFeedback.format(engine.store.name,state.armed,state.detail) else state.detail); Text("${state.clips} saved clips. Motion triggers up to 30 seconds of VIDEO + AUDIO. Armed mode blocks intercom, chimes and announcements. Clips stay on this station for 24 hours, with a 1 GB cap. Recording pauses wake listening; use a personal phone or Disarm here.", fontSize=13.sp)
    // Until arming is ready, the only action is the permission request. After that, the toggle
    // asks for the opposite of the current armed state and shows what requested returns. "Turn
    // off" disables arming and also stops the service.
    if(!state.ready) { OutlinedButton(onClick={launcher.launch(if(Build.VERSION.SDK_INT>=33) arrayOf(android.Manifest.permission.CAMERA,android.Manifest.permission.RECORD_AUDIO,android.Manifest.permission.POST_NOTIFICATIONS) else arrayOf(android.Manifest.permission.CAMERA,android.Manifest.permission.RECORD_AUDIO))}){Text(if(activeState) "Resume station arming" else "Enable station arming")} } else { Row { OutlinedButton(onClick={
        val requested=!state.armed
        engine.status.value=ArmingFeedback.format(engine.store.name,requested,engine.arming.requested(requested))
    }){Text(if(state.armed) "Disarm here" else "Arm here")}; TextButton(onClick={engine.arming.disable(); context.stopService(Intent(context,HomeArmingService::class.java))}){Text("Turn off")} } }
    // Choosing a device pushes it to autoConfig right away only while auto-arm is on. Otherwise it
    // is just kept as the selection until the switch is used.
    Text("Personal device for auto-arm:"); peers.filter{it.member.role=="PERSONAL"}.forEach { Row(verticalAlignment=Alignment.CenterVertically){ RadioButton(selected==it.member.id, { selected=it.member.id; if(autoState) engine.arming.autoConfig(true,selected) }); Text(it.member.name) } }
}
// A blank selection only sets a status message. A PERSONAL device goes through
// engine.configureAutoArming, and a station configures its own arming directly.
Row(verticalAlignment=Alignment.CenterVertically) { Switch(checked=autoState, onCheckedChange={ if(selected.isBlank()) engine.status.value="Select a paired personal device first" else if(engine.store.role=="PERSONAL") engine.configureAutoArming(it,selected) else engine.arming.autoConfig(it,selected) }); Text(if (engine.store.role=="PERSONAL") "Auto-arm / disarm all stations" else "Auto-arm / disarm this station") }
Text("OFF by default. A sleeping/offline personal phone is UNKNOWN and cannot auto-arm stations. Mark the personal phone Away (or say I am leaving home) before leaving: auto-arm waits 5 minutes with a healthy home network. A confirmed return disarms after 10 seconds. Station arming stays enabled across app restarts; opening the station app resumes it. Reboot/force-stop may require opening the app because Android restricts background camera/microphone startup.", fontSize=13.sp)
// Bumping refresh after cleanup forces the remembered clip list below to be read again.
if(engine.store.role=="STATION") { TextButton(onClick={ engine.arming.cleanup(); refresh++ }){Text("Clean up old and oversized clips")}
    // The clip list is re-read only after a cleanup/delete or when the clip count changes
    val clips = remember(refresh, state.clips) { engine.arming.clips().take(20) }
    // At most 20 files are shown, in the order clips returns them.
    clips.forEach { file ->
    Text("${DateFormat.getDateTimeInstance().format(Date(file.lastModified()))} - ${file.length()/1024} KB", fontSize=13.sp)
    // Play shares the file through FileProvider with the authority packageName plus ".files" and
    // grants read access. Any exception, whether from getUriForFile or a missing player, ends in
    // the same message. Delete also removes a sibling .jpg with the same base name, then cleans up
    // and refreshes.
    Row { TextButton(onClick={ runCatching { val uri=FileProvider.getUriForFile(context,"${context.packageName}.files",file); context.startActivity(Intent(Intent.ACTION_VIEW).setDataAndType(uri,"video/mp4").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)) }.onFailure{engine.status.value="No video player available"} }){Text("Play")}; TextButton(onClick={ file.delete(); File(file.parentFile,file.nameWithoutExtension+".jpg").delete(); engine.arming.cleanup(); refresh++ }){Text("Delete")} }
} }
HorizontalDivider() }

/**
 * A failing startForegroundService is caught and reported with the exception's class name, so the
 * screen keeps running.
 */
private fun prepare(context:Context,engine:Engine){ runCatching{context.startForegroundService(Intent(context,HomeArmingService::class.java))}.onFailure{engine.status.value="Keep the station app open to enable arming: ${it.javaClass.simpleName}"} }

@Composable fun StationArmControls(engine:Engine,id:String,name:String="") {
    val connections by engine.connections.states.collectAsState(); val state by engine.arming.state.collectAsState()
    // local means the id is this device and this device is a station. Its availability then
    // follows the arming state instead of a peer connection.
    val local=id==engine.store.self.id && engine.store.role=="STATION"
    val connected=if(local) state.ready else DeviceActions.live(connections[id]?.state ?: ConnectionState.DISCOVERING)
    Row(Modifier.fillMaxWidth(), horizontalArrangement=Arrangement.spacedBy(8.dp)){
        OutlinedButton({engine.armingCommand(ArmCommand(true,id))},Modifier.weight(1f),connected){Text(if(name.isBlank()) "Arm" else "Arm $name")}
        // Disarm stays available for a local armed station even when it is not ready, matching the
        // everywhere buttons. A blank name gives plain labels.
        OutlinedButton({engine.armingCommand(ArmCommand(false,id))},Modifier.weight(1f),connected||local&&state.armed){Text(if(name.isBlank()) "Disarm" else "Disarm $name")}
    }
}

/**
 * distinctBy keeps a station listed more than once in peers to a single pair of buttons.
 */
@Composable fun StationArmingButtons(engine: Engine) { val peers by engine.peers.collectAsState(); peers.filter{it.member.role=="STATION"}.distinctBy{it.member.id}.forEach { StationArmControls(engine,it.member.id,it.member.name) } }

@Composable fun DepartureButtons(engine:Engine, compact:Boolean=false) {
    // Non-PERSONAL devices render nothing here.
    if (engine.store.role != "PERSONAL") return
    val status = engine.departureStatus.collectAsState()
    val planned = engine.departurePlanned.collectAsState()
    Column { Button({engine.planDeparture(true)},Modifier.fillMaxWidth(),enabled=!planned.value){Text("I am leaving now")}; if(planned.value){ if(status.value.isNotBlank()) Text(status.value, fontSize=13.sp); TextButton({engine.planDeparture(false)}){Text("Cancel departure")} } }
}
