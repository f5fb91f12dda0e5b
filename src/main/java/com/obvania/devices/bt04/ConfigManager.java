/*
 * Configures one Bluetooth LE device through a single GATT service: each public operation reads or
 * writes characteristics of that service through the BleManager singleton and reports its outcome
 * only through the IConfigCallback passed to Initialize, never through a return value. Operations
 * that touch several characteristics nest each next request inside the previous request's success
 * callback, so the requests run strictly in order and the first failure ends the chain with a
 * failure callback. Intermediate results from those chains are kept in instance fields such as
 * DeviceName, BroadcastInterval and OtherBytes, so one call of an operation must finish before the
 * same operation, or another one sharing those fields, is started. When an operation rejects its
 * input before any Bluetooth request, it posts the failure to the main looper, so the callback
 * still arrives later rather than inside the call.
 */
package com.obvania.devices.bt04;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.obvania.bluetooth.BleManager;
import com.obvania.bluetooth.callback.BleReadCallback;
import com.obvania.bluetooth.callback.BleWriteCallback;
import com.obvania.bluetooth.data.BleDevice;
import com.obvania.bluetooth.exception.BleException;
import com.obvania.bluetooth.utils.HexUtil;
import com.obvania.devices.AlarmSetting;
import com.obvania.devices.ConfigManagerBase;
import com.obvania.devices.IConfigCallback;
import com.obvania.utils.BytesUtil;
import com.obvania.utils.DateUtil;
import com.obvania.utils.TypeConvertUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Relies on _BleDevice, _ConfigCallback and DefaultDelay, which are not declared here and so come
 * from ConfigManagerBase; DefaultDelay is passed unchanged to every read and write as BleManager's
 * delay argument.
 */
public class ConfigManager  extends ConfigManagerBase  {
	
	public final String TAG = "ConfigManager";
	/**
	 * Service UUID that every read and write in this class addresses; the individual
	 * characteristic UUIDs are passed as literals at each call.
	 */
	public final String Device_SERVICE = "27763B10-999C-4D6A-9FC4-C7272BE10900";              
	/**
	 * Characteristic shared by Unlock and SetPassword, which both send the same six-byte,
	 * one-digit-per-byte payload to it.
	 */
	public final String Config_Password= "27763B13-999C-4D6A-9FC4-C7272BE10900"; 
	/**
	 * Bound to the main looper, so the Runnables posted here call the callback on the main thread
	 * after the current method has returned.
	 */
	private Handler _MainHandler = new Handler(Looper.getMainLooper());
	
	public String ID = null;

	/**
	 * DeviceName, HardwareType and Version are cleared at the start of GetDeviceInfo and filled by
	 * its two chained reads before onDeviceInfo is called.
	 */
	private String DeviceName = null;
	private String HardwareType = null;
	private String Version = null;

	/**
	 * Filled by the first read of GetBroadcastSetting and reported after the second read finishes,
	 * so it carries state between the two nested callbacks.
	 */
	private long BroadcastInterval = 0;
	private int TransmitPower = 0;

	/**
	 * Five blocks of 20, 20, 20, 20 and 16 bytes, 96 in all. SetPDFSetting and GetPDFSetting both
	 * replace this list at their start, and their nested callbacks get or set blocks by index when
	 * they run, so the two operations must not overlap.
	 */
	private List<byte[]> OtherBytes = new ArrayList<byte[]>();
	private String Description = null;

	/**
	 * Reset to null at the start of GetAlarm and rebuilt by its read callback; a failure reports
	 * whatever it holds at that moment.
	 */
	private List<AlarmSetting> TempAlarmList = null;
	
	@Override
	public void Initialize(Object bleDevice, IConfigCallback configCallback){
		if(bleDevice == null)
		{
			throw new IllegalArgumentException("BleDevice can not be Null!");
		}
	  
	    if(configCallback == null)
	    {
	    	throw new IllegalArgumentException("DeviceConfigCallback can not be Null!");
	    }

	    this._BleDevice = (BleDevice)bleDevice;
	    this._ConfigCallback = configCallback;
	}
	
