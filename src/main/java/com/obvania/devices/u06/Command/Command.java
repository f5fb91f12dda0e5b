/*
 * Frames outgoing commands and matches replies to them. A caller builds a Command from request
 * bytes and optional data, sends the frame from GetWriteCmd, then passes received frames to
 * Revice. Revice stores the reply code and payload and sets Status to OK for code 0x01 or Error
 * otherwise. Status is volatile so another thread can watch it change.
 */
package com.obvania.devices.u06.Command;

import android.util.Log;

import com.obvania.utils.BytesUtil;

public class Command {


    public byte[] Request;


    public byte[] RequestData;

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

        int cmdLength = 0;

        if (Request != null) {
            cmdLength = Request.length;
        }

        if (RequestData != null) {
            cmdLength += RequestData.length;
        }


        // The frame is 0x2A, a length byte of cmdLength + 1, the payload, then 0x23. A 2-byte
        // Request and 3-byte RequestData give cmdLength 5, an 8-byte buffer and a length byte of
        // 6.
        byte[] buffer = new byte[cmdLength + 3];

        buffer[0] = 0x2A;
        buffer[1] = (byte) (cmdLength + 1);


        int index = 2;

        if (Request != null) {

            for (int i = 0; i < Request.length; i++) {
                buffer[index + i] = Request[i];
            }
            index += Request.length;
        }


        if (RequestData != null) {

            for (int i = 0; i < RequestData.length; i++) {
                buffer[index + i] = RequestData[i];
            }
            index += RequestData.length;
        }


        buffer[index++] = 0x23;

        return buffer;
    }


    public void Revice(byte[] data) {

        try {
            // Frames failing this or the next check are ignored and Status stays as it was. A
            // Request shorter than two bytes throws at the next check, and the catch sets Error.
            if (data == null || data.length < 5 || data[0] != 0x26) {
                return;
            }

            if (data[1] != Request[0] || data[2] != Request[1]) {
                return;
            }


            Response = data[3];
            ResponseData = BytesUtil.CloneRange(data, 4, data.length - 5);


            if (Response == 0x01) {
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
