/*
 * The phone's and station's screen: onboarding (create a home or join with a code, then the
 * profile), then the home's devices with their connection state, Settings with Add Device,
 * screen-off availability, the talk screen choice and Leave home, the pairing confirmation
 * dialog, the message composer and the engine's status line.
 */
package home.garrizo

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.delay

/**
 * Hosts all of the app's main screens in one Compose tree. Screen picks onboarding, the talk
 * screen or HomeScreen from Onboarding.screen, then overlays the pairing dialog and the message
 * composer. Store values are read directly, so a revision counter keys the remembered reads; it is
 * bumped every second and by each callback that changes the store. The openMenus count pauses that
 * tick while any dialog is open. Each onStart starts the engine, and launch intents reach open
 * both on creation and when the activity is reused.
 */
class MainActivity : ComponentActivity() {
    val engine: Engine get() = (application as GarrizoApp).engine
    /** Menus and confirmations open on screen; the periodic refresh waits while any is open. */
    var openMenus = 0
    /** When the user last touched the screen; the talk screen's idle timer reads it. */
    private var lastInteraction = 0L

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { GarrizoTheme { Surface(Modifier.fillMaxSize()) { Screen() } } }
        // onCreate handles the intent of a fresh launch; onNewIntent below handles intents
        // delivered to the running activity.
        open(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        open(intent)
    }

    /** The model download notification's action opens Local AI. */
    private fun open(intent: Intent?) {
        if (intent?.action == "home.garrizo.OPEN_LOCAL_AI") startActivity(Intent(this, LocalAiActivity::class.java))
    }

    override fun onUserInteraction() {
        super.onUserInteraction()
        lastInteraction = System.currentTimeMillis()
    }

    override fun onStart() {
        super.onStart()
        // Runs on every return to the screen, not only the first, so the engine is started again
        // after it was stopped.
        engine.start()
        // Opening Garrizo starts hands-free while its setting is on, and refreshes its microphone authorization.
        if (engine.handsFree.enabled) engine.handsFree.startService(checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED)
    }

