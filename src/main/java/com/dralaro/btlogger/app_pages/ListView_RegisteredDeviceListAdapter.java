/*
 * Adapter that feeds a ListView with the registered Bluetooth broadcast devices the app currently
 * sees, and raises alarm and sound callbacks as their readings change. Search() rebuilds the row
 * list by matching cached registered devices against the app-wide broadcast list by MAC and then
 * applying the Key filter. Update() merges each incoming broadcast into its row and keeps
 * AlarmList in step, firing OnAlarm and OnPlaySound on the callback. getView() binds each row
 * through a ViewHolder and wires click and long-click to the OnView, OnWakeUp and OnDelete
 * callbacks. Key must be set before Search() for the filter to take effect.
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
import com.dralaro.btlogger.app_code.DeviceInfoCache;
import com.dralaro.btlogger.app_code.LogUtil;
import com.dralaro.btlogger.app_code.Model.BroadcastDevice;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ListView_RegisteredDeviceListAdapter extends BaseAdapter
{
    /**
     * Log tag used by Update() when it swallows an exception.
     */
    private final String TAG="RegisteredDeviceList";
    /**
     * Rows currently shown, rebuilt by Search() and emptied by Clear(); the entries are the same
     * objects held in AppBase.AppBroadcastDeviceList, not copies.
     */
    private List<BroadcastDevice> DeviceList;
    private LayoutInflater _Inflater;
    private Activity _Activity;
    /**
     * Receiver for view, wake-up, delete, alarm and sound events; every use is null-checked, so a
     * null callback silently disables them.
     */
    private RegisteredDeviceActivity.ListViewCallBack _ListViewCallBack;
    /**
     * Filter read by Search(): empty or null means no filtering, a "Filter:" prefix means an RSSI
     * threshold, and anything else is a substring match.
     */
    public String Key="";



    /**
     * Runs Search() at once, so the list is filled from the current global state with the empty
     * Key, showing every matched device.
     */
    public ListView_RegisteredDeviceListAdapter(Activity activity,RegisteredDeviceActivity.ListViewCallBack cb )
    {
        _Activity=activity;
        _Inflater=activity.getLayoutInflater();
        DeviceList=new ArrayList<>();
        _ListViewCallBack=cb;

        Search();
    }

    /**
     * Rebuilds DeviceList in two passes: first it collects broadcast devices whose MAC appears in
     * the registered-device cache, then it drops those the Key filter rejects. The order follows
     * the cache list, and cache entries with no live broadcast are left out.
     */
    public void Search()
    {
        DeviceList.clear();

        List<BroadcastDevice> tList=new ArrayList<>();

        // Only devices in the cache and also present in the live broadcast list can appear, so a
        // registered device that has not been heard yet gets no row.
        List<DeviceInfoCache> ListCache = DeviceInfoCache.GetDeviceList();
        if(ListCache != null && ListCache.size() > 0)
        {
            for(int i = 0; i < ListCache.size(); i ++)
            {
                DeviceInfoCache cache = ListCache.get(i);

                if(AppBase.AppBroadcastDeviceList != null && AppBase.AppBroadcastDeviceList.size() > 0)
                {
                    for(int j = 0; j < AppBase.AppBroadcastDeviceList.size(); j ++)
                    {
                        BroadcastDevice dev = AppBase.AppBroadcastDeviceList.get(j);
                        if(cache.getMac().equals(dev.getMac()))
                        {
                            tList.add(dev);
                            // Stops at the first broadcast device with the matching MAC, so each
                            // cache entry contributes at most one row.
                            break;
                        }
                    }
                }
            }
        }

        if(tList.size()!=0)
        {
            for(BroadcastDevice d : tList)
            {
                if(d==null) continue;

                // Writes the empty string into the shared device object when its name is null or
                // empty, so the contains() test below cannot hit a null name.
                d.Name = StringUtil.IsNullOrEmpty(d.getName()) ? "" : d.getName();

                if(Key != null && !Key.isEmpty())
                {
                    // RSSI filter form: for Key "Filter:-80 dBm,..." the first comma part is "-80
                    // dBm", its first space-separated token "-80" parses to f = -80, and any
                    // device with RSSI below -80 is skipped.
                    if(Key.indexOf("Filter:") == 0)
                    {
                        String []arr = Key.substring("Filter:".length()).split(",");
                        if(arr != null && arr.length > 0)
                        {
                            try {
                                String[] t = arr[0].split(" ");

                                int f = Integer.parseInt(t[0]);
                                if(d.getRssi() < f)
                                {
                                    continue;
                                }
                            }catch (Exception e){}
                        }
                    }
                    else {
                        // Plain-text filter: the device is kept when Key occurs anywhere in its
                        // name, MAC or ID; the match is case-sensitive.
                        if(!d.getName().contains(Key) && !d.getMac().contains(Key) && !d.getID().contains(Key))
                        {
                            continue;
                        }
                    }
                }

                DeviceList.add(d);
            }
        }
    }

    /**
     * Devices currently in alarm, matched by MAC; it decides when OnAlarm fires and when the sound
     * stops, and Clear() does not reset it.
     */
    public List<BroadcastDevice> AlarmList = new ArrayList<>();
    /**
     * Merges one incoming broadcast into the row with the same MAC and updates the alarm state for
     * that row. A broadcast with no matching row is passed to AppBase.AppDeviceUpdate instead.
     * Nothing here refreshes the list view.
     */
    public void Update(BroadcastDevice broadcastDevice)
    {
        try {
            if(broadcastDevice!=null)
            {
                boolean isFound=false;

                for(int i=0;i<DeviceList.size();i++) {
                    {
                        BroadcastDevice d=DeviceList.get(i);
                        if(d.getMac().equals(broadcastDevice.getMac())) {
                            isFound=true;
                            // The existing row object is updated in place, so the alarm checks
                            // below read the merged values.
                            d.BroadcastUpdate(broadcastDevice);

                            // Index of this device in AlarmList, or -1 when it is not alarming
                            // yet; the branch below depends on it.
                            int alarmIdx = -1;
                            for(int a = 0; a < AlarmList.size(); a ++)
                            {
                                BroadcastDevice ad = AlarmList.get(a);
                                if(d.getMac().equals(ad.getMac()))
                                {
                                    alarmIdx = a;
                                    break;
                                }
                            }

                            if(alarmIdx == -1)
                            {
                                // Only the first three alarm-status entries count, and only a
                                // value above 0 is an alarm, so -1 and 0 both mean no alarm;
                                // arrays shorter than three are tolerated here.
                                boolean isAlarm = false;
                                if(d.getAlarmStatus().length > 0)
                                {
                                    if(d.getAlarmStatus()[0] > 0)
                                    {
                                        isAlarm = true;
                                    }
                                }

                                if(d.getAlarmStatus().length > 1)
                                {
                                    if(d.getAlarmStatus()[1] > 0)
                                    {
                                        isAlarm = true;
                                    }
                                }

                                if(d.getAlarmStatus().length > 2)
                                {
                                    if(d.getAlarmStatus()[2] > 0)
                                    {
                                        isAlarm = true;
                                    }
                                }

                                if(isAlarm )
                                {
                                    // OnAlarm fires only on the transition into alarm, because a
                                    // device already in AlarmList takes the other branch, so
                                    // repeated broadcasts do not re-fire it.
                                    AlarmList.add(d);
                                    if (_ListViewCallBack != null)
                                    {
                                        _ListViewCallBack.OnAlarm(d);
                                        _ListViewCallBack.OnPlaySound(true);
                                    }
                                }
                            }
                            else {
                                // The alarm is released only once no channel is alarming any more
                                boolean isRelase = true;
                                if(d.getAlarmStatus().length > 0)
                                {
                                    if(d.getAlarmStatus()[0] > 0)
                                    {
                                        isRelase = false;
                                    }
                                }

                                if(d.getAlarmStatus().length > 1)
                                {
                                    if(d.getAlarmStatus()[1] > 0)
                                    {
                                        isRelase = false;
                                    }
                                }

                                if(d.getAlarmStatus().length > 2)
                                {
                                    if(d.getAlarmStatus()[2] > 0)
                                    {
                                        isRelase = false;
                                    }
                                }

                                if(isRelase )
                                {
                                    // Removal uses the index found above, which is still valid
                                    // because AlarmList has not changed since.
                                    AlarmList.remove(alarmIdx);
                                    // Sound stops only when the last alarming device clears; if
                                    // devices A and B both alarm and A clears, the sound keeps
                                    // playing until B clears too.
                                    if(AlarmList.size() == 0)
                                    {
                                        if (_ListViewCallBack != null)
                                        {
                                            _ListViewCallBack.OnPlaySound(false);
                                        }
                                    }
                                }
                            }

                            // MACs are treated as unique in DeviceList, so the scan ends at the
                            // first match.
                            break;
                        }
                    }
                }

                if(!isFound)
                {
                    AppBase.AppDeviceUpdate(broadcastDevice);
                }
            }
        }catch (Exception ex)
        {
            // Any failure, such as a null MAC or null alarm array, is logged and dropped, so one
            // bad broadcast does not reach the caller.
            LogUtil.e(TAG,"Update: "+ex.toString());
        }
    }

    @Override
    public int getCount() {
        return DeviceList.size();
    }

    @Override
    public Object getItem(int index) {
        return DeviceList.get(index);
    }

    @Override
    public long getItemId(int index) {
        // The row position doubles as the id, so ids are not stable across Search() rebuilds.
        return index;
    }

    /**
     * Empties the rows only; AlarmList and any sound started through the callback are left as they
     * are.
     */
    public void Clear()
    {
        DeviceList.clear();
    }

    @Override
    public View getView(int index, View view, ViewGroup parent) {

        try {
            final BroadcastDevice d=DeviceList.get(index);
            ViewHolder holder=null;
            boolean m_isOnline=true;
            if(view==null)
            {
                holder=new ViewHolder();
                // Inflated without a parent.
                view = _Inflater.inflate(R.layout.activity_registered_device_list, null);
                holder.imageRSSI=(ImageView) view.findViewById(R.id.imageRSSI);
                holder.txtRSSI=(TextView) view.findViewById(R.id.txtId);
                holder.txtName =(TextView) view.findViewById(R.id.txtName);
                holder.txtRecordStatus =(TextView) view.findViewById(R.id.txtRecordStatus);
                holder.txtTemperature=view.findViewById(R.id.txtTemperature);
                holder.txtHumidity=view.findViewById(R.id.txtHumidity);
                holder.txtDeviceID=view.findViewById(R.id.txtDeviceID);
                holder.txtMacAddress=view.findViewById(R.id.txtDateTime);
                holder.imageLock=view.findViewById(R.id.imageLock);
                holder.imageBattery=view.findViewById(R.id.imageBattery);
                holder.imageUSB=view.findViewById(R.id.imageUSB);
                holder.imageFill=view.findViewById(R.id.imageFill);
                holder.imageTempAlarm=view.findViewById(R.id.imageTempAlarm);
                holder.imageTemp1Alarm=view.findViewById(R.id.imageTemp1Alarm);
                holder.imageRhAlarm=view.findViewById(R.id.imageRhAlarm);
                holder.txtMode=view.findViewById(R.id.txtMode);
                holder.btnDelete = (ImageView) view.findViewById(R.id.btnDelete);

                view.setTag(holder);
            }
            else {
                holder=(ViewHolder) view.getTag();
            }

            // Defaults for no valid reading; only RSSI values above -1000 are shown.
            holder.imageRSSI.setImageResource(R.mipmap.signal_0);
            holder.txtRSSI.setText("--dBm");
            if(d.getRssi() > -1000) {
                {
                    holder.txtRSSI.setText(d.getRssi() + "dBm");
                    // Signal buckets: above -70 gives four bars, above -80 three, above -90 two,
                    // above -100 one; for example -75 gives signal_3 and -100 gives signal_0.
                    if (d.getRssi() > -70) {
                        holder.imageRSSI.setImageResource(R.mipmap.signal_4);
                    } else if (d.getRssi() > -80) {
                        holder.imageRSSI.setImageResource(R.mipmap.signal_3);
                    } else if (d.getRssi() > -90) {
                        holder.imageRSSI.setImageResource(R.mipmap.signal_2);
                    } else if (d.getRssi() > -100) {
                        holder.imageRSSI.setImageResource(R.mipmap.signal_1);
                    } else {
                        holder.imageRSSI.setImageResource(R.mipmap.signal_0);
                    }
                }
            }


            if(!StringUtil.IsNullOrEmpty(d.getName()))
                holder.txtName.setText(d.getName());
            else
                holder.txtName.setText(R.string.l_325);

            holder.txtRecordStatus.setText("");
            holder.txtRecordStatus.setTextColor(view.getResources().getColor(R.color.content_font_color_2));

            // Elapsed seconds since the device was last heard, since the millisecond difference is
            // divided by 1000; more than 60 seconds marks the row offline, which also changes what
            // a click does.
            long offsetMinute = (new Date().getTime() - d.getLastActiveTime())/ 1000;
            if(offsetMinute > 60)
            {
                holder.txtRecordStatus.setText(R.string.l_103);  //OffLine
                holder.txtRecordStatus.setTextColor(Color.GRAY);
                m_isOnline = false;
            }
            else {
                // Online rows start as green "OnLine" and are overridden by the record state; a
                // record type not listed below keeps the "OnLine" text.
                m_isOnline = true;
                holder.txtRecordStatus.setText(R.string.l_104);  //OnLine
                holder.txtRecordStatus.setTextColor(Color.GREEN);

                if(d.getRecordStatus() == DeviceRecordType.Initialize) {
                    holder.txtRecordStatus.setText(R.string.l_071);  //Initialize
                    holder.txtRecordStatus.setTextColor(Color.BLACK);
                }
                else if(d.getRecordStatus() == DeviceRecordType.Delay) {
                    holder.txtRecordStatus.setText(R.string.l_072);  //Delay
                    holder.txtRecordStatus.setTextColor(Color.BLACK);
                }
                else if(d.getRecordStatus() == DeviceRecordType.Recording) {
                    holder.txtRecordStatus.setText(R.string.l_073);  //Recording
                    holder.txtRecordStatus.setTextColor(Color.GREEN);
                }
                else if(d.getRecordStatus() == DeviceRecordType.Stop ||
                        d.getRecordStatus() == DeviceRecordType.Stop_USB ||
                        d.getRecordStatus() == DeviceRecordType.Stop_StorageFull||
                        d.getRecordStatus() == DeviceRecordType.Stop_App) {
                    holder.txtRecordStatus.setText(R.string.l_074);  //Stop
                    holder.txtRecordStatus.setTextColor(Color.BLUE);
                }
            }

            // External-sensor devices show both temperature readings in one string; others show
            // only the first.
            if(d.IsExternalSensor())
            {
                holder.txtTemperature.setText(AppBase.GetShowStringTemperature(d.getTemperature(),d.getTemperature1(),d.getTemperatureUnitTypeID()));
            }
            else {
                holder.txtTemperature.setText(AppBase.GetShowStringTemperature(d.getTemperature(),d.getTemperatureUnitTypeID()));
            }
            holder.txtHumidity.setText(AppBase.GetShowStringHumidity(d.getHumidity(),d.getDeviceType()));
            holder.txtDeviceID.setText(d.getID());
            holder.txtMacAddress.setText(d.getMac());


            holder.imageLock.setVisibility(View.GONE);
            // Lock levels 0, 1 and 2 each have an icon; a negative or any other level leaves the
            // lock icon hidden.
            if(d.getLocklevel()>=0) {
                if (d.getLocklevel() == 0) {
                    holder.imageLock.setVisibility(View.VISIBLE);
                    holder.imageLock.setImageResource(R.mipmap.unlock);
                }
                else
                if(d.getLocklevel()==1) {
                    holder.imageLock.setVisibility(View.VISIBLE);
                    holder.imageLock.setImageResource(R.mipmap.locked_1);
                }
                else
                if(d.getLocklevel()==2) {
                    holder.imageLock.setVisibility(View.VISIBLE);
                    holder.imageLock.setImageResource(R.mipmap.locked_2);
                }
            }

            holder.imageBattery.setVisibility(View.GONE);
            // Voltage above -1000 counts as a valid reading; bars 1 to 4 map to 20, 50, 80 and 100
            // percent icons, and any other bar value falls back to the full icon.
            if(d.getVoltage()>-1000) {
                holder.imageBattery.setVisibility(View.VISIBLE);
                int bat = d.getBatteryBar();
                switch (bat) {
                    case 1: {
                        holder.imageBattery.setImageResource(R.mipmap.battery_20);
                    }
                    break;

                    case 2: {
                        holder.imageBattery.setImageResource(R.mipmap.battery_50);
                    }
                    break;

                    case 3: {
                        holder.imageBattery.setImageResource(R.mipmap.battery_80);
                    }
                    break;

                    case 4: {
                        holder.imageBattery.setImageResource(R.mipmap.battery_100);
                    }
                    break;

                    default: {
                        holder.imageBattery.setImageResource(R.mipmap.battery_100);
                    }
                    break;
                }
            }
            // The fill icon is reset to hidden here and never shown by this method.
            holder.imageUSB.setVisibility(View.GONE);
            holder.imageFill.setVisibility(View.GONE);
            int deviceStatus[] = d.getDeviceStatus();
            if(deviceStatus!=null && deviceStatus.length>0)
            {
                // Only status value 1 in the first entry shows the USB icon.
                if(deviceStatus[0] == 1) {
                    holder.imageUSB.setVisibility(View.VISIBLE);
                    holder.imageUSB.setImageResource(R.mipmap.usb_connected);
                }
            }

            // External-sensor rows need at least three alarm-status entries, because entries 0 and
            // 2 are combined into one temperature icon; the separate second temperature icon stays
            // hidden.
            if(d.IsExternalSensor()) {
                holder.imageTempAlarm.setVisibility(View.GONE);
                holder.imageTemp1Alarm.setVisibility(View.GONE);

                // -1 in both entries hides the icon; a value of -1 in only one entry still shows
                // it, based on the other.
                if(d.getAlarmStatus()[0] != -1 || d.getAlarmStatus()[2] != -1)
                {
                    holder.imageTempAlarm.setVisibility(View.VISIBLE);
                    if(d.getAlarmStatus()[0] == 3 || d.getAlarmStatus()[2] == 3)
                    {
                        holder.imageTempAlarm.setImageResource(R.mipmap.temp_alarm_up_down);
                    }
                    else if((d.getAlarmStatus()[0] == 1 || d.getAlarmStatus()[2] == 1) && (d.getAlarmStatus()[0] == 2 || d.getAlarmStatus()[2] == 2))
                    {
                        holder.imageTempAlarm.setImageResource(R.mipmap.temp_alarm_up_down);
                    }
                    else if(d.getAlarmStatus()[0] == 1 || d.getAlarmStatus()[2] == 1)
                    {
                        holder.imageTempAlarm.setImageResource(R.mipmap.temp_alarm_up);
                    }
                    else if(d.getAlarmStatus()[0] == 2 || d.getAlarmStatus()[2] == 2)
                    {
                        holder.imageTempAlarm.setImageResource(R.mipmap.temp_alarm_down);
                    }
                    else {
                        holder.imageTempAlarm.setImageResource(R.mipmap.temp_alarm_n);
                    }
                }

                holder.imageRhAlarm.setVisibility(View.GONE);
                // Entry 1 drives the humidity icon, using the same codes: 1 high, 2 low, 3 both,
                // -1 hidden, anything else neutral.
                if(d.getAlarmStatus()[1] != -1)
                {
                    holder.imageRhAlarm.setVisibility(View.VISIBLE);
                    if(d.getAlarmStatus()[1] == 1)
                    {
                        holder.imageRhAlarm.setImageResource(R.mipmap.rh_alarm_up);
                    }
                    else if(d.getAlarmStatus()[1] == 2)
                    {
                        holder.imageRhAlarm.setImageResource(R.mipmap.rh_alarm_down);
                    }
                    else if(d.getAlarmStatus()[1] == 3)
                    {
                        holder.imageRhAlarm.setImageResource(R.mipmap.rh_alarm_up_down);
                    }
                    else {
                        holder.imageRhAlarm.setImageResource(R.mipmap.rh_alarm_n);
                    }
                }
            }
            else{
                // Built-in sensor rows read only entries 0 and 1, so two alarm-status entries are
                // enough here.
                holder.imageTempAlarm.setVisibility(View.GONE);
                if(d.getAlarmStatus()[0] != -1)
                {
                    holder.imageTempAlarm.setVisibility(View.VISIBLE);
                    if(d.getAlarmStatus()[0] == 1)
                    {
                        holder.imageTempAlarm.setImageResource(R.mipmap.temp_alarm_up);
                    }
                    else if(d.getAlarmStatus()[0] == 2)
                    {
                        holder.imageTempAlarm.setImageResource(R.mipmap.temp_alarm_down);
                    }
                    else if(d.getAlarmStatus()[0] == 3)
                    {
                        holder.imageTempAlarm.setImageResource(R.mipmap.temp_alarm_up_down);
                    }
                    else {
                        holder.imageTempAlarm.setImageResource(R.mipmap.temp_alarm_n);
                    }
                }

                holder.imageRhAlarm.setVisibility(View.GONE);
                if(d.getAlarmStatus()[1] != -1)
                {
                    holder.imageRhAlarm.setVisibility(View.VISIBLE);
                    if(d.getAlarmStatus()[1] == 1)
                    {
                        holder.imageRhAlarm.setImageResource(R.mipmap.rh_alarm_up);
                    }
                    else if(d.getAlarmStatus()[1] == 2)
                    {
                        holder.imageRhAlarm.setImageResource(R.mipmap.rh_alarm_down);
                    }
                    else if(d.getAlarmStatus()[1] == 3)
                    {
                        holder.imageRhAlarm.setImageResource(R.mipmap.rh_alarm_up_down);
                    }
                    else {
                        holder.imageRhAlarm.setImageResource(R.mipmap.rh_alarm_n);
                    }
                }

                // Kept hidden so a recycled external-sensor row does not leave its icon visible.
                holder.imageTemp1Alarm.setVisibility(View.GONE);
            }

            // The mode text needs both a hardware type and a version; for version "1.2" it reads
            // as the type name followed by "(v1.2)", otherwise "N/A".
            if(d.getHardwareType() != null
                    && !d.getHardwareType().isEmpty()
                    && d.getVersion() != null
                    && !d.getVersion().isEmpty())
            {
                holder.txtMode.setText(AppBase.GetDeviceType(d.getDeviceType()) + "(v" +d.getVersion()+")");
            }
            else {
                holder.txtMode.setText("N/A");
            }


            // Final copy of the online flag so the click listener can capture it.
            final boolean m_isOnline2=m_isOnline;
            // Listeners are set again on every bind, replacing those of a recycled view, so they
            // always act on this row's device.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        if(m_isOnline2) {
                            if(_ListViewCallBack!=null) {
                                _ListViewCallBack.OnView(d);
                            }
                        } else {
                        	// Offline rows react to a click only for these four device types, by
                        	// offering a wake-up; offline devices of any other type do nothing.
                        	if( d.getDeviceType() == DeviceType.TempU06L60
                        		|| d.getDeviceType() == DeviceType.TempU06L80
                        		|| d.getDeviceType() == DeviceType.TempU06L100
                        		|| d.getDeviceType() == DeviceType.TempU06L200)
                            {
                            	new AlertDialog.Builder(_Activity)
                                        .setTitle(R.string.l_023)
                                        .setIcon(android.R.drawable.ic_dialog_info)
                                        .setMessage(String.format(AppBase.GetString(R.string.l_105),d.getID()))
                                        .setPositiveButton(R.string.l_019, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                try
                                                {
                                                	if(_ListViewCallBack!=null) {
                                                        _ListViewCallBack.OnWakeUp(d);
                                                    }
                                                }catch (Exception ex){

                                                }
                                            }
                                        }).setNegativeButton(R.string.l_050, null).show();
                            }
                        }
                    }catch (Exception ex){

                    }
                }
            });

            // Long click asks for confirmation with the device name before calling OnDelete;
            // cancelling does nothing.
            view.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    try
                    {
                        new AlertDialog.Builder(_Activity)
                                .setTitle(R.string.l_023)
                                .setIcon(android.R.drawable.ic_dialog_info)
                                .setMessage(String.format(AppBase.GetString(R.string.l_106),d.getName()))
                                .setPositiveButton(R.string.l_019, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        try
                                        {
                                            if(_ListViewCallBack!=null) {
                                                _ListViewCallBack.OnDelete(d);
                                            }
                                        }catch (Exception ex){

                                        }
                                    }
                                }).setNegativeButton(R.string.l_050, null).show();
                    }catch (Exception ex){

                    }
                    // Returning true consumes the long press, so the plain click handler does not
                    // also run.
                    return true;
                }
            });

            return view;
        }catch (Exception ex)
        {
            LogUtil.e("getView","Exception: "+ex.toString());
        }
        return view;
    }

    /**
     * Caches the row's child views after the first lookup so rebinding a recycled row skips
     * findViewById.
     */
    public final class ViewHolder{
        public ImageView imageRSSI;
        public TextView txtRSSI;
        public TextView txtName;
        public TextView txtRecordStatus;
        public TextView txtTemperature;
        public TextView txtHumidity;
        public TextView txtDeviceID;
        public TextView txtMacAddress;
        public ImageView imageLock;
        public ImageView imageUSB;
        public ImageView imageBattery;
        public ImageView imageFill;
        public ImageView imageTempAlarm;
        public ImageView imageTemp1Alarm;
        public ImageView imageRhAlarm;
        public TextView txtMode;
        public ImageView btnDelete;
    }
}
