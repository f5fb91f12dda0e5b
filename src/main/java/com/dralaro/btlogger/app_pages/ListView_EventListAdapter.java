/*
 * Renders logged data records as rows with an index and a timestamp, and for mark-type records a
 * star icon and a mark label. The adapter keeps the caller's list in the public items field, so
 * changes made to that list show after the list view refreshes. Any binding failure is rethrown
 * with the row position.
 */
package com.dralaro.btlogger.app_pages;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obvania.devices.LoggingData;
import com.dralaro.btlogger.R;
import com.dralaro.btlogger.app_code.AppBase;

import java.util.List;

public class ListView_EventListAdapter extends BaseAdapter {
	private Activity _Activity;
    public List<LoggingData> items;
    private LayoutInflater _Inflater;
    
    /**
     * Stores the given list without copying, so the adapter and the caller share it.
     */
    public ListView_EventListAdapter(Activity activity, List<LoggingData> records) {
        _Activity = activity;
        items = records;
        _Inflater = _Activity.getLayoutInflater();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
		View view;
		final ViewHolder holder;
		
		// Exceptions are wrapped in a RuntimeException naming the position, which propagates to
		// the list view.
		try{
			final LoggingData record = items.get(position);

			if (convertView == null) {
				holder = new ViewHolder();
				
				view = _Inflater.inflate(R.layout.activity_event_list, null);
				holder.labID = (TextView)view.findViewById(R.id.labID);
				holder.imageType = (ImageView)view.findViewById(R.id.imageType);
				holder.labDescription = (TextView)view.findViewById(R.id.labDescription);
				holder.labDataTime = (TextView)view.findViewById(R.id.labDateTime);
				
				view.setTag(holder);
			}
		 	else {
		 		view = convertView;
		        holder = (ViewHolder)convertView.getTag();
	        }
			holder.labID.setText((position + 1) + "");
			// Only Mark and MarkAlarm records set the icon and description; for other types those
			// two views are not written on this bind.
			if (record.getDataTypeID() == LoggingData.DataType.Mark || record.getDataTypeID() == LoggingData.DataType.MarkAlarm) {
				holder.imageType.setImageResource(R.mipmap.star);
				holder.labDescription.setText(R.string.l_163);
			}
			// The timestamp is formatted by AppBase.GetShowDateTime, as in the other list
			// adapters.
			holder.labDataTime.setText(AppBase.GetShowDateTime(record.getCreateTime()));
		} catch (Exception ex) {
			throw new RuntimeException("Failed to bind event row " + position, ex);
		}
		return view;
	}
	
	/**
	 * Holds the four row views, looked up once per inflated view.
	 */
	public final class ViewHolder {
	    public TextView labID;
	    public ImageView imageType;
	    public TextView labDescription;
	    public TextView labDataTime;
    }
}
