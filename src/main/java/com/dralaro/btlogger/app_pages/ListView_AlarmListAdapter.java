/*
 * Builds list rows for broadcast devices: Add collects devices keyed by MAC address, and getView
 * renders each one with a 1-based index, name, device ID, last-active time and a status line. The
 * status line is chosen by precedence. A device silent for more than 60 seconds shows an inactive
 * text in gray. Otherwise any nonzero entry in its alarm-status array produces red alarm text, and
 * failing that its record state picks the text and color. Rows reuse recycled views through a
 * ViewHolder stored as the view's tag, so every field that varies is rewritten on each bind.
 */
package com.dralaro.btlogger.app_pages;

import android.app.Activity;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obvania.devices.DeviceRecordType;
import com.obvania.utils.StringUtil;
import com.dralaro.btlogger.R;
import com.dralaro.btlogger.app_code.AppBase;
import com.dralaro.btlogger.app_code.LogUtil;
import com.dralaro.btlogger.app_code.Model.BroadcastDevice;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ListView_AlarmListAdapter extends BaseAdapter {
	private Activity _Activity;
    /**
     * Devices in insertion order; the list position doubles as the item ID and, plus one, as the
     * displayed index.
     */
    private List<BroadcastDevice> DeviceList;
    private LayoutInflater _Inflater;

    public ListView_AlarmListAdapter(Activity activity) {
        _Activity = activity;
        _Inflater = _Activity.getLayoutInflater();
        DeviceList = new ArrayList<>();
    }

    /**
     * Ignores null and any device whose MAC equals one already held, so the first device added for
     * a MAC stays and later ones are dropped rather than replacing it; the check is a linear scan.
     */
    public void Add(BroadcastDevice device) {
        if (device == null)
            return;

        for (int i = 0; i < DeviceList.size(); i++) {
            if (DeviceList.get(i).getMac().equals(device.getMac()))
                return;
        }

        DeviceList.add(device);
    }

    @Override
    public int getCount() {
        return DeviceList.size();
    }

    @Override
    public Object getItem(int position) {
        return DeviceList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
    
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
    	try {
    		final BroadcastDevice device = DeviceList.get(position);
	        ViewHolder holder = null;
	        // Inflation and the five findViewById lookups happen only for a fresh view; a recycled
	        // view gets its holder back from the tag set here.
	        if (convertView == null) {
	        	holder = new ViewHolder();
	            convertView = _Inflater.inflate(R.layout.activity_registered_alarm_list, null);
	            
	            holder.txtId = (TextView)convertView.findViewById(R.id.txtId);
	            holder.txtName = (TextView)convertView.findViewById(R.id.txtName);
	            holder.txtRecordStatus = (TextView)convertView.findViewById(R.id.txtRecordStatus);
	            holder.txtDeviceID = (TextView)convertView.findViewById(R.id.txtDeviceID);
	            holder.txtDateTime = (TextView)convertView.findViewById(R.id.txtDateTime);
	            
	            convertView.setTag(holder);
	        } else {
	        	holder = (ViewHolder)convertView.getTag();
	        }
	        
	        // Shows position + 1, so the first row reads "1".
	        holder.txtId.setText((position + 1) + "");
	        
	        if (!StringUtil.IsNullOrEmpty(device.getName()))
	        	holder.txtName.setText(device.getName());
	        else
	        	holder.txtName.setText(R.string.l_325);

	        // Text and color are reset first because a recycled view still carries the previous
	        // device's status text and color.
	        holder.txtRecordStatus.setText("");
	        holder.txtRecordStatus.setTextColor(convertView.getResources().getColor(R.color.content_font_color_2));
	        // Milliseconds since the device was last active; integer division by 1000 means 60999
	        // ms gives 60 and still counts as active, while 61000 ms gives 61 > 60 and shows the
	        // gray inactive text.
	        long diff = (new Date()).getTime() - device.getLastActiveTime();
	        if ((diff / 1000) > 60) {
	        	holder.txtRecordStatus.setText(R.string.l_103);
	        	holder.txtRecordStatus.setTextColor(Color.GRAY);
	        } else {
	        	holder.txtRecordStatus.setText(R.string.l_104);
	        	holder.txtRecordStatus.setTextColor(Color.GREEN);

        		boolean isAlarm = false;
	        	String alarmContent = "";
	        	// Index 0 holds the first alarm code; codes 1, 2 and 3 map to three alarm texts,
	        	// prefixed with a bracketed label for external sensors. Any other positive code
	        	// still sets isAlarm but leaves the text empty.
	        	if (device.getAlarmStatus().length > 0) {
	        		if (device.getAlarmStatus()[0] > 0) {
	        			isAlarm = true;
	        			if (device.IsExternalSensor()) {
	        				if (device.getAlarmStatus()[0] == 1)
	        					alarmContent = "[" + AppBase.GetString(R.string.l_356) + "]" + AppBase.GetString(R.string.l_109);
	        				else if (device.getAlarmStatus()[0] == 2)
	        					alarmContent = "[" + AppBase.GetString(R.string.l_356) + "]" + AppBase.GetString(R.string.l_110);
	        				else if (device.getAlarmStatus()[0] == 3)
	        					alarmContent = "[" + AppBase.GetString(R.string.l_356) + "]" + AppBase.GetString(R.string.l_111);
	        			} else {
	        				if (device.getAlarmStatus()[0] == 1)
	        					alarmContent = AppBase.GetString(R.string.l_109);
	        				else if (device.getAlarmStatus()[0] == 2)
	        					alarmContent = AppBase.GetString(R.string.l_110);
	        				else if (device.getAlarmStatus()[0] == 3)
	        					alarmContent = AppBase.GetString(R.string.l_111);
	        			}
	                }
	        	}
	        	
	        	// Index 1 appends its text after a "|" separator, so code 2 at index 0 with code 1
	        	// at index 1 gives "<text for 2>|<text for 1>".
	        	if (device.getAlarmStatus().length > 1) {
	        		if (device.getAlarmStatus()[1] > 0) {
	        			isAlarm = true;
	        			if (device.getAlarmStatus()[1] == 1)
	        				alarmContent += "|" + AppBase.GetString(R.string.l_311);
	        			else if (device.getAlarmStatus()[1] == 2)
	        				alarmContent += "|" + AppBase.GetString(R.string.l_312);
	        			else if (device.getAlarmStatus()[1] == 3)
	        				alarmContent += "|" + AppBase.GetString(R.string.l_313);
	                }
	        	}
	
	        	// Index 2 only produces text for external sensors, and it assigns alarmContent, so
	        	// when one of its codes matches, its text takes the place of whatever indices 0
	        	// and 1 built.
	        	if (device.getAlarmStatus().length > 2) {
	        		if (device.getAlarmStatus()[2] > 0) {
	        			isAlarm = true;
	        			
	        			if (device.IsExternalSensor()) {
	        				if (device.getAlarmStatus()[2] == 1)
	        					alarmContent = "[" + AppBase.GetString(R.string.l_357) + "]" + AppBase.GetString(R.string.l_109);
	        				else if (device.getAlarmStatus()[2] == 2)
	        					alarmContent = "[" + AppBase.GetString(R.string.l_357) + "]" + AppBase.GetString(R.string.l_110);
	        				else if (device.getAlarmStatus()[2] == 3)
	        					alarmContent = "[" + AppBase.GetString(R.string.l_357) + "]" + AppBase.GetString(R.string.l_111);
	        			}
	                }
	        	}
	        	
	        	if (isAlarm) {
	        		// Strips leading and trailing runs of "|", e.g. "|X" left when only index 1 is
	        		// set becomes "X".
	        		alarmContent = alarmContent.replaceAll("^\\|+|\\|+$", "");
	        		holder.txtRecordStatus.setText(alarmContent);
		        	holder.txtRecordStatus.setTextColor(Color.RED);
	        	} else {
			        // With no alarm, the record state picks the text; a state matching none of
			        // these branches keeps the active text and green color set above.
			        if (device.getRecordStatus() == DeviceRecordType.Initialize) {
			        	holder.txtRecordStatus.setText(R.string.l_071);
			        	holder.txtRecordStatus.setTextColor(Color.BLACK);
			        } else if (device.getRecordStatus() == DeviceRecordType.Delay) {
			        	holder.txtRecordStatus.setText(R.string.l_072);
			        	holder.txtRecordStatus.setTextColor(Color.BLACK);
			        } else if (device.getRecordStatus() == DeviceRecordType.Recording) {
			        	holder.txtRecordStatus.setText(R.string.l_073);
			        	holder.txtRecordStatus.setTextColor(Color.GREEN);
			        } else if (device.getRecordStatus() == DeviceRecordType.Stop || 
			        		device.getRecordStatus() == DeviceRecordType.Stop_USB ||
			        		device.getRecordStatus() == DeviceRecordType.Stop_StorageFull ||
			        		device.getRecordStatus() == DeviceRecordType.Stop_App) {
			        	holder.txtRecordStatus.setText(R.string.l_074);
			        	holder.txtRecordStatus.setTextColor(Color.BLUE);
			        }
	        	}
	        }
	        
	        // The ID and timestamp are written for every row, whichever status branch ran.
	        holder.txtDeviceID.setText(device.getID());
	        holder.txtDateTime.setText(AppBase.GetShowDateTime(device.getLastActiveTime()));
    	} catch (Exception ex) {
    		LogUtil.e("getView", "Exception: " + ex.toString());
    	}
        return convertView;
    }

    /**
     * Caches the row's TextViews so binding a recycled row skips the view lookups.
     */
    public final class ViewHolder {
	    public TextView txtId;
	    public TextView txtName;
	    public TextView txtRecordStatus;
	    public TextView txtDeviceID;
	    public TextView txtDateTime;
    }
}