	/**
	 * Reports false without asking BleManager when Initialize has not stored a device; otherwise
	 * the answer is BleManager's current connection state for that device.
	 */
	public boolean IsCnnected(){
		return (_BleDevice == null) ? false : BleManager.getInstance().isConnected(this._BleDevice);	 
	}
	@Override
	public void Unlock(String pwd){ 
		 if (_BleDevice == null)
         {
             return;
         }
		 Log.i(TAG, "Unlock");
         // Pattern.matches needs the whole string to match, so "12345", "1234567" and "12a456" are
         // all rejected here before anything is sent.
         if (!Pattern.matches("[0-9]{6}",pwd))
         {
        	 // The rejection is reported as onUnlock(true, false), the same pair a failed write
        	 // produces below, and it is posted rather than called directly so it arrives
        	 // asynchronously like the write result.
        	 _MainHandler.post(new Runnable(){

				@Override
				public void run() {
					if(_ConfigCallback != null){
						_ConfigCallback.onUnlock(true, false);
					}
				 
				}
  			});
             
             return;
         }

         // Each password digit is sent as its own byte
         byte[] pwds ={(byte)Integer.parseInt(pwd.substring(0,1)),
        		 (byte)Integer.parseInt(pwd.substring(1,2)),
        		 (byte)Integer.parseInt(pwd.substring(2,3)),
        		 (byte)Integer.parseInt(pwd.substring(3,4)),
        		 (byte)Integer.parseInt(pwd.substring(4,5)),
        		 (byte)Integer.parseInt(pwd.substring(5,6))};
        
        // For "123456" the payload is {1, 2, 3, 4, 5, 6}, the digit values themselves rather than
        // their character codes.
        BleManager.getInstance().write(
        		_BleDevice,
                Device_SERVICE,
                Config_Password,
                pwds,
 				DefaultDelay,
                new BleWriteCallback() {

                    @Override
                    public void onWriteSuccess(int current, int total, byte[] justWrite) {
                    	if(_ConfigCallback != null){
    						_ConfigCallback.onUnlock(true, true);
    					}
                    }

                    @Override
                    public void onWriteFailure(BleException exception) {
                    	if(_ConfigCallback != null){
    						_ConfigCallback.onUnlock(true, false);
    					}
                    }
                });
    }
	@Override
	public void SetPassword(int type, String pwd){

		if (_BleDevice == null)
        {
            return;
        }
		Log.i(TAG, "SetPassword");

        // Unlike Unlock there is no format check, so pwd must hold at least six decimal digits: a
        // shorter string throws StringIndexOutOfBoundsException and a non-digit throws
        // NumberFormatException from this call, and characters after the sixth are ignored.
        byte[] pwds ={(byte)Integer.parseInt(pwd.substring(0,1)),
	        		 (byte)Integer.parseInt(pwd.substring(1,2)),
	        		 (byte)Integer.parseInt(pwd.substring(2,3)),
	        		 (byte)Integer.parseInt(pwd.substring(3,4)),
	        		 (byte)Integer.parseInt(pwd.substring(4,5)),
	        		 (byte)Integer.parseInt(pwd.substring(5,6))};
	        
	        // Writes to the same characteristic as Unlock with the same encoding, so "654321" is
	        // sent as {6, 5, 4, 3, 2, 1}.
	        BleManager.getInstance().write(
	        		_BleDevice,
	                Device_SERVICE,
	                Config_Password,
	                pwds,
	 				DefaultDelay,
	                new BleWriteCallback() {

	                    @Override
	                    public void onWriteSuccess(int current, int total, byte[] justWrite) {
	                    	if(_ConfigCallback != null){
	    						_ConfigCallback.onSetPassword(true);
	    					}
	                    }

	                    @Override
	                    public void onWriteFailure(BleException exception) {
	                    	if(_ConfigCallback != null){
	    						_ConfigCallback.onSetPassword(false);
	    					}
	                    }
	                });
	} 
	@Override
	public void GetDeviceInfo(){

		if (_BleDevice == null)
        {
            return;
        }
		Log.i(TAG, "GetDeviceInfo");

		// Cleared first so that a value left over from an earlier call is never mixed with a new
		// one; the failure callbacks below report nulls rather than these fields.
		DeviceName=null;
		HardwareType=null;
		Version=null;

         BleManager.getInstance().read(
        		_BleDevice,
                Device_SERVICE,
                "27763B40-999C-4D6A-9FC4-C7272BE10900",
 				DefaultDelay,
                new BleReadCallback() {

                    @Override
                    public void onReadSuccess(byte[] data) {
                    	try{
                    	// First byte holds the name length
                    	DeviceName=new String(BytesUtil.CloneRange(data,1,data[0]),"UTF-8").trim();
                    	 // The second read starts only after the name decoded without throwing, so
                    	 // a device whose name read fails never gets this request.
                    	 BleManager.getInstance().read(
                         		_BleDevice,
                                 Device_SERVICE,
                                 "27763B23-999C-4D6A-9FC4-C7272BE10900",
                  				DefaultDelay,
                                 new BleReadCallback() {

                                     @Override
                                     public void onReadSuccess(byte[] data2) {
                                    	 // Bytes 0 and 1 of the second characteristic become the
                                    	 // hardware type and byte 2 the version, both kept as hex
                                    	 // text rather than numbers.
                                    	 HardwareType=HexUtil.formatHexString(new byte[]{data2[0],data2[1]});
                                    	 Version=HexUtil.formatHexString(new byte[]{data2[2]});

                           				if(_ConfigCallback != null){
                        					// The name comes from the first read and the hardware
                        					// type and version from the second, so all three reach
                        					// the caller together in one callback; the second
                        					// argument is always null here.
                        					_ConfigCallback.onDeviceInfo(true, DeviceName, null, HardwareType, Version, 2);
                        				}
                                     }

                                     @Override
                                     public void onReadFailure(BleException exception) {
                                    	 if(_ConfigCallback != null){
                        						_ConfigCallback.onDeviceInfo(false,null, null,null, null, 2);
                        					}
                                     }
                                 });
                    	}catch(Exception e){
                    		// Catches anything thrown while decoding the name or while starting
                    		// the second read, for example a length byte larger than the data
                    		// actually holds.
                    		if(_ConfigCallback != null){
        						_ConfigCallback.onDeviceInfo(false,null, null,null, null, 2);
        					}
                    	}
                    }

                    @Override
                    public void onReadFailure(BleException exception) {
                    	if(_ConfigCallback != null){
    						_ConfigCallback.onDeviceInfo(false,null, null,null, null, 2);
    					}
                    }
                });
	}
	@Override
	public void SetDeviceName(final String deviceName){
		if (_BleDevice == null)
        {
            return;
        }
		Log.i(TAG, "SetDeviceName");

       try{
      	// A null deviceName throws NullPointerException here, which the catch below turns into a
      	// posted onSetDeviceName(false).
      	byte[] data = deviceName.getBytes("UTF-8");
          
          // Length-prefixed name
          data=BytesUtil.MergeTowBytes(new byte[]{(byte)data.length},data);
      	 // The limit counts the length byte too, so a name may use at most 7 UTF-8 bytes:
      	 // "Probe01" gives 1 + 7 = 8 bytes and is written, while "Probe012" gives 9 and is
      	 // rejected. Characters outside ASCII use two or more of those bytes.
      	 if(data.length>8){	  
					_MainHandler.post(new Runnable(){

			  				@Override
			  				public void run() {
			  					if(_ConfigCallback != null){
			  						_ConfigCallback.onSetDeviceName(false);
			  					}
			   
			  				}
			    			});
               
               return;
           }
		
		// The whole length-prefixed array goes in one write to the same characteristic
		// GetDeviceInfo reads the name from, which is why that read uses byte 0 as the length.
		BleManager.getInstance().write(
        		_BleDevice,
                Device_SERVICE,
                "27763B40-999C-4D6A-9FC4-C7272BE10900",
 				data,
 				DefaultDelay,
                new BleWriteCallback() {

                    @Override
                    public void onWriteSuccess(int current, int total, byte[] justWrite) {
                    	if(_ConfigCallback != null){
        					_ConfigCallback.onSetDeviceName(true);
        				}
                    }

                    @Override
                    public void onWriteFailure(BleException exception) {
                    	if(_ConfigCallback != null){
        					_ConfigCallback.onSetDeviceName(false);
        				}
                    }
                });
       }catch (Exception e){
			// Covers a null name and any exception thrown while encoding, merging or starting the
			// write; the result is posted so it arrives asynchronously like the write callbacks.
			_MainHandler.post(new Runnable(){

				@Override
				public void run() {
					if(_ConfigCallback != null){
						_ConfigCallback.onSetDeviceName(false);
					}
				 
				}
 			});
       }
	} 
	@Override
	public void SetDateTime(int timeZone, boolean dst, int dateTimeFormat, long dateTime){

		if (_BleDevice == null)
        {
            return;
        }
		Log.i(TAG, "SetDateTime");

		// The current time is moved back by DateUtil.GetSystemTimeZone() times 60000 ms, which
		// treats that value as minutes; GetDateTime adds the same amount back, so the two stay in
		// step as long as the offset has not changed in between.
		long now = new Date().getTime() - (DateUtil.GetSystemTimeZone()*60000); 
			// Calendar.getInstance uses the default time zone, so the fields read below are the
			// shifted instant as seen in that zone.
			Calendar c = Calendar.getInstance();
			c.setTime(new Date(now));
			 
			// The year is sent without its leading digit
			byte[] bytes = {
					(byte) TypeConvertUtil.GetUint8(Integer.parseInt(String.valueOf(c.get(Calendar.YEAR)).substring(1))),

					(byte)TypeConvertUtil.GetUint8(c.get(Calendar.MONTH)+1),
					(byte)TypeConvertUtil.GetUint8(c.get(Calendar.DAY_OF_MONTH)),
					
					(byte)TypeConvertUtil.GetUint8(c.get(Calendar.HOUR_OF_DAY)),
					(byte)TypeConvertUtil.GetUint8(c.get(Calendar.MINUTE)),
					(byte)TypeConvertUtil.GetUint8(c.get(Calendar.SECOND))
			};
		
		// Sends six bytes in the order year, month, day, hour, minute, second. For 2024-03-09
		// 14:05:00 after the shift, the year text "2024" loses its first digit and becomes 24, the
		// month is 2 + 1 = 3 because Calendar months start at 0, giving {24, 3, 9, 14, 5, 0}.
		BleManager.getInstance().write(
       		_BleDevice,
               Device_SERVICE,
               "27763B20-999C-4D6A-9FC4-C7272BE10900",
				bytes,
				DefaultDelay,
               new BleWriteCallback() {

                   @Override
                   public void onWriteSuccess(int current, int total, byte[] justWrite) {
                   	if(_ConfigCallback != null){
       					_ConfigCallback.onSetDateTime(true);
       				}
                   }

                   @Override
                   public void onWriteFailure(BleException exception) {
                   	if(_ConfigCallback != null){
       					_ConfigCallback.onSetDateTime(false);
       				}
                   }
               });
	} 
	@Override
	public void GetDateTime(){

		if (_BleDevice == null)
        {
            return;
        }
		Log.i(TAG, "GetDateTime");

         BleManager.getInstance().read(
        		_BleDevice,
                Device_SERVICE,
                "27763B20-999C-4D6A-9FC4-C7272BE10900",
 				DefaultDelay,
                new BleReadCallback() {

                    @Override
                    public void onReadSuccess(byte[] data) {
                    	try{
                    		// Rebuilds a date text from the six bytes, prefixing "20" to the year,
                    		// so {24, 3, 9, 14, 5, 0} becomes "2024/3/9 14:5:0" for
                    		// DateUtil.fromString; the time-zone minutes removed by SetDateTime
                    		// are then added back to the parsed milliseconds.
                    		long now = DateUtil.fromString("20"+(int)data[0]+"/"+(int)data[1]+"/"+(int)data[2]+" "
                    				+(int)data[3]+":"+(int)data[4]+":"+(int)data[5]).getTime() + (DateUtil.GetSystemTimeZone()*60000);
                    		
          					if(_ConfigCallback != null){
           						// Only the success flag and the time are taken from the device;
           						// time zone, DST and format are always reported as 0, false and 0.
           						_ConfigCallback.onGetDateTime(true,0, false, 0, now);
           					}
                    	}catch(Exception e){
                    		// Reached when the array is shorter than six bytes or
                    		// DateUtil.fromString cannot parse the built text; both report failure
                    		// with a zero time.
                    		if(_ConfigCallback != null){
           						_ConfigCallback.onGetDateTime(false,0, false, 0, 0);
           					}
                    	}
                    }

                    @Override
                    public void onReadFailure(BleException exception) {
                    	if(_ConfigCallback != null){
       						_ConfigCallback.onGetDateTime(false,0, false, 0, 0);
       					}
                    }
                });
	}
	@Override
	public void SetBroadcastSetting(long broadcastInterval, int transmitPower, int transmitRate){

		
		if (_BleDevice == null)
        {
            return;
        }
		Log.i(TAG, "SetBroadcastSetting");

		// The interval is cast to int and packed into two bytes by GetDevice2Bytes;
		// GetBroadcastSetting reads the same characteristic back through GetDeivceUint16.
		byte[] bytes =TypeConvertUtil.GetDevice2Bytes((int)broadcastInterval);
		
		 BleManager.getInstance().write(
	        		_BleDevice,
	                Device_SERVICE,
	                "27763B12-999C-4D6A-9FC4-C7272BE10900",
	 				bytes,
	 				DefaultDelay,
	                new BleWriteCallback() {

	                    @Override
	                    public void onWriteSuccess(int current, int total, byte[] justWrite) {
	                    	// Maps the power in dBm to a device code: 4→0, 0→1, -4→2, -8→3, -12→4,
	                    	// -16→5, -30→7. Any other value, such as -20 or 3, falls into the last
	                    	// branch and is sent as code 1, the same as 0 dBm.
	                    	byte[] bytes;
	                    	//TxPower
	                    			if (transmitPower == 4)
	                    	            bytes = new byte[]{0};
	                    	            else if (transmitPower == 0)
	                    	            bytes = new byte[]{1};
	                    	            else if (transmitPower == -4)
	                    	            bytes = new byte[]{2};
	                    	            else if (transmitPower == -8)
	                    	            bytes = new byte[]{3};
	                    	            else if (transmitPower == -12)
	                    	            bytes = new byte[]{4};
	                    	            else if (transmitPower == -16)
	                    	            bytes = new byte[]{5};
	                    	            else if (transmitPower == -30)
	                    	            bytes = new byte[]{7};
	                    	            else
	                    	            bytes = new byte[]{1};
	                    	            // The power is written only after the interval write
	                    	            // succeeded, so onSetBroadcastSetting(true) means both
	                    	            // characteristics were written in that order.
	                    	            BleManager.getInstance().write(
	            	                		_BleDevice,
	            	                        Device_SERVICE,
	            	                        "27763B14-999C-4D6A-9FC4-C7272BE10900",
	            	                        bytes,
	            	         				DefaultDelay,
	            	                        new BleWriteCallback() {

	            	                            @Override
	            	                            public void onWriteSuccess(int current, int total, byte[] justWrite) {
	            	                            	if(_ConfigCallback != null){
	                	    							_ConfigCallback.onSetBroadcastSetting(true);
	                	    						}
	            	                            }

	            	                            @Override
	            	                            public void onWriteFailure(BleException exception) {
	            	                            	if(_ConfigCallback != null){
	                	    							_ConfigCallback.onSetBroadcastSetting(false);
	                	    						}
	            	                            }
	            	                        });
	                    }

	                    @Override
	                    public void onWriteFailure(BleException exception) {
	                    	// When the interval write fails, the power characteristic is not
	                    	// written at all and only this single failure is reported.
	                    	if(_ConfigCallback != null){
	    							_ConfigCallback.onSetBroadcastSetting(false);
	    						}
	                    }
	                });
			
	}
	
