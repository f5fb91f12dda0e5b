/*
 * Shows saved configuration profiles with their index, name and creation time. Add replaces the
 * whole list from a caller-supplied one. A tap reports the profile through the activity's
 * callback. A long press asks for confirmation, deletes the stored profile by name and then
 * signals OnDeleted. The adapter's own list is not changed by a delete, so new contents arrive
 * through Add.
 */
package com.dralaro.btlogger.app_pages;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dralaro.btlogger.R;
import com.dralaro.btlogger.app_code.AppBase;
import com.dralaro.btlogger.app_code.ConfigProfileCache;

import java.util.ArrayList;
import java.util.List;

public class ListView_ConfigProfileListAdapter extends BaseAdapter{
	private Activity _Activity;
	private LayoutInflater _Inflater;
	private ConfigActivity.ListViewCallBack _ListViewCallBack;
	private List<ConfigProfileCache> ConfigProfileList;
	
	public ListView_ConfigProfileListAdapter(Activity activity, ConfigActivity.ListViewCallBack callBack){
		_Activity = activity;
		ConfigProfileList = new ArrayList<ConfigProfileCache>();
		_ListViewCallBack = callBack;
		_Inflater = _Activity.getLayoutInflater();
	}
	
	@Override
	public int getCount(){
		return ConfigProfileList.size();
	}

	@Override
	public Object getItem(int position) {
		return ConfigProfileList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view;
		final ViewHolder holder;
		
		// On any exception this throws with the cause instead of returning a row.
		try{
			final ConfigProfileCache profile = ConfigProfileList.get(position);

			// Fresh views are inflated and given a holder tag; recycled ones reuse the tag, and
			// view is assigned on both branches before the return.
			if (convertView == null) {
				holder = new ViewHolder();
				
				view = _Inflater.inflate(R.layout.activity_config_list, null);
				holder.labID = (TextView)view.findViewById(R.id.labID);
				holder.labName = (TextView)view.findViewById(R.id.labName);
				holder.labCreateTime = (TextView)view.findViewById(R.id.labCreateTime);
				
				view.setTag(holder);
			}
		 	else {
		 		view = convertView;
		        holder = (ViewHolder)convertView.getTag();
	        }
			holder.labID.setText((position + 1) + "");
			holder.labName.setText(profile.getName());
			holder.labCreateTime.setText(AppBase.GetShowDateTime(profile.getCreateTime()));
			
			// Both listeners are replaced on every bind, tying them to the profile at the current
			// position.
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (_ListViewCallBack != null)
						_ListViewCallBack.OnSelect(profile);
				}
			});
			view.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					// The long press is consumed (returns true) even when no callback is set, in
					// which case no dialog appears.
					if (_ListViewCallBack != null) {
						new AlertDialog.Builder(_Activity)
						.setTitle(R.string.l_102)
						.setIcon(android.R.drawable.ic_dialog_info)
						.setMessage(profile.getName())
						.setPositiveButton(R.string.l_019, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// Builds a fresh ConfigProfileCache from the profile name and
								// calls Delete on it; the entry in this adapter's list stays in
								// place.
								ConfigProfileCache cache = new ConfigProfileCache(profile.getName());
								cache.Delete();
								
								if (_ListViewCallBack != null)
									_ListViewCallBack.OnDeleted();
							}
						})
						.setNegativeButton(R.string.l_050, null)
						.show();
					}
					return true;
				}
			});
		} catch (Exception ex) {
			throw new RuntimeException("Failed to bind config profile row " + position, ex);
		}
		return view;
	}
	
	/**
	 * Clears, then copies each element in order, so the adapter holds its own list while sharing
	 * the element objects. A null argument throws inside the try after the clear, leaving the
	 * adapter empty.
	 */
	public void Add(List<ConfigProfileCache> configProfileList) {
		try{
			ConfigProfileList.clear();
			for (int i = 0; i < configProfileList.size(); i++) {
				ConfigProfileCache cache = configProfileList.get(i);
				ConfigProfileList.add(cache);
			}
		}catch (Exception ex){}
	}
	
	public final class ViewHolder {
	    public TextView labID;
	    public TextView labName;
	    public TextView labCreateTime;
   }
}
