/*
 * Represents an NFC01 device built from an NFC scan. fromNfcBroadcast accepts a scan only if the
 * base class accepts it and the type is NFC01. It then asks NfcReaderManager to run command 0 with
 * no input. The reply arrives later in nfcReadCallback, which fills Rssi, Temperature and Voltage.
 * Until a reply is parsed, the getters return the constructor's values, -1000 and -1.
 */
package com.obvania.devices.nfc01;

import android.util.Log;

import com.obvania.devices.BaseDevice;
import com.obvania.devices.DeviceType;
import com.obvania.devices.IDevice;
import com.obvania.nfc.NfcReaderManager;
import com.obvania.nfc.callback.NfcConnectorCallback;
import com.obvania.nfc.callback.NfcReadCallback;
import com.obvania.nfc.data.NfcDevice;

public class Device extends BaseDevice implements IDevice {
    public final String TAG="Device";
    private double Voltage;     // 电压
    private double Temperature; // 温度

    /**
     * getAlarmStatus returns this array itself, so callers share it.
     */
    private int[] AlarmStatus=new int[]{0,-1};


    public Device(){
        Voltage=-1;
        Temperature=-1000;
        AlarmStatus=new int[]{0,-1};
    }


    protected NfcConnectorCallback nfcConnectorCallback=new NfcConnectorCallback() {
        @Override
        public void onStartConnect() {

        }

        @Override
        public void onConnectSuccess() {

        }

        @Override
        public void onConnectFail(Exception e) {

        }

        @Override
        public void onDisConnected() {

        }
    };

    protected NfcReadCallback nfcReadCallback=new NfcReadCallback() {
        @Override
        public void onReadSuccess(String[] outStrings) {
            // Fields are filled in order: [0] Rssi, [1] Temperature, [2] Voltage. A parse failure
            // stops there and keeps values already set: {"-60", "x"} sets Rssi to -60 and leaves
            // Temperature unchanged.
            if(outStrings==null) return;
            try{
                if(outStrings.length>0){
                    Rssi =Integer.parseInt(outStrings[0]);
                }
                if(outStrings.length>1){
                    Temperature =Double.parseDouble(outStrings[1]);
                }
                if(outStrings.length>2){
                    Voltage =Double.parseDouble(outStrings[2]);
                }
            }catch(Exception e){
                Log.e(TAG,"onTransceive => "+e.toString());
            }
        }

        @Override
        public void onReadFailure(Exception e) {

        }
    };

    @Override
    public boolean fromNfcBroadcast(NfcDevice nfcDevice) {
        try{
            if( !super.fromNfcBroadcast(nfcDevice))
                return false;

            if(getDeviceType()!=DeviceType.NFC01){
                return false;
            }

            // Returns true once the connect is requested, before any reply; the readings update
            // later, when nfcReadCallback runs.
            NfcReaderManager.getInstance().connect(nfcDevice, 0, null, nfcConnectorCallback, nfcReadCallback);
        }catch (Exception e){
            Log.e(TAG, "fromScanData => "+e.toString());
            return false;
        }

        return true;
    }

    public double getTemperature() {
        return Temperature;
    }

    public double getVoltage() {
        return Voltage;
    }

    public int[] getAlarmStatus() {
        return AlarmStatus;
    }
}
