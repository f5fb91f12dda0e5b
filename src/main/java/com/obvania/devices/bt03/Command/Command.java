/*
 * Frames a command for the device and matches its reply. A caller sends the bytes from GetWriteCmd
 * and passes each reply to Revice, which fills Response and ResponseData and moves Status from NOT
 * to OK or Error. A reply that fails Revice's checks leaves all fields unchanged.
 */
package com.obvania.devices.bt03.Command;

import android.util.Log;

import com.obvania.utils.BytesUtil;

public class Command {

    public byte[] Request;
    public byte[] RequestData;
    /**
     * Volatile, so a Status set by Revice on one thread is seen by another thread polling it.
     */
    public volatile CommandStatus Status = CommandStatus.NOT;
    public byte Response;
    public byte[] ResponseData;

    public Command(byte[] request, byte[] requestData) {
        Request = request;
        RequestData = requestData;
        Status = CommandStatus.NOT;
        Response = 0;
        ResponseData = null;
    }

    public byte[] GetWriteCmd() {
        int Length = 0;
        if (Request != null) Length += Request.length;
        if (RequestData != null) Length += RequestData.length;

        // The frame is start byte 42, a length byte of payload plus one, the payload, then 35.
        // With a 2-byte Request and 3-byte RequestData, Length is 5, Cmd has 8 bytes, Cmd[1] is 6
        // and Cmd[7] is 35.
        byte[] Cmd = new byte[Length + 3];
        Cmd[0] = 42;
        Cmd[1] = (byte) (Length + 1);
        int index = 2;
        if (Request != null) {
            for (int i = 0; i < Request.length; i++) {
                Cmd[index + i] = Request[i];
            }
            index += Request.length;
        }
        if (RequestData != null) {
            for (int i = 0; i < RequestData.length; i++) {
                Cmd[index + i] = RequestData[i];
            }
        }
        Cmd[Length + 2] = 35; //结束标识 #
        return Cmd;
    }

    public void Revice(byte[] data) {
        try {
            if (data == null) return;
            if (data.length < 5) return;
            if (data[0] != 38) return;
            // The reply must echo the first two request bytes. A Request shorter than two bytes
            // throws here and ends in the catch as Error.
            if (data[1] != Request[0] || data[2] != Request[1]) return;
            Response = data[3];
            ResponseData = BytesUtil.CloneRange(data, 4, data.length - 5);
            if (Response == 1) {
                Status = CommandStatus.OK;
            } else {
                Status = CommandStatus.Error;
            }
        } catch (Exception ex) {
            Status = CommandStatus.Error;
            Log.e("Command", "Revice: ex" + ex.toString());
        }
    }
}
