/*
 * Frames one request for the device and matches its reply. GetWriteCmd wraps Request and
 * RequestData between '*' and '#' with a length byte. When a reply arrives, Revice checks that it
 * starts with '&' and echoes the first two Request bytes, then stores the reply code and data and
 * moves Status from NOT to OK or Error. Status is volatile, so a change made by the thread calling
 * Revice is visible to other threads reading it.
 */
package com.obvania.devices.bt06.Command;

import android.util.Log;

import com.obvania.utils.BytesUtil;

/**
 * <summary>
 * APP发送:*Request		Data		#;获得应答:&Request	Response	Data	#
 * </summary>
 */
public class Command {
    /// <summary>
    /// 开始
    /// </summary>
    static final byte CMD_STX = 0x2A;//*
    /// <summary>
    /// 结束
    /// </summary>
    static final byte CMD_ETX = 0x23;//#
    /// <summary>
    /// 应答
    /// </summary>
    static final byte CMD_ACK = 0x26;//&

    /**
     * 指令包
     */
    public byte[] Request;
    /**
     * 数据
     */
    public byte[] RequestData;
    /**
     * 处理状态
     */
    public volatile CommandStatus Status = CommandStatus.NOT;
    /**
     * 响应
     */
    public byte Response;
    /**
     * 返回数据
     */
    public byte[] ResponseData;

    /**
     * <summary>
     * 构造
     * </summary>
     *
     * @param request     指令包
     * @param data
     *            数据
     */
    public Command(byte[] request, byte[] data) {
        Request = request;
        RequestData = data;
        Status = CommandStatus.NOT;
        Response = 0x00;
        ResponseData = null;
    }

    /**
     * 转为发送给设备的Payload
     */
    public byte[] GetWriteCmd() {
        int l=0;
        if(Request!=null)l+=Request.length;
        if(RequestData!=null)l+=RequestData.length;
        byte[] cmd=new byte[3+l];
        cmd[0]=CMD_STX;
        // The length byte counts the payload plus one. For example, Request {01 02} and data {05}
        // give l=3 and the frame 2A 04 01 02 05 23. A null part is simply left out, and the cast
        // wraps once l passes 254.
        cmd[1]=(byte)(1+l);
        int i=2;
        if(Request!=null){
            for (int a=0;a<Request.length;a++){
                cmd[i+a]=Request[a];
            }
            i+=Request.length;
        }
        if(RequestData!=null){
            for (int a=0;a<RequestData.length;a++){
                cmd[i+a]=RequestData[a];
            }
            i+=RequestData.length;
        }
        // i now points to the last slot of the 3+l array, just past the payload.
        cmd[i]= CMD_ETX;
        return cmd;
    }

    /**
     * <summary>
     * 消费解包
     * </summary>
     *
     * @param msg
     *            数据包
     */
    public void Revice(byte[] msg) {
        try {
            // Request needs at least two bytes for the echo check; a shorter or null Request
            // throws and the catch sets Error. A reply that fails the checks is ignored and leaves
            // Status unchanged.
            if((msg==null) || (msg.length<5) || !(msg[0]== CMD_ACK) || !(msg[1]==Request[0]) ||  !(msg[2]==Request[1]) )return;
            Response = msg[3];
            // Copies msg.length-5 bytes starting at index 4, the span between the response byte
            // and the final byte. The final byte is not checked against '#'.
            ResponseData = BytesUtil.CloneRange(msg,4,msg.length-5);
            // Only 0x01 counts as success; every other response code sets Error.
            if(Response == 0x01)Status = CommandStatus.OK;
            else Status = CommandStatus.Error;
        } catch (Exception ex) {
            Status = CommandStatus.Error;
            Log.e("Command", "Revice: ex" + ex.toString());
        }
    }
}
