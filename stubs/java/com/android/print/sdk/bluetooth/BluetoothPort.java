// Replacement for the vendor printer SDK (com.android.print.sdk), which no registry serves:
// finds the printer by its MAC address and starts the connection.
package com.android.print.sdk.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;

import com.android.print.sdk.PrinterConstants;
import com.android.print.sdk.PrinterInstance;

public class BluetoothPort {
    public BluetoothPort() {
    }

    /**
     * Returns the printer and starts connecting to it; the handler gets Connect.SUCCESS or
     * Connect.FAILED when that is done. Without an adapter or with a bad address the handler gets
     * Connect.NODEVICE and the result is null.
     */
    public PrinterInstance btConnnect(Context context, String mac, BluetoothAdapter adapter, Handler handler) {
        BluetoothDevice device = null;
        try {
            if (adapter != null && BluetoothAdapter.checkBluetoothAddress(mac))
                device = adapter.getRemoteDevice(mac);
        } catch (Exception e) {
            device = null;
        }
        if (device == null) {
            if (handler != null)
                handler.obtainMessage(PrinterConstants.Connect.NODEVICE).sendToTarget();
            return null;
        }
        PrinterInstance printer = new PrinterInstance(context, device, handler);
        printer.openConnection();
        return printer;
    }
}
