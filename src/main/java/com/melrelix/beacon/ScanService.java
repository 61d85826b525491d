/*
 * A bound service that returns its one ScanBinder from every onBind, whose getService hands the
 * client this same ScanService instance.
 */
package com.melrelix.beacon;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

public class ScanService extends Service {

    private final IBinder binder = new ScanBinder();

    public class ScanBinder extends Binder {
        public ScanService getService() {
            return ScanService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
