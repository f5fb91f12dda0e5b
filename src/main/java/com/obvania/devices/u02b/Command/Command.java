/*
 * Holds one request and its reply for a framed byte protocol. GetWriteCmd builds the outgoing
 * frame, and Revice parses a reply into Response and ResponseData. Revice also moves Status from
 * NOT to OK or Error.
 */
package com.obvania.devices.u02b.Command;

import android.util.Log;

import com.obvania.utils.BytesUtil;

public class Command {

    public byte[] Request;
    public byte[] RequestData;
    /**
     * Volatile, so a write by Revice on one thread is seen by reads on another.
     */
    public volatile CommandStatus Status = CommandStatus.NOT;
    public byte Response;
    public byte[] ResponseData;

    public Command(byte[] request, byte[] requestdata){
        this.Request = request;
        this.RequestData = requestdata;

        this.Status = CommandStatus.NOT;
        this.Response = 0;
        this.ResponseData = null;
    }

    public byte[] GetWriteCmd(){

        int len = 0;
        if(this.Request != null){
            len += this.Request.length;
        }
        if(this.RequestData != null){
            len += this.RequestData.length;
        }

        int DataPos =2;

        byte[] Datas = new byte[len + 3];
        Datas[0] = '*';
        // This byte is the payload length plus one, cut to 8 bits. For example, a 2-byte Request
        // and 3-byte RequestData give len 5, this byte 6, and an 8-byte frame with '#' at index 7.
        Datas[1] = (byte)(len + 1);
        if(this.Request != null)
        {
            for(int i=0;i<this.Request.length;i++)
            {
                Datas[i+2] = this.Request[i];
            }
            DataPos +=  this.Request.length;
        }
        if(this.RequestData != null)
        {
            for(int i=0;i<this.RequestData.length;i++)
            {
                Datas[i+DataPos] = this.RequestData[i];
            }
        }

        Datas[len+2] = '#';
        return Datas;
    }

    public void Revice(byte[] bytes){
        try {
            // A reply must start with '&' and echo the first two Request bytes; rejected frames
            // return and leave Status unchanged. A null or one-byte Request throws instead and
            // ends in Error.
            if (bytes == null || bytes.length < 5 || bytes[0] != '&' || bytes[1] != this.Request[0] || bytes[2] != this.Request[1]) {
                return;
            }

            this.Response = bytes[3];
            this.ResponseData = BytesUtil.CloneRange(bytes, 4, bytes.length - 5);

            // Only a response code of 1 counts as OK.
            if(this.Response == 1){
                this.Status = CommandStatus.OK;
            }
            else{
                this.Status = CommandStatus.Error;
            }

        }catch (Exception ex){
            this.Status = CommandStatus.Error;
            Log.e("Command", "Revice: ex" + ex.toString());
        }


    }

}
