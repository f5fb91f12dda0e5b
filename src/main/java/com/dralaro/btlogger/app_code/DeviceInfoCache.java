/*
 * Stores per-device details (password, ID, name, hardware type, version and last save time) as one
 * text file per MAC address under a DeviceInfo folder, with one value per line. An instance is
 * built from a MAC, filled by GetCache from its file, changed through setters and written back by
 * SubmitChange. GetDeviceList rebuilds instances from cached files by turning the file names back
 * into MACs. GetCache and SubmitChange share a fixed nine-line layout, so line positions must
 * change in both together.
 */
package com.dralaro.btlogger.app_code;

import com.obvania.utils.StringUtil;
import com.dralaro.btlogger.app_code.Utils.FileUtil;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DeviceInfoCache {
    private static final String TAG="DeviceInfoCache";
    /**
     * The folder sits under AppBase.RootFolderPath and holds both the .dat files and the .jpg
     * images from getDeviceImage.
     */
    private static final String FolderPath = AppBase.RootFolderPath + "DeviceInfo" + File.separator;

    private String Mac;
    private String Id;
    private String Name;
    private String Password;
    private String HardwareType;
    private String Version;
    private long LastUpdateTime;

    public DeviceInfoCache(String Mac) {
        this.Mac = Mac;
    }

    /**
     * Strips the colons from the MAC, so the 17-character colon form becomes a 12-character name
     * plus .dat, and creates the folder first if it is missing. Returns null if that throws, and
     * every caller then gives up without touching the file.
     */
    public String GetFilePath() {
        try {
            File tmp = new File(FolderPath);
            if (!tmp.exists()) tmp.mkdir();

            return FolderPath+Mac.replace(":","")+".dat";
        }
        catch(Exception ex) {
            return null;
        }
    }

    public boolean GetCache() {
        String filePath=GetFilePath();

        if(filePath==null) return false;

        try {

            List<String> lines=FileUtil.ReadFile(filePath);

            if(lines.size()>0) {
                String Password=lines.get(0).toString().trim();
                // A password is accepted only if it is exactly six characters long after trimming.
                if(!StringUtil.IsNullOrEmpty(Password) && Password.length()==6) {
                    this.Password=Password;
                }
            }

            if(lines.size()>1) {
                String Id=lines.get(1).toString().trim();

                // The ID must be 8 or 12 characters; anything else leaves Id as it was, and an Id
                // left empty keeps the entry out of GetDeviceList.
                if(!StringUtil.IsNullOrEmpty(Id) && (Id.length()==8 || Id.length()==12)) {
                    this.Id=Id;
                }
            }

            if(lines.size()>2) {
                String Name=lines.get(2).toString().trim();

                if(!StringUtil.IsNullOrEmpty(Name)) {
                    this.Name=Name;
                }
            }

            if(lines.size()>3) {
                String HardwareType=lines.get(3).toString().trim();

                if(!StringUtil.IsNullOrEmpty(HardwareType)) {
                    this.HardwareType=HardwareType;
                }
            }

            if(lines.size()>4) {
                String Version=lines.get(4).toString().trim();

                if(!StringUtil.IsNullOrEmpty(Version)) {
                    this.Version=Version;
                }
            }

            if(lines.size()>5) {
            }

            if(lines.size()>6) {
                String AlarmLevels=lines.get(6).toString().trim();

                try {
                    String[] tmps=AlarmLevels.split("\\|");
                }
                catch (Exception ex) {

                }
            }

            if(lines.size()>7) {
            }

            if(lines.size()>8) {
                String LastUpdateTime=lines.get(8).toString().trim();

                // An empty or non-numeric line throws here, so GetCache returns false even though
                // the earlier fields were already loaded.
                this.LastUpdateTime=Long.parseLong(LastUpdateTime);
            }

            return true;
        }
        catch(Exception ex) {
            return false;
        }
    }

    /**
     * Stamps LastUpdateTime with the current time in seconds, then rewrites the whole file in the
     * layout GetCache reads. Null fields become empty lines, and positions 5 to 7 are written as
     * three empty lines. Failures are logged, not thrown.
     */
    public void SubmitChange() {
        try {

            String filePath=GetFilePath();

            if(filePath==null) return ;

            LastUpdateTime=new Date().getTime()/1000;
            String content="";

            // Reads the field directly, so whatever setPassword stored, including null when
            // remembering is off, is what gets written.
            content+=(Password==null?"":Password)+"\n";
            content+=(Id==null?"":Id)+"\n";
            content+=(Name==null?"":Name)+"\n";
            content+=(HardwareType==null?"":HardwareType)+"\n";
            content+=(Version==null?"":Version)+"\n";
            content+="\n";
            content+="\n";

            content+="\n";

            content+=LastUpdateTime+"\n";

            FileUtil.WriteFile(filePath,content);
        }
        catch(Exception ex) {
            LogUtil.e(TAG,"SubmitChange: "+ex.toString());
        }
    }

    public void Delete() {
        try {

            String filePath=GetFilePath();

            if(filePath==null) return ;

            FileUtil.DeleteFile(filePath);
        }
        catch(Exception ex) {
        }
    }

    /**
     * Lists the .dat files and rebuilds the colon-separated MAC from each 12-character base name.
     * Each entry is loaded with GetCache and kept only if its Id is non-empty. If the listing
     * yields null, as for a missing folder, the loop throws and the method logs the error and
     * returns null rather than an empty list.
     */
    public static List<DeviceInfoCache> GetDeviceList() {
        try {
            List<DeviceInfoCache> deviceList=new ArrayList<DeviceInfoCache>();

            File tmp = new File(FolderPath);

            File[] files=tmp.listFiles(new FilenameFilter() {
                public boolean accept(File dir, String name) {
                    return name.endsWith(".dat");
                }
            });

            for(File file:files) {

                String tmpMac=file.getName().replace(".dat","");

                if(tmpMac.length()==12) {
                    // Inserts a colon after every two characters, which reverses the colon
                    // stripping in GetFilePath.
                    String Mac=tmpMac.substring(0,2)+":"+tmpMac.substring(2,4)+":"+tmpMac.substring(4,6)+":"+tmpMac.substring(6,8)+":"+tmpMac.substring(8,10)+":"+tmpMac.substring(10,12);
                    DeviceInfoCache tmpCache=new DeviceInfoCache(Mac);
                    // The result is ignored; a read that fails before the ID line leaves Id null,
                    // and the entry is dropped below.
                    tmpCache.GetCache();

                    if(!StringUtil.IsNullOrEmpty(tmpCache.Id))
                        deviceList.add(tmpCache);
                }
            }

            return deviceList;
        }
        catch (Exception ex) {
            LogUtil.e(TAG,"GetDeviceList => "+ex.toString());

            return null;
        }
    }

    public String getMac() {
        return Mac;
    }

    public String getId() {
        return Id;
    }

    public void setId(String Id) {
        this.Id = Id;
    }

    public String getName() {
        return Name;
    }

    public void setName(String Name) {
        this.Name = Name;
    }

    /**
     * Returns null while AppConfig.IsRememberDevicePassword is off, even if GetCache loaded a
     * password.
     */
    public String getPassword() {
        if(AppConfig.IsRememberDevicePassword)
            return Password;
        else return null;
    }

    /**
     * Stores null instead of the value while remembering is off, so the next SubmitChange writes
     * an empty password line.
     */
    public void setPassword(String Password) {
        if(AppConfig.IsRememberDevicePassword)
            this.Password = Password;
        else this.Password=null;
    }

    public String getHardwareType() {
        return HardwareType;
    }

    public void setHardwareType(String HardwareType) {
        this.HardwareType = HardwareType;
    }

    public String getVersion() {
        return Version;
    }

    public void setVersion(String Version) {
        this.Version = Version;
    }

    public long getLastUpdateTime() {
        return LastUpdateTime;
    }

    /**
     * Uses the same folder and colon-free MAC as the data file but ends in .jpg; unlike
     * GetFilePath, it does not create the folder.
     */
    public String getDeviceImage() {
        return FolderPath+Mac.replace(":","")+".jpg";
    }
}
