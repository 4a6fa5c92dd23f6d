// Stand-in for the TV box's system around the app: its USB port (a drive plugged in is a second external files
// folder after the built-in one, of 16 GB, announced with MEDIA_MOUNTED and MEDIA_REMOVED), its alarms (a due one goes off),
// its started services (each gets its start command) and a restart (the alarms go, then BOOT_COMPLETED comes).
package stubs.tv

import android.app.AlarmManager
import android.app.Application
import android.app.Service
import android.content.Intent
import android.net.Uri
import java.io.File
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowContextImpl
import org.robolectric.shadows.ShadowStatFs

/** The USB port as the app's contexts see it: the drive plugged in, if any, follows the built-in folder. */
@Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
class UsbPort : ShadowContextImpl() {
    @Implementation
    override fun getExternalFilesDirs(type: String?): Array<File?> =
        super.getExternalFilesDirs(type) + listOfNotNull(drive?.let { File(it, "Android/data/tv.medellin.mdetv/files").apply { mkdirs() } })

    companion object {
        @Volatile var drive: File? = null
    }
}

/** What the box's system does for [app] while time passes, and its USB port and restart. */
class BoxSystem(private val app: Application) {
    private val services = HashMap<String, ServiceController<Service>>()
    private var startId = 0

    init { UsbPort.drive = null }

    /** Plugs the drive at [dir] in, or with null pulls it out; the system announces either. */
    fun usb(dir: File?) {
        val root = dir ?: UsbPort.drive ?: return
        UsbPort.drive = dir?.apply { mkdirs() }
        val blocks = (16L shl 30) / ShadowStatFs.BLOCK_SIZE
        if (dir != null) ShadowStatFs.registerStats(dir, blocks.toInt(), blocks.toInt(), blocks.toInt()) else ShadowStatFs.unregisterStats(root)
        app.sendBroadcast(Intent(if (dir != null) Intent.ACTION_MEDIA_MOUNTED else Intent.ACTION_MEDIA_REMOVED, Uri.fromFile(root)))
    }

    /** A restart as the app sees it: the alarms it set are gone and BOOT_COMPLETED is broadcast. */
    fun boot() {
        val am = app.getSystemService(AlarmManager::class.java)!!
        shadowOf(am).scheduledAlarms.forEach { am.cancel(it.operation!!) }
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
    }

    /** Due alarms go off, and each started service (one instance per class) gets its start command. */
    fun run() {
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        alarms.scheduledAlarms.filter { it.triggerAtTime <= System.currentTimeMillis() }.forEach(alarms::fireAlarm)
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: break
            val name = intent.component!!.className
            @Suppress("UNCHECKED_CAST")
            services.getOrPut(name) { Robolectric.buildService(app.classLoader.loadClass(name) as Class<Service>, intent).create() }
                .withIntent(intent).startCommand(0, ++startId)
        }
    }
}
