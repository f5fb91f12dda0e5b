/*
 * Shows the saved config profiles in a list and lets the user pick one or delete them all.
 * onCreate wires the back and delete buttons, reads the "isResult" extra, creates the list adapter
 * once, then calls LoadLocalData. LoadLocalData fetches the profile list on a worker thread and
 * hands it to Add on the UI thread. The adapter reports picks and deletions through
 * _ListViewCallBack. A pick returns the profile name as the activity result only when isResult is
 * true, and a deletion reloads the list. Delete removes every loaded profile on a worker thread
 * and then reloads the same way.
 */
package com.dralaro.btlogger.app_pages;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.dralaro.btlogger.R;
import com.dralaro.btlogger.app_code.AppBase;
import com.dralaro.btlogger.app_code.ConfigProfileCache;
import com.dralaro.btlogger.app_code.LogUtil;

import java.util.List;

public class ConfigActivity extends ListActivity {
    private final String TAG = "ConfigActivity";

    private ImageView btnBack;
    private LinearLayout layoutDelete;
    /**
     * Set in onCreate only when the launching intent carries the extra "isResult" with the value
     * "1"; in every other case it stays false.
     */
    private boolean isResult = false;//è¨­å®šé¸æŠãƒœã‚¿ãƒ³ã‹ã‚‰æ¥ãŸå ´åˆã¯Result.OKã§è¨­å®š

    ///region ãƒ‡ãƒ¼ã‚¿ã‚­ãƒ£ãƒƒã‚·ãƒ¥
    private List<ConfigProfileCache> _ConfigProfiles;
    ///endregion

    ///region
    /*----------------------------------------------------------------------------
    リストビューイベント
    ----------------------------------------------------------------------------*/
    private ListView_ConfigProfileListAdapter _ListView_ConfigProfileListAdapter;
    //リストを選択した時のイベント
    public interface ListViewCallBack {
        void OnSelect(ConfigProfileCache config);
        void OnDeleted();
    }
    /**
     * Handed to the adapter in onCreate. Both methods post their work to the UI thread, so the
     * adapter may call them from any thread.
     */
    public ListViewCallBack _ListViewCallBack = new ListViewCallBack() {
        @Override
        public void OnSelect(final ConfigProfileCache config) {
            LogUtil.i(TAG, "OnSelect: " + config.getName() + " " + isResult );

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // When the screen was not opened for a result, a pick only produces the
                        // log line above.
                        if (isResult) {
                            Intent intent = new Intent();
                            Bundle bundle = new Bundle();
                            // The caller reads the chosen profile's name under the key
                            // "configName" from the result intent.
                            bundle.putString("configName", config.getName());
                            intent.putExtras(bundle);

                            ConfigActivity.this.setResult(RESULT_OK, intent);
                            ConfigActivity.this.finish();
                        }
                    } catch (Exception ignored) {
                    }
                }
            });
        }

        @Override
        public void OnDeleted() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A single deletion reloads the whole list from the cache rather than removing
                    // one row.
                    LoadLocalData();
                }
            });
        }
    };
    ///endregion

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_config);

        //--------------------------------------------------------------------------------------
        //クリック
        //--------------------------------------------------------------------------------------
        btnBack = (ImageView) findViewById(R.id.btnBack);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ConfigActivity.this.finish();
            }
        });

        layoutDelete = (LinearLayout) findViewById(R.id.layoutDelete);
        layoutDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The button stays disabled for 2 seconds whether or not a dialog opens, so rapid
                // taps cannot stack several confirmation dialogs.
                layoutDelete.setEnabled(false);

                // No dialog appears before the first load has set the list, or when the list is
                // empty.
                if (_ConfigProfiles != null && _ConfigProfiles.size() > 0) {
                    new AlertDialog.Builder(ConfigActivity.this)
                            .setTitle(R.string.l_023)
                            .setIcon(android.R.drawable.ic_dialog_info)
                            .setMessage(R.string.l_049)
                            .setPositiveButton(R.string.l_019,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog,
                                                            int whichButton) {
                                            // Only the positive button deletes; the negative
                                            // button has no listener and just dismisses the
                                            // dialog.
                                            Delete();
                                        }
                                    })
                            .setNegativeButton(R.string.l_050, null)
                            .show();
                }
                layoutDelete.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        layoutDelete.setEnabled(true);
                    }
                }, 2000);
            }
        });


        //--------------------------------------------------------------------------------------
        //初期化
        //--------------------------------------------------------------------------------------
        try {
            // With no extras, getExtras returns null, and a missing key makes getString return
            // null. Either way the call throws a NullPointerException, which is swallowed, so
            // isResult keeps false.
            isResult = getIntent().getExtras().getString("isResult").equals("1");
        } catch (Exception ignore) {
        }

        // The adapter is created once per activity instance and receives the callback, so later
        // loads feed this same adapter.
        if (_ListView_ConfigProfileListAdapter == null) {
            _ListView_ConfigProfileListAdapter = new ListView_ConfigProfileListAdapter(this, _ListViewCallBack);
            this.setListAdapter(_ListView_ConfigProfileListAdapter);
        }

        LoadLocalData();
    }//onCreate

    public void LoadLocalData() {
        try {
            AppBase.ShowProgressDialog(ConfigActivity.this, getString(R.string.l_042));

            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(1000);

                        // _ConfigProfiles is written here on the worker thread and read on the UI
                        // thread by Add and by the delete button's handler.
                        _ConfigProfiles = ConfigProfileCache.GetConfigProfileList();

                        // A null result skips Add, so the rows already shown stay as they were.
                        if (_ConfigProfiles != null){
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Add(_ConfigProfiles);
                                }
                            });
                        }

                        AppBase.CloseProgressDialog();
                    } catch (Exception e) {
                    }
                }
            }).start();

        } catch (Exception e) {
            // If showing the dialog or starting the thread throws, the screen closes instead of
            // showing an empty list.
            ConfigActivity.this.finish();
        }
    }

    /**
     * Passes the whole list to the adapter's Add and then notifies the list view so the rows
     * redraw.
     */
    private void Add(List<ConfigProfileCache> configProfiles) {
        try {
            if (_ListView_ConfigProfileListAdapter != null) {
                _ListView_ConfigProfileListAdapter.Add(configProfiles);
                _ListView_ConfigProfileListAdapter.notifyDataSetChanged();
            }
        } catch (Exception e) {
            LogUtil.e(TAG, "AddOrUpdate:" + e.toString());
        }
    }

    /**
     * Deletes every profile in the list loaded last, rebuilding a ConfigProfileCache from each
     * name before calling its Delete. There is a 100 ms pause after each delete, so with 3
     * profiles the thread sleeps about 1.3 seconds in total.
     */
    public void Delete() {
        try {
            AppBase.ShowProgressDialog(ConfigActivity.this, getString(R.string.l_051));

            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(1000);

                        for (int i = 0; i < _ConfigProfiles.size(); i++) {
                            ConfigProfileCache cache = new ConfigProfileCache(_ConfigProfiles.get(i).getName());
                            cache.Delete();
                            Thread.sleep(100);
                        }

                        AppBase.CloseProgressDialog();

                        // The reload runs on the UI thread because LoadLocalData shows its own
                        // progress dialog before starting another worker.
                        ConfigActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                LoadLocalData();
                            }
                        });
                    } catch (Exception e) {
                    }
                }
            }).start();
        } catch (Exception e) {
            LogUtil.e(TAG, "Delete:" + e.toString());
        }
    }
}//ConfigActivity
