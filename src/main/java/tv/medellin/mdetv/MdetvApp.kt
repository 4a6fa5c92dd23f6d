/*
 * Runs the app's shared state, which the screens read as Compose state. Startup builds settings,
 * device identity, the control client and the stores, then marks the device active if it holds a
 * token or else tries to reclaim it. Once active, a loop polls the control panel every POLL_MS and
 * feeds each state to applyManaged, which swaps playlists, recomputes the gate and stages
 * multiview, restart and support commands. A playlist is loaded in the background into rawGroups,
 * and then into groups with a favorites group in front. A failed poll or load probes the control
 * server and the provider and may raise the Outage gate. The lateinit stores exist only after
 * onCreate has run.
 */
package tv.medellin.mdetv

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import tv.medellin.mdetv.control.ControlClient
import tv.medellin.mdetv.control.GoneException
import tv.medellin.mdetv.control.ManagedState
import tv.medellin.mdetv.control.SupportControl
import tv.medellin.mdetv.data.Channel
import tv.medellin.mdetv.data.ChannelGroup
import tv.medellin.mdetv.data.Connectivity
import tv.medellin.mdetv.data.DeviceIdentity
import tv.medellin.mdetv.data.Epg
import tv.medellin.mdetv.data.Episode
import tv.medellin.mdetv.data.Library
import tv.medellin.mdetv.data.Movie
import tv.medellin.mdetv.data.Playlist
import tv.medellin.mdetv.data.PlaylistType
import tv.medellin.mdetv.data.RecordingJobs
import tv.medellin.mdetv.data.RecordingStorage
import tv.medellin.mdetv.data.ReminderStore
import tv.medellin.mdetv.data.Series
import tv.medellin.mdetv.data.Settings
import tv.medellin.mdetv.data.VodCategory
import tv.medellin.mdetv.data.XtreamClient
import tv.medellin.mdetv.data.XtreamJson

/**
 * The application: settings, language, device identity, the control-panel client, the stores, and the
 * state the screens read (activation, gate, playlists, groups, toasts, VOD lists, USB).
 */
open class MdetvApp : Application() {

    /**
     * Starts at CHECKING and leaves it only when a stored token, a reclaim or setActivated
     * decides.
     */
    enum class Activation {
        CHECKING, NEEDS_CODE, ACTIVE;

        companion object {
            /** Enrolls with [code]; the pair is success and the message to show on failure. */
            suspend fun verify(code: String): Pair<Boolean, String?> {
                // A blank code returns before any enrollment call is made.
                if (code.isBlank()) return false to "Enter your activation code"
                val app = instance
                val error = mutableStateOf<String?>(null)
                // Success is read only from the error state: if it is still null after the call,
                // enrollment worked, and the same value becomes the message.
                tv.medellin.mdetv.ui.verifyWelcomeCode(app, mutableStateOf(code.trim()), error, mutableStateOf(true))
                return (error.value == null) to error.value
            }
        }
    }

    /** Keeps the activation the Welcome screen reached. */
    inner class Store {
        fun setActivated(on: Boolean) {
            // Both a true flag and a stored enrollment are needed for ACTIVE; setActivated(true)
            // without enrollment gives NEEDS_CODE.
            activation = if (on && control.isEnrolled()) Activation.ACTIVE else Activation.NEEDS_CODE
            if (activation == Activation.ACTIVE) startPolling()
        }
    }

    val http: OkHttpClient = OkHttpClient.Builder().connectTimeout(8, TimeUnit.SECONDS).readTimeout(15, TimeUnit.SECONDS).build()
    /**
     * Main dispatcher, so Compose state is written on the main thread unless a block switches
     * context. SupervisorJob keeps one failed child from cancelling the others.
     */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    lateinit var settings: Settings
    lateinit var control: ControlClient
    lateinit var library: Library
    lateinit var reminders: ReminderStore
    lateinit var recordingJobs: RecordingJobs
    lateinit var updater: Updater
    val store = Store()
    val epg = Epg()

