package com.obvania.devices;

/**
 * One logged sample holding temperatures, humidity, record type and creation time.
 */
public class LoggingData {

    /**
     * @param ID Data Index
     */
    private int ID;

    public void setID(int ID){
        this.ID = ID;
    }

    public int getID(){
        return ID;
    }
    /**
     * 主温度
     */
    private double Temperature;
    /**
     * 副温度
     */
    private double Temperature1;
    /**
     * 主湿度/外湿度
     */
    private double Humidity;

    public DataType getDataTypeID() {
        return DataTypeID;
    }

    public void setDataTypeID(DataType dataTypeID) {
        DataTypeID = dataTypeID;
    }

    private DataType DataTypeID;




    public long getCreateTime() {
        return CreateTime;
    }

    /**
     * Unix time as given to the constructor.
     */
    private long CreateTime;

    public double getTemperature() {
        return Temperature;
    }
    public double getTemperature1() {
        return Temperature1;
    }
    public double getHumidity() {

        // Values outside 0 to 100 are returned as -1000, so callers can tell a missing or invalid
        // humidity from a real reading.
        return Humidity<0||Humidity>100?-1000:Humidity;
    }

    public enum DataType {
        Normal,
        Mark,
        Alarm_H,
        Alarm_L,
        MarkAlarm
    }

    /**
     * 构造函数
     *
     * @param index         Index
     * @param temperature0  主温度
     * @param humidity      主湿度
     * @param dataType      数据类型
     * @param createTime     UNix时间
     */
    public LoggingData(int index, double temperature0, double humidity, DataType dataType, long createTime){
        // This constructor leaves Temperature1 at 0.0, which cannot be told apart from a real
        // reading of zero.
        this.ID = index;
        this.Temperature = temperature0;
        this.Humidity = humidity;
        this.DataTypeID = dataType;
        this.CreateTime = createTime;
    }

    /**
     * 构造函数
     *
     * @param index         Index
     * @param temperature0  主温度
     * @param temperature1  副温度
     * @param humidity      主湿度
     * @param dataType      数据类型
     * @param createTime     UNix时间
     */
    public LoggingData(int index, double temperature0, double temperature1, double humidity, DataType dataType, long createTime){
        this.ID = index;
        this.Temperature = temperature0;
        this.Temperature1 = temperature1;
        this.Humidity = humidity;
        this.DataTypeID = dataType;
        this.CreateTime = createTime;
    }

}
