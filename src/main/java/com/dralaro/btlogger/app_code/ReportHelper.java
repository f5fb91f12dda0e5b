/*
 * Stores data-logger reports in a SQLite file under AppBase.DatabaseFolderPath. Each report is one
 * row in the Report table, plus four side tables named from its DeviceID and SerialID: logging
 * samples and three lists of alarm settings. The constructor must run first, since it opens the
 * file, loads every existing table name into TableNames and creates Report on first use. Create
 * writes a new report and its side tables in one transaction, Add updates the summary and appends
 * new samples, the GetReport overloads read a row and fill its lists, Delete hides the row and
 * drops its side tables, and destroy closes the connection.
 */
package com.dralaro.btlogger.app_code;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.obvania.devices.AlarmSetting;
import com.obvania.devices.DeviceRecordType;
import com.obvania.devices.DeviceType;
import com.obvania.devices.LoggingData;
import com.obvania.devices.TemperatureUnitType;
import com.obvania.utils.StringUtil;
import com.dralaro.btlogger.app_code.Model.Report;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ReportHelper {

    /**
     * Log tag passed to LogUtil.e by every catch block that logs.
     */
    private final String TAG = "ReportHelper";
    /**
     * File name stem: the database lives at FolderPath + DatabaseName + ".db". Plain concatenation
     * means FolderPath must end with a path separator for the file to be placed inside that
     * folder.
     */
    public static final String DatabaseName = "btlogger_v35";
    public static final String FolderPath = AppBase.DatabaseFolderPath;
    /**
     * The one connection used by every method. It is opened in the constructor and closed by
     * destroy, and nothing here reopens it.
     */
    private SQLiteDatabase Db = null;
    /**
     * In-memory copy of the table names in the database, loaded once by the constructor. Create
     * adds to it, its catch block trims it back, and Delete removes from it. Tables created or
     * dropped by other means are not reflected here.
     */
    private List<String> TableNames = new ArrayList();

    public ReportHelper() throws Exception {
        try {
            // mkdir creates only the last path element and returns false instead of throwing, so a
            // missing parent folder surfaces later as a failure to open the database. The catch
            // only turns thrown exceptions into this generic one.
            File file = new File(FolderPath);
            if (!file.exists()) {
                file.mkdir();
            }
        } catch (Exception ex) {
            throw new Exception("folderPath Exception");
        }
        // Creates the file if it does not exist. The null factory means the default cursor type is
        // used.
        Db = SQLiteDatabase.openOrCreateDatabase(FolderPath + DatabaseName + ".db", (SQLiteDatabase.CursorFactory) null);
        TableNames.clear();
        // Lists every table once so that Create can decide whether to create a table by checking
        // the list instead of querying the file.
        Cursor cursor = Db.rawQuery("select name from sqlite_master where type='table' order by name", null);
        while (cursor.moveToNext()) {
            try {
                TableNames.add(cursor.getString(0));
            } catch (Exception e) {
                // A row whose name cannot be read is skipped and the scan goes on.
                continue;
            }
        }
        cursor.close();
        // Report is created only when it is absent, so reopening an existing file keeps its rows.
        // The column order below sets the indexes 0 to 29 that GetReports and GetReport read after
        // "select *". Reordering or inserting a column before CreateTime shifts every one of those
        // reads. IsDelete, at index 30, is never read back.
        if (TableNames.size() == 0 || !TableNames.contains("Report")) {
            String sql = "CREATE TABLE [Report] (" +
                    "ID INTEGER PRIMARY KEY UNIQUE," +
                    "DeviceID TEXT," +
                    "SerialID TEXT," +
                    "DeviceTypeID INT DEFAULT (0)," +
                    "DeviceName TEXT," +
                    "Version TEXT," +
                    "Mac TEXT," +
                    "TemperatureUnitTypeID INT DEFAULT (0)," +
                    "LoggingInterval INTEGER DEFAULT (0)," +
                    "StartDelay INTEGER DEFAULT (0)," +
                    "StartMode INT DEFAULT (0)," +
                    "RecordStatus INT DEFAULT (0)," +
                    "Description TEXT," +
                    "BeginTime INTEGER DEFAULT (0)," +
                    "EndTime INTEGER DEFAULT (0)," +
                    "TotalCount INT DEFAULT (0)," +
                    "TotalTime INTEGER DEFAULT (0)," +
                    "T_Max REAL DEFAULT (-1000)," +
                    "T_Min REAL DEFAULT (-1000)," +
                    "T_Average REAL DEFAULT (-1000)," +
                    "MKT REAL DEFAULT (-1000)," +
                    "H_Max REAL DEFAULT (-1000)," +
                    "H_Min REAL DEFAULT (-1000)," +
                    "H_Average REAL DEFAULT (-1000)," +
                    "T1_Max REAL DEFAULT (-1000)," +
                    "T1_Min REAL DEFAULT (-1000)," +
                    "T1_Average REAL DEFAULT (-1000)," +
                    "MKT1 REAL DEFAULT (-1000)," +
                    "Status INT DEFAULT (0)," +
                    "CreateTime INTEGER DEFAULT (0)," +
                    "IsDelete INT DEFAULT (0) );";
            Db.execSQL(sql);

            // This index on CreateTime backs the range filters and the "order by CreateTime" used
            // in GetReports.
            sql = "CREATE INDEX idx_Report ON Report ( CreateTime ASC );";
            Db.execSQL(sql);

            // Keeps the cache in step with the table just created.
            TableNames.add("Report");
        }
    }

    /**
     * Returns false at once for a null report or an empty DeviceID or SerialID. Otherwise every
     * insert and table creation runs in one transaction. DeviceTypeID, TemperatureUnitTypeID and
     * RecordStatus must be non-null because ordinal() is called on them. A null there throws, is
     * caught, and yields false with nothing committed.
     */
    public boolean Create(Report report) {
        if (report == null || StringUtil.IsNullOrEmpty(report.DeviceID) || StringUtil.IsNullOrEmpty(report.SerialID))
            return false;

        // Snapshot of the cache size. If this call fails, the catch clears the names added since
        // this point, because the rollback also removes those tables from the file.
        int cachedTableCount = TableNames.size();
        Db.beginTransaction();
        try {
            // ID is not supplied, so SQLite assigns the INTEGER PRIMARY KEY. Enum fields are
            // stored as ordinals, so reordering the constants of DeviceType, TemperatureUnitType
            // or DeviceRecordType changes how existing rows are read back.
            ContentValues values = new ContentValues();
            values.put("DeviceID", report.DeviceID);
            values.put("DeviceTypeID", report.DeviceTypeID.ordinal());
            values.put("SerialID", report.SerialID);
            // A null DeviceName is stored as an empty string. Version and Mac are stored as given,
            // including null.
            values.put("DeviceName", report.DeviceName != null ? report.DeviceName : "");
            values.put("Version", report.Version);
            values.put("Mac", report.Mac);
            values.put("TemperatureUnitTypeID", report.TemperatureUnitTypeID.ordinal());
            values.put("LoggingInterval", report.LoggingInterval);
            values.put("StartDelay", report.StartDelay);
            values.put("StartMode", report.StartMode);
            values.put("RecordStatus", report.RecordStatus.ordinal());
            // GetDescription stores an empty string in place of null, empty or flagged text.
            values.put("Description", GetDescription(report.Description));
            values.put("BeginTime", report.BeginTime);
            values.put("EndTime", report.EndTime);
            values.put("TotalCount", report.TotalCount);
            values.put("TotalTime", report.TotalTime);
            values.put("T_Max", report.T_Max);
            values.put("T_Min", report.T_Min);
            values.put("T_Average", report.T_Average);
            values.put("MKT", report.MKT);
            values.put("H_Max", report.H_Max);
            values.put("H_Min", report.H_Min);
            values.put("H_Average", report.H_Average);
            values.put("T1_Max", report.T1_Max);
            values.put("T1_Min", report.T1_Min);
            values.put("T1_Average", report.T1_Average);
            values.put("MKT1", report.MKT1);
            values.put("Status", report.Status);
            values.put("CreateTime", report.CreateTime);
            // A zero here makes the row visible to GetReports and GetReport, which both filter on
            // IsDelete = 0.
            values.put("IsDelete", 0);

            // insert reports failure by returning -1 rather than throwing. The explicit throw
            // sends control to the catch, so the transaction is not marked successful and is
            // rolled back.
            long result = Db.insert("Report", null, values);
            if (result == -1)
                throw new Exception("insert Report error");

            // For example, DeviceID "A1" and SerialID "7" give "LoggingData_A1-7". The square
            // brackets let the hyphen appear in the identifier. If this pair already has a table
            // in the cache, it is reused and the new rows follow the ones already in it.
            String tableName = "LoggingData_" + report.DeviceID + "-" + report.SerialID;
            if (TableNames.size() == 0 || !TableNames.contains(tableName)) {
                String sql = "CREATE TABLE [" + tableName + "] (" +
                        " ID INTEGER PRIMARY KEY AUTOINCREMENT UNIQUE," +
                        "Temperature REAL DEFAULT (-1000)," +
                        "Humidity REAL DEFAULT (-1000)," +
                        "Temperature1 REAL DEFAULT (-1000)," +
                        "DataTypeID INT DEFAULT (0)," +
                        "CreateTime INTEGER DEFAULT (0) );";
                Db.execSQL(sql);

                sql = "CREATE INDEX [idx_" + tableName + "] ON [" + tableName + "] ( CreateTime ASC );";
                Db.execSQL(sql);

                TableNames.add(tableName);
            }

            // Each sample is one INSERT built by concatenating the values' Java string forms; for
            // example, 23.5 becomes "23.5". DataTypeID is stored as the ordinal of its enum.
            if (report.DataList != null && report.DataList.size() > 0) {
                for (int i = 0; i < report.DataList.size(); i++) {
                    LoggingData item = report.DataList.get(i);
                    String sql = "INSERT INTO [" + tableName + "] (Temperature,Humidity,Temperature1,DataTypeID,CreateTime) VALUES (" +
                            item.getTemperature() + "," + item.getHumidity() + "," + item.getTemperature1() + "," + item.getDataTypeID().ordinal() + "," + item.getCreateTime() + ");";
                    Db.execSQL(sql);
                }
            }

            // The three alarm tables share one schema and are built the same way. Only the name
            // prefix and the source list differ.
            tableName = "TempAlarmConfig_" + report.DeviceID + "-" + report.SerialID;
            if (TableNames.size() == 0 || !TableNames.contains(tableName)) {
                String sql = "CREATE TABLE [" + tableName + "] (" +
                        " ID INTEGER PRIMARY KEY AUTOINCREMENT UNIQUE," +
                        "L_Enable INT DEFAULT (0)," +
                        "L REAL DEFAULT (-1000)," +
                        "H_Enable INT DEFAULT (0)," +
                        "H REAL DEFAULT (-1000)," +
                        "L_AlarmType INT DEFAULT (0)," +
                        "L_DelayTime INTEGER DEFAULT (0)," +
                        "H_AlarmType INT DEFAULT (0)," +
                        "H_DelayTime INTEGER DEFAULT (0)," +
                        "CreateTime INTEGER DEFAULT (0) );";
                Db.execSQL(sql);

                sql = "CREATE INDEX [idx_" + tableName + "] ON [" + tableName + "] ( CreateTime ASC );";
                Db.execSQL(sql);

                TableNames.add(tableName);
            }

            if (report.TempAlarmList != null && report.TempAlarmList.size() > 0) {
                for (int i = 0; i < report.TempAlarmList.size(); i++) {
                    AlarmSetting item = report.TempAlarmList.get(i);
                    // Booleans are written as 1 or 0. Every row gets report.CreateTime rather than
                    // a time of its own, so all settings saved in one call share that timestamp.
                    String sql = "INSERT INTO [" + tableName + "] (L_Enable,L,H_Enable,H,L_AlarmType,L_DelayTime,H_AlarmType,H_DelayTime,CreateTime) VALUES (" +
                            (item.getL_Enable() ? 1 : 0) + "," + item.getL() + "," + (item.getH_Enable() ? 1 : 0) + "," + item.getH() + "," +
                            item.getL_AlarmType() + "," + item.getL_DelayTime() + "," + item.getH_AlarmType() + "," + item.getH_DelayTime() + "," + report.CreateTime + ");";
                    Db.execSQL(sql);
                }
            }

            tableName = "RhAlarmConfig_" + report.DeviceID + "-" + report.SerialID;
            if (TableNames.size() == 0 || !TableNames.contains(tableName)) {
                String sql = "CREATE TABLE [" + tableName + "] (" +
                        " ID INTEGER PRIMARY KEY AUTOINCREMENT UNIQUE," +
                        "L_Enable INT DEFAULT (0)," +
                        "L REAL DEFAULT (-1000)," +
                        "H_Enable INT DEFAULT (0)," +
                        "H REAL DEFAULT (-1000)," +
                        "L_AlarmType INT DEFAULT (0)," +
                        "L_DelayTime INTEGER DEFAULT (0)," +
                        "H_AlarmType INT DEFAULT (0)," +
                        "H_DelayTime INTEGER DEFAULT (0)," +
                        "CreateTime INTEGER DEFAULT (0) );";
                Db.execSQL(sql);

                sql = "CREATE INDEX [idx_" + tableName + "] ON [" + tableName + "] ( CreateTime ASC );";
                Db.execSQL(sql);

                TableNames.add(tableName);
            }

            if (report.RhAlarmList != null && report.RhAlarmList.size() > 0) {
                for (int i = 0; i < report.RhAlarmList.size(); i++) {
                    AlarmSetting item = report.RhAlarmList.get(i);
                    String sql = "INSERT INTO [" + tableName + "] (L_Enable,L,H_Enable,H,L_AlarmType,L_DelayTime,H_AlarmType,H_DelayTime,CreateTime) VALUES (" +
                            (item.getL_Enable() ? 1 : 0) + "," + item.getL() + "," + (item.getH_Enable() ? 1 : 0) + "," + item.getH() + "," +
                            item.getL_AlarmType() + "," + item.getL_DelayTime() + "," + item.getH_AlarmType() + "," + item.getH_DelayTime() + "," + report.CreateTime + ");";
                    Db.execSQL(sql);
                }
            }

            tableName = "Temp1AlarmConfig_" + report.DeviceID + "-" + report.SerialID;
            if (TableNames.size() == 0 || !TableNames.contains(tableName)) {
                String sql = "CREATE TABLE [" + tableName + "] (" +
                        " ID INTEGER PRIMARY KEY AUTOINCREMENT UNIQUE," +
                        "L_Enable INT DEFAULT (0)," +
                        "L REAL DEFAULT (-1000)," +
                        "H_Enable INT DEFAULT (0)," +
                        "H REAL DEFAULT (-1000)," +
                        "L_AlarmType INT DEFAULT (0)," +
                        "L_DelayTime INTEGER DEFAULT (0)," +
                        "H_AlarmType INT DEFAULT (0)," +
                        "H_DelayTime INTEGER DEFAULT (0)," +
                        "CreateTime INTEGER DEFAULT (0) );";
                Db.execSQL(sql);

                sql = "CREATE INDEX [idx_" + tableName + "] ON [" + tableName + "] ( CreateTime ASC );";
                Db.execSQL(sql);

                TableNames.add(tableName);
            }

            if (report.TempAlarmList1 != null && report.TempAlarmList1.size() > 0) {
                for (int i = 0; i < report.TempAlarmList1.size(); i++) {
                    AlarmSetting item = report.TempAlarmList1.get(i);
                    String sql = "INSERT INTO [" + tableName + "] (L_Enable,L,H_Enable,H,L_AlarmType,L_DelayTime,H_AlarmType,H_DelayTime,CreateTime) VALUES (" +
                            (item.getL_Enable() ? 1 : 0) + "," + item.getL() + "," + (item.getH_Enable() ? 1 : 0) + "," + item.getH() + "," +
                            item.getL_AlarmType() + "," + item.getL_DelayTime() + "," + item.getH_AlarmType() + "," + item.getH_DelayTime() + "," + report.CreateTime + ");";
                    Db.execSQL(sql);
                }
            }

            // Only this call lets endTransaction commit. Any exception before it leaves the
            // transaction unmarked, and endTransaction then rolls back the Report row, the sample
            // rows and any tables created.
            Db.setTransactionSuccessful();
            return true;
        } catch (Exception e) {
            // Trims the names added in this call. For example, with 5 names cached beforehand and
            // 3 added before the failure, subList(5, 8) is cleared and the cache again matches the
            // rolled-back file.
            TableNames.subList(cachedTableCount, TableNames.size()).clear();
            LogUtil.e(TAG, "Create: " + e.getMessage());
            return false;
        } finally {
            Db.endTransaction();
        }
    }

    /**
     * Updates the summary columns and appends samples for a report that Create already wrote.
     * lastCount is the number of DataList items already stored. The UPDATE matches every Report
     * row with this DeviceID and SerialID, whatever its IsDelete value. No table is created here,
     * so if the logging table is missing the insert throws, everything rolls back, and the result
     * is false.
     */
    public boolean Add(Report report, int lastCount) {
        if (report == null || StringUtil.IsNullOrEmpty(report.DeviceID) || StringUtil.IsNullOrEmpty(report.SerialID))
            return false;

        Db.beginTransaction();
        try {
            String sql = "update [Report] set " +
                    "EndTime = " + report.EndTime + "," +
                    "TotalCount = " + report.TotalCount + "," +
                    "TotalTime = " + report.TotalTime + "," +
                    "T_Max = " + report.T_Max + "," +
                    "T_Min = " + report.T_Min + "," +
                    "T_Average = " + report.T_Average + "," +
                    "MKT = " + report.MKT + "," +
                    "H_Max = " + report.H_Max + "," +
                    "H_Min = " + report.H_Min + "," +
                    "H_Average = " + report.H_Average + "," +
                    "T1_Max = " + report.T1_Max + "," +
                    "T1_Min = " + report.T1_Min + "," +
                    "T1_Average = " + report.T1_Average + "," +
                    "MKT1 = " + report.MKT1 + "," +
                    "RecordStatus = " + report.RecordStatus.ordinal() + "," +
                    "Status = " + report.Status +
                    " where DeviceID = ? and SerialID = ? ";
            // The two IDs are bound as arguments, while the numeric values are concatenated into
            // the SQL text.
            Db.execSQL(sql, new Object[]{report.DeviceID, report.SerialID});

            String tableName = "LoggingData_" + report.DeviceID + "-" + report.SerialID;

            // only the items from lastCount on are new
            if (report.DataList != null && report.DataList.size() > 0) {
                // With 120 items and lastCount 100, indexes 100 to 119 are inserted, which is 20
                // rows. If lastCount is at least the list size, only the UPDATE runs. A negative
                // lastCount makes get throw, and the whole call rolls back.
                for (int i = lastCount; i < report.DataList.size(); i++) {
                    LoggingData item = report.DataList.get(i);
                    sql = "INSERT INTO [" + tableName + "] (Temperature,Humidity,Temperature1,DataTypeID,CreateTime) VALUES (" +
                            item.getTemperature() + "," + item.getHumidity() + "," + item.getTemperature1() + "," + item.getDataTypeID().ordinal() + "," + item.getCreateTime() + ");";
                    Db.execSQL(sql);
                }
            }

            Db.setTransactionSuccessful();
            return true;
        } catch (Exception e) {
            LogUtil.e(TAG, "Add: " + e.getMessage());
            return false;
        } finally {
            Db.endTransaction();
        }
    }

    /**
     * Zero for either bound means that bound is not applied, and begin later than end returns
     * null. With both bounds set, for example 100 and 200, "between" includes both ends. With only
     * endTime set, for example 0 and 200, the bound is exclusive (CreateTime < 200). With both
     * zero, every row not marked deleted is returned. Results are always ordered by CreateTime
     * ascending.
     */
    public List<Report> GetReports(long beginTime, long endTime) {
        if (beginTime > endTime)
            return null;
        try {
            List<Report> list = new ArrayList();
            String sql = " select * from Report where IsDelete = 0 ";
            if (beginTime > 0 && endTime > 0)
                sql += " and CreateTime between " + beginTime + " and " + endTime + " order by CreateTime ";
            else if (endTime > 0)
                sql += " and CreateTime < " + endTime + " order by CreateTime ";
            else if (beginTime > 0)
                sql += " and CreateTime >= " + beginTime + " order by CreateTime ";
            else
                sql += " order by CreateTime ";
            // "select *" relies on the column order fixed by the constructor's CREATE TABLE.
            Cursor cursor = Db.rawQuery(sql, null);
            while (cursor.moveToNext()) {
                try {
                    Report report = new Report();
                    report.ID = cursor.getInt(0);
                    report.DeviceID = cursor.getString(1);
                    report.SerialID = cursor.getString(2);
                    // An ordinal outside DeviceType's range throws, and the empty catch drops the
                    // whole row without logging. RecordStatus goes through GetDeviceRecordType,
                    // which yields null instead of throwing.
                    report.DeviceTypeID = DeviceType.values()[cursor.getInt(3)];
                    report.DeviceName = cursor.getString(4);
                    report.Version = cursor.getString(5);
                    report.Mac = cursor.getString(6);
                    report.TemperatureUnitTypeID = TemperatureUnitType.values()[cursor.getInt(7)];
                    report.LoggingInterval = cursor.getLong(8);
                    report.StartDelay = cursor.getLong(9);
                    report.StartMode = cursor.getInt(10);
                    report.RecordStatus = GetDeviceRecordType(cursor.getInt(11));
                    report.Description = cursor.getString(12);
                    report.BeginTime = cursor.getLong(13);
                    report.EndTime = cursor.getLong(14);
                    report.TotalCount = cursor.getInt(15);
                    report.TotalTime = cursor.getLong(16);
                    report.T_Max = cursor.getDouble(17);
                    report.T_Min = cursor.getDouble(18);
                    report.T_Average = cursor.getDouble(19);
                    report.MKT = cursor.getDouble(20);
                    report.H_Max = cursor.getDouble(21);
                    report.H_Min = cursor.getDouble(22);
                    report.H_Average = cursor.getDouble(23);
                    report.T1_Max = cursor.getDouble(24);
                    report.T1_Min = cursor.getDouble(25);
                    report.T1_Average = cursor.getDouble(26);
                    report.MKT1 = cursor.getDouble(27);
                    report.Status = cursor.getInt(28);
                    report.CreateTime = cursor.getLong(29);
                    list.add(report);
                } catch (Exception e) {
                }
            }
            cursor.close();
            // An empty list means no matching rows. Null is returned only for begin later than
            // end, or when the query itself throws.
            return list;
        } catch (Exception ex) {
            LogUtil.e(TAG, "GetReports => " + ex.toString());
            return null;
        }
    }

    /**
     * Loads every row not marked deleted and filters on Mac in memory with a case-sensitive
     * equals. The CreateTime order is kept. Returns null, not an empty list, when nothing matches,
     * so callers that get a list can rely on it having at least one item.
     */
    public List<Report> GetReportsByMac(String mac) {
        List<Report> reports = GetReports(0, 0);
        if (reports == null)
            return null;

        List<Report> list = new ArrayList();
        for (Report item : reports) {
            if (item.Mac.equals(mac))
                list.add(item);
        }

        if (list.size() > 0)
            return list;

        return null;
    }

    /**
     * Reads the Report row and then fills DataList and the three alarm lists from the side tables.
     * Each side-table read has its own try block, so a missing or unreadable table leaves that
     * list empty and the report is still returned. Null means no row with that ID and IsDelete =
     * 0.
     */
    public Report GetReport(int reportID) {
        try {
            Report result = null;
            String sql = " select * from Report where id = " + reportID + " and IsDelete = 0 limit 1";
            Cursor cursor = Db.rawQuery(sql, null);
            while (cursor.moveToNext()) {
                try {
                    Report report = new Report();
                    // a partly read report is still kept
                    result = report;
                    // The indexes follow the constructor's column order, as in GetReports.
                    report.ID = cursor.getInt(0);
                    report.DeviceID = cursor.getString(1);
                    report.SerialID = cursor.getString(2);
                    report.DeviceTypeID = DeviceType.values()[cursor.getInt(3)];
                    report.DeviceName = cursor.getString(4);
                    report.Version = cursor.getString(5);
                    report.Mac = cursor.getString(6);
                    report.TemperatureUnitTypeID = TemperatureUnitType.values()[cursor.getInt(7)];
                    report.LoggingInterval = cursor.getLong(8);
                    report.StartDelay = cursor.getLong(9);
                    report.StartMode = cursor.getInt(10);
                    report.RecordStatus = GetDeviceRecordType(cursor.getInt(11));
                    report.Description = cursor.getString(12);
                    report.BeginTime = cursor.getLong(13);
                    report.EndTime = cursor.getLong(14);
                    report.TotalCount = cursor.getInt(15);
                    report.TotalTime = cursor.getLong(16);
                    report.T_Max = cursor.getDouble(17);
                    report.T_Min = cursor.getDouble(18);
                    report.T_Average = cursor.getDouble(19);
                    report.MKT = cursor.getDouble(20);
                    report.H_Max = cursor.getDouble(21);
                    report.H_Min = cursor.getDouble(22);
                    report.H_Average = cursor.getDouble(23);
                    report.T1_Max = cursor.getDouble(24);
                    report.T1_Min = cursor.getDouble(25);
                    report.T1_Average = cursor.getDouble(26);
                    report.MKT1 = cursor.getDouble(27);
                    report.Status = cursor.getInt(28);
                    report.CreateTime = cursor.getLong(29);
                    // Only the first row is used, matching the "limit 1" in the query.
                    break;
                } catch (Exception e) {
                    LogUtil.e(TAG, "GetReport: cursor1" + e.toString());
                }
            }
            cursor.close();

            if (result != null) {
                // The clear calls need the report's lists to be non-null. A NullPointerException
                // here reaches the outer catch, and the method then returns null.
                result.DataList.clear();
                try {
                    String tableName = "LoggingData_" + result.DeviceID + "-" + result.SerialID;
                    // Ordering by id returns the samples in insertion order, across Create and any
                    // later Add calls.
                    sql = " select * from [" + tableName + "] order by id asc ";
                    cursor = Db.rawQuery(sql, null);
                    while (cursor.moveToNext()) {
                        try {
                            int id = cursor.getInt(0);
                            double temperature = cursor.getDouble(1);
                            // The columns are 1 Temperature, 2 Humidity and 3 Temperature1. The
                            // LoggingData constructor takes temperature1 before humidity, so the
                            // values are read to match that argument order.
                            double temperature1 = cursor.getDouble(3);
                            double humidity = cursor.getDouble(2);
                            // A DataTypeID outside the enum's range throws, and only that sample
                            // is skipped.
                            LoggingData.DataType dataTypeID = LoggingData.DataType.values()[cursor.getInt(4)];
                            long createTime = cursor.getLong(5);
                            LoggingData item = new LoggingData(id, temperature, temperature1, humidity, dataTypeID, createTime);
                            result.DataList.add(item);
                        } catch (Exception e) {
                            LogUtil.e(TAG, "GetReport: cursor2" + e.toString());
                        }
                    }
                    cursor.close();
                } catch (Exception e) {
                    LogUtil.e(TAG, "GetReport: Exception => " + e.toString());
                }

                result.TempAlarmList.clear();
                try {
                    String tableName = "TempAlarmConfig_" + result.DeviceID + "-" + result.SerialID;
                    sql = " select L_Enable,L,H_Enable,H,L_AlarmType,L_DelayTime,H_AlarmType,H_DelayTime,CreateTime from [" + tableName + "] order by id asc ";
                    cursor = Db.rawQuery(sql, null);
                    while (cursor.moveToNext()) {
                        try {
                            boolean l_Enable = cursor.getInt(0) == 1;
                            double l = cursor.getDouble(1);
                            // Enable flags are stored as 1 or 0. A stored 1 reads as enabled and
                            // any other value as disabled.
                            boolean h_Enable = cursor.getDouble(2) == 1;
                            double h = cursor.getDouble(3);
                            int l_AlarmType = cursor.getInt(4);
                            long l_DelayTime = cursor.getLong(5);
                            int h_AlarmType = cursor.getInt(6);
                            long h_DelayTime = cursor.getLong(7);
                            AlarmSetting item = new AlarmSetting(l_Enable, l, h_Enable, h, l_AlarmType, l_DelayTime, h_AlarmType, h_DelayTime);
                            result.TempAlarmList.add(item);
                        } catch (Exception e) {
                            LogUtil.e(TAG, "GetReport: cursor4" + e.toString());
                        }
                    }
                    cursor.close();
                } catch (Exception e) {
                    LogUtil.e(TAG, "GetReport: Exception => " + e.toString());
                }

                // Same read as the temperature alarm list, from the RhAlarmConfig table into
                // RhAlarmList.
                result.RhAlarmList.clear();
                try {
                    String tableName = "RhAlarmConfig_" + result.DeviceID + "-" + result.SerialID;
                    sql = " select L_Enable,L,H_Enable,H,L_AlarmType,L_DelayTime,H_AlarmType,H_DelayTime,CreateTime from [" + tableName + "] order by id asc ";
                    cursor = Db.rawQuery(sql, null);
                    while (cursor.moveToNext()) {
                        try {
                            boolean l_Enable = cursor.getInt(0) == 1;
                            double l = cursor.getDouble(1);
                            boolean h_Enable = cursor.getDouble(2) == 1;
                            double h = cursor.getDouble(3);
                            int l_AlarmType = cursor.getInt(4);
                            long l_DelayTime = cursor.getLong(5);
                            int h_AlarmType = cursor.getInt(6);
                            long h_DelayTime = cursor.getLong(7);
                            AlarmSetting item = new AlarmSetting(l_Enable, l, h_Enable, h, l_AlarmType, l_DelayTime, h_AlarmType, h_DelayTime);
                            result.RhAlarmList.add(item);
                        } catch (Exception e) {
                            LogUtil.e(TAG, "GetReport: cursor5" + e.toString());
                        }
                    }
                    cursor.close();
                } catch (Exception e) {
                    LogUtil.e(TAG, "GetReport: Exception => " + e.toString());
                }

                // Same read again, from the Temp1AlarmConfig table into TempAlarmList1.
                result.TempAlarmList1.clear();
                try {
                    String tableName = "Temp1AlarmConfig_" + result.DeviceID + "-" + result.SerialID;
                    sql = " select L_Enable,L,H_Enable,H,L_AlarmType,L_DelayTime,H_AlarmType,H_DelayTime,CreateTime from [" + tableName + "] order by id asc ";
                    cursor = Db.rawQuery(sql, null);
                    while (cursor.moveToNext()) {
                        try {
                            boolean l_Enable = cursor.getInt(0) == 1;
                            double l = cursor.getDouble(1);
                            boolean h_Enable = cursor.getDouble(2) == 1;
                            double h = cursor.getDouble(3);
                            int l_AlarmType = cursor.getInt(4);
                            long l_DelayTime = cursor.getLong(5);
                            int h_AlarmType = cursor.getInt(6);
                            long h_DelayTime = cursor.getLong(7);
                            AlarmSetting item = new AlarmSetting(l_Enable, l, h_Enable, h, l_AlarmType, l_DelayTime, h_AlarmType, h_DelayTime);
                            result.TempAlarmList1.add(item);
                        } catch (Exception e) {
                            LogUtil.e(TAG, "GetReport: cursor6" + e.toString());
                        }
                    }
                    cursor.close();
                } catch (Exception e) {
                    LogUtil.e(TAG, "GetReport: Exception => " + e.toString());
                }

                return result;
            }
            return null;
        } catch (Exception ex) {
            LogUtil.e(TAG, "GetReport => " + ex.toString());
            return null;
        }
    }
    /**
     * Reports from GetReportsByMac are in ascending CreateTime order, so the last one is the
     * newest for this Mac. It is then reloaded with its lists through GetReport(int). For example,
     * with IDs 4, 9 and 12 in that order, report 12 is returned.
     */
    public Report GetLastReport(String mac) {
        List<Report> reports = GetReportsByMac(mac);
        if (reports == null)
            return null;
        // Safe to index because GetReportsByMac returns null rather than an empty list.
        int reportID = reports.get(reports.size() - 1).ID;
        if (reportID > 0)
            return GetReport(reportID);
        else
            return null;
    }

    /**
     * Returns the oldest report for this Mac whose SerialID matches exactly, fully loaded with its
     * lists, or null if none matches.
     */
    public Report GetReport(String mac, String serialID) {
        List<Report> reports = GetReportsByMac(mac);
        if (reports == null)
            return null;

        // reportID stays 0 when no SerialID matches, and the check below treats any ID of 0 or
        // less as not found.
        int reportID = 0;
        for (Report item : reports) {
            if (item.SerialID.equals(serialID)) {
                reportID = item.ID;
                break;
            }
        }

        if (reportID > 0)
            return GetReport(reportID);
        else
            return null;
    }

    /**
     * Hides the Report row by setting IsDelete and drops all four side tables. The steps run
     * without a transaction. If any step throws, for example a drop of a table that does not
     * exist, the method returns false and the earlier steps stay applied.
     */
    public boolean Delete(int reportID) {
        try {
            // GetReport skips rows already marked deleted, so a second Delete of the same ID
            // returns false without touching anything.
            Report report = GetReport(reportID);
            if (report == null)
                return false;

            String sql = "update [Report] set isdelete = 1 where id = " + reportID;
            Db.execSQL(sql);

            String tableName = "LoggingData_" + report.DeviceID + "-" + report.SerialID;
            sql = "drop table [" + tableName + "]";
            Db.execSQL(sql);
            // Removing the name lets a later Create for the same DeviceID and SerialID recreate
            // the table instead of inserting into a dropped one.
            TableNames.remove(tableName);

            tableName = "TempAlarmConfig_" + report.DeviceID + "-" + report.SerialID;
            sql = "drop table [" + tableName + "]";
            Db.execSQL(sql);
            TableNames.remove(tableName);

            tableName = "RhAlarmConfig_" + report.DeviceID + "-" + report.SerialID;
            sql = "drop table [" + tableName + "]";
            Db.execSQL(sql);
            TableNames.remove(tableName);

            tableName = "Temp1AlarmConfig_" + report.DeviceID + "-" + report.SerialID;
            sql = "drop table [" + tableName + "]";
            Db.execSQL(sql);
            TableNames.remove(tableName);
            return true;
        } catch (Exception ex) {
            LogUtil.e(TAG, "Delete: " + ex.toString());
            return false;
        }
    }

    /**
     * Maps a stored ordinal back to DeviceRecordType. A negative or too-large value throws inside
     * the try and yields null. For example, 5 on an enum with three constants gives null.
     */
    public DeviceRecordType GetDeviceRecordType(int value) {
        try {
            return DeviceRecordType.values()[value];
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Returns an empty string when the text is null or empty, when StringUtil.isMessyCode returns
     * true, or when either check throws. Any other text is returned unchanged.
     */
    private String GetDescription(String description) {
        try {
            if (StringUtil.IsNullOrEmpty(description))
                return "";

            if (StringUtil.isMessyCode(description))
                return "";
        } catch (Exception e) {
            return "";
        }
        return description;
    }

    /**
     * Closes the shared connection. The other methods use Db without reopening it, so this
     * instance should not be used after this call.
     */
    public void destroy() {
        if (Db != null)
            Db.close();
    }
}