    var deviceId by mutableStateOf("")
    var activation by mutableStateOf(Activation.CHECKING)
    var gate: Gate by mutableStateOf(Gate.None)
    var toast: String? by mutableStateOf(null)
    var epgVersion by mutableIntStateOf(0)
    var recordingsEpoch by mutableIntStateOf(0)

    var playlists: List<Playlist> by mutableStateOf(emptyList())
    var current: Playlist? by mutableStateOf(null)
    /**
     * Plain field, not Compose state: screens read groups, which applyRules derives from it.
     */
    var rawGroups: List<ChannelGroup> = emptyList()
    var groups: List<ChannelGroup> by mutableStateOf(emptyList())

    // Maintenance halt and what to resume after it.
    var maintHalted = false
    /**
     * Filled by rememberLive or rememberVod during a maintenance halt and read back when the gate
     * returns to None.
     */
    var resumeLiveId: String? = null
    var resumePlaylistId: String? = null
    var resumeVodKey: String? = null
    var resumeVodTitle: String? = null
    var resumeVodUrl: String? = null
    /**
     * Player position at the halt, in milliseconds; 0 lets the resume fall back to the activity's
     * own copy.
     */
    var resumePosMs = 0L

    // Support session, as SupportControl drives it.
    var supportAsk: SupportControl.Ask? by mutableStateOf(null)
    var supportEndArmed by mutableStateOf(false)
    var supportPickDeny by mutableStateOf(false)
    var supportLive by mutableStateOf(false)
    var supportHideBar by mutableStateOf(false)
    /**
     * The property already has a JVM setter named setSupportPickDeny, so this function needs
     * another JVM name to avoid a signature clash.
     */
    @JvmName("pickDeny") fun setSupportPickDeny(deny: Boolean) { supportPickDeny = deny }

    // Multiview pushed by the panel.
    var pendingMultiview: List<Channel?>? by mutableStateOf(null)
    /**
     * 0 means no push is pending; the multiview push effect returns early while it is 0.
     */
    var pendingMultiviewAt by mutableStateOf(0L)
    var pendingMultiviewKiosk = false
    var pendingMultiviewAudio by mutableIntStateOf(0)
    var pendingMultiviewAudioAt by mutableStateOf(0L)
    /**
     * -1 until a tile command arrives.
     */
    var pendingMultiviewTileIndex = -1
    var pendingMultiviewTileAt by mutableStateOf(0L)
    var pendingMultiviewEndAt by mutableStateOf(0L)
    /**
     * The last pushed panes, used as the fallback layout while kioskActive is set; an end command
     * clears kioskActive.
     */
    var kioskPanes: List<Channel?> = emptyList()
    var kioskActive = false
    var staffRestartAt by mutableStateOf(0L)

    // VOD over Xtream.
    var movies: List<Movie> by mutableStateOf(emptyList())
    var series: List<Series> by mutableStateOf(emptyList())
    var movieCats: List<VodCategory> by mutableStateOf(emptyList())
    var seriesCats: List<VodCategory> by mutableStateOf(emptyList())
    var moviesReady by mutableStateOf(false)
    var seriesReady by mutableStateOf(false)

    // Storage, refreshed by refreshStorage().
    var storageFreeMb = -1L
    /**
     * -1 means not measured yet or unknown.
     */
    var storageTotalMb = -1L
    var usbConnected by mutableStateOf(false)
    var usbNeedsFormat by mutableStateOf(false)
    var usbFormatId: String? = null
    var usbFreeMb = -1L
    var usbTotalMb = -1L
    var recordingsPath: String? = null

    /** Set by the UI: opens the Playlists screen, and the exit prompt. */
    var openPlaylists: () -> Unit = {}
    var openExitDialog: () -> Unit = {}

    private var pollJob: Job? = null
    /**
     * The previous panel state; applyManaged compares command timestamps against it, so each
     * command fires once, and gates are recomputed from it.
     */
    private var lastManaged: ManagedState? = null
    private var outage: Gate.Outage? = null

