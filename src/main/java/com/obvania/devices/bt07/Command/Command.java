/*
 * Frames a request with GetWriteCmd and, in Revice, matches a device reply to it. It keeps the
 * reply's result byte and data, and sets Status to OK when that byte is 1 and to Error otherwise.
 */
package com.obvania.devices.bt07.Command;

import android.util.Log;

import com.obvania.utils.BytesUtil;

public class  Command  {
    public byte[] Request;      //请求命令
    public byte[] RequestData;  //请求数据

    public byte Response;               //返回命令
    public byte[] ResponseData;         //返回数据
    /**
     * Volatile so a thread polling Status sees the value Revice writes.
     */
    public volatile CommandStatus Status = com.obvania.devices.bt07.Command.CommandStatus.NOT;


    public Command(byte[] request, byte[] requestData) {
        this.Request = request;
        this.RequestData = requestData;

        this.Status = CommandStatus.NOT;
        this.Response = 0;
        this.ResponseData = null;
    }

    public byte[] GetWriteCmd() {
        int dataLen = 0;
        if (Request != null)
            dataLen += Request.length;

        if (RequestData != null)
            dataLen += RequestData.length;

        // The layout is '*', a length byte of dataLen + 1, Request, RequestData, then '#'; e.g. 2
        // request bytes and 1 data byte give a 6-byte frame whose length byte is 4.
        byte[] data = new byte[dataLen + 3];

        data[0] = '*';
        data[1] = (byte) (dataLen + 1);

        int index = 2;
        if (Request != null) {
            for (int i = 0; i < Request.length; i++)
                data[index + i] = Request[i];
            index += Request.length;
        }

        if (RequestData != null) {
            for (int i = 0; i < RequestData.length; i++)
                data[index + i] = RequestData[i];
        }

        data[1 + dataLen + 1] = '#';
        return data;
    }

    public void Revice(byte[] datas) {
        try {
            // Replies that do not start with '&', are shorter than 5 bytes or do not echo the
            // first two Request bytes are ignored and leave Status unchanged; a Request under 2
            // bytes throws and ends as Error.
            if (datas == null || datas.length < 5 || datas[0] != '&')
                return;

            if (datas[1] != Request[0] || datas[2] != Request[1])
                return;

            this.Response = datas[3];
            this.ResponseData = BytesUtil.CloneRange(datas, 4, datas.length - 5);

            if (this.Response == 1) {
                this.Status = CommandStatus.OK;
            } else {
                this.Status = CommandStatus.Error;
            }
        } catch (Exception ex) {
            this.Status = CommandStatus.Error;
            Log.e("Command", "Revice: ex" + ex.toString());
        }
    }
}
