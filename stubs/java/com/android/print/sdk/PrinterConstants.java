// Replacement for the vendor printer SDK (com.android.print.sdk), which no registry serves:
// the codes that BluetoothPort sends to the caller's Handler and the setPrinter command numbers.
package com.android.print.sdk;

public class PrinterConstants {
    /** Handler message codes (Message.what) for the connection state. */
    public static class Connect {
        public static final int SUCCESS = 101;
        public static final int FAILED = 102;
        public static final int CLOSED = 103;
        public static final int NODEVICE = 104;
    }

    /** Commands for PrinterInstance.setPrinter. */
    public static class Command {
        /** Print the buffer and feed the paper by the given number of lines (ESC d n). */
        public static final int PRINT_AND_WAKE_PAPER_BY_LINE = 1;
    }
}
