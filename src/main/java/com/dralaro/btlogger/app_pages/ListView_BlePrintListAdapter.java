/*
 * Lists printers found over Bluetooth LE: AddOrUpdate collects named printers keyed by MAC, and
 * getView renders each with its index, name and MAC. Tapping a row opens a confirmation dialog
 * whose positive button passes that printer to the activity's callback. Neither AddOrUpdate nor
 * Clear calls notifyDataSetChanged, so the caller triggers the list refresh after changing the
 * data.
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

import com.obvania.utils.StringUtil;
import com.dralaro.btlogger.R;
import com.dralaro.btlogger.app_code.AppBase;
import com.dralaro.btlogger.app_code.LogUtil;
import com.dralaro.btlogger.app_code.Model.Printer;

import java.util.ArrayList;
import java.util.List;

public class ListView_BlePrintListAdapter extends BaseAdapter {
	public String Key = "";
	
	private Activity _Activity;
    /**
     * May be null; the dialog's positive button checks it before calling OnView.
     */
    private BlePrintActivity.ListViewCallBack _ListViewCallBack;
    private List<Printer> PrinterList;
    private LayoutInflater _Inflater;

    public ListView_BlePrintListAdapter(Activity activity, BlePrintActivity.ListViewCallBack callBack) {
        _Activity = activity;
        _Inflater = _Activity.getLayoutInflater();
        PrinterList = new ArrayList<Printer>();
        _ListViewCallBack = callBack;
    }

    /**
     * Skips null printers and ones with a null or empty name; a printer whose MAC is already
     * listed leaves the existing entry as it is and the new object is discarded. Exceptions are
     * swallowed, leaving the list unchanged.
     */
    public void AddOrUpdate(Printer printer) {
    	try {
	    	if (printer == null || StringUtil.IsNullOrEmpty(printer.getName()))
		        return;
	
	        for (int i = 0; i < PrinterList.size(); i++) {
	            if (PrinterList.get(i).getMac().equals(printer.getMac()))
	                return;
	        }
	
	        PrinterList.add(printer);
    	} catch (Exception ex) {}
    }
    
    /**
     * Empties the list; rows disappear only once the adapter is told its data changed.
     */
    public void Clear() {
        PrinterList.clear();
    }

    @Override
    public int getCount() {
        return PrinterList.size();
    }

    @Override
    public Object getItem(int position) {
        return PrinterList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
    
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
    	try {
	        ViewHolder holder = null;
	        final Printer printer = PrinterList.get(position);
	        if (convertView == null) {
	        	holder = new ViewHolder();
	            convertView = _Inflater.inflate(R.layout.activity_ble_print_list, null);
	            
	            holder.txtId = (TextView)convertView.findViewById(R.id.txtId);
	            holder.txtName = (TextView)convertView.findViewById(R.id.txtName);
	            holder.txtStatus = (TextView)convertView.findViewById(R.id.txtStatus);
	            holder.txtMacAddress = (TextView)convertView.findViewById(R.id.txtMacAddress);
	            
	            convertView.setTag(holder);
	        } else {
	        	holder = (ViewHolder)convertView.getTag();
	        }
	        
	        holder.txtId.setText((position + 1) + "");
	        // The name is written only when non-null; AddOrUpdate already keeps unnamed printers
	        // out of the list.
	        if (printer.getName() != null) {
	        	holder.txtName.setText(printer.getName());
	        }
	        holder.txtMacAddress.setText(printer.getMac());
	        
	        // The listener is set on every bind, replacing the one from the view's previous row so
	        // a tap refers to this position's printer.
	        convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					new AlertDialog.Builder(_Activity)
					.setTitle(R.string.l_023)
					.setIcon(android.R.drawable.ic_dialog_info)
					.setMessage(String.format(AppBase.GetString(R.string.l_318), printer.getName()))
					.setPositiveButton(R.string.l_019, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							if (_ListViewCallBack != null)
								_ListViewCallBack.OnView(printer);
						}
					})
					.setNegativeButton(R.string.l_050, null)
					.show();
				}
	        });
    	} catch (Exception ex) {
    		LogUtil.e("getView", "Exception: " + ex.toString());
    	}
        return convertView;
    }
    
    public final class ViewHolder {
	    public TextView txtId;
	    public TextView txtName;
	    public TextView txtStatus;
	    public TextView txtMacAddress;
    }
}
