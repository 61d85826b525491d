/*
 * Scans for Bluetooth LE advertisements, keeps one shared list of beacons keyed by device address,
 * and reports changes to a single registered listener. getInstance creates the manager and stores
 * the context that the Bluetooth checks and scans read, so it must run before startScan, stopScan
 * or checkBluetoothState. startScan begins a scan and posts three repeating tasks: one reports
 * beacons added since its last run, one marks beacons unseen for over 10 seconds as gone, and one
 * reports beacons seen within 10 seconds. Each scan result goes through addDevice, which updates
 * or creates a ScannedBeacon from the parsed advertisement fields. stopScan halts the scan and
 * cancels all three tasks.
 */
package com.melrelix.beacon;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.ParcelUuid;
import android.util.Log;

import com.melrelix.beacon.utils.BeaconUtils;
import com.melrelix.beacon.utils.DeviceType;
import com.melrelix.beacon.utils.DeviceTypes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class MinewBeaconManager {

    /**
     * Created lazily by getInstance under a class lock, so every caller shares one manager.
     */
    private static MinewBeaconManager instance;
    /**
     * Set only when the singleton is first created, so a context passed to any later getInstance
     * call is ignored.
     */
    private static Context mContext;
    /**
     * One entry per device address for every beacon seen since the singleton was created;
     * addDevice only adds ScannedBeacon objects, which is why the tasks below can cast each entry.
     */
    public static List<MinewBeacon> scannedBeacons = new ArrayList<MinewBeacon>();
    public static List<MinewBeacon> inRangeBeacons;

    private MinewBeaconManagerListener mMinewBeaconManagerListener;
    private ScanService mService;
    private String version = "20170407";

    /**
     * Beacons first added since the appear task last ran; addDevice appends to it and that task
     * empties it.
     */
    private ArrayList<MinewBeacon> mNewMinewBeaconList = new ArrayList<MinewBeacon>();

    private HashMap<Object, BluetoothAdapter.LeScanCallback> jellymap = new HashMap<Object, BluetoothAdapter.LeScanCallback>();
    private HashMap<Object, ScanCallback> lollimap = new HashMap<Object, ScanCallback>();
    /**
     * Kept so stopScan can pass the same callback object to stopScan on the scanner; it stays null
     * until startScan has run on API 21 or later.
     */
    private ScanCallback mScanCallback;


    /**
     * Callback for the older scan API; stopScan passes this same instance to stopLeScan, so
     * replacing it while a scan runs would leave that scan running.
     */
    public BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
            // handed to the main thread, where the handlers read the same lists
            appearHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Any exception from addDevice, such as a short hex string or a
                    // NumberFormatException, is swallowed, so that advertisement is skipped
                    // instead of being thrown on the Handler's thread.
                    try {
                        addDevice(device, rssi, scanRecord);
                    } catch (Exception e) {
                    }
                }
            });
        }
    };

    /**
     * A Handler built with no Looper binds to the thread that constructs the manager, so the first
     * getInstance call must come from a thread with a Looper; the three tasks and the older-API
     * results then run there one at a time, sharing the lists without locks.
     */
    Handler appearHandler = new Handler();
    /**
     * Runs every 3000 ms; the listener receives the live mNewMinewBeaconList object, which is
     * cleared right after the call, so a listener that keeps the list must copy it.
     */
    Runnable appearRunnable = new Runnable() {
        @Override
        public void run() {
            if (mMinewBeaconManagerListener != null) {
                if (mNewMinewBeaconList.size() > 0) {
                    mMinewBeaconManagerListener.onAppearBeacons(mNewMinewBeaconList);
                }
            }
            // Cleared even when no listener is set, so beacons found while no listener is
            // registered are never reported as appearing.
            mNewMinewBeaconList.clear();
            // Reposts itself; the loop ends only when stopScan removes the pending callback.
            appearHandler.postDelayed(appearRunnable, 3000);
        }
    };

    Handler disappearHandler = new Handler();
    /**
     * Runs every second; for example, a visible beacon last seen at t = 0 is marked invisible and
     * reported once at the first run after t = 10,000 ms, and the isVisible check keeps it from
     * being reported again until addDevice sets it visible.
     */
    Runnable disappearRunnable = new Runnable() {
        @Override
        public void run() {
            if (mMinewBeaconManagerListener != null) {
                long currTime = System.currentTimeMillis();
                ArrayList<MinewBeacon> disappearBeacons = new ArrayList<MinewBeacon>();
                for (MinewBeacon mb : scannedBeacons) {
                    ScannedBeacon b = (ScannedBeacon) mb;
                    long lastSeen = b.getLastSeen();
                    if (b.isVisible() && currTime - lastSeen > 10 * 1000) {
                        b.setVisible(false);
                        disappearBeacons.add(mb);
                    }
                }
                if (disappearBeacons.size() > 0) {
                    mMinewBeaconManagerListener.onDisappearBeacons(disappearBeacons);
                }
            }
            disappearHandler.postDelayed(disappearRunnable, 1000); //一秒嗅探一次
        }
    };

    Handler rangeHandler = new Handler();
    /**
     * Runs every second and calls the listener even with an empty list; a beacon seen exactly
     * 10,000 ms ago is neither in range here nor gone in the disappear task, because both tests
     * are strict.
     */
    Runnable rangeRunnable = new Runnable() {
        @Override
        public void run() {
            if (mMinewBeaconManagerListener != null) {
                ArrayList<MinewBeacon> rangeBeacons = new ArrayList<MinewBeacon>();
                for (MinewBeacon mb : scannedBeacons) {
                    ScannedBeacon b = (ScannedBeacon) mb;
                    long lastSeen = b.getLastSeen();
                    if (System.currentTimeMillis() - lastSeen < 10 * 1000) {
                        rangeBeacons.add(mb);
                    }
                }
                mMinewBeaconManagerListener.onRangeBeacons(rangeBeacons);
            }
            rangeHandler.postDelayed(rangeRunnable, 1000); //一秒嗅探一次
        }
    };


    /**
     * The binder is cast to ScanService.ScanBinder, so binding this connection to any other
     * service throws ClassCastException.
     */
    ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {

        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ScanService.ScanBinder binder = (ScanService.ScanBinder) service;
            mService = binder.getService();
        }
    };

    /**
     * Double-checked creation; scannedBeacons is reset only when the singleton is first made, so
     * later calls keep every beacon already seen.
     */
    public static MinewBeaconManager getInstance(Context context) {
        if (instance == null) {
            synchronized (MinewBeaconManager.class) {
                if (instance == null) {
                    instance = new MinewBeaconManager();
                    mContext = context;
                    scannedBeacons = new ArrayList<MinewBeacon>();
                }
            }
        }
        return instance;
    }

    /**
     * Returns false when no context has been stored, which makes startScan throw before touching
     * the adapter.
     */
    private boolean isBLESupported() {
        if (mContext != null && mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Reads the adapter state from the system Bluetooth service; returns false when no context has
     * been stored.
     */
    private boolean isBluetoothEnabled() {
        if (mContext != null) {
            BluetoothManager bluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
            BluetoothAdapter adapter = bluetoothManager.getAdapter();
            return adapter.isEnabled();
        }
        return false;
    }

    /**
     * Reports not supported when the device lacks the LE feature, otherwise power on or off from
     * the adapter state.
     */
    public BluetoothState checkBluetoothState() {
        if (!mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            return BluetoothState.BluetoothStateNotSupported;
        } else if (mContext != null) {
            BluetoothManager bluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
            BluetoothAdapter adapter = bluetoothManager.getAdapter();
            return adapter.isEnabled() ? BluetoothState.BluetoothStatePowerOn : BluetoothState.BluetoothStatePowerOff;
        }
        return BluetoothState.BluetoothStatePowerOff;

    }

    public MinewBeaconManagerListener getMinewBeaconManagerDelegateListener() {
        return mMinewBeaconManagerListener;
    }

    /**
     * Passing null silences every report, but the three tasks keep running and the appear task
     * still empties its list.
     */
    public void setDeviceManagerDelegateListener(MinewBeaconManagerListener listener) {
        mMinewBeaconManagerListener = listener;
    }


    /**
     * Throws a plain Exception whose message is "BluetoothIsNotSupport" or "BluetoothIsNotEnabled"
     * when a check fails, so callers must catch it; beacons already in scannedBeacons are kept
     * across restarts.
     */
    public void startScan() throws Exception {
        if (!isBLESupported()) {
            throw new Exception("BluetoothIsNotSupport");
        } else if (!isBluetoothEnabled()) {
            throw new Exception("BluetoothIsNotEnabled");
        } else {
            // Stopping first cancels any pending tasks and the previous scan, so repeated calls do
            // not stack duplicate task loops or leave an older scan running.
            stopScan();
            if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                BluetoothManager bluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
                BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                mBluetoothAdapter.startLeScan(mLeScanCallback);
            } else {
                BluetoothManager bluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
                BluetoothAdapter adapter = bluetoothManager.getAdapter();
                BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();

                // The scanner reports a device when it matches any one of these filters, each
                // keyed by a service data UUID.
                List<ScanFilter> filters = new ArrayList<ScanFilter>();

                ScanFilter iBeaconFilter = new ScanFilter.Builder()
                        .setServiceData(ParcelUuid.fromString("00001802-0000-1000-8000-00805f9b34fb"), null)
                        .build();
                ScanFilter transparentFilter = new ScanFilter.Builder()
                        .setServiceData(ParcelUuid.fromString("0000fff0-0000-1000-8000-00805f9b34fb"), null)
                        .build();
                ScanFilter transparentFilter2 = new ScanFilter.Builder()
                        .setServiceData(ParcelUuid.fromString("0000fff1-0000-1000-8000-00805f9b34fb"), null)
                        .build();
                ScanFilter temperatureFilter = new ScanFilter.Builder()
                        .setServiceData(ParcelUuid.fromString("0000fda5-0000-1000-8000-00805f9b34fb"), null)
                        .build();
                ScanFilter buildingFilter = new ScanFilter.Builder()
                        .setServiceData(ParcelUuid.fromString("0000ab81-0000-1000-8000-00805f9b34fb"), null)
                        .build();
                ScanFilter transparentFilter3 = new ScanFilter.Builder()
                        .setServiceData(ParcelUuid.fromString("0000ffe1-0000-1000-8000-00805f9b34fb"), null)
                        .build();
                ScanFilter pressureFilter = new ScanFilter.Builder()
                        .setServiceData(ParcelUuid.fromString("0000ffd1-0000-1000-8000-00805f9b34fb"), null)
                        .build();


                filters.add(iBeaconFilter);
                filters.add(transparentFilter);
                filters.add(transparentFilter2);
                filters.add(temperatureFilter);
                filters.add(buildingFilter);
                filters.add(transparentFilter3);
                filters.add(pressureFilter);

                // Low-latency mode with a report delay of 0 delivers each advertisement to
                // onScanResult at once instead of in batches.
                ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).setReportDelay(0L).build();
                // Unlike the older path, results call addDevice directly without posting; batch
                // and failure callbacks only call super, so a failed scan gives no signal to the
                // listener.
                mScanCallback = new ScanCallback() {
                    @Override
                    public void onBatchScanResults(List<ScanResult> results) {
                        super.onBatchScanResults(results);
                    }

                    @Override
                    public void onScanFailed(int errorCode) {
                        super.onScanFailed(errorCode);
                    }

                    @Override
                    public void onScanResult(int callbackType, ScanResult result) {
                        try {
                            // A null scan record throws here and, like any parsing error, is
                            // swallowed, dropping that single result.
                            addDevice(result.getDevice(), result.getRssi(), result.getScanRecord().getBytes());
                        } catch (Exception e) {

                        }
                    }
                };
                scanner.startScan(filters, settings, mScanCallback);
            }
            // All three loops start at once, so the first appear, disappear and range callbacks
            // fire right after the scan begins.
            appearHandler.post(appearRunnable);
            disappearHandler.post(disappearRunnable);
            rangeHandler.post(rangeRunnable);
        }
    }

    /**
     * Stops whichever scan API the build uses; on API 21 or later the scanner is null while
     * Bluetooth is off, and the stop is then skipped. scannedBeacons is left untouched.
     */
    public void stopScan() {
        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            BluetoothManager bluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
            BluetoothAdapter mBluetoothAdapter = bluetoothManager.getAdapter();
            if (mLeScanCallback != null) {
                mBluetoothAdapter.stopLeScan(mLeScanCallback);
            }
        } else {
            BluetoothManager bluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
            BluetoothAdapter adapter = bluetoothManager.getAdapter();
            BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
            if (mScanCallback != null && scanner != null) {
                scanner.stopScan(mScanCallback);
            }
        }
        // Removing the callbacks cancels each task's pending repost, which is the only thing that
        // ends the loops.
        appearHandler.removeCallbacks(appearRunnable);
        disappearHandler.removeCallbacks(disappearRunnable);
        rangeHandler.removeCallbacks(rangeRunnable);
    }

    /**
     * Looks up the beacon by device address and refreshes it in place, or builds a new
     * ScannedBeacon when the address is new. The advertisement is parsed by
     * BeaconUtils.parseRecord into hex strings; manufacturer data gives UUID, major and minor,
     * service data gives battery and sensor values, and a hex txPowerLevel gives the transmit
     * power.
     */
    private void addDevice(BluetoothDevice device, int rssi, byte[] scanRecord) {
        boolean existed = false;
        for (MinewBeacon mb : scannedBeacons) {
            ScannedBeacon sb = (ScannedBeacon) mb;
            if (device.getAddress().equals(sb.getAddress())) {
                sb.setAddress(device.getAddress());
                sb.setRssi(rssi);
                sb.setVisible(true);
                sb.setLastSeen(System.currentTimeMillis());
                String name = device.getName();
                if (name != null && !"".equals(name)) {
                    sb.setName(name);
                } else {
                    sb.setName("N/A");
                }


                // A key missing from the parsed record makes getString throw JSONException, which
                // is caught and leaves the field null.
                JSONObject jsonObj = BeaconUtils.parseRecord(scanRecord);
                String mfrDataHex = null;
                try {
                    mfrDataHex = jsonObj.getString("manufacturerData");
                } catch (JSONException e) {

                }
                // Needs more than 48 hex characters, at least 25 bytes, because minor ends at
                // character 48.
                if ((mfrDataHex != null && !"".equals(mfrDataHex)) && (mfrDataHex.length() > 48)) {
                    // Hex characters 8 to 40 are 16 bytes of UUID; major and minor are four hex
                    // characters each, so "0001" gives major 1 and "00FF" gives minor 255.
                    sb.setUuid(formatUUID(mfrDataHex.substring(8, 40)));
                    sb.setMajor("" + Integer.parseInt(mfrDataHex.substring(40, 44), 16));
                    sb.setMinor("" + Integer.parseInt(mfrDataHex.substring(44, 48), 16));
                }

                String serHex = null;
                try {
                    serHex = jsonObj.getString("serviceData");
                } catch (JSONException e) {

                }
                // 针对电量测温设备的时候
                if (serHex != null && serHex.startsWith("E1FF")
                        && serHex.substring(4, 6).equals("A1")
                        && Integer.parseInt(serHex.substring(6, 8), 16) == 1) {
                    // Taken when hex characters 6 to 8 parse to 1. Temperature has a whole part
                    // from signed byte 9 and a fraction from hex 12 to 14 over 256: byte 0x19 with
                    // "80" gives 25 + 128/256 = 25.5, while byte 0xFB (-5) with "80" gives -5 -
                    // 0.5 = -5.5, the fraction moving away from zero.
                    byte[] serBytes = BeaconUtils.hexToBytes(serHex);
                    float temperature = 0f;
                    float humidity = 0f;
                    if (serBytes[9] < 0) {
                        temperature = serBytes[9]
                                - ((float) Integer.parseInt(
                                serHex.substring(12, 14), 16) / 256);

                    } else {
                        temperature = serBytes[9]
                                + ((float) Integer.parseInt(
                                serHex.substring(12, 14), 16) / 256);
                    }
                    // Humidity has a whole part from hex 14 to 16 and a fraction from hex 16 to 18
                    // over 256, so "32" and "40" give 50 + 64/256 = 50.25.
                    if (Integer.parseInt(serHex.substring(14, 16), 16) < 0) {
                        humidity = (float) Integer.parseInt(serHex.substring(14, 16), 16)
                                - (float) Integer
                                .parseInt(serHex.substring(16, 18), 16) / 256;
                    } else {
                        humidity = (float) Integer.parseInt(serHex.substring(14, 16), 16)
                                + (float) Integer
                                .parseInt(serHex.substring(16, 18), 16) / 256;
                    }
                    // Formatting with Locale.US always gives a dot as decimal separator, so
                    // Float.parseFloat accepts the string; the round trip rounds each value to two
                    // decimals.
                    String tempValue = String.format(Locale.US, "%.2f", temperature);
                    String humValue = String.format(Locale.US, "%.2f", humidity);
                    sb.setTemperature(Float.parseFloat(tempValue));
                    sb.setHumidity(Float.parseFloat(humValue));
                    sb.setBattery(Integer.parseInt(serHex.substring(14, 16), 16));

                } else if (null != serHex
                        && !"".equals(serHex)
                        && serHex.startsWith("E1FF")
                        && serHex.substring(4, 6).equals("A1")
                        && Integer.parseInt(serHex.substring(6, 8), 16) == 0) {
                    Log.e("tag", serHex);
                    // Taken when hex characters 6 to 8 parse to 0. Temperature and humidity each
                    // come from four hex characters passed to bytesToInt with two zero bytes
                    // appended, then divided by 10, so a decoded 253 becomes 25.30.
                    byte[] temperatureBytes = BeaconUtils.hexToBytes(serHex.substring(26, 30));
                    int temperature = BeaconUtils.bytesToInt(new byte[]{temperatureBytes[0],
                            temperatureBytes[1], 0, 0}, 0);
                    byte[] humidityBytes = BeaconUtils.hexToBytes(serHex.substring(30, 34));
                    int humidity = BeaconUtils.bytesToInt(new byte[]{humidityBytes[0],
                            humidityBytes[1], 0, 0}, 0);
                    String tempValue = String.format(Locale.US, "%.2f", (float) temperature / 10);
                    String humValue = String.format(Locale.US, "%.2f", (float) humidity / 10);
                    sb.setTemperature(Float.parseFloat(tempValue));
                    sb.setHumidity(Float.parseFloat(humValue));
                    sb.setBattery(Integer.parseInt(serHex.substring(14, 16), 16));
                } else if (serHex != null) {
                    int batteryValue = getBattery(serHex);
                    sb.setBattery(batteryValue);
                }


                String txPower = null;

                try {
                    // txPowerLevel arrives as hex and is narrowed to a byte, so "C5" parses to 197
                    // and is stored as -59.
                    txPower = jsonObj.getString("txPowerLevel");
                } catch (Exception ex) {
                }

                if (txPower != null && !"".equals(txPower)) {
                    int txPowerInt = Integer.parseInt(txPower, 16);
                    sb.setTxPower((byte) txPowerInt);
                }

                // Each address has at most one entry, so the search stops at the first match and
                // the new-beacon branch is skipped.
                existed = true;
                break;
            }
        }
        // Only a new address reaches this branch, so a beacon is added to scannedBeacons and
        // reported as appearing once.
        if (!existed) {
            JSONObject jsonObj = BeaconUtils.parseRecord(scanRecord);
            String serHex = null;
            try {
                serHex = jsonObj.getString("serviceData");
            } catch (JSONException e) {
            }

            ScannedBeacon bean = new ScannedBeacon();
            bean.setAddress(device.getAddress());
            bean.setRssi(rssi);
            String name = device.getName();
            if (name != null && !"".equals(name)) {
                bean.setName(name);
            } else {
                bean.setName("N/A");
            }
            bean.setVisible(true);
            bean.setLastSeen(System.currentTimeMillis());


            String mfrDataHex = null;
            try {
                mfrDataHex = jsonObj.getString("manufacturerData");
            } catch (JSONException e) {

            }
            if ((mfrDataHex != null && !"".equals(mfrDataHex)) && (mfrDataHex.length() > 48)) {
                bean.setUuid(formatUUID(mfrDataHex.substring(8, 40)));
                bean.setMajor("" + Integer.parseInt(mfrDataHex.substring(40, 44), 16));
                bean.setMinor("" + Integer.parseInt(mfrDataHex.substring(44, 48), 16));
            }


            String txPower = null;
            try {
                txPower = jsonObj.getString("txPowerLevel");
            } catch (Exception ex) {
            }


            if (txPower != null && !"".equals(txPower)) {
                int txPowerInt = Integer.parseInt(txPower, 16);
                bean.setTxPower((byte) txPowerInt);
            }


            // Unlike the update branch, which picks a decoding from the service data prefix alone,
            // a new beacon is decoded by the type DeviceTypes returns; a null or unhandled type
            // leaves battery, temperature and humidity unset until the next advertisement from
            // that address.
            if (serHex != null && !"".equals(serHex)) {
                DeviceType dType = DeviceTypes.getDeviceType(serHex);
                if (dType != null) {
                    switch (dType) {
                        case TYPE_TRANSPARENT:
                            int battery = getBattery(serHex);
                            bean.setBattery(battery);
                            break;
                        case TYPE_TEMPHUMI:
                            // 针对电量测温设备的时候
                            if (serHex != null && serHex.startsWith("E1FF")

                                    && serHex.substring(4, 6).equals("A1")
                                    && Integer.parseInt(serHex.substring(6, 8), 16) == 1) {
                                byte[] serBytes = BeaconUtils.hexToBytes(serHex);
                                float temperature = 0f;
                                float humidity = 0f;
                                if (serBytes[9] < 0) {
                                    temperature = serBytes[9]
                                            - ((float) Integer.parseInt(
                                            serHex.substring(12, 14), 16) / 256);

                                } else {
                                    temperature = serBytes[9]
                                            + ((float) Integer.parseInt(
                                            serHex.substring(12, 14), 16) / 256);
                                }
                                if (Integer.parseInt(serHex.substring(14, 16), 16) < 0) {
                                    humidity = (float) Integer.parseInt(serHex.substring(14, 16), 16)
                                            - (float) Integer
                                            .parseInt(serHex.substring(16, 18), 16) / 256;
                                } else {
                                    humidity = (float) Integer.parseInt(serHex.substring(14, 16), 16)
                                            + (float) Integer
                                            .parseInt(serHex.substring(16, 18), 16) / 256;
                                }
                                String tempValue = String.format(Locale.US, "%.2f", temperature);
                                String humValue = String.format(Locale.US, "%.2f", humidity);
                                bean.setTemperature(Float.parseFloat(tempValue));
                                bean.setHumidity(Float.parseFloat(humValue));
                                bean.setBattery(Integer.parseInt(serHex.substring(14, 16), 16));

                            } else if (null != serHex
                                    && !"".equals(serHex)
                                    && serHex.startsWith("E1FF")
                                    && serHex.substring(4, 6).equals("A1")
                                    && Integer.parseInt(serHex.substring(6, 8), 16) == 0) {
                                Log.e("tag", serHex);
                                byte[] temperatureBytes = BeaconUtils.hexToBytes(serHex.substring(26, 30));
                                int temperature = BeaconUtils.bytesToInt(new byte[]{temperatureBytes[0],
                                        temperatureBytes[1], 0, 0}, 0);
                                byte[] humidityBytes = BeaconUtils.hexToBytes(serHex.substring(30, 34));
                                int humidity = BeaconUtils.bytesToInt(new byte[]{humidityBytes[0],
                                        humidityBytes[1], 0, 0}, 0);
                                String tempValue = String.format(Locale.US, "%.2f", (float) temperature / 10);
                                String humValue = String.format(Locale.US, "%.2f", (float) humidity / 10);
                                bean.setTemperature(Float.parseFloat(tempValue));
                                bean.setHumidity(Float.parseFloat(humValue));
                                bean.setBattery(Integer.parseInt(serHex.substring(14, 16), 16));
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
            // Added to both lists, so the appear task reports it at its next run and the range
            // task reports it from then on.
            scannedBeacons.add(bean);
            mNewMinewBeaconList.add(bean);
        }
    }

    /**
     * Inserts dashes into 32 hex characters in 8-4-4-4-12 groups, so
     * "0123456789ABCDEF0123456789ABCDEF" becomes "01234567-89AB-CDEF-0123-456789ABCDEF"; a string
     * shorter than 32 is returned as given.
     */
    private String formatUUID(String uuidHex) {
        if (uuidHex.length() < 32) return uuidHex;
        else {
            StringBuilder sb = new StringBuilder();
            sb.append(uuidHex.substring(0, 8)).append("-")
                    .append(uuidHex.substring(8, 12)).append("-")
                    .append(uuidHex.substring(12, 16)).append("-")
                    .append(uuidHex.substring(16, 20)).append("-")
                    .append(uuidHex.substring(20, 32));
            return sb.toString();
        }
    }

    /**
     * Parses hex characters 6 to 10 as an unsigned number, so "0102" there gives "258"; a string
     * shorter than 6 characters gives "0".
     */
    private String getMajor(String serHex) {
        if (serHex.length() >= 6) {
            return "" + Integer.parseInt(serHex.substring(6, 10), 16);
        } else {
            return "0";
        }
    }

    /**
     * Parses hex characters 10 to 14 the same way as getMajor; a string shorter than 6 characters
     * gives "0".
     */
    private String getMinor(String serHex) {
        if (serHex.length() >= 6) {
            return "" + Integer.parseInt(serHex.substring(10, 14), 16);
        } else {
            return "0";
        }
    }

    /**
     * Reads hex characters 4 to 6 as one unsigned byte, so "64" gives 100; a string shorter than 6
     * characters gives 0.
     */
    private int getBattery(String serHex) {
        if (serHex.length() >= 6) {
            return Integer.parseInt(serHex.substring(4, 6), 16);
        } else {
            return 0;
        }
    }

}
