/*
 * Derives stable device identifiers: an Android ID with a generated fallback, Ethernet and Wi-Fi
 * MAC addresses, and cleaned serial numbers. nicAddresses calls lookupNics, which tries sysfs
 * files, network interfaces, system services and a dumpsys command in turn, each step filling only
 * addresses still missing, with every candidate passed through normalize into lowercase colon
 * form. Detected addresses and the generated ID are kept as small files in the given directory and
 * read back through readId when detection finds nothing. The looksLike and isBroken checks feed
 * preferShownId, which picks between two candidate identifiers.
 */
package tv.medellin.mdetv.data

import android.content.Context
import android.net.wifi.WifiManager
import android.provider.Settings
import java.io.File
import java.net.NetworkInterface
import java.util.Collections
import java.util.UUID
import tv.medellin.mdetv.MdetvApp

object DeviceIdentity {
    /**
     * Returns the system Android ID lowercased if its trimmed length is 8 to 64. Otherwise it
     * reuses the ID stored in fallback-id. Failing that, it takes the first 16 hex characters of a
     * random UUID and writes them there, so later calls return the same value.
     */
    fun androidId(context: Context, dir: File): String {
        // A thrown lookup and a null result both become an empty string, which fails the length
        // check.
        val raw = runCatching {
            Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        }.getOrNull()?.trim().orEmpty()
        if (raw.length in 8..64) {
            return raw.lowercase()
        }
        val fallbackFile = File(dir, "fallback-id")
        readId(fallbackFile)?.let { return it }
        val fallback = UUID.randomUUID().toString().replace("-", "").take(16)
        fallbackFile.writeText(fallback)
        return fallback
    }

    /**
     * Detected addresses win over cached ones; a cache file is consulted only for an address
     * detection did not find, and its content is normalized again on read.
     */
    fun nicAddresses(
        ctx: MdetvApp,
        dir: File,
    ): NicAddresses {
        val nics =
            try {
                lookupNics(ctx)
            } catch (e: Throwable) {
                NicAddresses(null, null)
            }
        val detectedEth = nics.ethernet
        val detectedWifi = nics.wifi
        val ethFile = File(dir, "eth-mac")
        val wifiFile = File(dir, "wifi-mac")
        val eth = detectedEth ?: readId(ethFile)?.let { normalize(it) }
        val wifi = detectedWifi ?: readId(wifiFile)?.let { normalize(it) }
        // Only freshly detected addresses are persisted.
        detectedEth?.let { ethFile.writeText(it) }
        detectedWifi?.let { wifiFile.writeText(it) }
        return NicAddresses(eth, wifi)
    }

    /**
     * Trims the value and keeps its original case, or returns null when it is null, shorter than 4
     * or longer than 64 characters, or in junkSerial compared lowercase; for example " Unknown "
     * becomes null and " AB12 " becomes "AB12".
     */
    fun cleanSerial(raw: String?): String? {
        val s = raw?.trim().orEmpty()
        if (s.length !in 4..64) return null
        val lower = s.lowercase()
        if (lower in junkSerial) return null
        return s
    }

    /**
     * True for 8 to 16 characters that are all hex digits after trimming and lowercasing, so a
     * colon-separated MAC fails.
     */
    fun looksLikeAndroidId(raw: String): Boolean {
        val s = raw.trim().lowercase()
        return s.length in 8..16 && s.all { it in '0'..'9' || it in 'a'..'f' }
    }

    fun isBrokenAndroidId(raw: String): Boolean {
        val s = raw.trim().lowercase()
        // Placeholder values that do not identify a single device.
        if (s.isEmpty() || s == "unknown" || s == "null" || s == "androidid" || s == "9774d56d682e549c") return true
        // A value with no hex characters leaves hex empty, and all() on an empty string is true,
        // so such input counts as broken.
        val hex = s.filter { it in '0'..'9' || it in 'a'..'f' }
        return hex.all { it == '0' }
    }

    /**
     * Counts colons only; the characters between them are not checked.
     */
    fun looksLikeMac(raw: String): Boolean {
        return raw.count { it == ':' } == 5
    }