    override fun onCreate() {
        super.onCreate()
        // Set first, so code reached from the companion, such as Activation.verify, can find the
        // app.
        instance = this
        settings = Settings(this)
        I18n.init(this, settings)
        // A new language applies at once: I18n's generation recomposes every Text.
        settings.listeners += { if (it == "locale") I18n.init(this, settings) }
        // Needs settings, because a stored id takes part in the choice.
        deviceId = resolveDeviceId()
        control = ControlClient(http, settings, deviceId, File(filesDir, "control-state.json"))
        control.reclaimSecret = reclaimSecret()
        control.identityExtra = ::identityFields
        library = Library(http, File(filesDir, "library.json"))
        reminders = ReminderStore(File(filesDir, "reminders.json"))
        recordingJobs = RecordingJobs(this)
        updater = Updater(this)
        // Measured once now; the receiver registered next measures again on each mount or removal.
        refreshStorage()
        // A USB drive plugged in or pulled out changes where recordings go.
        registerReceiver(object : BroadcastReceiver() { override fun onReceive(c: Context, i: Intent) = refreshStorage() },
            IntentFilter(Intent.ACTION_MEDIA_MOUNTED).apply { addAction(Intent.ACTION_MEDIA_REMOVED); addDataScheme("file") })
        // The stored state's gate holds from the start; the first poll then loads its playlists and refreshes it.
        control.current?.let { lastManaged = it; gate = managedGate(it) }
        // With a stored token the device is active at once.
        if (control.isEnrolled()) store.setActivated(true) else scope.launch { checkEnrollment() }
    }

    private fun resolveDeviceId(): String {
        val dir = filesDir
        val android = DeviceIdentity.androidId(this, dir)
        val nics = DeviceIdentity.nicAddresses(this, dir)
        val shown = DeviceIdentity.preferShownId(android, nics.ethernet ?: nics.wifi)
        // Two rounds of preferShownId: the Android id against a hardware address (Ethernet before
        // Wi-Fi), then the winner against the id stored from the panel.
        return DeviceIdentity.preferShownId(shown, settings.raw("mdetv_device_id").ifBlank { null })
    }

    /** The box's network addresses and cleaned serial, sent on enrollment and reclaim. */
    private fun identityFields(): Map<String, String> {
        val nics = DeviceIdentity.nicAddresses(this, filesDir)
        @Suppress("DEPRECATION")
        val serial = DeviceIdentity.cleanSerial(runCatching { Build.getSerial() }.getOrNull() ?: Build.SERIAL)
        // Only the fields that are known go into the map, so a box without Wi-Fi sends no wifiMac
        // key.
        return listOfNotNull(nics.ethernet?.let { "ethMac" to it }, nics.wifi?.let { "wifiMac" to it }, serial?.let { "serial" to it }).toMap()
    }

    /**
     * Created on first run and read from the file after that. A UUID without its hyphens is 32 hex
     * characters.
     */
    private fun reclaimSecret(): String {
        val f = File(filesDir, "reclaim-secret")
        DeviceIdentity.readId(f)?.let { return it }
        val s = java.util.UUID.randomUUID().toString().replace("-", "")
        f.writeText(s)
        return s
    }

    /** Not enrolled: try to reclaim this device with its secret, otherwise ask for a code. */
    private suspend fun checkEnrollment() {
        // Any exception, or a null id, leaves the device at NEEDS_CODE.
        val id = runCatching { withContext(Dispatchers.IO) { control.reclaim(deviceId, identityFields()) } }.getOrNull()
        if (id != null) {
            adoptPanelDeviceId(id)
            store.setActivated(true)
        } else activation = Activation.NEEDS_CODE
    }

    /** Takes the device id the panel assigned, as DeviceIdentity prefers it. */
    fun adoptPanelDeviceId(id: String) {
        // Writes only when the preferred id changes, so the same id twice costs no settings write.
        val next = DeviceIdentity.preferShownId(deviceId, id)
        if (next != deviceId) {
            deviceId = next
            settings.setRaw("mdetv_device_id", next)
        }
    }

