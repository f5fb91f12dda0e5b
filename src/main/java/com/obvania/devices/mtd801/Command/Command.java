/*
 * Frames outgoing requests and matches replies to them. GetWriteCmd wraps the request bytes and
 * optional data in a frame. Revice accepts a reply only if it echoes the first two request bytes;
 * it then stores the reply code and payload and sets Status, which is volatile so other threads
 * see the change.
 */
package com.obvania.devices.mtd801.Command;

import android.util.Log;

import com.obvania.utils.BytesUtil;

public class Command {
    public byte[] Request;
    public byte[] RequestData;

    public byte Response;
    public byte[] ResponseData;

    public volatile CommandStatus Status=CommandStatus.NOT;

    public Command(byte[] request,byte[] request_data){
        Request=request;
        RequestData=request_data;
        Status=CommandStatus.NOT;
        Response=0;
        ResponseData=null;
    }

    /**
     * For example, a 2-byte request with 3 data bytes gives an 8-byte frame: 0x2a, length 6, the
     * five bytes, then 0x23. A payload of 255 bytes or more wraps the cast length byte.
     */
    public byte[] GetWriteCmd(){
        int size = (Request != null ? Request.length : 0) + (RequestData != null ? RequestData.length : 0);
        byte[] ret = new byte[size + 3];
        ret[0] = 0x2a;//42
        ret[1] = (byte) (size + 1);
        int step = 2;
        if (Request != null) {
            for (int i = 0; i < Request.length; i++) {
                ret[step + i] = Request[i];
            }
            step += Request.length;
        }
        if (RequestData != null) {
            for (int i = 0; i < RequestData.length; i++) {
                ret[step + i] = RequestData[i];
            }
        }
        ret[size + 2] = 0x23;//#
        return ret;
    }

    /**
     * A frame that fails the checks leaves every field unchanged. A null or one-byte Request
     * throws once the earlier checks pass, and the catch sets Error.
     */
    public void Revice(byte[] data){
        try {
            if (data != null &&
                    data.length >= 5 &&
                    data[0] == 0x26 &&
                    data[1] == Request[0] &&
                    data[2] == Request[1]) {
                Response = data[3];
                if (Response == 0x01){
                    Status=CommandStatus.OK;
                }else{
                    Status=CommandStatus.Error;
                }
                ResponseData = BytesUtil.CloneRange(data,4, data.length - 5);
            }
        }catch (Exception ex){
            Status=CommandStatus.Error;
            Log.e("Command","Revice: ex"+ex.toString());
        }
    }
}
