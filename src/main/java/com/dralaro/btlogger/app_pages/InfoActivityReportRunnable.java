/*
 * Worker-thread step for InfoActivity. After a 500 ms pause it filters the owner's raw report to
 * the BeginTime–EndTime range, generates the result and posts ReportLoadTask to the UI thread. Any
 * exception closes the progress dialog, shows a tip and finishes the activity.
 */
package com.dralaro.btlogger.app_pages;

import com.dralaro.btlogger.R;
import com.dralaro.btlogger.app_code.AppBase;

class InfoActivityReportRunnable implements Runnable {
    final InfoActivity owner;
    InfoActivityReportRunnable(final InfoActivity activity) { super(); owner = activity; }
    public void run() {
        try {
            Thread.sleep(500);
            owner._Report = owner._RawReport != null ? owner._RawReport.Filter(owner.BeginTime, owner.EndTime) : null;
            if (owner._Report != null) {
                owner._Report.Generate();
            }
            owner.runOnUiThread(new ReportLoadTask(this));
        } catch (Exception e) {
            AppBase.CloseProgressDialog();
            owner.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AppBase.ShowTips(AppBase.GetString(R.string.l_044));
                    owner.finish();
                }
            });
        }
    }
}
