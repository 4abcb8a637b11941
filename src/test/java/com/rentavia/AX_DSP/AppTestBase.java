/*
 * Sets up each test the same way: it optionally starts the vehicle list server, puts an
 * AxDspDevice in range, launches MainActivity, and tears all of it down after the test. Subclasses
 * change the setup by overriding VehicleServerUp and DeviceName. They then drive the screen
 * through Click, Scan, TapDevice and Connect, each of which lets posted work run before returning,
 * so the next assertion sees its effects. Dialog lookups go through the fragment manager and only
 * count a dialog that is actually showing.
 */
package com.rentavia.AX_DSP;

import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.AbsListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Starts the app with the stand-in device in range; helpers to drive it as a user would. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    /**
     * Created before launch, so tests may change its fields (password, flags, stored settings)
     * before calling Connect, and later read back what the app sent.
     */
    protected AxDspDevice device;
    protected MainActivity activity;

    @Before
    public void StartApp() throws Exception {
        // Off unless a subclass overrides VehicleServerUp; the device is put in range before
        // Launch so that the first scan can find it.
        if (VehicleServerUp()) VehicleListServer.Start();
        device = new AxDspDevice(DeviceName(), "00:11:22:33:44:55");
        device.PutInRange();
        activity = RobolectricHost.Launch();
    }

    @After
    public void StopApp() {
        RobolectricHost.Finish();
        VehicleListServer.Stop();
    }

    protected boolean VehicleServerUp() {
        return false;
    }

    protected String DeviceName() {
        return "ST-DSP-X";
    }

    protected String Text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Idles after the click so that handlers and tasks posted by it have run before the caller
     * asserts.
     */
    protected void Click(int id) {
        activity.findViewById(id).performClick();
        RobolectricHost.Idle(20);
    }

    protected boolean Shown(int id) {
        View view = activity.findViewById(id);
        return view != null && view.isShown();
    }

    /**
     * Returns the first fragment of the given type whose dialog is showing, else null; the cast
     * means the type must be a DialogFragment subclass.
     */
    @SuppressWarnings("unchecked")
    protected <T extends Fragment> T Dialog(Class<T> type) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments())
            if (type.isInstance(fragment) && ((DialogFragment) fragment).getDialog() != null
                    && ((DialogFragment) fragment).getDialog().isShowing())
                return (T) fragment;
        return null;
    }

    protected void WaitForDialog(Class<? extends Fragment> type) {
        RobolectricHost.IdleUntil(() -> Dialog(type) != null, 5000);
    }

    /**
     * Needs the dialog to be showing; with none showing, Dialog returns null and this line throws.
     */
    protected View DialogView(Class<? extends DialogFragment> type, int id) {
        return ((DialogFragment) Dialog(type)).getDialog().findViewById(id);
    }

    protected void ClickInDialog(Class<? extends DialogFragment> type, int id) {
        DialogView(type, id).performClick();
        RobolectricHost.Idle(20);
    }

    protected void Scan() {
        Click(R.id.buttonScan);
        RobolectricHost.IdleUntil(() -> ((AbsListView) activity.findViewById(R.id.listDevices)).getCount() > 0, 5000);
    }

    /** Scans, taps the device's row and waits for the read of the device to end. */
    protected void Connect() {
        Scan();
        TapDevice();
        // All three must hold: the link is up, the read after connecting has ended, and the config
        // screen's controls are enabled.
        RobolectricHost.IdleUntil(() -> activity.Connected() && !activity.GetIsReading()
                && activity.findViewById(R.id.buttonIdentify).isEnabled(), 20000);
        assertTrue(Shown(R.id.buttonIdentify));
    }

    protected void TapDevice() {
        AbsListView list = activity.findViewById(R.id.listDevices);
        // Always taps the first row, so with several matching devices the test connects to
        // whichever one is listed first.
        list.performItemClick(null, 0, 0);
        RobolectricHost.Idle(50);
    }
}