	@Override
	public void GetBroadcastSetting(){

		if (_BleDevice == null)
        {
            return;
        }
		Log.i(TAG, "GetBroadcastSetting");

		BleManager.getInstance().read(
        		_BleDevice,
                Device_SERVICE,
                "27763B12-999C-4D6A-9FC4-C7272BE10900",
 				DefaultDelay,
                new BleReadCallback() {

                    @Override
                    public void onReadSuccess(byte[] data) {
                    	try{
                    	// Stored in the field because the value is needed inside the second,
                    	// nested read callback where the result is reported.
                    	BroadcastInterval =TypeConvertUtil.GetDeivceUint16(data);
                    	BleManager.getInstance().read(
                     		_BleDevice,
                             Device_SERVICE,
                             "27763B14-999C-4D6A-9FC4-C7272BE10900",
              				DefaultDelay,
                             new BleReadCallback() {

                                 @Override
                                 public void onReadSuccess(byte[] data2) {
                                	 try{
                                	 // Inverse of the table in SetBroadcastSetting: codes 0 to 5
                                	 // and 7 give 4, 0, -4, -8, -12, -16 and -30 dBm. Code 6 or
                                	 // any unknown code is reported as 0 dBm, which cannot be told
                                	 // apart from a real code 1.
                                	 if(data2[0]==(byte)0)
                                		 TransmitPower=4;
                                	 	else if(data2[0]==(byte)1)
                                	 		TransmitPower=0;
		         					 else if(data2[0]==(byte)2)
		         						TransmitPower=-4;
		         					else if(data2[0]==(byte)3)
		         						TransmitPower=-8;
		         					else if(data2[0]==(byte)4)
		         						TransmitPower=-12;
		         					else if(data2[0]==(byte)5)
		         						TransmitPower=-16;
		         					else if(data2[0]==(byte)7)
		         						TransmitPower=-30;
                                	 	else
                                	 		TransmitPower=0;
                                	 
             					if(_ConfigCallback != null){
          							// The transmit rate is always reported as 0; only interval and
          							// power come from the device.
          							_ConfigCallback.onGetBroadcastSetting(true,BroadcastInterval, TransmitPower, 0);
          						}
                                	 }catch(Exception e){
                                		 // A null or empty second array makes data2[0] throw,
                                		 // which lands here and reports all values as 0.
                                		 if(_ConfigCallback != null){
             							_ConfigCallback.onGetBroadcastSetting(false,0, 0, 0);
             						}
                                	 }
                              }

                                 @Override
                                 public void onReadFailure(BleException exception) {
                                	 if(_ConfigCallback != null){
               							_ConfigCallback.onGetBroadcastSetting(false,0, 0, 0);
               						}
                                 }
                             });
                    	}catch(Exception e){
                    		// Catches exceptions from decoding the interval or from starting the
                    		// second read, so a short first array stops the chain before the power
                    		// is read.
                    		if(_ConfigCallback != null){
      							_ConfigCallback.onGetBroadcastSetting(false,0, 0, 0);
      						}	
                    	}
                    }

                    @Override
                    public void onReadFailure(BleException exception) {
                    	if(_ConfigCallback != null){
  							_ConfigCallback.onGetBroadcastSetting(false,0, 0, 0);
  						}
                    }
                });
		 
	}
	/**
	 * interval is cast to int and packed into two bytes. The payload is that pair sent
	 * twice, four bytes in all.
	 */
	@Override
	public void SetLogSetting(long interval, long delayTime, boolean repeatStart, boolean fullCoverage, int temperatureUnit,
			boolean stopButton, int startMode, long startTime,int logCycle, long buzzerTime){

	 
		if (_BleDevice == null)
        {
            return;
        }
		Log.i(TAG, "SetLogSetting");

		// The cast keeps only the low 32 bits of interval, and GetDevice2Bytes then packs that int
		// into the two bytes repeated below.
		int v=(int)interval;
		// The interval is written twice
		byte[] bytes =BytesUtil.MergeTowBytes( TypeConvertUtil.GetDevice2Bytes(v), TypeConvertUtil.GetDevice2Bytes(v));

		
		// Written to the same characteristic that GetLogSetting reads, which decodes only the
		// first of the two copies.
		BleManager.getInstance().write(
        		_BleDevice,
                Device_SERVICE,
                "27763B16-999C-4D6A-9FC4-C7272BE10900",
 				bytes,
 				DefaultDelay,
                new BleWriteCallback() {

                    @Override
                    public void onWriteSuccess(int current, int total, byte[] justWrite) {
                    	if(_ConfigCallback != null){
							_ConfigCallback.onSetLogSetting(true);
						}
                    }

                    @Override
                    public void onWriteFailure(BleException exception) {
                    	if(_ConfigCallback != null){
							_ConfigCallback.onSetLogSetting(false);
						}
                    }
                });
	}
	@Override
	public void GetLogSetting(){

		
		if (_BleDevice == null)
        {
            return;
        }
		Log.i(TAG, "GetLogSetting");

		 BleManager.getInstance().read(
	        		_BleDevice,
	                Device_SERVICE,
	                "27763B16-999C-4D6A-9FC4-C7272BE10900",
	 				DefaultDelay,
	                new BleReadCallback() {

	                    @Override
	                    public void onReadSuccess(byte[] data) {						
                            // Takes the first two bytes as hex text and parses it in base 16, so
                            // the first byte is the high one: bytes 0x01 and 0x2C read as "012c"
                            // give an interval of 300.
                            long logInterval = Integer.parseInt(HexUtil.formatHexString(BytesUtil.CloneRange(data, 0, 2)), 16);
                             
	   					if(_ConfigCallback != null){
							// Only the interval comes from the device; every other log setting is
							// reported as 0 or false.
							_ConfigCallback.onGetLogSetting(true, logInterval, 0, false, false, 0, false, 0, 0, 0, 0);
						}
 					
	                    }

	                    @Override
	                    public void onReadFailure(BleException exception) {
	                    	if(_ConfigCallback != null){
								_ConfigCallback.onGetLogSetting(false,0,0, false, false, 0, false, 0, 0, 0, 0);
							}
	                    }
	                });
	}
	 
