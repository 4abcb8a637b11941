package com.rentavia.AX_DSP;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import java.lang.reflect.Field;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * The host's part of running the app in Robolectric, the stand-in phone: it launches the real
 * MainActivity with Bluetooth on, idles the main looper while the app's worker threads wait, and
 * reads what the screen shows. Shared by the start command (AppLauncher) and the tests.
 */
public final class RobolectricHost {

    private RobolectricHost() {
    }

    private static ActivityController<MainActivity> controller;

    public static MainActivity Launch() {
        ResetStatics();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        IdleUntil(() -> activity.GetDspService() != null, 5000);
        return activity;
    }

    /** Closes the app, so that nothing of it is left listening when the next launch starts. */
    public static void Finish() {
        controller.get().Disconnect();
        // The app's tasks run one after the other: once this one has run, theirs have ended
        java.util.concurrent.atomic.AtomicBoolean tasks_done = new java.util.concurrent.atomic.AtomicBoolean();
        android.os.AsyncTask.SERIAL_EXECUTOR.execute(() -> tasks_done.set(true));
        IdleUntil(tasks_done::get, 30000);
        Idle(50);
        controller.pause().stop().destroy();
    }

    /** Runs the main looper until the condition holds; fails after timeout_ms. */
    public static void IdleUntil(BooleanSupplier condition, long timeout_ms) {
        long end = System.currentTimeMillis() + timeout_ms;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("The app did not get there in " + timeout_ms + " ms");
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Runs the main looper for a while, so that worker threads can finish. */
    public static void Idle(long ms) {
        long end = System.currentTimeMillis() + ms;
        IdleUntil(() -> System.currentTimeMillis() >= end, ms + 1000);
    }

    /** The texts shown: the activity's, then those of each open dialog. */
    public static String ScreenText(MainActivity activity) {
        StringBuilder text = new StringBuilder();
        Collect(activity.getWindow().getDecorView(), text);
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof DialogFragment && ((DialogFragment) fragment).getDialog() != null
                    && ((DialogFragment) fragment).getDialog().isShowing()) {
                text.append("[").append(fragment.getClass().getSimpleName()).append("]\n");
                Collect(((DialogFragment) fragment).getDialog().getWindow().getDecorView(), text);
            }
        }
        return text.toString();
    }

    private static void Collect(View view, StringBuilder text) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            text.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) Collect(((ViewGroup) view).getChildAt(i), text);
    }

    // The scanner service and the app type live in statics, which outlive one launch here
    private static void ResetStatics() {
        try {
            Field app_type = MainActivity.class.getDeclaredField("appType");
            app_type.setAccessible(true);
            app_type.set(null, APP_TYPE.APP_TYPE_ST);
            for (String name : new String[]{"mClients", "mDevices"}) {
                Field field = BleScannerService.class.getDeclaredField(name);
                field.setAccessible(true);
                Object collection = field.get(null);
                if (collection instanceof List) ((List<?>) collection).clear();
                else ((java.util.Map<?, ?>) collection).clear();
            }
            Field state = BleScannerService.class.getDeclaredField("mState");
            state.setAccessible(true);
            state.set(null, BleScannerService.State.UNKNOWN);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