    @Composable
    private fun Screen() {
        // Store values are no flows: a revision bumped every second re-reads them.
        var revision by remember { mutableIntStateOf(0) }
        // Ticks once a second, but skips the bump while openMenus is above zero, so remembered
        // values stay as they are under an open dialog.
        LaunchedEffect(Unit) { while (true) { delay(1_000); if (openMenus == 0) revision++ } }
        val status by engine.status.collectAsState()
        val pairing by engine.pairing.collectAsState()
        // Recomputed only when revision changes, so a store change shows within a second or at
        // once when a callback bumps revision.
        val screen = remember(revision) { Onboarding.screen(engine.store.root, engine.store.needsProfile) }
        // A station's main screen is the talk screen; OPEN HOME leaves it until 30 s pass untouched
        var talk by remember { mutableStateOf(true) }
        // Runs only while talk is false, polling each second with the last touch time and whether
        // a menu or the pairing dialog is open; once shouldReturn says so, the station goes back
        // to the talk screen.
        if (!talk) LaunchedEffect(Unit) {
            val idle = TalkIdleTimer(System.currentTimeMillis())
            while (!idle.shouldReturn(System.currentTimeMillis(), lastInteraction, openMenus > 0 || engine.pairing.value != null)) delay(1_000)
            talk = true
        }
        // The talk screen needs all three: a finished home setup, talk not left via OPEN HOME, and
        // TalkScreenPreference allowing it for this role and the talkScreen setting.
        if (screen == Onboarding.Screen.HOME && talk && TalkScreenPreference.enabled(engine.store.role, engine.store.talkScreen)) StationTalk { talk = false }
        else Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            when (screen) {
                // Welcome and Profile bump revision after they change the store, so the next
                // screen appears without waiting for the tick.
                Onboarding.Screen.WELCOME -> Welcome { revision++ }
                Onboarding.Screen.PROFILE -> Profile { revision++ }
                Onboarding.Screen.HOME -> HomeScreen(revision) { revision++ }
            }
            if (status.isNotBlank()) Text(status, style = MaterialTheme.typography.bodyMedium)
        }
        // The pairing's answer is completed with true only by Codes match; Cancel and dismissing
        // both complete it with false.
        pairing?.let { pair ->
            AlertDialog(
                onDismissRequest = { pair.answer.complete(false) },
                title = { Text("Confirm home pairing") },
                text = { Text("Check that ${pair.code} matches the code on ${pair.name}. Approve on both devices.") },
                confirmButton = { TextButton({ pair.answer.complete(true) }) { Text("Codes match") } },
                dismissButton = { TextButton({ pair.answer.complete(false) }) { Text("Cancel") } },
            )
        }
        // A spoken or typed "leave <device> a message" opens the composer for that device.
        val requestedComposer = engine.commandRuntime.composer.collectAsState()
        val composer = remember { mutableStateOf<Peer?>(null) }
        val arrival = remember { mutableStateOf(false) }
        val composerDestination = remember { mutableStateOf<Destination?>(null) }
        // Reruns each time the requested composer changes, handing the three states to
        // routeRequestedComposer, which decides the peer, the arrival flag and the destination.
        LaunchedEffect(requestedComposer.value) { routeRequestedComposer(requestedComposer, this@MainActivity, composer, arrival, composerDestination) }
        // Closing clears both the peer and the destination, so the dialog disappears until another
        // request arrives.
        composer.value?.let { peer -> MessageComposer(peer, arrival.value) { composer.value = null; composerDestination.value = null } }
    }

    /** Records a voice message (push-to-talk capture) or takes a typed one, and sends it with the arrival flag. */
    @Composable
    private fun MessageComposer(peer: Peer, arrival: Boolean, close: () -> Unit) {
        var text by remember { mutableStateOf("") }
        // One buffer kept across recompositions; record resets it before each new capture, so a
        // second recording replaces the first.
        val voice = remember { ByteArrayOutputStream() }
        var recording by remember { mutableStateOf(false) }
        var recorded by remember { mutableIntStateOf(0) }
        val microphone = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {}
        // Counts the composer as an open menu while it is shown; leaving the composition
        // mid-recording stops the capture.
        DisposableEffect(Unit) { openMenus += 1; onDispose { openMenus -= 1; if (recording) engine.audio.stop() } }
        fun record() {
            // Without the microphone permission this only asks for it, and the user presses Record
            // again after granting.
            if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) return microphone.launch(Manifest.permission.RECORD_AUDIO)
            voice.reset()
            // Message.parse takes two minutes of 16 kHz PCM at most.
            recording = engine.audio.start({ pcm -> if (voice.size() + pcm.size > 3_840_000) engine.audio.stop() else voice.write(pcm) }, { true }) { recorded = voice.size(); recording = false }
            // start returns false when capture could not begin, leaving recording false.
            if (!recording) engine.status.value = "The microphone is busy."
        }
        AlertDialog(
            onDismissRequest = {},
            title = { Text("Message for ${peer.member.name}${if (arrival) " when they get home" else ""}") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedTextField(text, { text = it.take(4_000) }, Modifier.fillMaxWidth(), label = { Text("Type a message") })
                    TextButton({ if (recording) engine.audio.stop() else record() }) { Text(if (recording) "Stop recording" else "Record voice message") }
                    // Two bytes per sample, so 320,000 bytes at 16,000 samples per second show as
                    // 10 s; integer division drops part seconds.
                    if (recorded > 0 && !recording) Text("Voice message: ${recorded / (LiveAudioFormat.RATE * 2)} s")
                }
            },
            confirmButton = {
                TextButton({ engine.sendMessage(peer.member.id, text.trim(), audio = if (recorded > 0) Crypto.b64(voice.toByteArray()) else "", arrival = arrival); close() },
                    enabled = !recording && (text.isNotBlank() || recorded > 0)) { Text("Send") }
            },
            dismissButton = { TextButton(close) { Text("Cancel") } },
        )
    }

    /** The talk screen: SPEAK a command, stop the spoken answer, a ready update, departure, OPEN HOME. */
    @Composable
    private fun StationTalk(openHome: () -> Unit) {
        val status by engine.status.collectAsState()
        val update by engine.appUpdates.state.collectAsState()
        val speaking by engine.localVoiceSpeakingState.collectAsState()
        val arming by engine.arming.state.collectAsState()
        val voice = engine.commandRuntime.voice
        val listening by voice.commandListening.collectAsState()
        val heard by voice.heard.collectAsState()
        val unread by engine.chat.unread.collectAsState()
        // SPEAK is enabled only while the voice runtime is not already listening; the unread badge
        // sums the counts of every conversation.
        StationTalkScreen(status, !listening, { voice.listen() }, openHome, heard, update = update, onInstall = { engine.appUpdates.install() }, speaking = speaking,
            onStopTalking = engine::stopVisionSpeech, departureControls = { DepartureButtons(engine, compact = true) }, armed = arming.armed,
            unreadChat = unread.values.sum(), onOpenChat = { engine.chat.open(this, "") })
    }

    @Composable
    private fun Welcome(changed: () -> Unit) {
        var home by remember { mutableStateOf("") }
        var code by remember { mutableStateOf("") }
        Text("Welcome to Garrizo Home", style = MaterialTheme.typography.headlineSmall)
        Text("Create a home on this device, or join a home with the invitation code shown under Settings → Add Device on the device that created it.")
        // Home and profile names are capped at 60 characters as they are typed.
        OutlinedTextField(home, { home = it.take(60) }, Modifier.fillMaxWidth(), label = { Text("Home name") }, singleLine = true)
        Button({ engine.createHome(home); changed() }) { Text("Create home") }
        // Non-digits are dropped and input stops at six digits, so pasting 12-34-56 gives 123456.
        OutlinedTextField(code, { code = it.filter(Char::isDigit).take(6) }, Modifier.fillMaxWidth(), label = { Text("Six-digit invitation code") }, singleLine = true)
        // Joining does not bump revision; the onboarding screen changes on the next one-second
        // tick once the store has a root.
        Button({ engine.joinByCode(code) }) { Text("Join home") }
    }

    @Composable
    private fun Profile(changed: () -> Unit) {
        var name by remember { mutableStateOf("") }
        // Starts from the stored role, so the choice shows the current value when the profile is
        // edited again.
        var role by remember { mutableStateOf(engine.store.role) }
        Text("Set up this device for ${engine.store.homeName}", style = MaterialTheme.typography.headlineSmall)
        OutlinedTextField(name, { name = it.take(60) }, Modifier.fillMaxWidth(), label = { Text("Your name or the room") }, singleLine = true)
        listOf("PERSONAL" to "My personal phone", "STATION" to "A station for a room").forEach { (value, label) ->
            Row(verticalAlignment = Alignment.CenterVertically) { RadioButton(role == value, { role = value }); Text(label) }
        }
        // Re-read on every radio change, so the hint always matches the selected role.
        Text(Onboarding.availabilityHint(role))
        // refreshHomeAvailability runs after saveProfile so it sees the newly saved role.
        Button({ engine.saveProfile(name, role); (application as GarrizoApp).refreshHomeAvailability(); changed() }) { Text("Save") }
    }

    @Composable
    private fun HomeScreen(revision: Int, changed: () -> Unit) {
        val peers by engine.peers.collectAsState()
        val connections by engine.connections.states.collectAsState()
        val invite by engine.invite.collectAsState()
        val removing = remember { mutableStateOf<Peer?>(null) }
        Text(engine.store.homeName, style = MaterialTheme.typography.headlineSmall)
        Text("${engine.store.name} · ${if (engine.store.role == "STATION") "Station" else "Personal phone"}")
        val commandHelp by engine.commandRuntime.showCommandHelp.collectAsState()
        if (commandHelp) {
            Text("Commands", style = MaterialTheme.typography.titleMedium)
            CommandHelp.examples(peers.map { it.member.name }, engine.store.role == "PERSONAL", engine.experimentalAi.value,
                peers.filter { it.member.role == "STATION" }.map { it.member.name }).forEach { Text(it) }
            TextButton({ engine.commandRuntime.showCommandHelp.value = false }) { Text("Hide commands") }
        }
        Text("Devices", style = MaterialTheme.typography.titleMedium)
        if (peers.isEmpty()) Text("No other devices yet. Add one under Settings.")
        // A live announcement to the whole home while held; a hold shorter than 450 ms sends nothing.
        else Card(Modifier.fillMaxWidth().pointerInput(Unit) {
            detectTapGestures(onPress = {
                qualifiedAnnouncementHold({ tryAwaitRelease() }, { engine.talk(engine.destinations(Destination.Everyone), announcement = true) }, engine::finishTalk)
            })
        }) { Text("Hold to announce to everyone", Modifier.padding(12.dp)) }
        // Cards are sorted by name so their order does not follow the order of the peers flow.
        peers.sortedBy { it.member.name }.forEach { peer ->
            val state = connections[peer.member.id]?.state ?: ConnectionState.DISCOVERING
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(12.dp)) {
                    Text(peer.member.name, style = MaterialTheme.typography.titleSmall)
                    // Live states read "Connected"; any other is the enum name with one capital,
                    // so DISCOVERING reads "Discovering".
                    Text("${if (peer.member.role == "STATION") "Station" else "Personal"} · ${if (DeviceActions.live(state)) "Connected" else state.name.lowercase().replaceFirstChar { it.uppercase() }}")
                    // Device card Talk, Call and Chime (DeviceIntercom)
                    val floor by engine.floor.state.collectAsState()
                    val call by engine.conversations.state.collectAsState()
                    val id = peer.member.id
                    // Keyed on peer, so a card that leaves the screen or switches to another peer
                    // ends the push-to-talk it started.
                    DisposableEffect(peer) { DeviceCardTalkRelease(peer, this@MainActivity) }
                    // rememberUpdatedState lets the dispose handler below call the latest
                    // finishTalk lambda, not the one from the first composition.
                    val finish = androidx.compose.runtime.rememberUpdatedState { engine.finishTalk() }
                    DisposableEffect(id) { HoldTalkFinishDispose(this@MainActivity, id, finish) }
                    // One button toggles: while this device is transmitting to id it finishes the
                    // talk, otherwise it starts a talk to this peer alone.
                    Button({ if (DeviceIntercom.transmitting(id, floor)) engine.finishTalk() else engine.talk(listOf(peer)) },
                        enabled = DeviceIntercom.enabled(state, id, floor, call != null, engine.arming.armed)) {
                        Text(DeviceIntercom.label(peer.member.name, id, floor))
                    }
                    // The current call belongs to this card only when the peer's participant ID is
                    // among its participants.
                    val session = call?.takeIf { peer.member.participantId in it.participants }
                    Row {
                        if (session == null) {
                            // The service is put into the foreground with the microphone type
                            // before the call is placed; Call is enabled only when no call is in
                            // progress and the peer is live.
                            TextButton({ HomeService.prepareConversation(this@MainActivity); engine.conversations.call(peer) },
                                enabled = call == null && DeviceActions.live(state)) { Text("Call") }
                            TextButton({ engine.chime(peer) }, enabled = DeviceActions.live(state)) { Text("Chime") }
                        } else if (session.state == "INCOMING") {
                            TextButton({ engine.answerIncoming(true, start = true) }) { Text("Answer") }
                            TextButton({ engine.answerIncoming(false) }) { Text("Decline") }
                        } else {
                            Text("Call: ${session.state.lowercase()} ${session.warning}", Modifier.padding(end = 8.dp))
                            // Mute appears only on a connected call; other states show only their
                            // name, any warning and End.
                            if (session.state == "CONNECTED") TextButton({ engine.conversations.mute() }) { Text(if (session.muted) "Unmute" else "Mute") }
                            TextButton({ engine.endVoiceCall() }) { Text("End") }
                        }
                    }
                    if (peer.member.role == "STATION") StationArmControls(engine, peer.member.id, peer.member.name)
                    // Re-checked on each revision, so the Remove button appears or disappears as
                    // the store's revocation rights change.
                    if (remember(revision, peer) { engine.store.canRevokeMember(peer.member.id) }) {
                        // Opening the dialog counts as an open menu; each way it closes (dismiss,
                        // Remove, Cancel) decrements the count again.
                        TextButton({ removing.value = peer; openMenus += 1 }) { Text("Remove") }
                    }
                }
            }
        }
        // Messages left for this device, newest first, while Message.ready lets them be claimed.
        val messages = remember(revision) { engine.store.messages().filter { it.ready(engine.arming.state.value.recording) }.sortedByDescending { it.created } }
        if (messages.isNotEmpty()) Text("Messages for you", style = MaterialTheme.typography.titleMedium)
        messages.forEach { message ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                // A sender that is no longer among the peers is shown as "A device".
                Text("${peers.firstOrNull { it.member.id == message.sender }?.member?.name ?: "A device"}: ${message.text}", Modifier.weight(1f))
                // Bumps revision after playing so the message list is read again from the store.
                if (message.audio.isNotEmpty()) TextButton({ engine.playMessage(message); changed() }) { Text("Play") }
            }
        }
        // Household chat: the conversation list, with the unread total.
        val unread by engine.chat.unread.collectAsState()
        // Unread counts of 2 and 1 give "Messages · 3 new"; a total of 0 shows just "Messages".
        Button({ engine.chat.open(this@MainActivity, "") }) { Text("Messages" + (unread.values.sum().takeIf { it > 0 }?.let { " \u00b7 $it new" } ?: "")) }
        Text("Settings", style = MaterialTheme.typography.titleMedium)
        // Invitations are offered only on the device whose public key is the home's root.
        if (engine.store.root == engine.store.publicKey) {
            invite?.let {
                Text("Invitation code: ${it.code}", style = MaterialTheme.typography.titleLarge)
                Text("Enter this code on the new device, then confirm the matching codes on both screens.")
                TextButton({ engine.cancelInvite() }) { Text("Stop inviting") }
            } ?: Button({ engine.addDevice() }) { Text("Add Device") }
        }
        if (engine.store.role == "PERSONAL") {
            // Keyed on revision so the switch follows the stored setting when it changes
            // elsewhere.
            var always by remember(revision) { mutableStateOf(engine.store.backgroundAvailability == PersonalAvailability.ALWAYS) }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Switch(always, {
                    engine.store.backgroundAvailability = if (it) PersonalAvailability.ALWAYS else PersonalAvailability.FOREGROUND_ONLY
                    // refreshHomeAvailability runs after the store is updated so it sees the new
                    // setting.
                    always = it; (application as GarrizoApp).refreshHomeAvailability()
                })
                Text("Screen-off calls", Modifier.padding(start = 8.dp))
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                // changed() bumps revision so Screen rechecks TalkScreenPreference at once.
                Switch(engine.store.talkScreen, { engine.store.talkScreen = it; changed() })
                Text("Talk screen", Modifier.padding(start = 8.dp))
            }
        }
        // Hands-free switch and sensitivity
        val handsFree = remember { mutableStateOf(engine.handsFree.enabled) }
        val handsFreeStatus by engine.handsFree.status.collectAsState()
        var sensitivity by remember(revision) { mutableStateOf(engine.handsFree.deviceWakeSensitivity) }
        // The permission result is passed straight to startService, granted or not.
        val microphone = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { engine.handsFree.startService(it) }
        // Reruns on each revision so the switch can follow changes to the hands-free setting.
        LaunchedEffect(revision) { refreshHandsFree(this@MainActivity, handsFree) }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Switch(handsFree.value, {
                engine.handsFree.enabled = it; handsFree.value = it
                // Turning on with the permission starts the service; turning on without it asks
                // first, and the launcher's result starts it. Turning off only clears enabled.
                if (it && checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) engine.handsFree.startService(true)
                else if (it) microphone.launch(Manifest.permission.RECORD_AUDIO)
            })
            Text("Hands-free", Modifier.padding(start = 8.dp))
        }
        if (handsFree.value) {
            Text(handsFreeStatus, style = MaterialTheme.typography.bodySmall)
            DeviceWakeSensitivity.entries.forEach { level ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The choice is saved to the engine and mirrored in local state so the radio
                    // updates without waiting for the tick.
                    RadioButton(sensitivity == level, { engine.handsFree.deviceWakeSensitivity = level; sensitivity = level }); Text(level.label)
                }
            }
        }
        TextButton({ startActivity(Intent(this@MainActivity, GoogleOfflineTestActivity::class.java)) }) { Text("Offline speech test") }
        TextButton({ startActivity(Intent(this@MainActivity, AssistantActivity::class.java)) }) { Text("Household assistant") }
        // HomeArmingSettings
        HomeArmingSettings(engine)
        if (engine.store.role == "PERSONAL") TextButton({ startActivity(android.content.Intent(this@MainActivity, MotionViewerActivity::class.java)) }) { Text("Motion recordings") }
        // ShareGarrizoHome, ThirdPartyNotices
        ShareGarrizoHome(this@MainActivity)
        ThirdPartyNotices(this@MainActivity)
        // AI settings (ExperimentalAiToggle, VisionControls)
        LaunchedEffect(Unit) { collectVisionQuestions(this@MainActivity) }
        val experimentalAi by engine.experimentalAi.collectAsState()
        Row(verticalAlignment = Alignment.CenterVertically) {
            // ExperimentalAiToggle supplies the switch's change handler.
            Switch(experimentalAi, ExperimentalAiToggle(engine))
            Text("Vision (camera questions)", Modifier.padding(start = 8.dp))
        }
        if (experimentalAi) {
            VisionCameraChoice(this@MainActivity)
            VisionProviderControls(this@MainActivity)
            TextButton({ startActivity(Intent(this@MainActivity, VisionModelsActivity::class.java)) }) { Text("Vision models") }
            TextButton({ startActivity(Intent(this@MainActivity, VisionActivity::class.java)) }) { Text("Vision camera") }
        }
        TextButton({ startActivity(Intent(this@MainActivity, LocalAiActivity::class.java)) }) { Text("Local AI") }
        var leaving by remember { mutableStateOf(false) }
        TextButton({ leaving = true; openMenus += 1 }) { Text("Leave home") }
        if (leaving) AlertDialog(
            onDismissRequest = { leaving = false; openMenus -= 1 },
            title = { Text("Leave ${engine.store.homeName}?") },
            text = { Text("This device forgets the home and its devices. It can then create or join a home again.") },
            confirmButton = { TextButton({ leaving = false; openMenus -= 1; engine.leaveHome(); changed() }) { Text("Leave") } },
            dismissButton = { TextButton({ leaving = false; openMenus -= 1 }) { Text("Cancel") } },
        )
        removing.value?.let { peer ->
            DisposableEffect(peer) { SettingsRemovingDispose(this@MainActivity, removing) }
            AlertDialog(
                onDismissRequest = { removing.value = null; openMenus -= 1 },
                title = { Text("Remove ${peer.member.name}?") },
                text = { Text("It will no longer be trusted by this home.") },
                confirmButton = { TextButton({ engine.removeDevice(peer.member.id); removing.value = null; openMenus -= 1; changed() }) { Text("Remove") } },
                dismissButton = { TextButton({ removing.value = null; openMenus -= 1 }) { Text("Cancel") } },
            )
        }
    }

    companion object {
        /** A device card leaving the screen ends the push-to-talk it started. */
        fun releaseCardTalk(peer: Peer, activity: MainActivity) {
            // Finishes the talk only if this device is still transmitting to that peer; a talk to
            // anyone else is left running.
            if (DeviceIntercom.transmitting(peer.member.id, activity.engine.floor.state.value)) activity.engine.finishTalk()
        }
    }
}