	/**
	 * Blocks 0 and 1 are always sent as 20 zero bytes, and only description fills blocks
	 * 2-4. With a null message, nothing is written and onSetPDFSetting(false) is reported.
	 */
	@Override
	public void SetPDFSetting(String language, boolean showData, String description){
 
		if (_BleDevice == null)
        {
            return;
        }
		Log.i(TAG, "SetPDFSetting");

         
		// Rebuilt on every call so that blocks left from an earlier GetPDFSetting are never
		// written back; blocks the description does not reach stay all zero.
		OtherBytes=new ArrayList<byte[]>();
		OtherBytes.add(new byte[20]);
		OtherBytes.add(new byte[20]);
		OtherBytes.add(new byte[20]);
		OtherBytes.add(new byte[20]);
		OtherBytes.add(new byte[16]);

		
		if (description != null)
		{ 
				try{
			byte[] message = description.getBytes("UTF-8"); 
			// 56 is the room in blocks 2 to 4 (20 + 20 + 16). The count is in UTF-8 bytes, so a
			// character outside ASCII uses two to four of them, and a longer text is rejected here
			// before any write.
			if (message == null || message.length > 56)
            {
				if(_ConfigCallback != null){
  					_ConfigCallback.onSetPDFSetting(false);
  				}
                return;
            }

            // The message is split over blocks 2-4 (20, 20 and 16 bytes)
            if (message.length > 0)
            {
            	// For a 45-byte message, block 2 gets bytes 0-19, block 3 gets bytes 20-39 and
            	// block 4 gets bytes 40-44 padded to 16. An empty message skips all three branches
            	// and writes five zero blocks.
            	OtherBytes.set(2,BytesUtil.PadRight(BytesUtil.CloneRange(message, 0, message.length >= 20 ? 20 : message.length),20));		
            }
            if (message.length > 20)
            {
            	OtherBytes.set(3,BytesUtil.PadRight(BytesUtil.CloneRange(message, 20, message.length >= 40 ? 20 : (message.length - 20)),20));            	
            }
            if (message.length > 40)
            {
            	OtherBytes.set(4,BytesUtil.PadRight(BytesUtil.CloneRange(message, 40, message.length >= 56 ? 16 : (message.length - 40)),16)); 
            }
       
           
            // The five blocks go to five consecutive characteristics, one write each, and each
            // write starts only from the previous write's success callback, so they always arrive
            // in block order.
            BleManager.getInstance().write(
	        		_BleDevice,
	                Device_SERVICE,
	                "27763B27-999C-4D6A-9FC4-C7272BE10900",
	 				OtherBytes.get(0),
	 				DefaultDelay,
	                new BleWriteCallback() {

	                    @Override
	                    public void onWriteSuccess(int current, int total, byte[] justWrite) {
	                    	
	                            // Block 1 is read from OtherBytes at this moment, not when
	                            // SetPDFSetting started, which is why nothing else may replace
	                            // that list while the chain runs.
	                            BleManager.getInstance().write(
	              	        		_BleDevice,
	              	                Device_SERVICE,
	              	                "27763B28-999C-4D6A-9FC4-C7272BE10900",
	              	 				OtherBytes.get(1),
	              	 				DefaultDelay,
	              	                new BleWriteCallback() {

	              	                    @Override
	              	                    public void onWriteSuccess(int current, int total, byte[] justWrite) {
	              	                    	
	              	                    	 // Third write: the first 20 bytes of the description.
	              	                    	 BleManager.getInstance().write(
	              	                  	        		_BleDevice,
	              	                  	                Device_SERVICE,
	              	                  	                "27763B29-999C-4D6A-9FC4-C7272BE10900",
	              	                  	 				OtherBytes.get(2),
	              	                  	 				DefaultDelay,
	              	                  	                new BleWriteCallback() {

	              	                  	                    @Override
	              	                  	                    public void onWriteSuccess(int current, int total, byte[] justWrite) {

	                  	                    	                  // Fourth write: description bytes 20 to 39, or zeros
	                  	                    	                  // when the text is 20 bytes or shorter.
	                  	                    	                  BleManager.getInstance().write(
	                      	                  	        		_BleDevice,
	                      	                  	                Device_SERVICE,
	                      	                  	                "27763B2A-999C-4D6A-9FC4-C7272BE10900",
	                      	                  	 				OtherBytes.get(3),
	                      	                  	 				DefaultDelay,
	                      	                  	                new BleWriteCallback() {

	                      	                  	                    @Override
	                      	                  	                    public void onWriteSuccess(int current, int total, byte[] justWrite) { 	 
	                      	                  	                                 	 
	                      	                  	                    	 // Last write: the 16-byte block with description
	                      	                  	                    	 // bytes 40 to 55.
	                      	                  	                    	 BleManager.getInstance().write(
	                          	                  	        		_BleDevice,
	                          	                  	                Device_SERVICE,
	                          	                  	                "27763B2B-999C-4D6A-9FC4-C7272BE10900",
	                          	                  	 				OtherBytes.get(4),
	                          	                  	 				DefaultDelay,
	                          	                  	                new BleWriteCallback() {

	                          	                  	                    @Override
	                          	                  	                    public void onWriteSuccess(int current, int total, byte[] justWrite) {
	                          	                  	                    	// Reached only after all five writes succeeded; a
	                          	                  	                    	// failure at any step reports false once and stops
	                          	                  	                    	// the chain, leaving the earlier blocks already
	                          	                  	                    	// written.
	                          	                  	                    	if(_ConfigCallback != null){
	                          	      									_ConfigCallback.onSetPDFSetting(true);
	                          	      								}
	                                                             	                          	                  	                    }

	                          	                  	                    @Override
	                          	                  	                    public void onWriteFailure(BleException exception) {
	                          	                  	                    	if(_ConfigCallback != null){
	                          		          									_ConfigCallback.onSetPDFSetting(false);
	                          		          								}
	                          	                  	                    }
	                          	                  	                });
	                      	                  	                    }

	                      	                  	                    @Override
	                      	                  	                    public void onWriteFailure(BleException exception) {
	                      	                  	                    	if(_ConfigCallback != null){
                          		          									_ConfigCallback.onSetPDFSetting(false);
                          		          								}
	                      	                  	                    }
	                      	                  	                });
	              	                  	                    }

	              	                  	                    @Override
	              	                  	                    public void onWriteFailure(BleException exception) {
	              	                  	                    	if(_ConfigCallback != null){
               		          									_ConfigCallback.onSetPDFSetting(false);
               		          								}
	              	                  	                    }
	              	                  	                });
	                            }

	              	                    @Override
	              	                    public void onWriteFailure(BleException exception) {
	              	                    	if(_ConfigCallback != null){
		 		          									_ConfigCallback.onSetPDFSetting(false);
		 		          								}
	              	                    }
	              	                });
	                    }

	                    @Override
	                    public void onWriteFailure(BleException exception) {
	                    	if(_ConfigCallback != null){
	 		          									_ConfigCallback.onSetPDFSetting(false);
	 		          								}
	                    }
	                });
		}catch (Exception e){
			// Catches exceptions from encoding, slicing or padding the message or from starting
			// the first write; nothing is sent in those cases.
			if(_ConfigCallback != null){
				_ConfigCallback.onSetPDFSetting(false);
			}
		}
		}
		else
		{
			// Reported directly on the calling thread, unlike the posted rejections used elsewhere
			// in this class.
			if(_ConfigCallback != null){
				_ConfigCallback.onSetPDFSetting(false);
			}
		}
	}
	@Override
	public void GetPDFSetting(){

		
		if (_BleDevice == null)
        {
            return;
        }
		Log.i(TAG, "GetPDFSetting");

		// Starts from five zero blocks, so a block whose read returns too few bytes is treated as
		// empty rather than keeping older data.
		OtherBytes=new ArrayList<byte[]>();
		OtherBytes.add(new byte[20]);
		OtherBytes.add(new byte[20]);
		OtherBytes.add(new byte[20]);
		OtherBytes.add(new byte[20]);
		OtherBytes.add(new byte[16]);
		Description =null;
		BleManager.getInstance().read(
               		_BleDevice,
                       Device_SERVICE,
                       "27763B27-999C-4D6A-9FC4-C7272BE10900",
        				DefaultDelay,
                       new BleReadCallback() {

                           @Override
                           public void onReadSuccess(byte[] data0) {
                        	   Log.i(TAG, "GetPDFSetting => OtherBytes0:"+(data0 != null ? HexUtil.formatHexString(data0) : ""));
                        		// Only the first 20 bytes are kept; null or shorter data leaves
                        		// the zero block in place and the chain still continues to the
                        		// next read.
                        		if(data0 != null && data0.length>=20){
                        			OtherBytes.set(0,BytesUtil.CloneRange(data0, 0, 20) );
         						}
                        		
           					BleManager.getInstance().read(
                		       		_BleDevice,
                                    Device_SERVICE,
                                    "27763B28-999C-4D6A-9FC4-C7272BE10900",
                     				DefaultDelay,
                                    new BleReadCallback() {

                                        @Override
                                        public void onReadSuccess(byte[] data1) {
                                     	   Log.i(TAG, "GetPDFSetting => OtherBytes1:"+(data1 != null ? HexUtil.formatHexString(data1) : ""));
                                     	   if(data1 != null && data1.length>=20){
                                 			OtherBytes.set(1, BytesUtil.CloneRange(data1, 0, 20) );
                  						}
                                     	
                              			BleManager.getInstance().read(
                		                		_BleDevice,
                		                         Device_SERVICE,
                		                         "27763B29-999C-4D6A-9FC4-C7272BE10900",
                		          				DefaultDelay,
                		                         new BleReadCallback() {

                		                             @Override
                		                             public void onReadSuccess(byte[] data2) {
                		                            	 Log.i(TAG, "GetPDFSetting => OtherBytes2:"+(data2 != null ? HexUtil.formatHexString(data2) : ""));
                		                            	 if(data2 != null && data2.length>=20){
                		                          			OtherBytes.set(2, BytesUtil.CloneRange(data2, 0, 20) );
                		           						}
                		                            	 
                		                      			BleManager.getInstance().read(
                		                     		        		_BleDevice,
                		                     		                 Device_SERVICE,
                		                     		                 "27763B2A-999C-4D6A-9FC4-C7272BE10900",
                		                     		  				DefaultDelay,
                		                    		                 new BleReadCallback() {

                		                     		                     @Override
                		                     		                     public void onReadSuccess(byte[] data3) {
                		                     		                    	 Log.i(TAG, "GetPDFSetting => OtherBytes3:"+(data3 != null ? HexUtil.formatHexString(data3) : ""));
                		                     		                    	 if(data3 != null && data3.length>=20){
                		                     		                  			OtherBytes.set(3, BytesUtil.CloneRange(data3, 0, 20) );
                		                     		   						}
                		                     		                    	 
         		                      			BleManager.getInstance().read(
    		                     		        		_BleDevice,
    		                     		                 Device_SERVICE,
    		                     		                 "27763B2B-999C-4D6A-9FC4-C7272BE10900",
    		                     		  				DefaultDelay,
   		                    		                 new BleReadCallback() {

    		                     		                     @Override
    		                     		                     public void onReadSuccess(byte[] data4) {
    		                     		                    	 Log.i(TAG, "GetPDFSetting => OtherBytes4:"+(data4 != null ? HexUtil.formatHexString(data4) : ""));
    		                     		                    	 // The last block is 16 bytes long, so it needs only
    		                     		                    	 // 16 bytes of data, unlike the 20 required by blocks
    		                     		                    	 // 0 to 3.
    		                     		                    	 if(data4 != null && data4.length>=16){
    		                     		                  			OtherBytes.set(4, BytesUtil.CloneRange(data4, 0, 16) );
    		                     		   						}
    		                     		                       
    		                     		                    	 try{
    	                    BytesUtil.TrimEnd( BytesUtil.MergeTowBytes(
    		                    			 OtherBytes.get(0), OtherBytes.get(1)));
    	                    // Blocks 2-4 hold the description text
    	                    byte[] bytess =BytesUtil.Merge(OtherBytes.get(2), OtherBytes.get(3),OtherBytes.get(4) );
    	                
		 				// String.trim removes every leading and trailing character up to U+0020,
		 				// NUL included, so a block holding "Lot 7" followed by 51 zero bytes
		 				// decodes to "Lot 7".
		 				if (bytess != null){	 					 
		 					Description  =new String(bytess,"UTF-8").trim(); 
		 				}
    	 
    	                if(_ConfigCallback != null){
        					// Only the description comes from the device; the language is reported
        					// as null and showData as false.
        					_ConfigCallback.onGetPDFSetting(true, null, false, Description);
        				}
    		                    		                    	 }catch(Exception e){
    		                                           	 // Catches exceptions from merging the blocks or
    		                                           	 // decoding the text; the description is then
    		                                           	 // reported as null.
    		                                           	 if(_ConfigCallback != null){				
    		                                        		 _ConfigCallback.onGetPDFSetting(false,null, false, null);
    		                                           	 }
    		                                            }	

    		                     		                     }

    		                     		                     @Override
    		                     		                     public void onReadFailure(BleException exception) {
    		                     		                    	 if(_ConfigCallback != null){	
    		             		                                       		 _ConfigCallback.onGetPDFSetting(false,null, false, null);
    		             		                                           		 }
    		                     		                     }
    		                         		                    }); 
                		                     		                     }

                		                     		                     @Override
                		                     		                     public void onReadFailure(BleException exception) {
                		                     		                    	 if(_ConfigCallback != null){	
                	               		                                       		 _ConfigCallback.onGetPDFSetting(false,null, false, null);
                	               		                                           		 }
                		                     		                     }
                		                         		                    });
                		                             }

                		                             @Override
                		                             public void onReadFailure(BleException exception) {
                		                            	 if(_ConfigCallback != null){	
                               		                                       		 _ConfigCallback.onGetPDFSetting(false,null, false, null);
                               		                                           		 }
                		                             }
                		                         });
                                        }

                                        @Override
                                        public void onReadFailure(BleException exception) {
                                        	 if(_ConfigCallback != null){	
             		                                       		 _ConfigCallback.onGetPDFSetting(false,null, false, null);
             		                                           		 }
                                        }
                                    });
                           }

                           @Override
                           public void onReadFailure(BleException exception) {
                        	   if(_ConfigCallback != null){
           		                                       		 _ConfigCallback.onGetPDFSetting(false,null, false, null);
           		                                           		 }
                           }
                       });
   		
	}
	/**
	 * Only the first tempAlarmList entry is used. It must have both limits enabled, an L of at least -40
	 * and an H of at most 125. Otherwise onSetAlarm(false) is called directly and nothing is
	 * written.
	 */
	@Override
	public void SetAlarm(List<AlarmSetting> tempAlarmList, List<AlarmSetting> rhAlarmList, List<AlarmSetting> tempAlarmList1){
 
		if (_BleDevice == null)
        {
            return;
        }
		Log.i(TAG, "SetAlarm");
		
		// The checks run left to right, so the size test keeps get(0) from being called on an
		// empty list. Limits of -40 and 125 are accepted; -41 or 126 fail.
		if(tempAlarmList==null||tempAlarmList.size()==0||(!tempAlarmList.get(0).L_Enable || !tempAlarmList.get(0).H_Enable) || tempAlarmList.get(0).L<-40 ||  tempAlarmList.get(0).H >125){			 
			if(_ConfigCallback != null){	
      		 _ConfigCallback.onSetAlarm(false);
          		 }
			return;
		}
		
		// The range check keeps both limits within -40..125, which fits a signed byte, so the cast
		// does not wrap: -40 is sent as 0xD8 and 125 as 0x7D.
		byte[] temps = {(byte)tempAlarmList.get(0).L, (byte)tempAlarmList.get(0).H}; 
		
		 // Writes L then H to the characteristic GetAlarm reads back, so the order of the two
		 // bytes must match there.
		 BleManager.getInstance().write(
	        		_BleDevice,
	                Device_SERVICE,
	                "27763B19-999C-4D6A-9FC4-C7272BE10900",
	 				temps,
	 				DefaultDelay,
	                new BleWriteCallback() {

	                    @Override
	                    public void onWriteSuccess(int current, int total, byte[] justWrite) {
	                    	if(_ConfigCallback != null){	
	              		                   		 _ConfigCallback.onSetAlarm(true);
	              		                       		 }
	                    }

	                    @Override
	                    public void onWriteFailure(BleException exception) {
	                    	if(_ConfigCallback != null){	
	              		                   		 _ConfigCallback.onSetAlarm(false);
	              		                       		 } 
	                    }
	                });
		
		
	}
			 
