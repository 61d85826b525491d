/*
 * Drives MinewBeaconManager under Robolectric with a shadowed Bluetooth adapter and LE scanner,
 * feeding raw advertisement hex straight into the manager's scan callbacks. Time moves only when
 * advance runs the main looper, so the one-, three- and ten-second reporting rules are checked at
 * exact moments. Each test starts from a fresh singleton on its own application, and every
 * listener call is recorded as one list entry.
 */
package com.melrelix.beacon

import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.pm.PackageManager
import android.os.Looper
import com.melrelix.beacon.utils.BeaconUtils.hexToBytes
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothDevice
import java.time.Duration
import kotlin.concurrent.thread

// instrumented so that the manager's System.currentTimeMillis() follows the host's clock
@Config(instrumentedPackages = ["com.melrelix.beacon"])
@RunWith(RobolectricTestRunner::class)
class MinewBeaconManagerTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * The adapter comes from Robolectric's shadowed BluetoothManager, so its LE support, power and
     * scanner are all set through shadowOf.
     */
    private val adapter = (app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
    private lateinit var manager: MinewBeaconManager

    /**
     * Each callback appends a copy of the list it got, so ranged.last() is the latest report; the
     * beacon objects inside are not copied, so later updates by the manager show through them.
     */
    private val appeared = mutableListOf<List<MinewBeacon>>()
    private val ranged = mutableListOf<List<MinewBeacon>>()
    private val disappeared = mutableListOf<List<MinewBeacon>>()

    @Before
    fun newManager() {
        // a process-wide singleton that keeps the first context: each test has a new application
        MinewBeaconManager::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        // Called after the reset, getInstance builds a manager on this test's application.
        manager = MinewBeaconManager.getInstance(app)
        manager.setDeviceManagerDelegateListener(object : MinewBeaconManagerListener {
            override fun onAppearBeacons(beacons: List<MinewBeacon>) { appeared += beacons.toList() }
            override fun onDisappearBeacons(beacons: List<MinewBeacon>) { disappeared += beacons.toList() }
            override fun onRangeBeacons(beacons: List<MinewBeacon>) { ranged += beacons.toList() }
        })
    }

    /**
     * Sets the two inputs the state checks depend on: BLE support as a package-manager feature and
     * the adapter's power.
     */
    private fun bluetooth(le: Boolean, on: Boolean) {
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, le)
        shadowOf(adapter).setEnabled(on)
    }

    /**
     * Runs each main-looper task that falls due within the given seconds; advance(0) runs only
     * what is due already.
     */
    private fun advance(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    /**
     * Wraps a hex record in a ScanResult from a shadow device with the given address, name and
     * RSSI, and delivers it as a match; the name stays null unless passed.
     */
    private fun ScanCallback.hear(address: String, rssi: Int, record: String, name: String? = null) {
        val device = ShadowBluetoothDevice.newInstance(address).also { shadowOf(it).setName(name) }
        onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, ScanResult(device, ScanRecord.parseFromBytes(hexToBytes(record)), rssi, 0))
    }

    @Test
    fun reportsTheBluetoothState() {
        bluetooth(le = false, on = true)
        // The LE feature is off while the adapter is on, yet the answer is not-supported, so
        // support is checked before power.
        assertEquals(BluetoothState.BluetoothStateNotSupported, manager.checkBluetoothState())
        bluetooth(le = true, on = false)
        assertEquals(BluetoothState.BluetoothStatePowerOff, manager.checkBluetoothState())
        bluetooth(le = true, on = true)
        assertEquals(BluetoothState.BluetoothStatePowerOn, manager.checkBluetoothState())
    }

    @Test
    fun startScanRefusesWithoutBluetoothLeOrPower() {
        bluetooth(le = false, on = true)
        // runCatching turns the thrown exception into its message, or null when nothing was
        // thrown, which would fail the match.
        assertEquals("BluetoothIsNotSupport", runCatching { manager.startScan() }.exceptionOrNull()?.message)
        bluetooth(le = true, on = false)
        assertEquals("BluetoothIsNotEnabled", runCatching { manager.startScan() }.exceptionOrNull()?.message)
    }

    /**
     * Runs under a German locale, whose decimal separator is a comma, so the float values asserted
     * below must hold there too.
     */
    @Test
    @Config(qualifiers = "de-rDE") // a decimal comma
    fun scansParsesAndReportsAppearingRangedAndGoneBeacons() {
        bluetooth(le = true, on = true)
        manager.startScan()
        val scanner = shadowOf(adapter.bluetoothLeScanner)
        // startScan must start exactly one LE scan carrying seven filters; single() fails on zero
        // scans or several.
        assertEquals(7, scanner.activeScans.single().scanFilters().size)
        val scan = scanner.scanCallbacks.single()
        // Runs what startScan has already posted, before any record arrives.
        advance(0)

        // iBeacon with a battery frame (0x1802) and tx power -12
        scan.hear("00:00:00:00:00:01", -60, "020106" + "04160218" + "64" + "1AFF4C000215" + "E2C56DB5DFFB48D2B060D0F5A71096E0" + "0001" + "0102" + "C5" + "020AF4", "Lobby")
        // temperature and humidity, the two frame kinds
        scan.hear("00:00:00:00:00:02", -70, "0B16" + "E1FFA1010000" + "80" + "37" + "40" + "17")
        // Both this record and the one above begin E1FF A1, which DeviceTypes classes as
        // temperature and humidity.
        scan.hear("00:00:00:00:00:03", -71, "1216" + "E1FFA100000000" + "5A" + "0000000000" + "E100" + "5802")
        // battery only
        scan.hear("00:00:00:00:00:04", -80, "0416" + "F0FF" + "4B")

        // One second in, the range report lists all four, but appearances wait for the
        // three-second report.
        advance(1)
        assertEquals(4, ranged.last().size)
        assertTrue(appeared.isEmpty())
        advance(2)
        // Keyed by address, this map holds the very objects the manager reported, so later asserts
        // on it see the manager's updates.
        val beacons = appeared.flatten().associateBy { it.address }
        assertEquals(4, beacons.size)
        beacons.getValue("00:00:00:00:00:01").let {
            assertEquals("Lobby", it.name)
            assertEquals("E2C56DB5-DFFB-48D2-B060-D0F5A71096E0", it.uuid)
            // Major 0001 and minor 0102 in the record come out as the decimal strings 1 and 258.
            assertEquals("1" to "258", it.major to it.minor)
            assertEquals(100, it.battery)
            // The byte F4, read as signed, gives -12.
            assertEquals(-12, it.txPower)
        }
        beacons.getValue("00:00:00:00:00:02").let {
            assertEquals(listOf(23.5f, 55.25f), listOf(it.temperature, it.humidity))
            assertEquals(55, it.battery)
        }
        beacons.getValue("00:00:00:00:00:03").let {
            assertEquals(listOf(22.5f, 60.0f), listOf(it.temperature, it.humidity))
            assertEquals(90, it.battery)
        }
        beacons.getValue("00:00:00:00:00:04").let {
            // A device without a name is reported as N/A, and a record without an iBeacon part
            // leaves uuid null.
            assertEquals("N/A", it.name)
            assertNull(it.uuid)
            assertEquals(75, it.battery)
        }

        // heard again: updated, not new
        scan.hear("00:00:00:00:00:04", -55, "0416" + "F0FF" + "32")
        // At six seconds the second record from 04 adds no appearance but updates the object
        // reported before: RSSI -55 and battery 50.
        advance(3)
        assertEquals(4, appeared.flatten().size)
        assertEquals(-55, beacons.getValue("00:00:00:00:00:04").rssi)
        assertEquals(50, beacons.getValue("00:00:00:00:00:04").battery)

        // unseen for 10 s: gone once, and out of range
        advance(5)
        // At eleven seconds the first three, last heard at zero, are more than ten seconds old and
        // reported gone in this order, while 04, heard at three, stays in range.
        assertEquals(listOf("00:00:00:00:00:01", "00:00:00:00:00:02", "00:00:00:00:00:03"), disappeared.flatten().map { it.address })
        assertEquals(listOf("00:00:00:00:00:04"), ranged.last().map { it.address })
        advance(5)
        // At sixteen seconds 04, unheard for thirteen, goes as well, and the total of four shows
        // each beacon was reported gone just once.
        assertEquals(4, disappeared.flatten().size)
        assertTrue(ranged.last().isEmpty())

        manager.stopScan()
        // stopScan removes the platform scan callback, and the unchanged count below shows no
        // range report arrives afterwards.
        assertTrue(scanner.scanCallbacks.isEmpty())
        val calls = ranged.size
        advance(5)
        assertEquals(calls, ranged.size)

        // started again, then stopped once Bluetooth is off (with background BLE scanning off too)
        manager.startScan()
        shadowOf(adapter).setBleScanAlwaysAvailable(false)
        shadowOf(adapter).setEnabled(false)
        manager.stopScan()
        val stopped = ranged.size
        advance(5)
        assertEquals(stopped, ranged.size)
    }

    @Test
    fun recordsABeaconHeardOffTheMainThreadOnTheMainThread() {
        // before Android 5 the platform calls mLeScanCallback on a binder thread
        val device = ShadowBluetoothDevice.newInstance("00:00:00:00:00:05")
        // join waits for the thread, so the callback has returned before the check that nothing is
        // stored yet.
        thread { manager.mLeScanCallback.onLeScan(device, -60, hexToBytes("0416F0FF4B")) }.join()
        assertTrue(MinewBeaconManager.scannedBeacons.isEmpty())
        // The beacon shows up only once the main looper runs, so the record is passed to the main
        // thread rather than stored on the calling one.
        advance(0)
        // scannedBeacons is static on the manager; single() also shows the record was stored once,
        // with battery 75.
        assertEquals(75, MinewBeaconManager.scannedBeacons.single().battery)
    }
}
