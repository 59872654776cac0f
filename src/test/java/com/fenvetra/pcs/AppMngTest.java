/*
 * Checks AppMng's view of installed packages through Robolectric's package manager. It covers the
 * list walk, the fields of each item, the download directory, and the install and uninstall
 * intents it starts. Each stub package's size number drives its version fields, APK length and
 * icon size, so one value can be checked across several fields.
 */
package com.fenvetra.pcs;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;

/** The installed applications as AppMng lists them, and the intents it starts. */
public class AppMngTest extends EngineTest {

    /**
     * Installs a fake package with an APK of size zero bytes and a size-by-size icon. The version
     * name is "1." plus size and the versionCode is size, so size 3 gives "1.3" and 3.
     */
    private void install(String packageName, String label, int flags, int size) throws Exception {
        PackageInfo pkg = new PackageInfo();
        pkg.packageName = packageName;
        pkg.versionName = "1." + size;
        pkg.versionCode = size;
        pkg.requestedPermissions = new String[] {"android.permission.INTERNET"};
        pkg.applicationInfo = new ApplicationInfo();
        pkg.applicationInfo.packageName = packageName;
        pkg.applicationInfo.nonLocalizedLabel = label;
        pkg.applicationInfo.flags = flags;
        // A real temporary file is written so its byte length can show up as packageLen. It is
        // deleted when the JVM exits.
        File apk = File.createTempFile(packageName, ".apk");
        apk.deleteOnExit();
        Files.write(apk.toPath(), new byte[size]);
        pkg.applicationInfo.sourceDir = apk.getPath();
        shadowOf(app.getPackageManager()).installPackage(pkg);
        shadowOf(app.getPackageManager()).setApplicationIcon(packageName,
                new BitmapDrawable(app.getResources(), Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)));
    }

    @Test
    public void listsInstalledApplicationsAndStartsTheirIntents() throws Exception {
        install("org.example.mail", "Mail", ApplicationInfo.FLAG_SYSTEM, 3);
        install("org.example.game", "Game", ApplicationInfo.FLAG_EXTERNAL_STORAGE, 5);
        AppMng apps = new AppMng(app);
        Map<String, AppMng.AppItemInfo> listed = new HashMap<>();
        // list(true) returns the first item, each list(false) returns the next, and null ends the
        // walk. Items are keyed by package name.
        for (AppMng.AppItemInfo item = apps.list(true); item != null; item = apps.list(false)) {
            listed.put(item.packageName, item);
        }

        AppMng.AppItemInfo mail = listed.get("org.example.mail"), game = listed.get("org.example.game");
        assertEquals("Mail", mail.label);
        // The listed path must match what getPkgFile returns for the same package.
        assertEquals(apps.getPkgFile("org.example.mail"), mail.path);
        assertTrue(mail.path.endsWith(".apk"));
        assertEquals("3 1.3 3", mail.packageLen + " " + mail.versionName + " " + mail.versionCode);
        assertEquals("5 1.5 5", game.packageLen + " " + game.versionName + " " + game.versionCode);
        assertArrayEquals(new String[] {"android.permission.INTERNET"}, game.requestedPermissions);
        // FLAG_SYSTEM maps to system and FLAG_EXTERNAL_STORAGE maps to installExt, and neither
        // flag sets the other field.
        assertTrue(mail.system && !mail.installExt && !game.system && game.installExt);
        // Bytes 1 to 3 of a PNG file are the ASCII letters "PNG", so this shows the icon was
        // encoded as PNG.
        assertEquals("PNG", new String(game.icon, 1, 3));
        // Robolectric gives this app its default adaptive icon, as current phones do.
        assertEquals("PNG", new String(listed.get(app.getPackageName()).icon, 1, 3));

        // External storage is mounted before the path is asked for, and the directory must exist
        // once getDownloadPath has returned.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File downloads = new File(apps.getDownloadPath());
        assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), downloads);
        assertTrue(downloads.isDirectory());

        // install starts an ACTION_VIEW with a file: URI built from the path and the APK MIME
        // type.
        apps.install("/sdcard/Download/game.apk");
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(Uri.parse("file:///sdcard/Download/game.apk"), install.getData());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // uninstall starts an ACTION_DELETE with a package: URI, and FLAG_ACTIVITY_NEW_TASK is the
        // only flag set.
        apps.uninstall("org.example.game");
        Intent uninstall = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
        assertEquals(Uri.parse("package:org.example.game"), uninstall.getData());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, uninstall.getFlags());
    }
}
