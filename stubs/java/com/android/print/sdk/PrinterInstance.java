// Replacement for the vendor printer SDK (com.android.print.sdk), which no registry serves:
// one Bluetooth (SPP/RFCOMM) connection to an ESC/POS receipt printer, with the few commands
// that BlePrintActivity uses. Text goes out in GBK, the usual code page of these printers.
package com.android.print.sdk;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Handler;

import java.io.OutputStream;
import java.util.UUID;

public class PrinterInstance {
    /** The Serial Port Profile service that Bluetooth printers offer. */
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private static final String CHARSET = "GBK";

    private final BluetoothDevice device;
    private final Handler handler;
    private volatile BluetoothSocket socket;
    private volatile OutputStream output;

    public PrinterInstance(Context context, BluetoothDevice device, Handler handler) {
        this.device = device;
        this.handler = handler;
    }

    /**
     * Connects on a new thread; the handler then gets Connect.SUCCESS or Connect.FAILED.
     */
    public void openConnection() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    BluetoothSocket s = device.createRfcommSocketToServiceRecord(SPP_UUID);
                    s.connect();
                    socket = s;
                    output = s.getOutputStream();
                    sendMessage(PrinterConstants.Connect.SUCCESS);
                } catch (Exception e) {
                    closeSocket();
                    sendMessage(PrinterConstants.Connect.FAILED);
                }
            }
        }).start();
    }

    /**
     * Closes the connection; the handler gets Connect.CLOSED if it was open.
     */
    public void closeConnection() {
        if (socket != null) {
            closeSocket();
            sendMessage(PrinterConstants.Connect.CLOSED);
        }
    }

    /** Resets the printer (ESC @). */
    public boolean init() {
        return send(new byte[]{0x1B, 0x40});
    }

    public boolean printText(String text) {
        if (text == null)
            return false;
        try {
            return send(text.getBytes(CHARSET));
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Command PRINT_AND_WAKE_PAPER_BY_LINE (1) prints and feeds value lines (ESC d n). Other
     * commands are not supported and return false.
     */
    public boolean setPrinter(int command, int value) {
        if (command != PrinterConstants.Command.PRINT_AND_WAKE_PAPER_BY_LINE)
            return false;
        return send(new byte[]{0x1B, 0x64, (byte) value});
    }

    private synchronized boolean send(byte[] data) {
        OutputStream out = output;
        if (out == null)
            return false;
        try {
            out.write(data);
            out.flush();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private void closeSocket() {
        BluetoothSocket s = socket;
        socket = null;
        output = null;
        if (s != null) {
            try {
                s.close();
            } catch (Exception e) {
            }
        }
    }

    private void sendMessage(int what) {
        if (handler != null)
            handler.obtainMessage(what).sendToTarget();
    }
}
