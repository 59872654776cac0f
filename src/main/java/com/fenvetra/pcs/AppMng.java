/*
 * Walks the installed packages one per call, turning each into an AppItemInfo with label, APK path
 * and size, version, requested permissions, system and external-storage flags and a PNG icon. It
 * also finds a package's APK file, prepares a download folder and hands install or uninstall to
 * the system through intents. list keeps the package snapshot and the position in fields, so
 * list(true) has to run before list(false).
 */
package com.fenvetra.pcs;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.List;

public class AppMng {
    private final static String TAG = "MobTime";

    private int index;
    private List<PackageInfo> packages;

    public class AppItemInfo {
        String label;
        String packageName;
        String path;          // package path
        String packageLen;    // package size
        String versionName;
        int    versionCode;
        int    targetSdkVersion;
        String[] requestedPermissions;
        boolean installExt;
        boolean system;
        byte[] icon;
    }

    private Context context;
    private PackageManager pm;

    public AppMng(Context con) {
        context = con;
        pm = context.getPackageManager();
    }

    /**
     * Returns the next package's details, or null after the last one; first set to true retakes
     * the snapshot, with requested permissions, and restarts at zero.
     */
    public AppItemInfo list(boolean first) {
        if(first) {
            packages = pm.getInstalledPackages(PackageManager.GET_PERMISSIONS);
            index = 0;
        }
        if(index >= packages.size())
            return null;

        PackageInfo packageInfo = packages.get(index ++);
        ApplicationInfo appInfo = packageInfo.applicationInfo;
        AppItemInfo item = new AppItemInfo();

        item.label = pm.getApplicationLabel(appInfo).toString();
        item.packageName = packageInfo.packageName;
        item.path = appInfo.sourceDir;
        try {
            File file = new File(appInfo.sourceDir);
            // File.length() returns 0 rather than throwing when the file is missing.
            item.packageLen = String.valueOf(file.length());
        } catch(Exception e) {
            Log.e(TAG, "exception while AppMng get package size!", e);
            item.packageLen = null;
        }
        item.versionName = packageInfo.versionName;
        item.versionCode = packageInfo.versionCode;
        item.targetSdkVersion = appInfo.targetSdkVersion;
        item.requestedPermissions = packageInfo.requestedPermissions;
        item.system = (appInfo.flags & ApplicationInfo.FLAG_SYSTEM) > 0;
        // FLAG_EXTERNAL_STORAGE only exists from Android 2.2, so older systems always report an
        // internal install.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) // Android 2.2
            item.installExt = false;
        else
            item.installExt = (appInfo.flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) > 0;

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        Drawable icon = pm.getApplicationIcon(appInfo);
        Bitmap bitmap;
        // Bitmap icons are used as they are; any other drawable is drawn at its intrinsic size
        // into a new ARGB bitmap.
        if(icon instanceof BitmapDrawable)
            bitmap = ((BitmapDrawable)icon).getBitmap();
        else { // adaptive and vector icons are drawn into a bitmap
            bitmap = Bitmap.createBitmap(icon.getIntrinsicWidth(), icon.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
            icon.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
            icon.draw(new Canvas(bitmap));
        }
        // PNG is lossless, so the quality value of 100 has no effect.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
        item.icon = baos.toByteArray();

        return item;
    }

    /**
     * Returns the APK path for a package name, or null when the package is not installed or the
     * lookup throws.
     */
    public String getPkgFile(String packageName) {
        String pkgFile = null;

        try {
            ApplicationInfo appInfo = pm.getApplicationInfo(packageName, 0);
            pkgFile = appInfo.sourceDir;
        } catch(Exception e) {
            Log.e(TAG, "exception while AppMng getPkgPath!", e);
            pkgFile = null;
        }

        return pkgFile;
    }

    /**
     * Returns the public downloads folder on external storage, creating it when needed, or null
     * when storage is not mounted.
     */
    public String getDownloadPath() {
        File root;
        String state = Environment.getExternalStorageState();

        if(!Environment.MEDIA_MOUNTED.equals(state)) {
            return null;
        }
        // Before Android 2.2 there is no public-directory call, so a download folder under the
        // storage root is used.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) { // Android 2.2
            root = new File(Environment.getExternalStorageDirectory().getPath(), "download");
        }
        else { // Android 2.2+
            root = Environment.getExternalStoragePublicDirectory(
                                    Environment.DIRECTORY_DOWNLOADS);
        }
        root.mkdirs();
        return root.getPath();
    }

    public int install(String file) {
        Intent intent = new Intent("android.intent.action.VIEW");
        // NEW_TASK is needed to start an activity from a Context that is not an Activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setDataAndType(Uri.parse("file://"+file),
                            "application/vnd.android.package-archive");
        context.startActivity(intent);
        // 0 only means the installer screen was requested; the result of the install is not
        // reported back.
        return 0;
    }

    public int uninstall(String packageName) {
        Uri packageURI = Uri.parse("package:"+packageName);
        Intent uninstallIntent = new Intent("android.intent.action.DELETE", packageURI);
        uninstallIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(uninstallIntent);
        return 0;
    }
}
