/*
 * Shows logged readings as a table, one row per LoggingData entry with a 1-based row number, time,
 * temperature and humidity. The caller sets the public DType and UnitType fields before the list
 * is shown: UnitType formats every temperature, and DType decides whether the second-temperature
 * column appears. items is kept by reference, so changes to the caller's list show up after
 * notifyDataSetChanged.
 */
package com.dralaro.btlogger.app_pages;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obvania.devices.DeviceType;
import com.obvania.devices.LoggingData;
import com.obvania.devices.TemperatureUnitType;
import com.dralaro.btlogger.R;
import com.dralaro.btlogger.app_code.AppBase;

import java.util.List;

public class ListView_TableListAdapter extends BaseAdapter {
    private Activity _Activity;
    public List<LoggingData> items;
    private LayoutInflater _Inflater;
    public DeviceType DType;
    public TemperatureUnitType UnitType;
    public ListView_TableListAdapter(Activity activity,List<LoggingData> items) {
        _Activity = activity;
        this.items = items;
        _Inflater = activity.getLayoutInflater();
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
        // The position doubles as the id.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        try {

            LoggingData item = items.get(position);
            ViewHolder holder;
            // New rows get a holder stored as their tag and recycled rows reuse it, so view
            // lookups happen once per inflated row.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = _Inflater.inflate(R.layout.activity_table_list,
                        null);
                holder.labID = (TextView) convertView.findViewById(R.id.labID);
                holder.labDataTime = (TextView) convertView.findViewById(R.id.labDataTime);
                holder.labTemperature = (TextView) convertView.findViewById(R.id.labTemperature);
                holder.labHumidity = (TextView) convertView.findViewById(R.id.labHumidity);
                holder.layoutListTemperature1 = (LinearLayout) convertView.findViewById(R.id.layoutListTemperature1);
                holder.labTemperature1 = (TextView) convertView.findViewById(R.id.labTemperature1);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.labID.setText("" + (position + 1));
            holder.labDataTime.setText(AppBase.GetShowDateTime(item.getCreateTime()));
            holder.labTemperature.setText(AppBase.GetShowStringTemperature(item.getTemperature(),UnitType));
            // Humidity is always formatted with DeviceType.Unknown, whatever DType is.
            holder.labHumidity.setText(AppBase.GetShowStringHumidity(item.getHumidity(),DeviceType.Unknown));
            // Only MTD801 shows the second temperature. The layout is hidden again otherwise,
            // because a recycled row may still have it visible.
            if (DType == DeviceType.MTD801) {
                holder.layoutListTemperature1.setVisibility(View.VISIBLE);
                holder.labTemperature1.setText(AppBase.GetShowStringTemperature(item.getTemperature1(), UnitType));
            } else {
                holder.layoutListTemperature1.setVisibility(View.GONE);
            }
            return convertView;
        } catch (Exception e) {
            // Failures are rethrown with the row position, so the crash shows which row failed to
            // bind.
            throw new RuntimeException("Failed to bind table row " + position, e);
        }
    }

    public final class ViewHolder {
        public TextView labID;
        public TextView labDataTime;
        public TextView labTemperature;
        public TextView labHumidity;
        public LinearLayout layoutListTemperature1;
        public TextView labTemperature1;
    }
}