    private fun startPolling() {
        // A second call while the loop runs does nothing, so setActivated can be repeated.
        if (pollJob?.isActive == true) return
        pollJob = scope.launch {
            var beats = 0
            while (true) {
                try {
                    // If the poll returns null, the cached state is applied again.
                    val st = withContext(Dispatchers.IO) { control.poll() } ?: control.current
                    st?.let { applyManaged(it, true) }
                    // beats starts at 0, so the first pass sends a heartbeat, then every 12th
                    // pass; at 5000 ms per pass that is about once a minute plus request time.
                    if (beats++ % 12 == 0) withContext(Dispatchers.IO) {
                        control.report(mapOf("type" to "heartbeat", "version" to Updater.VERSION))
                    }
                } catch (e: GoneException) {
                    // A device removed from the panel ends the loop for good and falls back to the
                    // code screen with no gate.
                    Log.i("MDETV", "device removed from the panel")
                    activation = Activation.NEEDS_CODE
                    gate = Gate.None
                    break
                } catch (e: Exception) {
                    Log.w("MDETV", "state poll failed: ${e.message}")
                    // Any other failure keeps the loop running and only probes for an outage.
                    checkOutage()
                }
                // The delay also follows a failed pass, so errors never make the loop spin.
                delay(POLL_MS)
            }
        }
    }

    /** Applies a control-panel state: playlists, settings, gates and commands. */
    fun applyManaged(st: ManagedState, fromPoll: Boolean) {
        // Kept before lastManaged is overwritten, so the timestamp checks below compare with the
        // previous state.
        val before = lastManaged
        lastManaged = st
        st.settings?.let { settings.applyRemote(it) }
        // Polls touch playlists only when the list changed; a call not from a poll always
        // reapplies it.
        if (st.playlists != playlists || !fromPoll) {
            playlists = st.playlists
            val keep = current?.let { c -> st.playlists.firstOrNull { it.id == c.id } }
            // Current playlist if still listed, then the remembered id, then the first one.
            // Example: current removed and remembered id absent gives the first playlist.
            val pick = keep ?: st.playlists.firstOrNull { it.id == rememberedPlaylistId() } ?: st.playlists.firstOrNull()
            // No playlists clears everything; otherwise usePlaylist runs when the pick changed or
            // groups are empty, forced when current was dropped or replaced.
            if (pick == null) { current = null; rawGroups = emptyList(); groups = emptyList() }
            else if (pick != current || groups.isEmpty()) usePlaylist(pick, keep == null || pick != current)
        }
        gate = managedGate(st)
        st.multiview?.let { mv ->
            if (mv.at != 0L && mv.at != before?.multiview?.at) {
                // Ids the loaded channels lack become null panes, so the pane count still matches
                // the push.
                val byId = liveChannels().associateBy { it.id }
                pendingMultiview = mv.channels.map { byId[it] }
                kioskPanes = pendingMultiview.orEmpty()
                kioskActive = mv.kiosk
                pendingMultiviewKiosk = mv.kiosk
                pendingMultiviewAudio = mv.audio
                // The timestamp is set last, after the panes, kiosk flag and audio.
                pendingMultiviewAt = mv.at
            }
            // Audio, tile and end commands each fire only when their own timestamp is nonzero and
            // new.
            if (mv.audioAt != 0L && mv.audioAt != before?.multiview?.audioAt) { pendingMultiviewAudio = mv.audio; pendingMultiviewAudioAt = mv.audioAt }
            if (mv.tileAt != 0L && mv.tileAt != before?.multiview?.tileAt) { pendingMultiviewTileIndex = mv.tileIndex; pendingMultiviewTileAt = mv.tileAt }
            if (mv.endAt != 0L && mv.endAt != before?.multiview?.endAt) { kioskActive = false; pendingMultiviewEndAt = mv.endAt }
        }
        // Skipped for the first state after launch (before is null), so a restart request already
        // stored is not replayed.
        if (st.staffRestartAt != 0L && st.staffRestartAt != before?.staffRestartAt && before != null) staffRestartAt = st.staffRestartAt
        SupportControl.onState(this, st.supportAsk, st.supportLive)
    }