    /**
     * Keeps primary unless secondary is the better identifier. A valid Android ID is preferred
     * over a MAC or an invalid primary, while a valid primary beats a MAC. For example, primary
     * aa:bb:cc:dd:ee:ff with secondary 1234abcd5678ef90 returns the secondary; a blank or equal
     * secondary returns primary.
     */
    fun preferShownId(
        primary: String,
        secondary: String?,
    ): String {
        val shown = secondary?.trim().orEmpty()
        if (shown.isEmpty() || shown == primary) return primary
        val primaryIsId = looksLikeAndroidId(primary) && !isBrokenAndroidId(primary)
        val shownIsId = looksLikeAndroidId(shown) && !isBrokenAndroidId(shown)
        if (primaryIsId && looksLikeMac(shown)) return primary
        if (shownIsId && (looksLikeMac(primary) || !primaryIsId)) return shown
        if (looksLikeMac(primary) && looksLikeMac(shown)) return primary
        return primary
    }

    /**
     * Keeps only the first line and first word, then accepts either five separators (dashes turned
     * into colons) or exactly 12 hex digits, rejecting the two listed addresses; AA-BB-CC-DD-EE-FF
     * and AABBCCDDEEFF both give aa:bb:cc:dd:ee:ff.
     */
    internal fun normalize(raw: String?): String? {
        if (raw.isNullOrBlank()) return null
        val clean = raw.trim().lowercase().substringBefore('\n').substringBefore(' ')
        val dashed = clean.replace("-", ":")
        if (dashed.count { it == ':' } == 5 && dashed != "02:00:00:00:00:00" && dashed != "00:00:00:00:00:00") return dashed
        val hex = clean.filter { it in '0'..'9' || it in 'a'..'f' }
        if (hex.length == 12 && hex != "020000000000" && hex != "000000000000") {
            return hex.chunked(2).joinToString(":")
        }
        return null
    }

    /**
     * A missing file, or a trimmed length outside 8 to 64, yields null.
     */
    fun readId(file: File): String? {
        if (!file.exists()) return null
        val s = file.readText().trim()
        if (s.length !in 8..64) return null
        return s
    }

    data class NicAddresses(val ethernet: String?, val wifi: String?)

