package com.fenvetra.pcs;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** Keeps each line the engine stand-in prints, with the name of the thread that made the call. */
@RunWith(RobolectricTestRunner.class)
public abstract class EngineTest {
    final Application app = RuntimeEnvironment.getApplication();
    final List<String> engine = new CopyOnWriteArrayList<>();
    private PrintStream systemOut;

    @Before
    public void captureEngine() {
        systemOut = System.out;
        System.setOut(new PrintStream(new ByteArrayOutputStream()) {
            @Override
            public void println(String line) {
                engine.add(line + " @" + Thread.currentThread().getName());
            }
        });
    }

    @After
    public void releaseEngine() {
        System.setOut(systemOut);
    }

    /** Runs the main looper until a line starting with call has reached the engine. */
    void await(String call) {
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            for (String line : engine) {
                if (line.startsWith(call)) {
                    return;
                }
            }
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
                break;
            }
        }
        fail(call + " never reached the engine: " + engine);
    }

    /** Lets the service thread, then the main looper, handle all they have been sent. */
    void settle(PcsLocalService service) {
        shadowOf((Looper) ReflectionHelpers.getField(service, "threadLooper")).idle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens WifiSetting as Android does, with its bindService handed service's own binder. */
    WifiSetting openScreen(PcsLocalService service) {
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, PcsLocalService.class), service.onBind(null));
        WifiSetting screen = Robolectric.buildActivity(WifiSetting.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    /** Creates the service and starts it with the intent Android would deliver. */
    PcsLocalService startService(int connType) {
        Intent intent = new Intent(app, PcsLocalService.class).putExtra("connType", connType);
        PcsLocalService service = Robolectric.buildService(PcsLocalService.class, intent).create().startCommand(0, 1).get();
        await("MTPCS start " + connType);
        return service;
    }
}
