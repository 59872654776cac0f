/*
 * Runs the app once under Robolectric and prints what its first screen shows. It first seeds
 * WifiDb with the PCs named in the pcs.known property, then creates PcsLocalService and makes
 * bindService hand out its binder. Next it launches WifiSetting and prints the title and one text
 * line per list row. The binder is registered before the activity is set up, since a bind made
 * during setup can only reach the service if it is registered first.
 */
package com.fenvetra.pcs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start in its host here (README): Robolectric launches WifiSetting as Android does,
 * with PcsLocalService created and its binder registered for bindService, and prints each row the
 * screen shows. -Dpcs.known=pcId:name:userType,... stores those PCs in WifiDb first.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        Application app = RuntimeEnvironment.getApplication();
        WifiDb db = new WifiDb(app);
        db.open();
        // Each entry must have exactly three colon-separated fields, as in pc-1:Office:2; any
        // other entry is skipped, so a name holding a colon drops that PC, and a non-numeric
        // userType throws NumberFormatException.
        for (String pc : System.getProperty("pcs.known", "").split(",")) {
            String[] f = pc.split(":");
            if (f.length == 3) {
                db.insert(f[0], f[1], Integer.parseInt(f[2]), System.currentTimeMillis());
            }
        }
        db.close();
        PcsLocalService service = Robolectric.buildService(PcsLocalService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, PcsLocalService.class), service.onBind(null));

        WifiSetting activity = Robolectric.buildActivity(WifiSetting.class).setup().get();
        // Runs whatever the launch posted to the main looper, so the list reflects it before its
        // children are read.
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = activity.getListView();
        System.out.println("== " + activity.getTitle());
        // Only rows the ListView has laid out as children are printed, not every adapter item.
        for (int i = 0; i < list.getChildCount(); i++) {
            StringBuilder row = new StringBuilder();
            describe(list.getChildAt(i), row);
            System.out.println(row);
        }
    }

    /**
     * Flattens a row depth-first: a checkbox adds [x] or [ ], each non-empty text adds itself,
     * after " | " unless it is first, and other groups are walked child by child. CheckBox is
     * tested before TextView because a CheckBox is a TextView. For example, title Home and summary
     * Disconnected give "Home | Disconnected".
     */
    private static void describe(View view, StringBuilder row) {
        if (view instanceof CheckBox) {
            row.append(((CheckBox) view).isChecked() ? " [x]" : " [ ]");
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            row.append(row.length() == 0 ? "" : " | ").append(((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                describe(((ViewGroup) view).getChildAt(i), row);
            }
        }
    }
}
