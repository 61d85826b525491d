package com.melrelix.beacon.utils;

import org.json.JSONException;
import org.json.JSONObject;

public class BeaconUtils {

    private static final int TYPE_TX_POWER_LEVEL = 0x0A;
    private static final int TYPE_SERVICE_DATA = 0x16;
    private static final int TYPE_MANUFACTURER_DATA = 0xFF;

    /**
     * Splits a BLE advertising record into its length-type-data structures. The result holds upper-case
     * hex strings under manufacturerData (company id first), serviceData (16-bit service UUID first, as
     * its bytes are sent) and txPowerLevel; a structure the record lacks, or that it cuts short, is left out.
     */
    public static JSONObject parseRecord(byte[] scanRecord) {
        JSONObject json = new JSONObject();
        int i = 0;
        while (scanRecord != null && i < scanRecord.length) {
            int length = scanRecord[i] & 0xFF;
            if (length == 0 || i + length >= scanRecord.length) {
                break;
            }
            String key = null;
            switch (scanRecord[i + 1] & 0xFF) {
                case TYPE_MANUFACTURER_DATA:
                    key = "manufacturerData";
                    break;
                case TYPE_SERVICE_DATA:
                    key = "serviceData";
                    break;
                case TYPE_TX_POWER_LEVEL:
                    key = "txPowerLevel";
                    break;
            }
            if (key != null) {
                try {
                    json.put(key, bytesToHex(scanRecord, i + 2, length - 1));
                } catch (JSONException e) {
                    // the key is never null
                }
            }
            i += length + 1;
        }
        return json;
    }

    private static String bytesToHex(byte[] bytes, int offset, int count) {
        StringBuilder sb = new StringBuilder();
        for (int i = offset; i < offset + count; i++) {
            sb.append(String.format("%02X", bytes[i]));
        }
        return sb.toString();
    }

    public static byte[] hexToBytes(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    /** Reads four bytes from offset as a little-endian int. */
    public static int bytesToInt(byte[] src, int offset) {
        return (src[offset] & 0xFF)
                | ((src[offset + 1] & 0xFF) << 8)
                | ((src[offset + 2] & 0xFF) << 16)
                | ((src[offset + 3] & 0xFF) << 24);
    }
}
