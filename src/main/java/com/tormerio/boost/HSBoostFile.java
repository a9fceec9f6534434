/*
 * Describes one file on storage and, for APK files, the package inside it and any installed copy
 * of that package. The File constructor fills in the path, name, lowercase extension, size and
 * times. For an "apk" extension it then calls getAppInfo, which parses the archive and queries the
 * installed package through PackageManager. Instances are Parcelable, and writeToParcel and the
 * Parcel constructor must handle the same fields in the same order, ending with the optional icon
 * bitmap.
 */
package com.tormerio.boost;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.tormerio.app.framework.HSApplication;
import com.tormerio.boost.utils.L;

import java.io.File;

public class HSBoostFile implements Parcelable {
	public String filePath;
	public String fileName;
	public String fileExtension;
    public long fileSize;
	public long modifyTime;
	public long lastAccessTime;

    /**
     * Set only by getAppInfo: true when PackageManager could parse the file as an archive;
     * otherwise the package fields below keep their defaults.
     */
    public boolean isValidApk = false;
    public String appFilePackageName = "";
    private String applicationLabelFromApk = "";
    /**
     * getAppInfo first copies the archive label here, then overwrites it only if the
     * installed-package lookup succeeds.
     */
    private String applicationLabel = "";
    public int appFileVersionCode = 0;
    public String appFileVersionName = "";
	public Drawable appIcon;

    /**
     * The installed-copy fields stay at these defaults when appFilePackageName names no installed
     * package.
     */
    public boolean isInstalled = false;
    public int installedAppVersionCode = 0;
    public String installedAppVersionName = "";
    public long firstInstalledTime = 0;
    public long lastUpdatedTime = 0;


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(filePath);
        dest.writeString(fileName);
        dest.writeString(fileExtension);
        dest.writeLong(fileSize);
        dest.writeLong(modifyTime);
        dest.writeLong(lastAccessTime);

        // Booleans travel as 1 or 0 ints, and the Parcel constructor treats only 1 as true.
        dest.writeInt(isValidApk ? 1 : 0);
        dest.writeString(appFilePackageName);
        dest.writeString(applicationLabelFromApk);
        dest.writeInt(appFileVersionCode);
        dest.writeString(appFileVersionName);