    /** Gate precedence: deactivated, update required, maintenance, login problem, waiting, an outage. */
    fun managedGate(st: ManagedState?): Gate = when {
        // With no panel state, only an outage can hold a gate.
        st == null -> outage ?: Gate.None
        st.deactivated -> Gate.Deactivated
        // An app older than minVersion is blocked before maintenance and the later gates are
        // checked.
        st.minVersion != null && Updater.newer(st.minVersion, Updater.VERSION) -> Gate.UpdateRequired(st.minVersion, st.updateUrl)
        st.maintenance?.enabled == true -> Gate.Maintenance(st.maintenance.message, st.support)
        st.loginProblem != null -> Gate.LoginProblem(st.loginProblem)
        // When no panel gate applies, an outage wins over an account gate from checkAccount.
        st.waitingProvider != null -> Gate.Waiting(st.waitingProvider)
        else -> outage ?: accountGate ?: Gate.None
    }

    /** An Xtream account that is expired or disabled holds the LoginProblem gate. */
    private var accountGate: Gate? = null

    // ─── Playlists and channels ──────────────────────────────────────────────────────────────

    fun rememberedPlaylistId(): String? = settings.raw("mdetv_last_playlist").ifBlank { null }

    /**
     * A blank or null nickname falls back to the name; a null playlist gives an empty string.
     */
    fun playlistDisplayName(p: Playlist?): String = p?.let { it.nickname?.ifBlank { null } ?: it.name }.orEmpty()

    fun lastSuccessMs(p: Playlist): Long? = settings.raw("mdetv_last_success_${p.id}").toLongOrNull()

    /**
     * Channels listed in several groups appear once, at their first occurrence.
     */
    fun liveChannels(): List<Channel> = rawGroups.flatMap { it.channels }.distinctBy { it.id }

    fun isFavorite(ch: Channel): Boolean = library.isFavorite(ch.id)

    fun toggleFavorite(id: String) {
        library.toggleFavorite(id)
        // Groups are rebuilt so the favorites group gains or loses the channel at once.
        groups = applyRules(rawGroups, current)
    }

    /** The favorites group first (when there are favorites), then the playlist's own groups. */
    fun applyRules(raw: List<ChannelGroup>, pl: Playlist?): List<ChannelGroup> {
        // Favorites follow playlist order, not the order they were marked in.
        val favs = raw.flatMap { it.channels }.distinctBy { it.id }.filter { library.isFavorite(it.id) }
        val alpha = settings.raw("enable_alphabetic") == "alphabetic"
        val own = if (alpha) raw.map { g -> g.copy(channels = g.channels.sortedBy { it.name.lowercase() }) } else raw
        // Example: no favorites gives the playlist's groups alone; one favorite adds a Favorites
        // group at index 0.
        return (if (favs.isEmpty()) own else listOf(ChannelGroup(FAVORITES, favs)) + own)
    }

    /** Makes [p] the current playlist, downloads it ([force] skips nothing here) and runs [then]. */
    fun usePlaylist(p: Playlist, force: Boolean = false, then: () -> Unit = {}) {
        // Current and the remembered id change at once, before the download, so a later poll keeps
        // this pick.
        current = p
        settings.setRaw("mdetv_last_playlist", p.id)
        scope.launch {
            try {
                val result = withContext(Dispatchers.IO) { library.load(p, vodClientFor(p)) }
                // Another usePlaylist may have switched current during the load; a stale result is
                // dropped and [then] is not run.
                if (current?.id != p.id) return@launch
                // groupBy keeps the order in which groups first appear in the channel list.
                rawGroups = result.channels.groupBy { it.group }.map { (name, list) -> ChannelGroup(name, list) }
                groups = applyRules(rawGroups, p)
                settings.setRaw("mdetv_last_success_${p.id}", System.currentTimeMillis().toString())
                // A successful load clears only a provider outage; a control-server outage stays.
                if (outage?.kind == Connectivity.PROVIDER) { outage = null; gate = managedGate(lastManaged) }
                Log.i("MDETV", "playlist ${p.id} loaded channels=${result.channels.size} force=$force")
                // Runs after groups are set, so a resume callback can find channels in the new
                // playlist.
                then()
                if (p.type == PlaylistType.XTREAM) checkAccount(p)
                launch(Dispatchers.IO) {
                    // The guide loads in a child job on IO; epgVersion tells screens to re-read
                    // it.
                    epg.load(http, result.epgUrls, result.channels, settings.int("epg_offset"))
                    epgVersion++
                }
            } catch (e: Exception) {
                Log.w("MDETV", "playlist ${p.id} failed: ${e.message}")
                // A failed load leaves the old groups in place and probes for an outage.
                checkOutage()
            }
        }
    }

