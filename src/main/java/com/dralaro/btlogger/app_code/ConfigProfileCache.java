package com.dralaro.btlogger.app_code;

import com.alibaba.fastjson.JSON;
import com.obvania.devices.AlarmSetting;
import com.obvania.devices.TemperatureUnitType;
import com.obvania.utils.StringUtil;
import com.dralaro.btlogger.app_code.Model.Config;
import com.dralaro.btlogger.app_code.Utils.FileUtil;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ConfigProfileCache
{
    /**
     * Built once when the class loads, so it uses whatever AppBase.RootFolderPath holds at that
     * moment.
     */
    private static final String FolderPath = AppBase.RootFolderPath + "ConfigProfiles" + File.separator;
    private String Name;
    private Config ConfigModel;
    private long CreateTime;

    /**
     * Starts with a fresh Config and a CreateTime of 0 until the profile is loaded or saved.
     */
    public ConfigProfileCache(String name)
    {
        this.Name = name;
        this.ConfigModel = new Config();
    }

    /**
     * Creates the folder on demand as a side effect; returns null only when an exception occurs.
     */
    public String GetFilePath()
    {
        try
        {
            File folder = new File(FolderPath);
            if(!folder.exists())
                folder.mkdir();
            return FolderPath + this.Name + ".dat";
        } catch (Exception e)
        {
            return null;
        }
    }

    /**
     * Returns false on any read or parse error, including a null line list; fields parsed before
     * the failure keep their values.
     */
    public boolean GetCache()
    {
        String filePath = GetFilePath();
        if(filePath == null)
            return false;
        try
        {
            List<String> lines = FileUtil.ReadFile(filePath);
            if(lines.size() > 0)
                this.CreateTime = Long.parseLong(lines.get(0).toString().trim());
            if(lines.size() > 1)
            {
                String str = lines.get(1).toString().trim();
                // Only 1 (F) and 0 (C) change the unit; any other number keeps the model's
                // default.
                if(Integer.parseInt(str) == 1 || Integer.parseInt(str) == 0)
                {
                    if(Integer.parseInt(str) == 1)
                        ConfigModel.TemperatureUnitTypeID = TemperatureUnitType.F;
                    else
                        ConfigModel.TemperatureUnitTypeID = TemperatureUnitType.C;
                }
            }
            if(lines.size() > 2)
            {
                String str = lines.get(2).toString().trim();
                ConfigModel.LoggingInterval = Long.parseLong(str);
            }
            if(lines.size() > 3)
            {
                String str = lines.get(3).toString().trim();
                ConfigModel.StartDelay = Long.parseLong(str);
            }
            if(lines.size() > 4)
            {
                String str = lines.get(4).toString().trim();
                ConfigModel.StartMode = Integer.parseInt(str);
            }
            if(lines.size() > 5)
            {
                String str = lines.get(5).toString().trim();
                ConfigModel.StartTime = Long.parseLong(str);
            }
            if(lines.size() > 6)
            {
                String str = lines.get(6).toString().trim();
                ConfigModel.StopButton = Integer.parseInt(str) == 1;
            }
            if(lines.size() > 7)
            {
                String str = lines.get(7).toString().trim();
                ConfigModel.RepeatStart = Integer.parseInt(str) == 1;
            }
            if(lines.size() > 8)
            {
                String str = lines.get(8).toString().trim();
                ConfigModel.FullCoverage = Integer.parseInt(str) == 1;
            }
            if(lines.size() > 9)
            {
                String str = lines.get(9).toString().trim();
                ConfigModel.Locklevel = Integer.parseInt(str);
            }
            if(lines.size() > 10)
            {
                String str = lines.get(10).toString().trim();
                // Kept only when it is exactly 6 characters; a null password saved as "null" is
                // therefore skipped on reload.
                if(!StringUtil.IsNullOrEmpty(str) && str.length() == 6)
                    ConfigModel.Password = str;
            }
            if(lines.size() > 11)
            {
                String str = lines.get(11).toString().trim();
                ConfigModel.TempAlarmList = new ArrayList<AlarmSetting>();
                try
                {
                    // Entries are separated by "|" and each holds 8 space-separated values: low
                    // enable, low value, high enable, high value, low alarm type, low delay, high
                    // alarm type, high delay; e.g. "1 2.0 1 8.0 0 0 0 0". Entries parsed before a
                    // bad one are kept, and an empty line yields an empty list.
                    String[] arr = str.split("\\|");
                    for(int i = 0; i < arr.length; i++)
                    {
                        String[] props = arr[i].split(" ");

                        boolean l_p = Integer.parseInt(props[0].trim()) == 1;
                        double l_v = Double.parseDouble(props[1].trim());
                        boolean h_p = Integer.parseInt(props[2].trim()) == 1;
                        double h_v = Double.parseDouble(props[3].trim());

                        int l_p1 = Integer.parseInt(props[4].trim());
                        long l_p2 = Long.parseLong(props[5].trim());
                        int h_p1 = Integer.parseInt(props[6].trim());
                        long h_p2 = Long.parseLong(props[7].trim());

                        AlarmSetting alarmSetting = new AlarmSetting(l_p, l_v, h_p, h_v, l_p1, l_p2, h_p1, h_p2);
                        ConfigModel.TempAlarmList.add(alarmSetting);
                    }
                } catch (Exception e)
                {

                }
            }
            if(lines.size() > 12)
            {
                String str = lines.get(12).toString().trim();
                ConfigModel.TimeZone = Integer.parseInt(str);
            }
            if(lines.size() > 13)
            {
                String str = lines.get(13).toString().trim();
                ConfigModel.DST = Integer.parseInt(str) == 1;
            }
            if(lines.size() > 14)
            {
                String str = lines.get(14).toString().trim();
                ConfigModel.DateTimeFormat = Integer.parseInt(str);
            }
            if(lines.size() > 15)
            {
                String str = lines.get(15).toString().trim();
                ConfigModel.ShowTabularData = Integer.parseInt(str) == 1;
            }
            if(lines.size() > 16)
            {
                String str = lines.get(16).toString().trim();
                // Only "zh-CN" and "en-US" are accepted; any other value keeps the model's
                // default.
                if(!(!str.equals("zh-CN") && !str.equals("en-US")))
                    ConfigModel.Language = str;
            }
            if(lines.size() > 17)
            {
                String str = String.join("\n", lines.subList(17, Math.max(18, lines.size() - 2))).trim();
                ConfigModel.Description = str;
            }
            if(lines.size() > 19)
            {
                // Always taken from the last two lines, whatever the description's length; this
                // needs at least 20 lines, which a single-line description produces.
                ConfigModel.RhAlarmList = JSON.parseArray(lines.get(lines.size() - 2), AlarmSetting.class);
                ConfigModel.TempAlarmList1 = JSON.parseArray(lines.get(lines.size() - 1), AlarmSetting.class);
            }
            return true;
        } catch (Exception e)
        {
            return false;
        }
    }

    public void SubmitChange()
    {
        try
        {
            String filePath = GetFilePath();
            if(filePath == null)
                return;
            File file = new File(filePath);
            // Refreshed on every save, so it holds the epoch milliseconds of the last save.
            CreateTime = (new Date()).getTime();
            String content = "";
            content += CreateTime + "\n";
            content += (this.ConfigModel.TemperatureUnitTypeID == TemperatureUnitType.F ? 1 : 0) + "\n";
            content += this.ConfigModel.LoggingInterval + "\n";
            content += this.ConfigModel.StartDelay + "\n";
            content += this.ConfigModel.StartMode + "\n";
            content += this.ConfigModel.StartTime + "\n";
            content += (this.ConfigModel.StopButton ? 1 : 0) + "\n";
            content += (this.ConfigModel.RepeatStart ? 1 : 0) + "\n";
            content += (this.ConfigModel.FullCoverage ? 1 : 0) + "\n";
            content += this.ConfigModel.Locklevel + "\n";
            content += this.ConfigModel.Password + "\n";
            // A null or empty list still writes an empty line, keeping the later indices fixed.
            if(ConfigModel.TempAlarmList != null && ConfigModel.TempAlarmList.size() > 0)
            {
                String str_list = "";
                for(AlarmSetting item : ConfigModel.TempAlarmList)
                {
                    str_list += (item.getL_Enable() ? 1 : 0) + " ";
                    str_list += (item.getL()) + " ";
                    str_list += (item.getH_Enable() ? 1 : 0) + " ";
                    str_list += (item.getH()) + " ";
                    str_list += (item.getL_AlarmType()) + " ";
                    str_list += (item.getL_DelayTime()) + " ";
                    str_list += (item.getH_AlarmType()) + " ";
                    str_list += (item.getH_DelayTime()) + "|";
                }
                // Drops the separator left after the last entry.
                str_list = StringUtil.TrimEnd(str_list, '|');
                content += str_list + "\n";
            } else
                content += "\n";
            content += this.ConfigModel.TimeZone + "\n";
            content += (this.ConfigModel.DST ? 1 : 0) + "\n";
            content += this.ConfigModel.DateTimeFormat + "\n";
            content += (this.ConfigModel.ShowTabularData ? 1 : 0) + "\n";
            content += this.ConfigModel.Language + "\n";
            // Written as-is; embedded newlines spread it over several lines, which GetCache joins
            // again.
            content += this.ConfigModel.Description + "\n";
            content += JSON.toJSONString(this.ConfigModel.RhAlarmList) + "\n";
            content += JSON.toJSONString(this.ConfigModel.TempAlarmList1) + "\n";

            // Content goes to a ".dat.tmp" sibling and is renamed onto the profile only when
            // WriteFile reports success, so a failed write leaves the saved profile untouched; the
            // ".tmp" suffix also keeps it out of the ".dat" listing.
            File tmpFile = new File(filePath + ".tmp");
            if(FileUtil.WriteFile(tmpFile.getPath(), content))
                tmpFile.renameTo(file);
        } catch (Exception e)
        {

        }
    }

    public void Delete()
    {
        try
        {
            String filePath = GetFilePath();
            if(filePath == null)
                return;
            FileUtil.DeleteFile(filePath);
        } catch (Exception e)
        {

        }
    }

    /**
     * Loads every profile file in the folder; a profile whose GetCache fails is still added with
     * its partly loaded or default Config. listFiles returns null when the folder does not exist,
     * and the resulting exception makes this method return null.
     */
    public static List<ConfigProfileCache> GetConfigProfileList()
    {
        try
        {
            List<ConfigProfileCache> configProfiles = new ArrayList<ConfigProfileCache>();
            String path = ConfigProfileCache.FolderPath;
            File file = new File(path);
            // 获取其file对象
            File[] fs = file.listFiles(new FilenameFilter()
            {
                public boolean accept(File dir, String name)
                {
                    return name.endsWith(".dat");
                }
            });
            for(File f : fs)
            {
                // 遍历，文件名获取
                String name = f.getName().replace(".dat", "");
                ConfigProfileCache configProfile = new ConfigProfileCache(name);
                configProfile.GetCache();
                configProfiles.add(configProfile);
            }
            return configProfiles;
        } catch (Exception e)
        {
            LogUtil.e("ConfigProfileCache", "GetConfigProfileList => " + e.toString());
            return null;
        }
    }

    public String getName()
    {
        return Name;
    }

    public Config getConfig()
    {
        return this.ConfigModel;
    }

    /**
     * Replaces the model only in memory; SubmitChange must be called to persist it.
     */
    public void setConfig(Config config)
    {
        this.ConfigModel = config;
    }

    public long getCreateTime()
    {
        return CreateTime;
    }
}
