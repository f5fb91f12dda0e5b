/*
 * Lists saved reports, newest first, and lets the user tick reports to delete or compare. onCreate
 * wires the buttons and calls LocalData, which loads the reports on a worker thread and hands them
 * to the adapter on the UI thread. The adapter keeps the ticks as an int array whose index i
 * stands for _Reports.get(i). Delete and Comparison both depend on that pairing, so _Reports must
 * stay in the order the rows are shown. After a delete, whether it comes from this page or from
 * the adapter's callback, LocalData reloads the list.
 */
package com.dralaro.btlogger.app_pages;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.obvania.devices.TemperatureUnitType;
import com.dralaro.btlogger.R;
import com.dralaro.btlogger.app_code.AppBase;
import com.dralaro.btlogger.app_code.LogUtil;
import com.dralaro.btlogger.app_code.Model.Report;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ReportActivity extends ListActivity {
    private final String TAG = "ReportActivity";

    private ImageView btnBack;
    private AlertDialog _AlertDialog;
    private ListView_ReportListAdapter _ListView_ReportListAdapter;
    /**
     * List from the last load; Add reverses it in place, so index i here matches checked flag i in
     * the adapter.
     */
    private List<Report> _Reports;
    private LinearLayout btnComparison,btnDelete;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report);
        this.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        btnBack = this.findViewById(R.id.btnBack);

        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        btnComparison = this.findViewById(R.id.btnComparison);
        btnDelete = this.findViewById(R.id.btnDelete);

        btnComparison.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Stop here when nothing is ticked, so Comparison never runs on an empty
                // selection.
                if(IsCheckedIds()==false){
                    AppBase.ShowDialog(ReportActivity.this,AppBase.GetString(R.string.l_220));
                    return;
                }

                // The button stays disabled for 2 s to absorb repeated taps; it is re-enabled
                // whether Comparison showed a warning or opened the chart page.
                btnComparison.setEnabled(false);
                if (_Reports != null && _Reports.size() > 0) {
                    Comparison();
                }

                btnComparison.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        btnComparison.setEnabled(true);
                    }
                }, 2000);
            }
        });

        btnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(IsCheckedIds()==false){
                    AppBase.ShowDialog(ReportActivity.this,AppBase.GetString(R.string.l_219));
                    return;
                }

                btnDelete.setEnabled(false);
                if (_Reports != null && _Reports.size() > 0) {

                    // Delete runs only from the positive button; the negative button has no
                    // listener and just closes the dialog.
                    new AlertDialog.Builder(ReportActivity.this)
                            .setTitle(R.string.l_023)
                            .setIcon(android.R.drawable.ic_dialog_info)
                            .setMessage(AppBase.GetString(R.string.l_113))
                            .setPositiveButton(R.string.l_019,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            Delete();
                                        }
                                    }).setNegativeButton(R.string.l_050, null).show();

                }

                btnDelete.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        btnDelete.setEnabled(true);
                    }
                }, 2000);

            }
        });

        LocalData();

    }


    /**
     * Given to the adapter. The reload is posted with runOnUiThread so it starts on the UI thread
     * whichever thread calls OnDeleted.
     */
    public ListViewCallBack _ListViewCallBack = new ListViewCallBack() {
        @Override
        public void OnDeleted() {
            ReportActivity.this.runOnUiThread(new Runnable() {
                public void run() {
                    LocalData();
                }
            });
        }
    };



    /**
     * Shows a progress dialog, waits 1 s on a worker thread, fetches all reports with
     * GetReports(0, 0) and posts them to Add. The progress dialog is closed on both the normal and
     * the exception path, and also when the fetch returns null.
     */
    public void LocalData() {
        try {

            AppBase.ShowProgressDialog(this, AppBase.GetString(R.string.l_042));

            // The adapter is created only on the first call, so reloads reuse the same adapter and
            // list binding.
            if (_ListView_ReportListAdapter == null) {
                _ListView_ReportListAdapter = new ListView_ReportListAdapter(this, _ListViewCallBack);
                this.setListAdapter(_ListView_ReportListAdapter);
            }

            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(1000);

                        _Reports = AppBase.getReportHelperInstance().GetReports(0, 0);
                        if (_Reports != null) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Add(_Reports);
                                }
                            });
                        }

                        AppBase.CloseProgressDialog();
                    } catch (Exception e) {
                        LogUtil.e(TAG, "LocalData:" + e.toString());
                        AppBase.CloseProgressDialog();
                    }
                }
            }).start();
        } catch (Exception e) {
            // If the setup itself throws, the page closes instead of showing an empty list.
            finish();
        }
    }

    private void Add(List<Report> reports) {
        try {

            // reverse changes the list it is given, which is _Reports itself, so the field and the
            // rows share one order: loaded [A,B,C] becomes [C,B,A] in both.
            Collections.reverse(reports);
            if (_ListView_ReportListAdapter != null) {
                _ListView_ReportListAdapter.Add(reports);
                _ListView_ReportListAdapter.notifyDataSetChanged();
            }
        } catch (Exception ex) {
            LogUtil.e(TAG, "AddOrUpdate:" + ex.toString());
        }
    }


    /**
     * On a worker thread, deletes the report ID for every ticked row, pausing 100 ms between
     * deletes, then closes the progress dialog and reloads on the UI thread. The exception path
     * also closes the dialog and reloads, so the list shows whatever was actually removed.
     */
    public void Delete() {
        try {

            AppBase.ShowProgressDialog(this, AppBase.GetString(R.string.l_051));

            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(1000);

                        // Flags [0,1,1] delete the IDs of _Reports.get(1) and _Reports.get(2);
                        // this only holds while _Reports is still the list that built the rows.
                        int[] checkedIds = _ListView_ReportListAdapter.getCheckedIds();
                        for (int i = 0; i < checkedIds.length; i++) {
                            if (checkedIds[i] == 1) {
                                AppBase.getReportHelperInstance().Delete(_Reports.get(i).ID);
                                Thread.sleep(100);
                            }
                        }

                        AppBase.CloseProgressDialog();

                        ReportActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                LocalData();

                            }
                        });
                    } catch (Exception e) {
                        LogUtil.e(TAG, "Delete:" + e.toString());
                        AppBase.CloseProgressDialog();
                        ReportActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                LocalData();
                            }
                        });
                    }
                }
            }).start();

        } catch (Exception ex) {
            LogUtil.e(TAG, "Delete:" + ex.toString());
        }
    }


    /**
     * Collects the ticked report IDs and checks that they all share one temperature unit before
     * opening MultChartActivity with them under "ReportIds". isTemperatureEquality is set true
     * when the units differ: units C, C, F set it on the third report.
     */
    public void Comparison() {
        try {
            int[] cids = _ListView_ReportListAdapter.getCheckedIds();
            final List<Integer> ids = new ArrayList<Integer>();
            TemperatureUnitType temperatureUnitType = null;
            boolean isTemperatureEquality = false;

            for (int i = 0; i < cids.length; i++) {
                if (cids[i] == 1) {
                    ids.add(_Reports.get(i).ID);

                    // The first ticked report fixes the unit that every later ticked report is
                    // compared against.
                    if(temperatureUnitType==null){
                        temperatureUnitType=_Reports.get(i).TemperatureUnitTypeID;
                    }
                    else if(temperatureUnitType!=_Reports.get(i).TemperatureUnitTypeID){
                        isTemperatureEquality=true;
                    }
                }
            }

            // The count limit is checked first, so six ticked reports with mixed units show only
            // the count warning.
            if (ids.size() > 5) {
                _AlertDialog=new AlertDialog.Builder(this)
                        .setTitle(R.string.l_023)
                        .setMessage(AppBase.GetString(R.string.l_114))
                        .setPositiveButton(R.string.l_019, null)
                        .show();
                return;
            }

            if(isTemperatureEquality){
                _AlertDialog=new AlertDialog.Builder(this)
                        .setTitle(R.string.l_023)
                        .setMessage(AppBase.GetString(R.string.l_275))
                        .setPositiveButton(R.string.l_019, null)
                        .show();
                return;
            }

            Intent intent = new Intent(ReportActivity.this, MultChartActivity.class);

            Bundle bundle = new Bundle();
            // ids is built as an ArrayList, so this cast holds.
            bundle.putIntegerArrayList("ReportIds", (ArrayList<Integer>) ids);
            intent.putExtras(bundle);
            ReportActivity.this.startActivity(intent);

        } catch (Exception ex) {
            LogUtil.e(TAG, "Comparison:" + ex.toString());
        }
    }


    /**
     * Returns true at the first flag equal to 1; an all-zero or empty array gives false.
     */
    public boolean IsCheckedIds() {
        int[] cids = _ListView_ReportListAdapter.getCheckedIds();
        for (int i = 0; i < cids.length; i++) {
            if (cids[i] == 1) {
                return true;
            }
        }

        return false;
    }


    public interface ListViewCallBack {
        void OnDeleted();
    }

}