    /** Refetches the panel's state and reloads the current playlist through [onPicked]. */
    fun updatePlaylists(onPicked: (Playlist, Boolean) -> Unit) {
        scope.launch {
            // A failed poll is ignored; the current playlist is still offered to onPicked.
            runCatching { withContext(Dispatchers.IO) { control.poll() } }.getOrNull()?.let { applyManaged(it, true) }
            (current ?: playlists.firstOrNull())?.let { onPicked(it, true) }
            setToast(if (playlists.isEmpty()) "No playlists yet" else "Playlists updated")
        }
    }

    fun findResumeChannel(liveId: String?, playlistId: String?): Channel? {
        val all = liveChannels().filter { playlistId.isNullOrBlank() || it.playlistId == playlistId }
        // Exact id first. An unknown id falls back to the playlist's first channel, but a blank id
        // gives null. Example: liveId "7" missing and playlist "A" gives A's first channel.
        return all.firstOrNull { it.id == liveId } ?: if (liveId.isNullOrBlank()) null else all.firstOrNull()
    }

    /**
     * Live and VOD resume are exclusive: remembering one clears the other.
     */
    fun rememberLive(ch: Channel) {
        resumeLiveId = ch.id; resumePlaylistId = ch.playlistId
        resumeVodKey = null; resumeVodTitle = null; resumeVodUrl = null
    }

    fun rememberVod(key: String, title: String, url: String) {
        resumeVodKey = key; resumeVodTitle = title; resumeVodUrl = url
        // The playlist is remembered as the current one, so a resume can switch back to it.
        resumeLiveId = null; resumePlaylistId = current?.id
    }

    /** The now-playing line for the panel (null clears it). */
    fun reportPlaying(label: String?) = control.notifyPlaying(label, current?.id, current?.let { playlistDisplayName(it) })

    /** "Now: title" for a channel's current programme, or null without guide data. */
    fun nowText(ch: Channel, now: Long): String? = epg.nowNext(ch, now).first?.let { "Now: ${it.title}" }

    @JvmName("showToast") fun setToast(text: String?) { toast = text }

    // ─── Outage ───────────────────────────────────────────────────────────────────────────────

    /** Checks the control server and the current playlist; an unreachable one holds the Outage gate. */
    fun checkOutage() {
        scope.launch {
            // Null means every probe answered, so nothing changes.
            val kind = withContext(Dispatchers.IO) { probeConnectivity() } ?: return@launch
            // Only None or an existing outage is replaced; panel gates such as Maintenance keep
            // precedence.
            if (gate == Gate.None || gate is Gate.Outage) {
                outage = Gate.Outage(kind, lastManaged?.support)
                gate = outage!!
            }
        }
    }

    /** Probes again; true (and the gate lifted) once everything answers. */
    suspend fun recheckOutage(): Boolean {
        val kind = withContext(Dispatchers.IO) { probeConnectivity() }
        if (kind != null) return false
        outage = null
        gate = managedGate(lastManaged)
        // The current playlist is reloaded after the outage is lifted.
        current?.let { usePlaylist(it) }
        return true
    }

    private fun probeConnectivity(): Connectivity? {
        // A HEAD request; any status below 500 counts as reachable, and an exception counts as
        // unreachable.
        fun reachable(url: String) = runCatching {
            http.newCall(Request.Builder().url(url).head().build()).execute().use { it.code < 500 }
        }.getOrDefault(false)
        // The control server is probed first, and only once enrolled; an unreachable one is
        // reported before the provider.
        if (control.isEnrolled() && !reachable(control.url("api/v1/ping"))) return Connectivity.CONTROL
        // Without a current playlist there is no provider to probe.
        val pl = current ?: return null
        return if (!reachable(pl.url)) Connectivity.PROVIDER else null
    }

