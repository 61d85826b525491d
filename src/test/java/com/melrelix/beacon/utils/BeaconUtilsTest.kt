/*
 * Checks the advertisement parser and the service-frame classifier on hand-built hex records, each
 * turned into bytes by hexToBytes first.
 */
package com.melrelix.beacon.utils

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BeaconUtilsTest {

    private fun parse(hex: String) = BeaconUtils.parseRecord(BeaconUtils.hexToBytes(hex))

    @Test
    fun parseRecordKeepsOnlyWholeKnownStructures() {
        // The flags structure 020106 has type 01, which parseRecord skips, and the trailing 00 is
        // a zero length that ends the loop.
        val full = parse("020106" + "05FF4C000215" + "0516E1FFA101" + "020AF4" + "000000")
        assertEquals("4C000215", full.getString("manufacturerData"))
        assertEquals("E1FFA101", full.getString("serviceData"))
        assertEquals("F4", full.getString("txPowerLevel"))
        assertEquals(3, full.length())

        // a structure that runs past the end is left out, what came before stays
        val truncated = parse("020AF4" + "0916E1FFA1")
        // The second structure, 0916, claims nine bytes with only four left, so i plus nine
        // reaches past the end and parsing stops there.
        assertEquals("F4", truncated.getString("txPowerLevel"))
        assertFalse(truncated.has("serviceData"))

        assertEquals(0, parse("").length())
        // A leading zero length stops parsing at once, so the tx power after it is never read.
        assertEquals(0, parse("00" + "020AF4").length())
    }

    @Test
    fun deviceTypeFollowsTheServiceFrame() {
        assertEquals(DeviceType.TYPE_TEMPHUMI, DeviceTypes.getDeviceType("E1FFA101"))
        assertEquals(DeviceType.TYPE_TRANSPARENT, DeviceTypes.getDeviceType("E1FFB101"))
        assertEquals(DeviceType.TYPE_TRANSPARENT, DeviceTypes.getDeviceType("F0FF64"))
        // E1FF alone has no character at index 4, so the A1 check fails and the result falls back
        // to transparent.
        assertEquals(DeviceType.TYPE_TRANSPARENT, DeviceTypes.getDeviceType("E1FF"))
    }
}