    /**
     * Sources run in a fixed order and each later one runs only for an address still null:
     * interface and efuse files under sysfs, the Java interface list, WifiManager, the ethernet
     * system service, then dumpsys output. A null context skips the two service lookups.
     */
    fun lookupNics(context: Context?): NicAddresses {
        var eth = normalize(
            try {
                File("/sys/class/net/eth0/address").readText()
            } catch (e: Exception) {
                null
            },
        )
        var wifi = normalize(
            try {
                File("/sys/class/net/wlan0/address").readText()
            } catch (e: Exception) {
                null
            },
        )
        if (wifi == null) {
            wifi = normalize(
                try {
                    File("/sys/class/efuse/mac_wifi").readText()
                } catch (e: Exception) {
                    null
                },
            )
        }
        if (eth == null) {
            eth = normalize(
                try {
                    File("/sys/class/efuse/mac").readText()
                } catch (e: Exception) {
                    null
                },
            )
        }

        /**
         * Null when enumeration fails or no address is found, so the merge below needs at least
         * one result.
         */
        val fromInterfaces: Pair<String?, String?>? =
            run {
                val interfaces =
                    try {
                        NetworkInterface.getNetworkInterfaces()?.let { Collections.list(it) } ?: emptyList()
                    } catch (e: Exception) {
                        return@run null
                    }
                var ifEth: String? = null
                var ifWifi: String? = null
                for (ni in interfaces) {
                    val name = ni.name.lowercase()
                    val mac = normalize(format(ni.hardwareAddress)) ?: continue
                    // The first eth and first wlan interface with a valid address win.
                    when {
                        name == "eth0" || name.startsWith("eth") -> {
                            ifEth = ifEth ?: mac
                        }
                        name == "wlan0" || name.startsWith("wlan") -> {
                            ifWifi = ifWifi ?: mac
                        }
                    }
                }
                // With no eth or wlan match, Ethernet becomes the first interface not in skip or
                // named ifb whose first address byte has bit 0x02 clear.
                if (ifEth == null && ifWifi == null) {
                    for (ni in interfaces) {
                        val name = ni.name.lowercase()
                        if (name in skip || name.startsWith("ifb")) continue
                        val mac = normalize(format(ni.hardwareAddress)) ?: continue
                        val first = ni.hardwareAddress?.firstOrNull()?.toInt() ?: 0
                        // Ignore locally administered addresses.
                        if ((first and 0x02) == 0 && ifEth == null) ifEth = mac
                    }
                }
                if (ifEth != null || ifWifi != null) ifEth to ifWifi else null
            }

        if (fromInterfaces != null) {
            eth = eth ?: fromInterfaces.first
            wifi = wifi ?: fromInterfaces.second
        }

        if (wifi == null && context != null) {
            wifi =
                try {
                    val wm = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
                    normalize(wm?.connectionInfo?.macAddress)
                } catch (e: Exception) {
                    null
                }
        }
        if (eth == null && context != null) {
            eth =
                try {
                    // Looks up the service by name, then through reflection calls the three method
                    // names in turn, using only a method with zero parameters or one. The
                    // one-parameter form gets eth0. The first result that normalizes wins.
                    val svc = context.applicationContext.getSystemService("ethernet")
                    svc
                        ?.javaClass
                        ?.methods
                        ?.let { methods ->
                            listOf("getHardwareAddress", "getMacAddress", "getEthernetMacAddress")
                                .firstNotNullOfOrNull { name ->
                                    methods.find { it.name == name && it.parameterTypes.size <= 1 }
                                        ?.let { method ->
                                            val value =
                                                if (method.parameterTypes.isEmpty()) {
                                                    method.invoke(svc)
                                                } else {
                                                    method.invoke(svc, "eth0")
                                                }
                                            normalize(value?.toString())
                                        }
                                }
                        }
                } catch (e: Exception) {
                    null
                }
        }
        if (eth == null) {
            eth =
                try {
                    // Merges stderr into stdout so the whole output is read before the process is
                    // destroyed, then scans it for a hwAddress entry.
                    val proc = ProcessBuilder("/system/bin/dumpsys", "ethernet").redirectErrorStream(true).start()
                    val text = proc.inputStream.bufferedReader().use { it.readText() }
                    proc.destroy()
                    parseHwAddress(text)
                } catch (e: Exception) {
                    null
                }
        }
        return NicAddresses(eth, wifi)
    }

    /**
     * Uses the first six bytes; masking with 0xff prints a signed byte such as -1 as ff instead of
     * ffffffff. Fewer than six bytes or all zeros give null.
     */
    fun format(bytes: ByteArray?): String? {
        if (bytes == null || bytes.size < 6) return null
        if (bytes.all { it.toInt() == 0 }) return null
        return bytes.take(6).joinToString(":") { "%02x".format(it.toInt() and 0xff) }
    }

    /**
     * Matches hwAddress: followed by six colon-separated hex pairs and returns the first match
     * that normalize accepts, so a rejected address lets a later one win.
     */
    internal fun parseHwAddress(raw: String): String? =
        Regex("""hwAddress:\s*([0-9a-fA-F]{2}(?::[0-9a-fA-F]{2}){5})""")
            .findAll(raw)
            .firstNotNullOfOrNull { match -> normalize(match.groupValues[1]) }

    /**
     * Interface names passed over in the fallback pass of lookupNics.
     */
    val skip =
        setOf(
            "lo",
            "dummy0",
            "tunl0",
            "gre0",
            "gretap0",
            "erspan0",
            "sit0",
            "ip_vti0",
            "ip6_vti0",
            "ip6tnl0",
            "ip6gre0",
            "ifb0",
            "ifb1",
        )

    /**
     * Checked against the lowercased serial in cleanSerial.
     */
    val junkSerial =
        setOf(
            "",
            "unknown",
            "0",
            "null",
            "serial",
            "android",
        )
}