    // ─── VOD ──────────────────────────────────────────────────────────────────────────────────

    fun vodClient(): XtreamClient? = current?.let { vodClientFor(it) }

    private fun vodClientFor(p: Playlist): XtreamClient? =
        if (p.type == PlaylistType.XTREAM) XtreamClient(http, p) else null

    private suspend fun checkAccount(p: Playlist) {
        val info = runCatching { withContext(Dispatchers.IO) { XtreamClient(http, p).accountInfo() } }.getOrNull() ?: return
        // An expiry of 0 or null never counts as expired; only a value from 1 up to the present
        // time does.
        val expired = info.expires?.let { it in 1 until System.currentTimeMillis() } == true
        // && binds tighter than ||: a known status other than Active, or an expiry in the past,
        // raises the gate.
        accountGate = if (info.status != null && info.status != "Active" || expired)
            // The message uses the status in lower case, or "expired" when the expiry triggered
            // it.
            Gate.LoginProblem("Your subscription is ${if (expired) "expired" else info.status?.lowercase()}") else null
        gate = managedGate(lastManaged)
    }

    fun loadVod(series: Boolean) = if (series) loadSeries() else loadMovies()

    fun loadMovies() {
        // Without an Xtream client the lists are marked ready at once, so screens stop waiting.
        val vod = vodClient() ?: run { moviesReady = true; return }
        scope.launch {
            runCatching { withContext(Dispatchers.IO) { vod.vodCategories() to vod.movies() } }
                .onSuccess { (c, m) -> movieCats = c; movies = m }
            // Set after a failure too; the earlier lists then stay as they were.
            moviesReady = true
        }
    }

    fun loadSeries() {
        val vod = vodClient() ?: run { seriesReady = true; return }
        scope.launch {
            runCatching { withContext(Dispatchers.IO) { vod.seriesCategories() to vod.series() } }
                .onSuccess { (c, s) -> seriesCats = c; series = s }
            seriesReady = true
        }
    }

    /**
     * Any error, or a playlist without an Xtream client, gives an empty list.
     */
    suspend fun episodes(s: Series): List<Episode> =
        withContext(Dispatchers.IO) { runCatching { vodClient()?.episodes(s) }.getOrNull().orEmpty() }

    // ─── Storage and recordings ───────────────────────────────────────────────────────────────

    fun refreshStorage() {
        // Bytes become whole MiB: 1048576 bytes per MiB, rounded down.
        XtreamJson.measure(filesDir, false)?.let { storageFreeMb = it.freeBytes / 1048576; storageTotalMb = it.totalBytes / 1048576 }
        val usb = XtreamJson.usbVolume(this)
        val target = RecordingStorage.resolve(this)
        usbConnected = target != null
        // A drive is present but could not be resolved as a recording target, so it is offered for
        // formatting.
        usbNeedsFormat = usb != null && target == null
        usbFormatId = usb?.id
        recordingsPath = target?.dir?.absolutePath
        // With no target the -1048576 default divides to -1 MiB, the same unknown mark as the
        // fields' start value.
        RecordingStorage.space(target?.dir).let { usbFreeMb = (it?.freeBytes ?: -1048576) / 1048576; usbTotalMb = (it?.totalBytes ?: -1048576) / 1048576 }
    }

    fun formatUsb(ctx: Context) {
        // The toast shows only when the system format screen could not be opened.
        if (!RecordingStorage.openSystemFormat(ctx)) setToast("Format the drive in the TV's storage settings")
    }

    fun deleteRecording(f: File) {
        // The delete result is not checked; the epoch bump makes the recordings list re-read the
        // folder.
        f.delete()
        recordingsEpoch++
    }

    companion object {
        lateinit var instance: MdetvApp
        const val FAVORITES = "Favorites"
        /**
         * Delay between polls, in milliseconds; with the 12-beat rule it also sets the heartbeat
         * pace.
         */
        const val POLL_MS = 5_000L
    }
}
