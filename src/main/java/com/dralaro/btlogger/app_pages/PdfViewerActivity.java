/*
 * Shows a local PDF file in an AndroidPdfViewer PDFView, with the path and title taken from the
 * intent extras "filepath" and "filename". The back button finishes the activity. This activity is
 * registered as the viewer's page-change, load and page-error listener, and those callbacks do
 * nothing.
 */
package com.dralaro.btlogger.app_pages;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener;
import com.github.barteksc.pdfviewer.listener.OnPageChangeListener;
import com.github.barteksc.pdfviewer.listener.OnPageErrorListener;
import com.github.barteksc.pdfviewer.scroll.DefaultScrollHandle;
import com.obvania.utils.StringUtil;
import com.dralaro.btlogger.R;

import java.io.File;

public class PdfViewerActivity extends AppCompatActivity implements
        OnPageChangeListener, OnLoadCompleteListener,OnPageErrorListener,View.OnClickListener {

    public final String TAG = "PdfViewerActivity";
    private ImageView btnBack;
    private TextView txtActivityTitle;
    private PDFView pdfView;
    /**
     * The title keeps its layout text when this name is null or empty.
     */
    protected String fileName = "";//文件名称
    protected String filePath = "";//文件绝对路径

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pdf_viewer);

        btnBack = (ImageView) findViewById(R.id.btnBack);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        txtActivityTitle = (TextView) findViewById(R.id.txtActivityTitle);
        pdfView = (PDFView) findViewById(R.id.pdfView);

        // A missing extras bundle throws and is ignored, leaving both strings empty. A missing key
        // yields null, and the null-or-empty checks below treat that the same way.
        try {
            fileName = getIntent().getExtras().getString("filename");
            filePath = getIntent().getExtras().getString("filepath");

        } catch (Exception ex) {
        }
        if (!StringUtil.IsNullOrEmpty(fileName)) {
            txtActivityTitle.setText(fileName);
        }
        // Without a path, no document is loaded and the viewer stays empty.
        if (!StringUtil.IsNullOrEmpty(filePath)) {
            displayFromFile(new File(filePath));
        }
    }

    /**
     * 加载本地pdf文档
     *
     * @param file pdf本地文件
     */
    private void displayFromFile(File file) {
        try {
            // Opens the document at page 0 with swiping off, annotations rendered, a scroll handle
            // and 10 units of spacing between pages. This activity receives the viewer's
            // callbacks. Exceptions from the builder are ignored.
            pdfView.fromFile(file)
                    .defaultPage(0)
                    .onPageChange(this)
                    .enableSwipe(false) // allows to block changing pages using swipe
                    .enableAnnotationRendering(true) // 显示pdf上的注释信息
                    .onLoad(this) // 加载完成回调
                    .scrollHandle(new DefaultScrollHandle(this))
                    .spacing(10) // 分页线
                    .onPageError(this)
                    .load();
        } catch (Exception ex) {
        }
    }

    /**
     * 该方法是当加载完的时候会调用的方法
     *
     * @param nbPages 总页数
     */
    @Override
    public void loadComplete(int nbPages) {
    }

    /**
     * 该方法跟onLoadComplete类似，当翻页的时候会调用
     *
     * @param page 当前页数
     */
    @Override
    public void onPageChanged(int page, int pageCount) {

    }

    //当页面加载失败时调用此方法
    @Override
    public void onPageError(int page, Throwable t) {
    }

    @Override
    public void onClick(View view) {

    }
}
