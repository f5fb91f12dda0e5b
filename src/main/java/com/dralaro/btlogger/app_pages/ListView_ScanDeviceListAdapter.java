/*
 * Keeps the list of broadcasting devices found while scanning and binds each one to a row. A row
 * shows signal strength, name, recording state, readings, lock, battery, USB and alarm icons, and
 * a model and version label. Devices arrive one at a time through AddOrUpdate, which filters them
 * by the public Key and merges repeats by MAC address; Sort and Clear reorder or empty the same
 * list. None of these call notifyDataSetChanged, so the owner must refresh the view. Tapping a row
 * asks for confirmation and then hands the device to the callback through OnSelect.
 */
package com.dralaro.btlogger.app_pages;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obvania.devices.DeviceRecordType;
import com.obvania.devices.DeviceType;
import com.obvania.utils.StringUtil;
import com.dralaro.btlogger.R;
import com.dralaro.btlogger.app_code.AppBase;
import com.dralaro.btlogger.app_code.LogUtil;
import com.dralaro.btlogger.app_code.Model.BroadcastDevice;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class ListView_ScanDeviceListAdapter extends BaseAdapter {

    private Activity _Activity;
    private LayoutInflater _Inflater = null;
    private ScanDeviceActivity.ListViewCallBack _ListViewCallBack;
    private List<BroadcastDevice> DeviceList;
    /**
     * Filter text used by AddOrUpdate. A null or empty Key keeps every device, text containing
     * "Filter:" is read as an RSSI threshold, and any other text is matched as a substring of the
     * name, MAC or ID. It only affects devices added afterwards; entries already in the list are
     * not filtered again.
     */
    public String Key="";
    // 構造函數
    public ListView_ScanDeviceListAdapter(Activity activity,ScanDeviceActivity.ListViewCallBack listViewCallBack)
    {
        _Activity=activity;
        _Inflater = activity.getLayoutInflater();
        DeviceList=new ArrayList<BroadcastDevice>();
        _ListViewCallBack=listViewCallBack;
    }

    /**
     * Adds a new device or, when one with the same MAC is already listed, merges the new broadcast
     * into that entry with BroadcastUpdate, so its row keeps its position. Null devices, devices
     * of type Unknown and anything failing the Key filter are dropped. Any exception is swallowed,
     * so a failing device is simply not added.
     */
    public void AddOrUpdate(BroadcastDevice broadcastDevice)
    {
        try {
            if(broadcastDevice==null)
                return;

            if (broadcastDevice.getDeviceType() == DeviceType.Unknown)
                return;
            if (Key != null && !Key.isEmpty()) {
                if(Key.indexOf("Filter:")>=0){
                    // Everything after the first seven characters (the length of "Filter:") is
                    // split on commas, and only the first item is used. Its first space-separated
                    // word is the minimum RSSI: "Filter:-80 dBm" gives -80, so a device at -85 is
                    // dropped and one at -75 is kept. If that word is not a number, the exception
                    // is ignored and the device passes.
                    String filterGroups= Key.substring("Filter:".length());
                    String[] filterItems=filterGroups.split(",");
                    if(filterItems!=null && filterItems.length>0) {
                        try {
                            String[] min_RSSIs = filterItems[0].split(" ");
                            int min_RSSI = Integer.parseInt(min_RSSIs[0]);
                            if (broadcastDevice.getRssi() < min_RSSI) {
                                return;
                            }
                        }catch (Exception ex){

                        }
                    }

                }
                else{
                    // Without a Filter: prefix, the device is kept when Key appears in its name,
                    // MAC or ID, and a null name just fails the name test. Matching uses contains,
                    // so it is case-sensitive.
                    if ((broadcastDevice.getName()==null || !broadcastDevice.getName().contains(Key))&&!broadcastDevice.getMac().contains(Key)&&!broadcastDevice.getID().contains(Key)) {
                        return;
                    }
                }
            }
            // Linear search by MAC. The first match absorbs the update and the method returns, so
            // as long as entries are only added here, each MAC appears at most once.
            for (int i = 0; i < DeviceList.size(); i++) {
                BroadcastDevice bd = DeviceList.get(i);
                if (bd.getMac().equals(broadcastDevice.getMac())) {
                    bd.BroadcastUpdate(broadcastDevice);
                    return;
                }
            }
            DeviceList.add(broadcastDevice);
        }catch (Exception ex){}
    }
    public int getCount() { return DeviceList.size(); }

    public Object getItem(int position)
    {
        return DeviceList.get(position);
    }

    /**
     * Ids are positions, so they change after Sort or Clear.
     */
    public long getItemId(int position)
    {
        return  position;
    }
    /**
     * Orders by device ID with plain String.compareTo, which is lexicographic and case-sensitive,
     * so "10" sorts before "9".
     */
    public void Sort()
    {
        Collections.sort(DeviceList, new Comparator<BroadcastDevice>() {
            @Override
            public int compare(BroadcastDevice  a, BroadcastDevice b) {
                String strA = new String(a.getID());
                String strB = new String(b.getID());
                return strA.compareTo(strB);
            }
        });
    }

    public void Clear() {
        DeviceList.clear();
    }

    public View getView(final int position, View convertView, ViewGroup parent)
    {
        try {
            ViewHolder holder;
            final BroadcastDevice broadcastDevice=DeviceList.get(position);

            // New rows get a holder stored as their tag, and recycled rows reuse it, so the many
            // view lookups run only once per inflated row.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = _Inflater.inflate(R.layout.activity_scan_device_list,
                        null);
                holder.imageRSSI = (ImageView) convertView.findViewById(R.id.imageRSSI);
                holder.txtRSSI =(TextView) convertView.findViewById(R.id.txtId);
                holder.txtName = (TextView) convertView.findViewById(R.id.txtName);
                holder.txtRecordStatus = (TextView) convertView.findViewById(R.id.txtRecordStatus);
                holder.txtTemperature = (TextView) convertView.findViewById(R.id.txtTemperature);
                holder.txtHumidity = (TextView) convertView.findViewById(R.id.txtHumidity);
                holder.txtDeviceID = (TextView) convertView.findViewById(R.id.txtDeviceID);
                // The MAC text is shown in the view whose id is txtDateTime.
                holder.txtMacAddress = (TextView) convertView.findViewById(R.id.txtDateTime);
                holder.imageLock = (ImageView) convertView.findViewById(R.id.imageLock);
                holder.imageBattery = (ImageView) convertView.findViewById(R.id.imageBattery);
                holder.imageUSB = (ImageView) convertView.findViewById(R.id.imageUSB);
                holder.imageFill = (ImageView) convertView.findViewById(R.id.imageFill);
                holder.imageTempAlarm = (ImageView) convertView.findViewById(R.id.imageTempAlarm);
                holder.imageTemp1Alarm = (ImageView) convertView.findViewById(R.id.imageTemp1Alarm);
                holder.imageRhAlarm = (ImageView) convertView.findViewById(R.id.imageRhAlarm);
                holder.txtMode = (TextView) convertView.findViewById(R.id.txtMode);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Each field is reset to a default before it is set, because recycled rows keep
            // whatever the previous device showed. An RSSI of -1000 or lower counts as no reading:
            // the text stays "--dBm" and the icon stays signal_0.
            holder.imageRSSI.setImageResource(R.mipmap.signal_0);
            holder.txtRSSI.setText("--dBm");
            if(broadcastDevice.getRssi()>-1000){
                holder.txtRSSI.setText( broadcastDevice.getRssi()+"dBm");
                // Thresholds are tested from strongest down and the first match wins. For example,
                // -75 fails > -70 but passes > -80 and gets signal_3, while -100 fails every test
                // and gets signal_0.
                if(broadcastDevice.getRssi()>-70){
                    holder.imageRSSI.setImageResource(R.mipmap.signal_4);}
                else if(broadcastDevice.getRssi()>-80){
                    holder.imageRSSI.setImageResource(R.mipmap.signal_3);
                }
                else if(broadcastDevice.getRssi()>-90){
                    holder.imageRSSI.setImageResource(R.mipmap.signal_2);
                }
                else if(broadcastDevice.getRssi()>-100){
                    holder.imageRSSI.setImageResource(R.mipmap.signal_1);
                }
                else{
                    holder.imageRSSI.setImageResource(R.mipmap.signal_0);
                }
            }
            if(StringUtil.IsNullOrEmpty(broadcastDevice.getName()))
                holder.txtName.setText(R.string.l_325);
            else
                holder.txtName.setText(broadcastDevice.getName());
            holder.txtRecordStatus.setText("");
            holder.txtRecordStatus.setTextColor(convertView.getResources().getColor(R.color.content_font_color_2));
            // Seconds since the device was last heard, from wall-clock milliseconds. Above 60
            // seconds the row shows the grey l_103 text and the record status is ignored;
            // otherwise green l_104 is the default, replaced when the record status is one of the
            // states listed below. A device last active 90 seconds ago gives 90 and is shown grey.
            long duration= (new Date().getTime()-broadcastDevice.getLastActiveTime())/1000;
            if(duration>60) {
                holder.txtRecordStatus.setText(R.string.l_103);
                holder.txtRecordStatus.setTextColor(Color.GRAY);
            }
            else {
                holder.txtRecordStatus.setText(R.string.l_104);
                holder.txtRecordStatus.setTextColor(Color.GREEN);

                if(broadcastDevice.getRecordStatus()== DeviceRecordType.Initialize)
                {
                    holder.txtRecordStatus.setText(R.string.l_071);
                    holder.txtRecordStatus.setTextColor(Color.BLACK);
                }
                else if(broadcastDevice.getRecordStatus()== DeviceRecordType.Delay)
                {
                    holder.txtRecordStatus.setText(R.string.l_072);
                    holder.txtRecordStatus.setTextColor(Color.BLACK);
                }
                else if(broadcastDevice.getRecordStatus()== DeviceRecordType.Recording)
                {
                    holder.txtRecordStatus.setText(R.string.l_073);
                    holder.txtRecordStatus.setTextColor(Color.GREEN);
                }
                else if(broadcastDevice.getRecordStatus()== DeviceRecordType.Stop || broadcastDevice.getRecordStatus()== DeviceRecordType.Stop_USB || broadcastDevice.getRecordStatus()== DeviceRecordType.Stop_StorageFull || broadcastDevice.getRecordStatus()== DeviceRecordType.Stop_App)
                {
                    // All four stop variants share one label and colour.
                    holder.txtRecordStatus.setText(R.string.l_074);
                    holder.txtRecordStatus.setTextColor(Color.BLUE);
                }

            }
            // External-sensor devices show both temperature values in one string, and other
            // devices show only the first.
            if(broadcastDevice.IsExternalSensor()) {
                holder.txtTemperature.setText(AppBase.GetShowStringTemperature(broadcastDevice.getTemperature(), broadcastDevice.getTemperature1(),broadcastDevice.getTemperatureUnitTypeID()));
            }
            else
            {
                holder.txtTemperature.setText(AppBase.GetShowStringTemperature(broadcastDevice.getTemperature(),broadcastDevice.getTemperatureUnitTypeID()));
            }

            holder.txtHumidity.setText(AppBase.GetShowStringHumidity(broadcastDevice.getHumidity(),broadcastDevice.getDeviceType()));
            holder.txtDeviceID.setText(broadcastDevice.getID());
            holder.txtMacAddress.setText(broadcastDevice.getMac());
            // The lock icon stays hidden for a negative lock level and for any level above 2.
            // Levels 0, 1 and 2 each pick their own icon.
            holder.imageLock.setVisibility(View.GONE);
            if(broadcastDevice.getLocklevel()>=0) {
                if(broadcastDevice.getLocklevel()==0){
                    holder.imageLock.setVisibility(View.VISIBLE);
                    holder.imageLock.setImageResource(R.mipmap.unlock);
                }
                else if(broadcastDevice.getLocklevel()==1){
                    holder.imageLock.setVisibility(View.VISIBLE);
                    holder.imageLock.setImageResource(R.mipmap.locked_1);
                }
                else if(broadcastDevice.getLocklevel()==2){
                    holder.imageLock.setVisibility(View.VISIBLE);
                    holder.imageLock.setImageResource(R.mipmap.locked_2);
                }
            }
            //Device Status
            holder.imageBattery.setImageDrawable(null);
            // The battery icon is cleared first and only set when the voltage is above -1000. Bars
            // 1, 2 and 3 show battery_20, battery_50 and battery_80, while bar 0 and any other
            // value show battery_100.
            if(broadcastDevice.getVoltage()>-1000) {
                switch (broadcastDevice.getBatteryBar()) {
                    case 0:
                        holder.imageBattery.setImageResource(R.mipmap.battery_100);
                        break;
                    case 1:
                        holder.imageBattery.setImageResource(R.mipmap.battery_20);
                        break;
                    case 2:
                        holder.imageBattery.setImageResource(R.mipmap.battery_50);
                        break;
                    case 3:
                        holder.imageBattery.setImageResource(R.mipmap.battery_80);
                        break;
                    default:
                        holder.imageBattery.setImageResource(R.mipmap.battery_100);
                        break;
                }
            }

            // Only the first device-status entry is read. A value of 1 shows the USB icon, and a
            // null or empty array leaves it hidden.
            holder.imageUSB.setVisibility(View.GONE);
            holder.imageFill.setVisibility(View.GONE);
            int[] deviceStatus=broadcastDevice.getDeviceStatus();
            if (deviceStatus!=null && deviceStatus.length>0)
            {
                if(deviceStatus[0]==1)
                {
                    holder.imageUSB.setVisibility(View.VISIBLE);
                    holder.imageUSB.setImageResource(R.mipmap.usb_connected);
                }
            }

            // Alarm status is indexed per channel. For external-sensor devices, entries 0 and 2
            // are merged into the single temperature icon and entry 1 drives the humidity icon;
            // other devices use only entries 0 and 1. A value of -1 hides the icon, 1, 2 and 3
            // pick up, down and both, and any other value shows the neutral icon. A shorter array
            // throws, and that exception lands in the outer catch.
            if (broadcastDevice.IsExternalSensor()) {
                holder.imageTempAlarm.setVisibility(View.GONE);
                holder.imageTemp1Alarm.setVisibility(View.GONE);

                if (broadcastDevice.getAlarmStatus()[0] != -1 || broadcastDevice.getAlarmStatus()[2] != -1) {
                    holder.imageTempAlarm.setVisibility(View.VISIBLE);
                    // When the two channels are merged, either one at 3, or one at 1 with the
                    // other at 2, gives up_down. So [0]=1 with [2]=2 shows up_down, [0]=1 with
                    // [2]=-1 shows up, and [0]=-1 with [2]=0 shows the neutral icon.
                    if (broadcastDevice.getAlarmStatus()[0] == 3 || broadcastDevice.getAlarmStatus()[2] == 3) {
                        holder.imageTempAlarm.setImageResource(R.mipmap.temp_alarm_up_down);
                    } else if ((broadcastDevice.getAlarmStatus()[0] == 1 || broadcastDevice.getAlarmStatus()[2] == 1) && (broadcastDevice.getAlarmStatus()[0] == 2 || broadcastDevice.getAlarmStatus()[2] == 2)) {
                        holder.imageTempAlarm.setImageResource(R.mipmap.temp_alarm_up_down);
                    } else if (broadcastDevice.getAlarmStatus()[0] == 1 || broadcastDevice.getAlarmStatus()[2] == 1) {
                        holder.imageTempAlarm.setImageResource(R.mipmap.temp_alarm_up);
                    } else if (broadcastDevice.getAlarmStatus()[0] == 2 || broadcastDevice.getAlarmStatus()[2] == 2) {
                        holder.imageTempAlarm.setImageResource(R.mipmap.temp_alarm_down);
                    } else {
                        holder.imageTempAlarm.setImageResource(R.mipmap.temp_alarm_n);
                    }
                }

                holder.imageRhAlarm.setVisibility(View.GONE);
                if (broadcastDevice.getAlarmStatus()[1] != -1) {
                    holder.imageRhAlarm.setVisibility(View.VISIBLE);
                    if (broadcastDevice.getAlarmStatus()[1] == 1) {
                        holder.imageRhAlarm.setImageResource(R.mipmap.rh_alarm_up);
                    } else if (broadcastDevice.getAlarmStatus()[1] == 2) {
                        holder.imageRhAlarm.setImageResource(R.mipmap.rh_alarm_down);
                    } else if (broadcastDevice.getAlarmStatus()[1] == 3) {
                        holder.imageRhAlarm.setImageResource(R.mipmap.rh_alarm_up_down);
                    }else {
                        holder.imageRhAlarm.setImageResource(R.mipmap.rh_alarm_n);
                    }
                }
            } else {
                holder.imageTempAlarm.setVisibility(View.GONE);
                if (broadcastDevice.getAlarmStatus()[0] != -1) {
                    holder.imageTempAlarm.setVisibility(View.VISIBLE);
                    if (broadcastDevice.getAlarmStatus()[0] == 1) {
                        holder.imageTempAlarm.setImageResource(R.mipmap.temp_alarm_up);
                    } else if (broadcastDevice.getAlarmStatus()[0] == 2) {
                        holder.imageTempAlarm.setImageResource(R.mipmap.temp_alarm_down);
                    } else if (broadcastDevice.getAlarmStatus()[0] == 3) {
                        holder.imageTempAlarm.setImageResource(R.mipmap.temp_alarm_up_down);
                    }else {
                        holder.imageTempAlarm.setImageResource(R.mipmap.temp_alarm_n);
                    }
                }

                holder.imageRhAlarm.setVisibility(View.GONE);
                if (broadcastDevice.getAlarmStatus()[1] != -1) {
                    holder.imageRhAlarm.setVisibility(View.VISIBLE);
                    if (broadcastDevice.getAlarmStatus()[1] == 1) {
                        holder.imageRhAlarm.setImageResource(R.mipmap.rh_alarm_up);
                    } else if (broadcastDevice.getAlarmStatus()[1] == 2) {
                        holder.imageRhAlarm.setImageResource(R.mipmap.rh_alarm_down);
                    } else if (broadcastDevice.getAlarmStatus()[1] == 3) {
                        holder.imageRhAlarm.setImageResource(R.mipmap.rh_alarm_up_down);
                    }else {
                        holder.imageRhAlarm.setImageResource(R.mipmap.rh_alarm_n);
                    }
                }
                // The second-temperature alarm icon is hidden in both branches.
                holder.imageTemp1Alarm.setVisibility(View.GONE);
            }

            // The label is "N/A" unless both hardware type and version are non-empty. Otherwise it
            // is the text AppBase gives for the device type, followed by "(v", the version and
            // ")".
            if(broadcastDevice.getHardwareType()==null || broadcastDevice.getHardwareType().isEmpty() || broadcastDevice.getVersion()==null || broadcastDevice.getVersion().isEmpty()) {
                holder.txtMode.setText("N/A");
            }
            else
            {
                holder.txtMode.setText(AppBase.GetDeviceType(broadcastDevice.getDeviceType())+"(v" + broadcastDevice.getVersion()+")");
            }
            // The listener is set on every bind so that it captures this row's device. Confirming
            // the dialog passes the device to OnSelect, and a null callback does nothing.
            // Exceptions from building the dialog or from the callback are swallowed.
            convertView.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    try{
                    AlertDialog dialog = new AlertDialog.Builder(_Activity)
                            .setTitle(R.string.l_023)
                            .setIcon(android.R.drawable.ic_dialog_info)
                            .setMessage(String.format(AppBase.GetString(R.string.l_215), broadcastDevice.getID()))
                            .setPositiveButton(R.string.l_019, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    try {
                                        if (_ListViewCallBack != null) {
                                            _ListViewCallBack.OnSelect(broadcastDevice);
                                        }
                                    }catch (Exception ex){}
                                }
                            })
                            .setNegativeButton(R.string.l_050, null)
                            .show();
                    }catch (Exception ex){}
                }
            });
            return convertView;

        } catch (Exception ex) {

            // Binding failures are logged rather than thrown, and whatever convertView holds at
            // that point is returned. That view may be only partly bound, or null if the failure
            // came before inflation.
            LogUtil.e("getView","Exception: "+ex.toString());
        }
        return convertView;
    }

    /**
     * Caches the row's child views so that findViewById runs only when a row is first inflated.
     */
    public final class ViewHolder {
        public ImageView imageRSSI;
        public TextView txtRSSI;
        public TextView txtName;
        public TextView txtRecordStatus;
        public TextView txtTemperature;
        public TextView txtHumidity;
        public TextView txtDeviceID;
        public TextView txtMacAddress;
        public ImageView imageLock;
        public ImageView imageBattery;
        public ImageView imageUSB;
        public ImageView imageFill;
        public ImageView imageTempAlarm;
        public ImageView imageTemp1Alarm;
        public ImageView imageRhAlarm;
        public TextView txtMode;
    }
}
