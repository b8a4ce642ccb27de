/*
 * Runs Bluetooth LE scanning on a background thread and forwards every parsed advertisement to the
 * clients that registered a BeaconCallback. A client binds with an action equal to
 * BeaconServiceInterface's class name, gets the stub and registers a callback. The scanner thread
 * repeats a cycle of 2 s scanning and 5 s idling. For each scan result it parses the record into
 * uuid, major, minor and tx power and broadcasts them through the RemoteCallbackList. onDestroy
 * interrupts the thread, and onStartCommand starts a new one when none is alive.
 */
package jp.gartador.rakuen.beacon.service;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.widget.Toast;

import java.util.ArrayList;

import model.BeaconData;
import parser.BeaconParser;

public class iBeaconService extends Service {

    private String tag = "iBeaconService";

    BluetoothManager bluetoothManager;

    private Thread scannerThread;

    /**
     * Both are milliseconds: each cycle scans for 2000 and then idles for 5000, roughly 7 s per
     * cycle.
     */
    final long scanDuration = 2000;
    final long scanInterval = 5000;

    /**
     * Shared by binder threads, which register and unregister, and by the scan callback, which
     * broadcasts. RemoteCallbackList drops entries whose process has died.
     */
    private final RemoteCallbackList callbacks = new RemoteCallbackList();

    /**
     * Returned from onBind; its methods run on binder threads.
     */
    private BeaconServiceInterface.BeaconServiceStub binder = new BeaconServiceInterface.BeaconServiceStub() {

        @Override
        public void unregisterCallback(BeaconCallback mCallback) {
            callbacks.unregister(mCallback);

        }

        @Override
        public void registerCallback(BeaconCallback mCallback) {
            callbacks.register(mCallback);
        }

    };

    /**
     * beginBroadcast takes a snapshot of the callbacks, which is iterated by index. A
     * RemoteException from one client is swallowed, so the rest are still notified.
     */
    private void notifyCallbacks(String _uuid, String _major, String _minor, int _rssi, int _tx) {
        int len = this.callbacks.beginBroadcast();
        for (int i = 0; i < len; i++) {
            try {
                ((BeaconCallback) this.callbacks.getBroadcastItem(i)).onBeaconDetected(_uuid, _major, _minor, _rssi, _tx);
            } catch (RemoteException e) {
            }
        }
        // Releases the snapshot; another beginBroadcast cannot start until this runs.
        this.callbacks.finishBroadcast();
    }


    public iBeaconService() {

    }

    @Override
    public IBinder onBind(Intent intent) {
        String act = intent.getAction();
        // Only an intent whose action exactly equals BeaconServiceInterface's fully qualified
        // class name gets the binder. Any other or null action gets null, and the bind yields no
        // interface.
        if (BeaconServiceInterface.class.getName().equals(act)) {
            return binder;
        }
        return null;
    }


    /* Lifecycle */
    @Override
    public void onCreate() {
        super.onCreate();

        BluetoothAdapter btAdapter = null;

        BluetoothManager btManager = (BluetoothManager) getApplicationContext().getSystemService(Context.BLUETOOTH_SERVICE);
        // getAdapter returns null on a device without Bluetooth; the scanner handles a null
        // adapter.
        btAdapter = btManager.getAdapter();
        BeaconScanner scanner = new BeaconScanner(btAdapter);
        // onCreate starts the scanner thread; onStartCommand starts another only if none is
        // running.
        scannerThread = new Thread(scanner);
        scannerThread.start();
    }

    @Override
    public void onDestroy() {
        if (scannerThread != null) {
            // The interrupt either ends the loop check or breaks a sleep, and the catch then stops
            // the scan.
            scannerThread.interrupt();
        }
        super.onDestroy();
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
    }

    @Override
    public int onStartCommand(Intent startCommand, int flags, int startId) {
        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
        // Starts a scanner only when no live thread exists, so repeated start commands do not run
        // parallel scans.
        if (scannerThread == null || !scannerThread.isAlive()) {
            BeaconScanner scanner = new BeaconScanner(bluetoothAdapter);
            scannerThread = new Thread(scanner);
            scannerThread.start();
        }

        // START_STICKY asks the system to recreate the service after it is killed. The intent is
        // not read here, so a null intent on recreation does no harm.
        return START_STICKY;
    }

    public class BeaconScanner implements Runnable {
        private BluetoothAdapter adapter = null;
        /**
         * Stays true in this class; when false, each pass skips scanning until the thread is
         * interrupted.
         */
        private boolean scanning = true;

        private ArrayList results;
        /**
         * The Bluetooth stack calls this for each advertisement seen during a scan window. Each
         * record gets a new BeaconParser, and the measured rssi is passed along with the parsed
         * fields.
         */
        private BluetoothAdapter.LeScanCallback scanCallback = new BluetoothAdapter.LeScanCallback() {
            @Override
            public void onLeScan(BluetoothDevice bluetoothDevice, int rssi, byte[] scanRecord) {

                BeaconParser beaconParser = new BeaconParser();
                BeaconData data = beaconParser.parse(scanRecord);
                String _uuid = data.getUuid();
                String _major = data.getMajor();
                String _minor = data.getMinor();
                int _tx = data.getTxPower();
                iBeaconService.this.notifyCallbacks(_uuid, _major, _minor, rssi, _tx);
            }
        };

        private BeaconScanner(BluetoothAdapter adapter) {
            this.adapter = adapter;
            results = new ArrayList();
        }

        @Override
        public void run() {
            // Ends when the interrupt flag is set between passes or when a sleep is interrupted.
            while (!Thread.currentThread().isInterrupted()) {
                if (!scanning) {
                    continue;
                }
                try {
                    if (adapter == null) {
                        // The bluetoothManager field is not assigned anywhere shown, so without
                        // an adapter passed in there is nothing to scan with and the scanner ends.
                        if (bluetoothManager == null) {
                            return;
                        }
                        adapter = bluetoothManager.getAdapter();
                    }

                    // If the adapter is missing or disabled, the pass retries at once without
                    // sleeping.
                    if (adapter == null || !adapter.isEnabled()) {
                        continue;
                    }

                    // startLeScan returns false when the scan could not start. The Toast is posted
                    // to the main looper because a Toast needs a looper thread.
                    boolean started = adapter.startLeScan(scanCallback);

                    if (!started) {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(iBeaconService.this, "failed", Toast.LENGTH_SHORT).show();
                            }
                        });
                        continue;
                    }

                    // Scan for scanDuration, stop, then idle for scanInterval before the next
                    // pass.
                    Thread.sleep(scanDuration);
                    adapter.stopLeScan(scanCallback);
                    Thread.sleep(scanInterval);
                } catch (InterruptedException ignore) {
                    // Stops a scan that may still be running if the interrupt arrived during the
                    // first sleep.
                    adapter.stopLeScan(scanCallback);
                    return;
                }
            }
        }
    }

}
