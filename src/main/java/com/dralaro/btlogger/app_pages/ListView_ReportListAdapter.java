/*
 * Feeds a ListView with saved reports, one row per report showing a 1-based row number, the device
 * ID, the formatted creation time and a checkbox. Add replaces the whole list and resets the
 * parallel CheckedIds array; the checkboxes write into that array by position, and getCheckedIds
 * exposes it to the hosting screen. Tapping a row opens InfoActivity for that report, while a long
 * press asks for confirmation, deletes the report through the shared report helper and then
 * notifies the callback through OnDeleted. Nothing here calls notifyDataSetChanged, so callers
 * must do it after Add.
 */
package com.dralaro.btlogger.app_pages;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.dralaro.btlogger.R;
import com.dralaro.btlogger.app_code.AppBase;
import com.dralaro.btlogger.app_code.Model.Report;

import java.util.ArrayList;
import java.util.List;

public class ListView_ReportListAdapter extends BaseAdapter {
    private ReportActivity.ListViewCallBack _ListViewCallBack;

    private Activity _Activity;
    private List<Report> ReportList;
    private LayoutInflater _Inflater;
    /**
     * One slot per row, indexed by list position, where 1 means checked and 0 unchecked. It starts
     * empty and only Add resizes it, so after each successful Add its length matches ReportList.
     */
    private int[] CheckedIds = new int[0];

    /**
     * Returns the live array rather than a copy, so the caller sees later checkbox changes, and
     * anything it writes into the array affects the rows.
     */
    public int[] getCheckedIds() {
        return CheckedIds;
    }

    public ListView_ReportListAdapter(Activity activity,ReportActivity.ListViewCallBack listViewCallBack)
    {
        _Activity = activity;
        ReportList = new ArrayList<Report>();
        _ListViewCallBack=listViewCallBack;
        _Inflater = activity.getLayoutInflater();
    }

    @Override
    public int getCount() { return ReportList.size(); }

    @Override
    public Object getItem(int position)
    {
        return ReportList.get(position);
    }

    /**
     * The id is just the position, so it changes whenever Add loads a different list.
     */
    @Override
    public long getItemId(int position)
    { return  position; }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        try {
            final Report report = ReportList.get(position);
            ViewHolder holder;
            // Rows are recycled. A holder is built and stored as the tag only when a new row is
            // inflated, and reused views get their holder back from the tag instead of repeating
            // findViewById.
            if (convertView == null)
            {
                holder = new ViewHolder();
                convertView = _Inflater.inflate(R.layout.activity_report_list,
                        null);
                holder.labID = (TextView) convertView.findViewById(R.id.labID);
                holder.labName = (TextView) convertView.findViewById(R.id.labName);
                holder.labCreateTime = (TextView) convertView.findViewById(R.id.labCreateTime);
                holder.checkBoxId = (CheckBox) convertView.findViewById(R.id.checkBoxId);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.labID.setText(""+(position+1));
            holder.labName.setText(report.DeviceID);
            holder.labCreateTime.setText(AppBase.GetShowDateTime(report.CreateTime));
            // The check state is set on every bind because a recycled row still shows the previous
            // row's state. For example, if row 0 was checked and its view is reused for row 5,
            // CheckedIds[5] decides what is shown.
            if(CheckedIds[position]==1)
            {
                holder.checkBoxId.setChecked(true);
            }
            else
            {
                holder.checkBoxId.setChecked(false);
            }
            convertView.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(_Activity, InfoActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("ReportId", "" + report.ID);
                    intent.putExtras(bundle);
                    _Activity.startActivity(intent);
                }
            });
            // Deletion goes straight to the report helper and does not touch ReportList, so the
            // row stays until Add is called again. Returning true marks the long press as
            // consumed, so the click listener does not also open the report.
            convertView.setOnLongClickListener(new View.OnLongClickListener(){
                @Override
                public boolean onLongClick(View v) {
                    if(_ListViewCallBack!=null) {
                        AlertDialog dialog = new AlertDialog.Builder(_Activity)
                                .setTitle(R.string.l_102)
                                .setIcon(android.R.drawable.ic_dialog_info)
                                .setMessage(report.DeviceName + "(ID:" + report.DeviceID + ")")
                                .setPositiveButton(R.string.l_019, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        AppBase.getReportHelperInstance().Delete(report.ID);
                                        if (_ListViewCallBack != null) {
                                            _ListViewCallBack.OnDeleted();
                                        }
                                    }
                                })
                                .setNegativeButton(R.string.l_050, null)
                                .show();
                    }
                    return true;
                }
            });
            // The listener is replaced on every bind so that it captures the current position.
            // Here v is the checkbox itself, and its state after the tap is copied into
            // CheckedIds.
            holder.checkBoxId.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    CheckBox checkBox=(CheckBox)v.findViewById(R.id.checkBoxId);
                    if(checkBox.isChecked()) {
                        CheckedIds[position] = 1;
                    }
                    else
                    {
                        CheckedIds[position] = 0;
                    }
                }
            });
            return convertView;
        } catch (Exception ex) {
            throw new RuntimeException("Failed to bind report row " + position, ex);
        }
    }

    /**
     * Replaces rather than appends: the internal list is cleared, the given reports are copied in
     * one by one, and CheckedIds is reset to all zeros, which drops every earlier selection. Any
     * exception is swallowed; a null argument, for instance, leaves the list emptied.
     */
    public void Add(List<Report> reportList)
    {
        try {
            ReportList.clear();
            for (int i = 0; i < reportList.size(); i++) {
                Report report=reportList.get(i);
                ReportList.add(report);
            }
            CheckedIds=new int[ReportList.size()];
        } catch (Exception ex) {
        }
    }

    public final class ViewHolder {
        public TextView labID;
        public TextView labName;
        public TextView labCreateTime;
        public CheckBox checkBoxId;
    }

}
