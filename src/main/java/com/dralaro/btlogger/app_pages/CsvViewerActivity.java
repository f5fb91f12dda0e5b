/*
 * Displays a CSV file as a grid of bordered text cells. onCreate reads the "filename" and
 * "filepath" extras, shows the name as the title and passes the file to displayFromFile.
 * displayFromFile attaches an empty vertical container to the scroll view and reads every line on
 * a worker thread, with the charset chosen from AppBase.AppLanguage. It splits each line on commas
 * and posts one drawRows call per row to the UI thread. The progress dialog opened before reading
 * is closed on the UI thread after the rows are queued, or on a read error together with a tip.
 */
package com.dralaro.btlogger.app_pages;

import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.obvania.utils.StringUtil;
import com.dralaro.btlogger.R;
import com.dralaro.btlogger.app_code.AppBase;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class CsvViewerActivity extends AppCompatActivity {
    public final String TAG = "CsvViewerActivity";

    private ImageView btnBack;
    private TextView txtActivityTitle;
    private ScrollView scrollView;

    /**
     * Both default to "", so the emptiness checks in onCreate skip loading when the extras are
     * absent.
     */
    protected String fileName = "";
    protected String filePath = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_csv_viewer);

        //--------------------------------------------------------------------------------------
        //クリック
        //--------------------------------------------------------------------------------------
        btnBack = (ImageView) findViewById(R.id.btnBack);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CsvViewerActivity.this.finish();
            }
        });

        //--------------------------------------------------------------------------------------
        //初期化
        //--------------------------------------------------------------------------------------
        txtActivityTitle = (TextView) findViewById(R.id.txtActivityTitle);

        scrollView = (ScrollView) findViewById(R.id.scrollView);

        //--------------------------------------------------------------------------------------
        //読み込み処理
        //--------------------------------------------------------------------------------------
        try {
            // A missing bundle throws here and leaves both fields at "". A bundle without the keys
            // sets them to null instead.
            fileName = getIntent().getExtras().getString("filename");
            filePath = getIntent().getExtras().getString("filepath");
        } catch (Exception exp) {
        }

        if (!StringUtil.IsNullOrEmpty(fileName))
            txtActivityTitle.setText(fileName);

        // Without a path nothing is read and no progress dialog is shown.
        if (!StringUtil.IsNullOrEmpty(filePath)) {
            File file = new File(filePath);
            displayFromFile(file);
        }
    }

    //----------------------------------------------------------------------------------------------
    //ファイルからデータ読み込み
    //----------------------------------------------------------------------------------------------
    private void displayFromFile(final File file) {
        try {
            AppBase.ShowProgressDialog(CsvViewerActivity.this, getString(R.string.l_042));

            // The container is built and attached on the UI thread before the worker starts, so
            // each posted row already has a parent to join.
            final LinearLayout layout = new LinearLayout(this);
            layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            layout.setOrientation(LinearLayout.VERTICAL);
            layout.setBackgroundColor(Color.WHITE);

            // A ScrollView accepts only one direct child, so this method can run once per activity
            // instance.
            scrollView.addView(layout);

            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        final List<String[]> rows = new ArrayList<String[]>();
                        InputStream inputStream = new FileInputStream(file);
                        // Charset choice: "ja-JP" reads Shift_JIS, "zh-CN" reads GB2312, and any
                        // other language reads UTF-8.
                        String encodeType = "utf-8";
                        if (AppBase.AppLanguage.equals("ja-JP")) {
                            encodeType = "shift_jis";
                        } else if (AppBase.AppLanguage.equals("zh-CN")) {
                            encodeType = "gb2312";
                        }
                        InputStreamReader inputStreamReader = new InputStreamReader(inputStream, encodeType);
                        BufferedReader in = new BufferedReader(inputStreamReader);

                        String line = null;
                        while ((line = in.readLine()) != null) {
                            // Splitting on a plain comma ignores quoting and drops trailing empty
                            // fields. For example, "a,b,," gives ["a","b"] and an empty line gives
                            // [""], which draws one blank cell.
                            String columns[] = line.split(",");
                            rows.add(columns);
                        }

                        in.close();
                        inputStreamReader.close();
                        inputStream.close();

                        // One runnable per row is queued in file order, so the rows appear top to
                        // bottom as in the file.
                        for (int i = 0; i < rows.size(); i++) {
                            final int index = i;
                            CsvViewerActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    drawRows(layout, rows.get(index));
                                }
                            });
                        }

                        // Posted after all the row runnables, so the dialog closes once the queued
                        // rows have been drawn.
                        CsvViewerActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                AppBase.CloseProgressDialog();
                            }
                        });

                    } catch (Exception e) {
                        // Reached on any read failure, such as a missing file or an unsupported
                        // charset name.
                        CsvViewerActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                AppBase.CloseProgressDialog();
                                AppBase.ShowTips(getString(R.string.l_044));
                            }
                        });
                    }
                }
            }).start();
        } catch (Exception e) {
        }
    }

    /**
     * Each cell has width 0 and weight 1, so the cells of one row share its width equally; a
     * 4-column row gives each cell a quarter. Rows with different column counts therefore have
     * different cell widths.
     */
    private void drawRows(LinearLayout layout, String[] columns) {
        if (columns != null && columns.length != 0) {
            LinearLayout rowLayout = new LinearLayout(this);
            rowLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            rowLayout.setOrientation(LinearLayout.HORIZONTAL);

            for (int i = 0; i < columns.length; i++) {
                TextView tv = new TextView(this);
                tv.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0F));
                // Each asterisk becomes an underscore and a space is appended to keep text off the
                // cell border.
                tv.setText(columns[i].replace("*", "_") + " ");
                tv.setBackgroundResource(R.drawable.linearlayout_border);
                // setMinHeight takes pixels, so the row height varies with screen density.
                tv.setMinHeight(100);
                tv.setGravity(Gravity.FILL_VERTICAL);
                rowLayout.addView(tv);
            }
            layout.addView(rowLayout);
        }
    }
}