	@Override
	public void GetAlarm(){

		
		if (_BleDevice == null)
        {
            return;
        }
		Log.i(TAG, "GetAlarm");

		// Cleared so the list reported on success holds only this read's entry, and a failure
		// before parsing reports null.
		TempAlarmList = null;
		
		 BleManager.getInstance().read(
	        		_BleDevice,
	                Device_SERVICE,
	                "27763B19-999C-4D6A-9FC4-C7272BE10900",
	 				DefaultDelay,
	                new BleReadCallback() {

	                    @Override
	                    public void onReadSuccess(byte[] data) {
	                    try{
	                       	// Java bytes are signed, so 0xD8 reads back as -40, the reverse of the
	                       	// cast in SetAlarm; values above 127 cannot be sent by SetAlarm.
	                       	double L=data[0];
	                    	double H=data[1];
	                    	
	                    	AlarmSetting temp=null;
	                    	if(TempAlarmList==null){
	                    		TempAlarmList=new ArrayList<AlarmSetting>();
	                    	}
	                    	
	                    	// The entry is built with true before L and before H and zeros for the
	                    	// remaining arguments, so the list reported on success has this one
	                    	// entry.
	                    	temp=new AlarmSetting(true,L,true,H,0, 0,0, 0);
	                    	TempAlarmList.add(temp);
		                     
                                          	 if(_ConfigCallback != null){		
                                        		 _ConfigCallback.onGetAlarm(true,TempAlarmList, null, null);
                                           	 }
                                            }catch(Exception e){
                                           	 if(_ConfigCallback != null){				
                                        		 // An array shorter than two bytes throws before the
                                        		 // list is created, so failure is reported with a
                                        		 // null list.
                                        		 _ConfigCallback.onGetAlarm(false,TempAlarmList, null, null);
                                           	 }
                                            }	 
	                    }

	                    @Override
	                    public void onReadFailure(BleException exception) {
	                    	 if(_ConfigCallback != null){			
                      		 // TempAlarmList was reset to null when the read started, so this
                      		 // failure reports null.
                      		 _ConfigCallback.onGetAlarm(false,TempAlarmList, null, null);
                         	 }
	                    }
	                });
		
		
	}
	@Override
	public void Notify(){
 
	}
	@Override
	public void SetDeviceID(String uuid){
 
	}
	@Override
	public void StartDfu(){
 
	}
	
	@Override
	public void SetSaveChanged(Boolean isImmediatelyStart){
				// Reports success on the main thread without contacting the device and without
				// checking _BleDevice, so it fires even before Initialize.
				_MainHandler.post(new Runnable(){

				@Override
				public void run() {
					if(_ConfigCallback != null){
						_ConfigCallback.onSetSaveChanged(true);
					}
				 
				}
 			});
	}
}