        dest.writeInt(isInstalled ? 1:0);
        dest.writeString(applicationLabel);
        dest.writeInt(installedAppVersionCode);
        dest.writeString(installedAppVersionName);
        dest.writeLong(firstInstalledTime);
        dest.writeLong(lastUpdatedTime);
        try {
            if(appIcon instanceof BitmapDrawable) {
                // Only BitmapDrawable icons can be written. Any other Drawable type is written as
                // no icon, so the slot is always filled.
                Bitmap bitmap = ((BitmapDrawable) appIcon).getBitmap();
                dest.writeParcelable(bitmap, flags);
            }else {
                dest.writeParcelable(null, flags);
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Required by Parcelable; createFromParcel hands the parcel to the Parcel constructor, which
     * reads fields in writeToParcel's order.
     */
    public static final Parcelable.Creator<HSBoostFile> CREATOR = new Parcelable.Creator<HSBoostFile>() {
        @Override
        public HSBoostFile createFromParcel(Parcel source) {
            return new HSBoostFile(source);
        }

        @Override
        public HSBoostFile[] newArray(int size) {
            return new HSBoostFile[size];
        }
    };

    public HSBoostFile(Parcel source) {
        filePath = source.readString();
        fileName = source.readString();
        fileExtension = source.readString();
        fileSize = source.readLong();
        modifyTime = source.readLong();
        lastAccessTime = source.readLong();

        isValidApk = source.readInt() == 1;
        appFilePackageName = source.readString();
        applicationLabelFromApk = source.readString();
        appFileVersionCode = source.readInt();
        appFileVersionName = source.readString();

        isInstalled = source.readInt() == 1;
        applicationLabel = source.readString();
        installedAppVersionCode = source.readInt();
        installedAppVersionName = source.readString();
        firstInstalledTime = source.readLong();
        lastUpdatedTime = source.readLong();

        try {
            // Bitmap is Parcelable, so it is read back with this class's loader; a null written
            // for a non-bitmap icon leaves appIcon null.
            Bitmap bitmap = source.readParcelable(getClass().getClassLoader());
            if(bitmap!=null) {
                appIcon = new BitmapDrawable(bitmap);
            }else {
                appIcon = null;
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

	public HSBoostFile() {
	}
	
	public HSBoostFile(File file){
		this();
		filePath = file.getPath();
		fileName = file.getName();
		// The extension is everything after the last dot, lowercased: in "Photo.JPG" the dot is at
		// index 5, so substring(6) gives "JPG" and then "jpg". With no dot, lastIndexOf is -1 and
		// substring(0) keeps the whole name, for example "readme".
		fileExtension = fileName.substring(fileName.lastIndexOf(".")+1, fileName.length()).toLowerCase(); 
		fileSize = file.length();
		modifyTime = file.lastModified();
		lastAccessTime = file.lastModified();
		if(isExtension("apk")){
			getAppInfo(file.getPath());
		}
	}

    public String getApplicationLabel(){
        // Prefers the installed app's label and falls back to the one read from the archive; both
        // are empty strings until getAppInfo runs.
        return TextUtils.isEmpty(applicationLabel) ? applicationLabelFromApk : applicationLabel;
    }

	public long getSize(){
		return fileSize;
	}
	public String getFileName() {
		return fileName;
	}
	public String getFilePath() {
		return filePath;
	}
	public String getFileExtension() {
		return fileExtension;
	}
	public boolean isExtension(String ext){
		// Comparison is case-insensitive on both sides, so isExtension("APK") matches a file whose
		// extension is "apk".
		return TextUtils.equals(ext.toLowerCase(), fileExtension.toLowerCase());
	}


    /**
     * Runs three independent steps, each in its own try: parse the archive, read the installed
     * label, and read the installed version and times. When parsing fails, appFilePackageName
     * stays empty, so the later lookups throw NameNotFoundException, which is caught, and
     * isInstalled stays false.
     */
    private void getAppInfo(String apkFilePath){
        PackageManager pm = HSApplication.getContext().getPackageManager();
        try {
            PackageInfo pInfo = pm.getPackageArchiveInfo(apkFilePath, 0);
            isValidApk = !(pInfo == null);
            if (pInfo != null) {
                appFilePackageName = pInfo.packageName.trim();
                appFileVersionCode = pInfo.versionCode;
                appFileVersionName = pInfo.versionName;
                // Both labels start as the archive label, so getApplicationLabel still has a value
                // when the package is not installed.
                applicationLabel = applicationLabelFromApk = getAppLabelFromAPKFile(apkFilePath);
                appIcon = getAppIconFromAPKFile(apkFilePath);
            }
        }catch (Exception e) {
            L.l("e:" + e.getMessage());
        }

        try {
            // Throws NameNotFoundException when the package is not installed; the catch keeps the
            // archive label.
            ApplicationInfo appInfo = pm.getApplicationInfo(appFilePackageName, PackageManager.GET_META_DATA);
            applicationLabel = pm.getApplicationLabel(appInfo).toString();
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            PackageInfo pInfo = pm.getPackageInfo(appFilePackageName, 0);
            isInstalled = !(pInfo == null);
            if (pInfo != null) {
                installedAppVersionCode = pInfo.versionCode;
                installedAppVersionName = pInfo.versionName;
                firstInstalledTime = pInfo.firstInstallTime;
                lastUpdatedTime = pInfo.lastUpdateTime;
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Expects a parsable archive, since a null packageInfo fails on the next line; getAppInfo
     * calls it only after a non-null parse. Pointing sourceDir and publicSourceDir at the file
     * lets PackageManager load the label resource from the archive itself.
     */
    public String getAppLabelFromAPKFile(String apkFilePath){
        PackageManager pm = HSApplication.getContext().getPackageManager();
        PackageInfo packageInfo = pm.getPackageArchiveInfo(apkFilePath, 0);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            packageInfo.applicationInfo.sourceDir = apkFilePath;
            packageInfo.applicationInfo.publicSourceDir = apkFilePath;
        }
        CharSequence label = pm.getApplicationLabel(packageInfo.applicationInfo);
        // trim() does not remove non-breaking spaces, so they are stripped separately; a null
        // label is returned as null.
        return (label != null) ? label.toString().trim().replace("\u00A0","") : null;
    }

	/**
	 * Uses the same source-dir setup as getAppLabelFromAPKFile; any failure, including an
	 * unparsable archive, yields null.
	 */
	public Drawable getAppIconFromAPKFile(String apkFilePath){
        Drawable apkIcon = null;
		try {
			PackageManager pm = HSApplication.getContext().getPackageManager();
			PackageInfo pi = pm.getPackageArchiveInfo(apkFilePath, 0);
            pi.applicationInfo.sourceDir       = apkFilePath;
            pi.applicationInfo.publicSourceDir = apkFilePath;
			apkIcon = pi.applicationInfo.loadIcon(pm);
		}catch (Exception e) {
        }
        return apkIcon;
	}

}
