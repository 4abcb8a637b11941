/*
 * Shows an about dialog with three text blocks: the app's name and versions, the phone's model, OS
 * and display, and, when MainActivity reports a connection, the vehicle type and AX-DSP board
 * details. onCreateView binds the views and takes dspService from the host activity.
 * onActivityCreated then fills every block, so the host must be MainActivity with its service and
 * vehicle type file already set. Tap counters on the vehicle block and the app text act as hidden
 * gestures: five taps on the vehicle block open DialogDiagnostics, and more than five on the app
 * text add the build time. Both counters reset when the dialog's hidden state changes.
 */
package com.rentavia.AX_DSP;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialogFragment;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class DialogAbout extends AppCompatDialogFragment implements View.OnClickListener{

    private DspService dspService;
    private TextView about_app;

    private MainActivity mainActivity;

    private TextView   vehicle_file_version;
    private TextView   about_device;
    private TextView   about_386;
    private TextView   about_vehicle;
    private LinearLayout layoutVehicleInfo;
    private Button button_ok;

    /**
     * Taken from MainActivity in onActivityCreated before setAppAboutInfo runs, because that
     * method reads the vehicle file date from it.
     */
    VehicleTypeFile vehicleTypeFile;

    /**
     * Counts taps on the vehicle info block; reaching five opens the diagnostics dialog and sets
     * this back to zero.
     */
    private int info_text_clicks = 0;
    /**
     * Counts taps on the app text and is not reset by clicks, so every tap after the fifth
     * rebuilds the app text with the build time.
     */
    private  int about_app_clicks = 0;

    /**
     * Indexed by the OS major version minus five, so 5 maps to Lollipop and 9 to Pie.
     */
    private final String[] OS_NAMES = new String[] {"Lollipop", "Marshmallow", "Nougat", "Oreo", "Pie", ""};


    @Override
    public View onCreateView
        (LayoutInflater inflater, ViewGroup container, Bundle savedInstance)
    {
        // The host activity must be MainActivity; this cast throws ClassCastException otherwise.
        mainActivity = (MainActivity) getActivity();


        View view = inflater.inflate(R.layout.layout_about, container, false);

        about_device = (TextView) view.findViewById(R.id.about_device);
        about_386 = (TextView) view.findViewById(R.id.about_386);
        about_vehicle = (TextView) view.findViewById(R.id.about_vehicle);
        vehicle_file_version = (TextView) view.findViewById(R.id.textVehicleFileVersion);

        about_app = (TextView) view.findViewById(R.id.about_app);
        about_app.setOnClickListener(this);

        button_ok = (Button) view.findViewById(R.id.buttonOK);
        button_ok.setOnClickListener(this);

        // ST and BC apps use the ST button background
        APP_TYPE my_app_type = MainActivity.GetAppType();
        if (my_app_type.equals(APP_TYPE.APP_TYPE_ST) || my_app_type.equals(APP_TYPE.APP_TYPE_BC)) {
            button_ok.setBackgroundResource(R.drawable.button_st_backgnd_select);
        }

        layoutVehicleInfo = (LinearLayout) view.findViewById(R.id.layoutVehicleInfo);

        // Get dspService object which was saved in MainActivity
        // dspService is captured once when the view is created, and later passed to the
        // diagnostics dialog.
        dspService = mainActivity.dspService;

        return view;
    }


    @Override
    public void onActivityCreated
        (Bundle savedInstance)
    {
        // The vehicle block listens for taps from this point on; the listener is removed again
        // below when there is no connection.
        layoutVehicleInfo.setOnClickListener(this);

        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

        Context context = getActivity().getApplicationContext();
        String OS_explanation = "";
        String OS_ver = Build.VERSION.RELEASE;
        // Only the part before the first dot is parsed, e.g. release "8.1.0" gives "8"; a release
        // with no dot, such as "11", is used whole.
        int dot_loc = Build.VERSION.RELEASE.indexOf(".");
        if (dot_loc >= 0) {
            OS_ver = Build.VERSION.RELEASE.substring(0, dot_loc);
        }
        int OS_major_ver = Integer.valueOf(OS_ver);
        // Major versions up to 4 leave the explanation empty.
        if (OS_major_ver > 4) {
            if (OS_major_ver <= 9) {
                OS_explanation = OS_NAMES[OS_major_ver - 5];
            }
            else {
                // Versions from 10 on are shown as a letter (10 -> 'Q')
                char [] chars = Character.toChars(OS_major_ver + 71);
                // Adding 71 turns the major version into a character code, e.g. 12 + 71 = 83,
                // which is 'S'.
                OS_explanation = new String(chars);
            }
        }

        // The display lines combine the size label from MainActivity, the pixel size of the
        // window's default display and the density label of the application context; xdpi and ydpi
        // are truncated to whole numbers.
        String about_ui = "Model: " + Build.MANUFACTURER + "  " + Build.MODEL + "\n" +
                "OS: " + Build.VERSION.RELEASE + " - " + OS_explanation + "\n" +
                "SDK: " + Build.VERSION.SDK_INT + "\n" +
                "Display: " + GetScreenSize() +
                "\n    Dimens: " +  Integer.toString(metrics.widthPixels) + "W x " + Integer.toString(metrics.heightPixels) + "H" +
                "\n    Density: " + getDensityName(context) + " - Dpi: " + Integer.toString((int)metrics.xdpi) + "W x " + Integer.toString((int)metrics.ydpi) +"H";
        about_device.setText(about_ui);

        vehicleTypeFile = mainActivity.vehicleTypeFile;
        setAppAboutInfo(false);

        if (mainActivity.Connected()) {
            String vehicle_manufacturer_string = mainActivity.GetVehicleManufacturerString();
            String vehicle_model_string = mainActivity.GetVehicleModelString();
            int vehicle_id = mainActivity.GetVehicleID();
            int model_id = mainActivity.GetModelID();
            boolean bHasOE_Amp = mainActivity.GetVehicleHasOE_Amp();
            String text = "Type: " + vehicle_manufacturer_string + " " + vehicle_model_string + " (" +
                    Integer.toString(vehicle_id) + "-" +
                    Integer.toString(model_id) + ")" +
                    "\nHas OE Amp: " + ((bHasOE_Amp) ? "Yes" : "No");
            about_vehicle.setText(text);

            // Board details come from MainActivity statics and from the DspService captured in
            // onCreateView.
            String axdsp_info = "Model - Address: " + mainActivity.GetDeviceName() + "\n" +
                    "Board#: " + MainActivity.getBoardNumber() + "\n" +
                    "Version: " + dspService.GetAxdspSoftwareVersion() + "\n" +
                    "Filter: " + ((MainActivity.FilterIs32Bit() ? "32" : "24")) + "\n" +
                    "Interface: " + MainActivity.getBoardAudioInterfaceString() + "\n" +
                    "BLE\n" +
                    "    HW Version: " + dspService.GetBleHardwareVersion() + "\n" +
                    "    FW Version: " + dspService.GetBleFirmwareVersion();
            about_386.setText(axdsp_info);
            Log.i("***** ABOUT 386: ", axdsp_info);
        }
        else
        {
            // Without a connection both device blocks show a notice and the vehicle block loses
            // its listener, so the diagnostics dialog can only be opened while connected.
            about_vehicle.setText("Not Connected to an AX-DSP");
            layoutVehicleInfo.setOnClickListener(null);
            about_386.setText("Not Connected to an AX-DSP");
        }

        // The temperature is only logged and never shown in the dialog.
        Log.i("CPU Temp", Float.toString(cpuTemperature()));


        super.onActivityCreated(savedInstance);
    }



    /**
     * Builds the app text block; when bDateTime is true, the build time from BuildConfig.TIMESTAMP
     * is added after the version in the default locale format. Each call also parses the vehicle
     * type stream again through GetVersionString.
     */
    private void setAppAboutInfo(boolean bDateTime){
        String DateTime = SimpleDateFormat.getInstance().format(new Date(BuildConfig.TIMESTAMP));
        String about_phone = "Name: " + getString(R.string.app_name) + "\n" +
                "Version: " + getVersionName();

        // The SDK shown here is the Build.VERSION_CODES.S constant rather than the device's SDK,
        // which the device block shows.
        about_phone += (bDateTime ? (" (" + DateTime + ")") : "") + "\nSDK: " + Build.VERSION_CODES.S;
        about_phone += "\nVehicle Data Version: " +  GetVersionString();
        about_phone += "\nUpdated: " +  vehicleTypeFile.GetVehicleFileDateTime();

        about_app.setText(about_phone);
    }


    @Override
    public void onHiddenChanged
        (boolean hidden)
    {
        // Resetting both counters means each hidden gesture must be tapped out again after the
        // dialog is hidden or shown.
        info_text_clicks = 0;
        about_app_clicks = 0;
    }


    // Return CPU temp in degrees
    public static float cpuTemperature() {
        Process process;
        try {
            // Reads the first line of the thermal zone file through a shell cat and converts
            // millidegrees to degrees, e.g. 45000 gives 45.0.
            process = Runtime.getRuntime().exec("cat sys/class/thermal/thermal_zone0/temp");
            process.waitFor();
            BufferedReader reader = new BufferedReader(new
                    InputStreamReader(process.getInputStream()));
            String line = reader.readLine();
            reader.close();
            process.destroy();
            if (line!=null) {
                float temp = Float.parseFloat(line);
                return temp / 1000.0f;
            }else{
                // Empty output yields a fixed 51.0, while any exception yields 0.0.
                return 51.0f;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return 0.0f;
        }
    }


    @Override
    public void onClick
        (View view)
    {
        int id = view.getId();

        // View ids tell the three sources apart: the vehicle block, the app text and the OK
        // button.
        if (id == layoutVehicleInfo.getId()) {
            if (++info_text_clicks >= 5) {
                DialogDiagnostics dialog_diagnostics = new DialogDiagnostics();
                // The diagnostics dialog polls through the DspService captured in onCreateView. It
                // must be set before show, because that dialog starts reading in its own
                // onCreateView.
                dialog_diagnostics.SetDspService(dspService);
                dialog_diagnostics.setCancelable(false);
                dialog_diagnostics.setTargetFragment(this, 0);
                dialog_diagnostics.show(this.getFragmentManager(), "Diagnostics");
                info_text_clicks = 0;
            }
        }
        else if (id == about_app.getId()) {
            // The pre-increment combined with > 5 means the sixth tap is the first to show the
            // build time.
            if (++about_app_clicks > 5) {
                setAppAboutInfo(true);
            }
        }
        else if (id == button_ok.getId()) {
                dismiss();
        }
    }


    private String GetScreenSize(){
        int size = mainActivity.GetScreenSizeInt();
        // Maps the screen layout size value from MainActivity to a label; any other value shows
        // "?".
        return (size ==  Configuration.SCREENLAYOUT_SIZE_SMALL ? "Small" :
                size == Configuration.SCREENLAYOUT_SIZE_NORMAL ? "Normal" :
                        size == Configuration.SCREENLAYOUT_SIZE_LARGE ? "Large" :
                                size == Configuration.SCREENLAYOUT_SIZE_XLARGE ? "X-Large" : "?");

    }


    private String getVersionName()
    {
        String result = "";
        String packageName = getActivity().getPackageName();

        try {
            // A package that cannot be found gives an empty version instead of an exception.
            result = getActivity().getPackageManager().getPackageInfo(packageName, 0).versionName;
        }
        catch (PackageManager.NameNotFoundException e) {
            result = "";
        }
        return(result);
    }


    private static String getDensityName(Context context) {
        double density = context.getResources().getDisplayMetrics().density;
        // The checks run from the highest bucket down, so each density lands in the highest bucket
        // it reaches, e.g. 2.625 gives xhdpi and 0.75 gives ldpi.
        if (density >= 4.0) {
            return "xxxhdpi";
        }
        if (density >= 3.0) {
            return "xxhdpi";
        }
        if (density >= 2.0) {
            return "xhdpi";
        }
        if (density >= 1.5) {
            return "hdpi";
        }
        if (density >= 1.0) {
            return "mdpi";
        }
        return "ldpi";
    }



    /**
     * Returns the major and minor attributes of the first version start tag in the vehicle type
     * stream, e.g. major 3 and minor 12 give "3.12". The result stays "0.0" when there is no
     * stream, no parser, no such tag, or a read or parse error.
     */
    private String GetVersionString() {

        String version = "0.0";

        try {
            InputStream inputStream = mainActivity.GetVehicleTypeStream();
            if (inputStream != null) {
                XmlPullParser parser = CreateParser(inputStream);
                if (parser != null) {
                    // The break stops at the first version tag, so any later ones are ignored.
                    for (int event_type = parser.getEventType(); event_type != XmlPullParser.END_DOCUMENT; event_type = parser.next()) {
                        if (event_type == XmlPullParser.START_TAG) {
                            if (parser.getName().equals("version")) {
                                version = parser.getAttributeValue(null, "major") + "." + parser.getAttributeValue(null, "minor");
                                break;
                            }
                        }
                    }
                    inputStream.close();
                }
            }
        }
        catch (IOException | XmlPullParserException e) {
            e.printStackTrace();
        }

        return version;
    }


    // Create XML parser
    private static XmlPullParser CreateParser(InputStream inputStream) throws XmlPullParserException {
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        XmlPullParser parser = factory.newPullParser();
        // A null encoding leaves the parser to detect the stream's encoding itself.
        if (parser != null) { parser.setInput(inputStream, null); }
        return parser;
    }

}
