/*
 * Concatenates PDF files into one output file with iText, copying every page of every input in
 * list order. The first file is opened once up front only to take its first page size for the
 * output document, then reopened in the loop like the others. An empty list throws at get(0)
 * before the output file is created.
 */
package com.dralaro.btlogger.app_code.Utils;

import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.pdf.PdfCopy;
import com.itextpdf.text.pdf.PdfImportedPage;
import com.itextpdf.text.pdf.PdfReader;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

public class PdfUtil {
    //合并文件
    public static void mergePdfFiles(List<String> inFiles, String outFile) throws IOException, DocumentException {
        PdfReader firstReader = new PdfReader(inFiles.get(0));
        Document document = new Document(firstReader.getPageSize(1));//document对象的size，将第一页的size拿来用
        firstReader.close();
        PdfCopy copy = new PdfCopy(document, new FileOutputStream(outFile));// 初始化，将合并的文件对象置入
        document.open();
        try {
            for (int i = 0; i < inFiles.size(); i++) {
                PdfReader reader = new PdfReader(inFiles.get(i));// 创建reader对象
                try {
                    int pagesNum = reader.getNumberOfPages();
                    for (int j = 1; j <= pagesNum; j++) {// 把当前pdf文件的每一页复制到新文档对象
                        document.newPage();
                        PdfImportedPage page = copy.getImportedPage(reader, j);
                        copy.addPage(page);
                    }
                    // Done before close so the copy no longer depends on this reader when the next
                    // file is opened.
                    copy.freeReader(reader);
                } finally {
                    reader.close();
                }
            }
        } finally {
            document.close();
        }
    }
}
