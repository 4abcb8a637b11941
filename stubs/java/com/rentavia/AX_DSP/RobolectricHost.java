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

/**
 * The host's part of running the app in Robolectric, the stand-in phone: it launches the real
 * MainActivity with Bluetooth on, idles the main looper while the app's worker threads wait, and
 * reads what the screen shows. Shared by the start command (AppLauncher) and the tests.
 */
public final class RobolectricHost {

    private RobolectricHost() {
    }

    public static MainActivity Launch() {
        ResetScanner();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        IdleUntil(() -> activity.GetDspService() != null, 5000);
        return activity;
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

    // The scanner service keeps its clients and state in statics, which outlive one launch here
    private static void ResetScanner() {
        try {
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
