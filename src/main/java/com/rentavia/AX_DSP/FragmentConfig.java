/*
 * Runs the configuration screen of a DSP controller app. It wires the screen's buttons to device
 * commands sent through the activity's DspService, to dialogs whose answers come back through the
 * listener interfaces it implements, and to saving and recalling settings as XML files. Each
 * dialog is shown with this fragment as its target and request code 0, so a button press ends
 * either in a listener callback or in onActivityResult, which dispatches on the result code. The
 * vehicle manufacturer, model and OE-amp flag are shared state: they are set from ids, from the
 * vehicle dialog or from a recalled file, and they are read when sending the vehicle type, filling
 * the vehicle dialog and writing files. The mainActivity field is cached in onCreateView, so the
 * methods that use it expect the view to exist first.
 */
package com.rentavia.AX_DSP;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.util.Xml;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialogFragment;

import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

/**
 * Implements the dialog listener interfaces because every dialog it opens is given this fragment
 * as its target and reports back through one of these callbacks.
 */
public class FragmentConfig extends CScreenNavigation implements View.OnClickListener,
        IDialogVehicleListener,
        IPostExecuteInterface,
        IPostExecuteInterfaceArg,
        IDialogConfirmListener,
        IDialogPasswordListener,
        IDialogEqTypeListener
{
    /**
     * Used three ways in the lock-down flow: divided by 1000 to give the countdown dialog 40, as
     * the delay before the progress dialog is dismissed, and as the last argument to the lock
     * task.
     */
    private final int   MAX_LOCK_TIME = 40000; // 40 seconds


    /**
     * Root of the inflated layout, and also the view that every snackbar from this fragment is
     * anchored to.
     */
    View configView;

    private TextView textVehicleInstructions;
    private TextView textLockInstructions;
    private TextView textLockInstructionsAlert;
    private TextView textSaveInstructions;
    private TextView textRecallInstructions;
    private TextView textIdentifyInstructions;
    private TextView textDefaultsInstructions;
    private TextView textAboutInstructions;
    private TextView textEqType;
    private TextView textPasswordInstructionsAlert;
    private TextView textPasswordInstructions;

    private Button buttonVehicleType;
    private Button buttonLock;
    private Button buttonDefault;
    private Button buttonIdentify;
    private Button buttonSave;
    private Button buttonRecall;
    private Button buttonAbout;
    private Button buttonPassword;
    private Button buttonEqType;
    private Button buttonClearPhones;
    private LinearLayout layoutClearPhones;

    /**
     * Vehicle name state, set by SetVehicleID, onApplyClick or ParseConfigurationXmlData, and read
     * by the getters, the vehicle dialog arguments, WriteConfigurationXml and SendVehicleType.
     */
    private String  vehicle_manufacturer;
    private String  vehicle_model;
    private String old_vehicle_manufacturer;
    private String old_vehicle_model;
    /**
     * True when the vehicle has an OE amplifier; SetVehicleID derives it from the id's low bit,
     * while the dialog and recalled files supply it directly.
     */
    private boolean vehicle_has_oe_amp;


    /**
     * Ids kept apart from the names: SetVehicleID and onApplyClick set them, but recalling a file
     * changes only the names and the OE-amp flag.
     */
    private int vehicle_id;
    private int model_id;
    /**
     * Context of the view container, later handed to the device read task in Read386Data.
     */
    private Context my_context;

    /**
     * One command object reused for every vehicle-type send; SendVehicleType replaces its payload
     * each time.
     */
    private final DspCommand vehicle_type_command = new DspCommand(DSP_COMMANDS.DSP_COMMAND_VEHICLE_TYPE);


    /**
     * Amplifier interface name looked up by GetInterfaceType, initially "Analog" unless no entry
     * matches; it is set only by SetVehicleID and is kept apart from the audioInterface enum that
     * onApplyClick sets.
     */
    private String audioInterfaceType;


    /**
     * Returns "?" when the manufacturer is null or empty, so the caller always gets a non-empty
     * string.
     */
    public String GetVehicleManufacturerString()
    {
        if(vehicle_manufacturer == null)
            return "?";
        if(vehicle_manufacturer.length() == 0)
            return "?";
        return vehicle_manufacturer;
    }

    /**
     * Returns a single space when either the model or the manufacturer is null or empty, so a
     * model is never returned without a manufacturer.
     */
    public String GetVehicleModelString()
    {
        if( (vehicle_model == null) || (vehicle_manufacturer == null) )
            return " ";

        if( (vehicle_model.length() == 0) || (vehicle_manufacturer.length() == 0) )
            return " ";


        return vehicle_model;
    }



    /**
     * Availability flags written only by CheckExternalStorage.
     */
    private boolean     mExternalStorageAvailable = false;
    private boolean     mExternalStorageWritable = false;

    /**
     * Command reused by SetCANPause; only its one-byte payload changes between sends.
     */
    private final DspCommand pause_can_command = new DspCommand(DSP_COMMANDS.DSP_COMMAND_SET_CAN_PAUSE);

    public static FragmentConfig newInstance()
    {
        FragmentConfig f = new FragmentConfig();
        return f;
    }



    /**
     * Cached when the view is created; until then it is null and the methods that use it would
     * fail.
     */
    private MainActivity mainActivity = null;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        mainActivity = (MainActivity) this.getActivity();
        configView = inflater.inflate(R.layout.layout_config, container, false);
        if (null != configView)
        {
            // Kept for the read task started by Read386Data.
            my_context = container.getContext();

            layoutClearPhones = configView.findViewById(R.id.layoutClearPhones);
            // Hidden here and shown again only by EnableControls, for an AX_DSP_440 with a
            // connected service.
            layoutClearPhones.setVisibility(View.GONE);

            buttonClearPhones = configView.findViewById((R.id.buttonClearPhones));
            buttonClearPhones.setOnClickListener(this);

            buttonDefault = configView.findViewById((R.id.buttonSetDefaults));
            buttonDefault.setOnClickListener(this);

            buttonLock = configView.findViewById(R.id.buttonLockDown);
            buttonLock.setOnClickListener(this);

            buttonSave = configView.findViewById(R.id.buttonFileSave);
            buttonSave.setOnClickListener(this);

            buttonRecall = configView.findViewById(R.id.buttonFileRecall);
            buttonRecall.setOnClickListener(this);

            buttonVehicleType = configView.findViewById(R.id.buttonVehicle);
            buttonVehicleType.setOnClickListener(this);

            buttonEqType = configView.findViewById(R.id.buttonEqType);
            buttonEqType.setOnClickListener(this);

            buttonIdentify = configView.findViewById(R.id.buttonIdentify);
            buttonIdentify.setOnClickListener(this);

            buttonAbout = configView.findViewById(R.id.buttonAbout);
            buttonAbout.setOnClickListener(this);

            buttonPassword = configView.findViewById(R.id.buttonSetPassword);
            buttonPassword.setOnClickListener(this);


            // For the ST app type, swaps in ST instruction strings and button backgrounds; the
            // save and recall texts are looked up but keep the layout's wording.
            if(MainActivity.GetAppType() == APP_TYPE.APP_TYPE_ST)
            {
                textIdentifyInstructions = configView.findViewById(R.id.textIdentifyInstructions);
                textIdentifyInstructions.setText(R.string.st_instruction_config_identify);
                buttonIdentify.setBackgroundResource(R.drawable.button_st_backgnd_select);

                textDefaultsInstructions = configView.findViewById(R.id.textDefaultsInstructions);
                textDefaultsInstructions.setText(R.string.st_instruction_config_defaults);
                buttonDefault.setBackgroundResource(R.drawable.button_st_backgnd_select);

                textVehicleInstructions = configView.findViewById(R.id.textVehicleInstructions);
                textVehicleInstructions.setText(R.string.st_instruction_config_vehicle);
                buttonVehicleType.setBackgroundResource(R.drawable.button_st_backgnd_select);

                textEqType = configView.findViewById(R.id.textEqType);
                textEqType.setText(R.string.st_instruction_config_eq_type);
                buttonEqType.setBackgroundResource(R.drawable.button_st_backgnd_select);

                textLockInstructions = configView.findViewById(R.id.textLockInstructions);
                textLockInstructions.setText(R.string.st_instruction_config_lock);
                textLockInstructionsAlert = configView.findViewById(R.id.textLockInstructionsAlert);
                // The lock and password alert texts appear only in the ST variant.
                textLockInstructionsAlert.setVisibility(View.VISIBLE);
                buttonLock.setBackgroundResource(R.drawable.button_st_backgnd_select);

                textSaveInstructions = configView.findViewById(R.id.textSaveInstructions);
                buttonSave.setBackgroundResource(R.drawable.button_st_backgnd_select);

                textRecallInstructions = configView.findViewById(R.id.textRecallInstructions);
                buttonRecall.setBackgroundResource(R.drawable.button_st_backgnd_select);

                textAboutInstructions = configView.findViewById(R.id.textAboutInstructions);
                textAboutInstructions.setText(R.string.st_instruction_config_about);
                buttonAbout.setBackgroundResource(R.drawable.button_st_backgnd_select);

                textPasswordInstructions = configView.findViewById(R.id.textPasswordInstructions);
                textPasswordInstructions.setText(R.string.st_instruction_password_about);
                buttonPassword.setBackgroundResource(R.drawable.button_st_backgnd_select);

                textPasswordInstructionsAlert = configView.findViewById(R.id.textPasswordInstructionsAlert);
                textPasswordInstructionsAlert.setVisibility(View.VISIBLE);

                buttonClearPhones.setBackgroundResource(R.drawable.button_st_backgnd_select);
            }



            // Every control starts disabled; save, recall and the other buttons become usable only
            // after a later EnableControls call.
            EnableControls(false);
         }


        return configView;
    }

    /**
     * Resolves the names for a vehicle id and model id from the activity's vehicle list, derives
     * the OE-amp flag and looks up the interface type. For example, id 6 has its low bit clear and
     * counts as having an OE amp, while id 7 does not. If parsing throws, the ids are already
     * stored but the names and flag keep their earlier values.
     */
    public void SetVehicleID(int vehicle_id, int model_id)
    {
        this.vehicle_id = vehicle_id;
        this.model_id = model_id;

        try
        {
            InputStream in = mainActivity.GetVehicleTypeStream();
            // The lookup returns the manufacturer at index 0 and the model at index 1.
            List<String> info = DialogVehicleSelect.GetVehicleTypeInfo(in, vehicle_id, model_id);
            this.vehicle_manufacturer = info.get(0);
            this.vehicle_model = info.get(1);
            // The low bit of the vehicle id is clear when the vehicle has an OE amplifier
            vehicle_has_oe_amp = (((this.vehicle_id & 0x01) <= 0));

            mainActivity.SetVehicleSupportsTurnTicks(this.vehicle_id);

            // Opens a fresh vehicle-list stream of its own, because the one read above has been
            // consumed.
            audioInterfaceType = GetInterfaceType(vehicle_id, model_id);

        } catch (XmlPullParserException e)
        {
            e.printStackTrace();
        } catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    public int GetVehicleID()
    {
        return vehicle_id;
    }

    public int GetModelID()
    {
        return model_id;
    }

    public String GetAudioInterfaceType()
    {
        return audioInterfaceType;
    }

    public boolean GetVehicleHasOE_Amp()
    {
        return(vehicle_has_oe_amp);
    }

    /**
     * Called by DialogVehicleSelect with the chosen vehicle. It stores every value, then sends the
     * vehicle type at once; SendVehicleType works the ids out again from the names and OE flag
     * rather than using the ids passed here.
     */
    @Override
    public void onApplyClick(String manufacturer, String model, boolean has_oe_amp, DialogVehicleSelect.AMP_TYPE audio_type, int vehicle_id, int model_id)
    {
        this.vehicle_manufacturer = manufacturer;
        this.vehicle_model = model;
        this.vehicle_has_oe_amp = has_oe_amp;
        this.vehicle_id = vehicle_id;
        this.model_id = model_id;

        mainActivity.SetVehicleSupportsTurnTicks(vehicle_id);

        SetAudioInterface(audio_type);
        SendVehicleType();

    }

    /**
     * Amplifier type chosen in the vehicle dialog, separate from the audioInterfaceType string.
     */
    private DialogVehicleSelect.AMP_TYPE audioInterface;

    public void SetAudioInterface(DialogVehicleSelect.AMP_TYPE audio_interface)
    {
        audioInterface = audio_interface;
    }

    /**
     * Differs from GetAudioInterfaceType only in case: this returns the enum from the dialog, and
     * the other returns the string from the vehicle list.
     */
    public DialogVehicleSelect.AMP_TYPE getAudioInterfaceType()
    {
        return audioInterface;
    }


    /**
     * IPostExecuteInterface callback: dismisses the activity's progress dialog.
     */
    @Override
    public void onPostExecute()
    {
        mainActivity.ProgressBarDismiss();

    }
    /**
     * If the service is connected, shows a reading message, blocks the calling thread for 3
     * seconds and then starts a full read from the device. The results string is not used. Any
     * exception, including a null service, is caught and printed.
     */
    @Override
    public void onPostExecuteArg(String results)
    {
        DspService dspService = mainActivity.GetDspService( );
        try
        {
            if (true == dspService.isConnected())
            {
                mainActivity.ProgressBarDisplay("Reading from AX-DSP");
                Thread.sleep(3 * 1000);
                Read386Data(this);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Sends the password as the platform-default-charset bytes of the string, with the byte count
     * as length, and does not wait for an acknowledgement.
     */
    @Override
    public void onPasswordDialogClick(boolean confirm, String password)
    {
        Log.i("Password", confirm ? "Set" : "Cancel");
        DspService dspService = mainActivity.GetDspService();
        if (confirm && (dspService != null))
        {
            byte[] data = password.getBytes();
            set_password_command.SetData(data, data.length);
            dspService.SendDspCommand(set_password_command);
        }
    }


    /**
     * Runs the factory reset only when the user confirmed and a service exists, passing 15000 as
     * the task's last argument after the "Reset" label.
     */
    @Override
    public void onDialogConfirmClick(boolean confirm)
    {
        DspService dspService = mainActivity.GetDspService();
        if( confirm  && (dspService != null) )
        {
            mainActivity.ProgressBarDisplay("Resetting AX-DSP");
            TaskSendCommand reset_task = new TaskSendCommand(dspService, this, reset_command, "Reset", 15000);
            reset_task.execute();

        }
    }

    /**
     * Returns early when the type is unchanged. Otherwise it stores the type, sends 1 for
     * parametric or 0 otherwise without awaiting an acknowledgement, and resets the filters of the
     * screen that matches the new type: for graphic, the X screen on an AX_DSP_420 and the LC
     * screen on other units, and for parametric the parametric screen.
     */
    @Override
    public void onDialogEqTypeClick(EQ_TYPE eq_type, boolean apply)
    {
        if(eq_type == mainActivity.GetEqType())
            return;


        mainActivity.SetEqType(eq_type);

        set_eq_type_command.SetData( (eq_type.equals(EQ_TYPE.EQ_PARAMETRIC))?1:0 );
        mainActivity.dspService.SendDspCommand(set_eq_type_command);

        String str = "Changing Equalizer Type to ";
        str += (eq_type == EQ_TYPE.EQ_GRAPHIC)?"Graphic": "Parametric";
        mainActivity.ShowSnackbar(configView, str , Snackbar.LENGTH_LONG);


        if(eq_type == EQ_TYPE.EQ_GRAPHIC)
        {
            if (mainActivity.GetAxDspType().equals(AX_DSP_TYPE.AX_DSP_420) )
            {
                mainActivity.mEqualizer_X_Fragment.ResetAllEqFilters(true);
            }
            else
            {
                mainActivity.mEqualizer_LC_Fragment.ResetAllEqFilters(true);
            }

        }
        else
            mainActivity.mParametric_EQ_Fragment.ResetAllEqFilters();

    }


    /**
     * Sends 0 for graphic and 1 otherwise, then blocks in WaitForAck and returns its status,
     * unlike onDialogEqTypeClick, which does not wait.
     */
    public int SendEqType()
    {
        int status;
        DspService dspService = mainActivity.GetDspService( );
        EQ_TYPE eq_type = mainActivity.GetEqType();

        final int data = (eq_type == EQ_TYPE.EQ_GRAPHIC)?0:1;
        set_eq_type_command.SetData(data);
        dspService.SendDspCommand(set_eq_type_command);
        status = dspService.WaitForAck();
        return status;


    }

    /**
     * Command objects are created once and reused; only the password and eq-type commands get a
     * payload before sending.
     */
    private final DspCommand reset_command = new DspCommand(DSP_COMMANDS.DSP_COMMAND_RESET);
    private final DspCommand lock_command = new DspCommand(DSP_COMMANDS.DSP_COMMAND_LOCK);
    private final DspCommand identify_command = new DspCommand(DSP_COMMANDS.DSP_COMMAND_IDENTIFY);
    private final DspCommand set_password_command = new DspCommand(DSP_COMMANDS.DSP_COMMAND_SET_PASSWORD);
    private final DspCommand clear_phone_command = new DspCommand(DSP_COMMANDS.DSP_COMMAND_CLEAR_PHONE_LIST);
    private final DspCommand set_eq_type_command = new DspCommand(DSP_COMMANDS.DSP_COMMAND_SET_EQ_TYPE);




    /**
     * Buttons that talk to the device or open device dialogs act only when a service exists.
     * About, defaults, save, recall and clear phones do not check for one.
     */
    @Override
    public void onClick(View view)
    {
        DspService dspService =  mainActivity.GetDspService();

        int id = view.getId();
        switch (id)
        {

            case R.id.buttonAbout:
                DialogAbout about = new DialogAbout();
                about.setCancelable(false);
                about.setTargetFragment(this, 0);
                about.show(getFragmentManager(), "About");
                break;

            case R.id.buttonSetPassword:
                if (dspService != null)
                {
                    DialogPassword password_dialog = new DialogPassword();
                    password_dialog.setCancelable(false);
                    password_dialog.setTargetFragment(this, 0);
                    password_dialog.SetType(DialogPassword.PASSWORD_DIALOG_TYPE.PASSWORD_DIALOG_SET);
                    password_dialog.show(getFragmentManager(), "Password");

                }
                break;
            case R.id.buttonIdentify:
                if (dspService != null)
                {
                    dspService.SendDspCommand(identify_command);
                    mainActivity.ShowSnackbar(configView, "Chime is Playing", Snackbar.LENGTH_LONG);

                }
                break;
            case R.id.buttonSetDefaults:
                String title = "Confirm Reset";
                String message = "Reset to Factory Default Settings?";
                String negative_button = "Cancel";
                String positive_button = "Reset";
                DialogConfirm confirm = DialogConfirm.newInstance(title, message, negative_button, positive_button);
                confirm.setTargetFragment(this, 0);
                confirm.show(getFragmentManager(), "confirm");

                break;


            // Lock down: shows a 40-step countdown and posts a dismissal after 40000 ms whatever
            // the task's outcome, and clears the dirty flag before the lock task starts.
            case R.id.buttonLockDown:

                if (dspService != null)
                {
                    mainActivity.DisplayProgressCountdownDialog("Locking Down Data", MAX_LOCK_TIME / 1000);
                    final Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mainActivity.ProgressBarDismiss();
                            Log.i("Lock Down Button", "time out");
                        }

                    }, MAX_LOCK_TIME);
                    mainActivity.SetDirtyFlag(false);
                    TaskSendCommand lock_task = new TaskSendCommand(dspService, this, lock_command, MAX_LOCK_TIME);
                    lock_task.execute();
                }
                break;

            case R.id.buttonVehicle:
                if(dspService != null)
                {
                    DialogVehicleSelect dlg = new DialogVehicleSelect();
                    dlg.setCancelable(false);
                    dlg.setTargetFragment(this, 0);

                    // Pre-fills the vehicle dialog under the keys "manufacturer", "model" and
                    // "has_oe_amp" with the current, possibly null, values.
                    Bundle args = new Bundle();
                    args.putString("manufacturer",vehicle_manufacturer);
                    args.putString("model",vehicle_model);
                    args.putBoolean("has_oe_amp",vehicle_has_oe_amp);


                    dlg.setArguments(args);

                    dlg.show(getFragmentManager(), "Vehicle Select");
                }
                break;

            case R.id.buttonFileSave:
                AppCompatDialogFragment save = DialogFileSave.newInstance();
                save.setCancelable(false);
                save.setTargetFragment(this, 0);
                save.show(getFragmentManager(), "SaveFile");
                break;

            case R.id.buttonFileRecall:
                // Remembers the current vehicle names before a recall can replace them.
                old_vehicle_manufacturer = vehicle_manufacturer;
                old_vehicle_model = vehicle_model;
                AppCompatDialogFragment recall = DialogFileRecall.newInstance();
                recall.setCancelable(false);
                recall.setTargetFragment(this, 0);
                recall.show(getFragmentManager(), "RecallFile");
                break;

            case R.id.buttonEqType:
                if( dspService != null)
                {
                    DialogEqType dlg = DialogEqType.newInstance(mainActivity.GetEqType());
                    dlg.setCancelable(false);
                    dlg.setTargetFragment(this, 0);
                    dlg.show(getFragmentManager(), "Set Eq Type");
                }
                break;

            case R.id.buttonClearPhones:
                TaskSendCommand clear_task = new TaskSendCommand(dspService, this, clear_phone_command);
                // Disables the controls before the clear task runs; nothing in this method enables
                // them again.
                EnableControls(false);
                clear_task.execute();

                break;


            default:
        }

    }


    /**
     * Request code 0 matches the setTargetFragment calls above. The result code is compared with
     * DIALOG_ACTION ordinals, and the chosen file name arrives as the intent's action.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 0)
        {
            if (resultCode == DIALOG_ACTION.DIALOG_ACTION_RECALL.ordinal())
            {
                String filename = data.getAction();

                try
                {
                    // ".xml" is appended to the bare name, so choosing "bass" reads "bass.xml".
                    filename = filename + ".xml";
                    boolean ret = ReadConfigFile(filename, true);
                    if (ret)
                    {
                        mainActivity.ShowSnackbar(configView, "File '" + filename + "' has been Recalled", Snackbar.LENGTH_SHORT);
                        // After a successful parse, clears the not-applied flag and pushes all
                        // recalled settings to the device with TaskSendData, with this fragment as
                        // the post-execute callback and 80 passed to the count-up dialog.
                        mainActivity.SetNotAppliedFlag(false);
                        mainActivity.DisplayProgressCountupDialog("Sending Data to AX-DSP", 80);
                        TaskSendData taskSendData = new TaskSendData(mainActivity);
                        taskSendData.SetPostCallBack(this);
                        taskSendData.execute();
                    }
                    else
                    {
                        mainActivity.ShowSnackbar(configView, "File '" + filename + "' could not be Recalled", Snackbar.LENGTH_SHORT);
                    }

                } catch (XmlPullParserException e)
                {
                    e.printStackTrace();
                } catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
            else if (resultCode == DIALOG_ACTION.DIALOG_ACTION_SAVE.ordinal())
            {
                String filename = data.getAction();
                try
                {
                    filename = filename + ".xml";
                    // WriteConfigFile shows its own error dialog on failure; this snackbar only
                    // adds the outcome for the named file.
                    boolean ret = WriteConfigFile(filename);
                    if (ret)
                    {
                        mainActivity.ShowSnackbar(configView, "File '" + filename + "' has been Saved", Snackbar.LENGTH_LONG);
                    } else
                    {
                        mainActivity.ShowSnackbar(configView, "File '" + filename + "' Could not be written", Snackbar.LENGTH_LONG);
                    }
                } catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }

    }

    public void IPostExecuteInterface()
    {
        Log.i("I'm Here", "okay");
    }

    /**
     * No-op until the view exists, because the buttons are found in onCreateView. About is always
     * enabled. The clear-phones row is shown only for a connected AX_DSP_440. The eq-type button
     * stays disabled unless the activity supports parametric eq. Save and recall follow
     * FileSaveIsEnabled rather than the argument.
     */
    public void EnableControls(Boolean enable)
    {
        if(buttonDefault != null)
        {
            buttonDefault.setEnabled(enable);
            buttonLock.setEnabled(enable);
            buttonVehicleType.setEnabled(enable);
            buttonIdentify.setEnabled(enable);
            buttonPassword.setEnabled(enable);
            buttonAbout.setEnabled(true);

            AX_DSP_TYPE ax_dsp_type = mainActivity.GetAxDspType();
            layoutClearPhones.setVisibility(View.GONE);
            if(ax_dsp_type == AX_DSP_TYPE.AX_DSP_440)
            {
                if( (mainActivity.dspService != null) && mainActivity.dspService.isConnected() )
                {
                    layoutClearPhones.setVisibility(View.VISIBLE);
                    buttonClearPhones.setEnabled(enable);
                }
            }

            buttonEqType.setEnabled(false);
            // This local shadows the field; it only checks that the fragment is still attached,
            // and the parametric check below uses the field explicitly.
            MainActivity mainActivity = (MainActivity) getActivity();
            if(mainActivity != null)
            {
                if(this.mainActivity.GetSupportsParametric() )
                {
                    buttonEqType.setVisibility(View.VISIBLE);
                    buttonEqType.setEnabled(enable);
                }

                // The parameter is reused here, so the save and recall state never depends on what
                // the caller passed.
                enable = mainActivity.FileSaveIsEnabled();
                buttonSave.setEnabled(enable);
                buttonRecall.setEnabled(enable);
            }
        }
    }


    private void CheckExternalStorage()
    {

        String filePath = (mainActivity.GetAxDspType() == AX_DSP_TYPE.AX_DSP_440) ? "/AX_DSP_LC/" : "/AX_DSP_X/";

        File file;
        if(Build.VERSION.SDK_INT >= 30)
        {
            File mainDir = mainActivity.getExternalFilesDir(filePath);
            file = new File(mainDir.getAbsolutePath());
        }
        else
        {
            File mainDir = Environment.getExternalStorageDirectory();
            file = new File(mainDir.getAbsolutePath() + filePath);
        }


        Log.i("filePath", file.getAbsolutePath() + filePath );


        file.mkdir();

        boolean read = file.canRead();
        boolean write = file.canWrite();


        String extState = Environment.getExternalStorageState(file);


        if (!Environment.MEDIA_MOUNTED.equals(extState) && read && write)
        {
            if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(extState))
            {
                // We can only read the media
                mExternalStorageAvailable = true;
                mExternalStorageWritable = false;
            } else
            {
                // We can neither read nor write
                mExternalStorageWritable = mExternalStorageAvailable = false;
            }
        } else
        {
            mExternalStorageWritable = mExternalStorageAvailable = true;
        }

        if( (!mExternalStorageAvailable) || (!mExternalStorageWritable) )
            DisplayExternalStorageError(mExternalStorageAvailable, mExternalStorageWritable);


    }

    /**
     * Picks the message from the two flags in order. Read failures from ReadConfigFile pass
     * (false, true) and show "Cannot Read or Write Files"; write and vehicle-lookup failures pass
     * (true, false) and show "Cannot Write Files". "File Error" appears only if both flags are
     * true.
     */
    void DisplayExternalStorageError(boolean read_enable, boolean write_enable)
    {
        String message;
        String title;
        title = "Configuration File Error";
        if(read_enable == false)
        {
            message = "Cannot Read or Write Files";
        }
        else if(write_enable == false)
        {
            message = "Cannot Write Files";
        }
        else
        {
            message = "File Error";
        }

        DialogAlert dialog = DialogAlert.newInstance(title, message);

        dialog.setTargetFragment(this, 0);
        dialog.show(getFragmentManager(), "alert");

    }



    /**
     * Looks up the manufacturer and model ordinals from the current names, OE flag and app type,
     * sends them, and returns the WaitForAck status. It returns 0 when no service exists or the
     * lookup throws; a lookup failure also shows the write-error dialog.
     */
    public int SendVehicleType()
    {
        int status = 0;

        try {
            DspService dspService = mainActivity.dspService;
            if (dspService != null) {
                InputStream file = mainActivity.GetVehicleTypeStream();
                APP_TYPE appType = DialogVehicleSelect.getAppType();
                List<Integer> ordinals = DialogVehicleSelect.GetModelOrdinal(file, vehicle_manufacturer, vehicle_model, vehicle_has_oe_amp, appType);
                int manufacturerId = ordinals.get(0);
                int modelId = ordinals.get(1);

                // Both ids are sent as 16-bit little-endian values
                byte[] data = new byte[4];
                // For example, manufacturer id 300 (0x012C) gives bytes 0x2C, 0x01, and model id 5
                // gives 0x05, 0x00.
                data[0] = (byte) (manufacturerId & 0xff);
                data[1] = (byte) ((manufacturerId >> 8) & 0xff);
                data[2] = (byte) (modelId & 0xff);
                data[3] = (byte) ((modelId >> 8) & 0xff);

                vehicle_type_command.SetData(data, data.length);
                dspService.SendDspCommand(vehicle_type_command);
                status = dspService.WaitForAck();
            }
        }
        catch (XmlPullParserException e)
        {
            e.printStackTrace();
            DisplayExternalStorageError(true, false);
        }
        catch(IOException ioe)
        {
            ioe.printStackTrace();
            DisplayExternalStorageError(true, false);

        }

        return (status);
    }




    /**
     * Sends one pause byte and returns the acknowledgement status, or 0 if there is no service or
     * anything throws before the status is read.
     */
    public int SetCANPause(byte pause)
    {
        int status = 0;
        try
        {
            DspService dspService = mainActivity.dspService;
            if (dspService != null)
            {
                pause_can_command.SetData(pause);
                dspService.SendDspCommand(pause_can_command);
                status = dspService.WaitForAck();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return (status);
    }

    /**
     * Parses a saved configuration and hands each known section to the screen that owns it. With
     * from_external_storage false, the filename is ignored and the bundled asset "sample1.xml" is
     * read instead. Returns true only when no XmlPullParserException or IOException occurred;
     * those, including a missing file, show the read-error dialog and return false. Other
     * exceptions propagate to the caller.
     */
    private boolean ReadConfigFile(String filename, Boolean from_external_storage) throws XmlPullParserException, IOException, NullPointerException
    {
        boolean file_exists = false;
        InputStream xmlFile = null;
        FileInputStream externalStorageFile = null;
        try
        {

            String filePath;
            File file = null;
            XmlPullParser xmlParser;


            if (from_external_storage)
            {
                // An AX_DSP_440 uses the "/AX_DSP_LC/" folder and every other unit "/AX_DSP_X/".
                // On API 30 and later the folder is the app-specific external directory; before
                // that it sits under the external storage root.
                filePath = (mainActivity.GetAxDspType() == AX_DSP_TYPE.AX_DSP_440) ? "/AX_DSP_LC/" : "/AX_DSP_X/";

                File mainDir;
                if(Build.VERSION.SDK_INT >= 30)
                {
                    mainDir = mainActivity.getExternalFilesDir(filePath);
                    file = new File(mainDir.getAbsolutePath());
                }
                else
                {
                    mainDir = Environment.getExternalStorageDirectory();
                    file = new File(mainDir.getAbsolutePath() + filePath);
                }
                file.mkdir();

                file = new File(file, filename);
                externalStorageFile = new FileInputStream(file);
            } else
            {
                AssetManager assetManager = this.getResources().getAssets();
                xmlFile = assetManager.open("sample1.xml");
            }

            XmlPullParserFactory parserFactory = XmlPullParserFactory.newInstance();
            xmlParser = parserFactory.newPullParser();

            if (xmlParser != null)
            {
                if (from_external_storage)
                    xmlParser.setInput(externalStorageFile, null);
                else
                    xmlParser.setInput(xmlFile, null);

                int eventType = xmlParser.getEventType();
                // Each section handler receives the parser at its start tag and consumes events
                // itself; this loop then advances one event past wherever the handler stopped.
                while (eventType != XmlPullParser.END_DOCUMENT)
                {
                    String tagName;
                    tagName = xmlParser.getName();
                    switch (eventType)
                    {
                        case XmlPullParser.START_TAG:
                            int index;
                            // Tag names are first mapped to an index and then dispatched. Unknown
                            // tags, including the root "ax_dsp", map to -1 and are skipped.
                            switch(tagName)
                            {
                                case "configuration":
                                    index = 0;
                                    break;
                                case "equalizer":
                                    index = 1;
                                    break;
                                case "crossover":
                                    index = 2;
                                    break;
                                case "input_levels":
                                    index = 3;
                                    break;
                                case "input_sources":
                                    index = 4;
                                    break;
                                case "input_channel":
                                    index = 5;
                                    break;
                                case "amp_turn_on":
                                    index = 6;
                                    break;
                                case "clipping_sensitivity":
                                    index = 7;
                                    break;
                                case "chime_volume":
                                    index = 8;
                                    break;
                                case "speaker_delay":
                                    index = 9;
                                    break;
                                default:
                                    index = -1;
                                    break;
                            }
                            switch(index)
                            {
                                case 0: // "configuration":
                                    ParseConfigurationXmlData(xmlParser);
                                    break;

                                case 1: //"equalizer":
                                    Log.i("FragmentConfig", "ReadConfigFile - Equalizer ");
                                    mainActivity.EqualizerFragmentParseXML( xmlParser);
                                    break;


                                case 2: //"crossover":
                                    mainActivity.CrossoverFragmentParseXML(xmlParser);
                                    break;

                                // All three input tags go to the same input parser, and the three
                                // levels tags below go to the levels screen.
                                case 3: //"input_levels":
                                case 4: //"input_sources":
                                case 5: //"input_channel":
                                    mainActivity.InputFragmentParseXML(xmlParser);
                                    break;

                                case 6: //"amp_turn_on":
                                case 7: //"clipping_sensitivity":
                                case 8: //"chime_volume":
                                    mainActivity.mLevelsFragment.ParseXmlData(xmlParser);
                                    break;

                                case 9: //"speaker_delay":
                                    mainActivity.DelayFragmentParseXML(xmlParser);
                                    break;
                            }
                            break;

                        case XmlPullParser.END_TAG:
                            Log.i("ReadConfigFile", "END_TAG");
                            break;
                    }
                    eventType = xmlParser.next();
                }
                if (from_external_storage)
                {
                    if (externalStorageFile != null)
                        externalStorageFile.close();
                }
                else
                    xmlFile.close();

            }
            // Reached only when parsing finished without an exception.
            file_exists = true;


        }
        catch (XmlPullParserException xe)
        {
            xe.printStackTrace();
            DisplayExternalStorageError(false, true);
        }
        catch (IOException ioe)
        {
            ioe.printStackTrace();
            DisplayExternalStorageError(false, true);
        }
        finally
        {
            if (externalStorageFile != null) externalStorageFile.close();
            if (xmlFile != null) xmlFile.close();
        }

        return(file_exists);

    }

    /**
     * Creates the folder when it is missing and writes one "ax_dsp" root holding, in order, the
     * configuration, levels, delay, input, crossover and equalizer sections. Reading does not
     * depend on this order, because ReadConfigFile dispatches by tag name. Any exception shows the
     * write-error dialog and returns false.
     */
    private boolean WriteConfigFile(String filename) throws IOException
    {
        boolean file_saved = true;
        FileOutputStream fos = null;
        try
        {

            String filePath = (mainActivity.GetAxDspType() == AX_DSP_TYPE.AX_DSP_440) ? "/AX_DSP_LC/" : "/AX_DSP_X/";

            File mainDir;
            File file;
            if(Build.VERSION.SDK_INT >= 30)
            {
                mainDir = mainActivity.getExternalFilesDir(filePath);
                file = new File(mainDir.getAbsolutePath());
            }
            else
            {

                mainDir = Environment.getExternalStorageDirectory();
                file = new File(mainDir.getAbsolutePath() + filePath);
            }

            if (!file.isDirectory())
            {
                // A failed mkdirs is only logged; the FileOutputStream below then throws and the
                // catch reports the failure.
                if (!file.mkdirs())
                    Log.i("WriteConfigFile", "Directory not created");

            }

            file = new File(file, filename);
            fos = new FileOutputStream(file);

            XmlSerializer xmlSerializer = Xml.newSerializer();
            xmlSerializer.setOutput(fos, "UTF-8");
            xmlSerializer.startDocument(null, Boolean.TRUE);
            // Indented output is requested through the standard XmlPullParser serializer feature
            // after the document has started.
            xmlSerializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
            xmlSerializer.startTag(null, "ax_dsp");

            WriteConfigurationXml(xmlSerializer);
            mainActivity.mLevelsFragment.WriteXml(xmlSerializer);
            mainActivity.DelayFragmentWriteXML(xmlSerializer);
            mainActivity.InputFragmentWriteXML(xmlSerializer);
            mainActivity.CrossoverFragmentWriteXML(xmlSerializer);
            mainActivity.EqualizerFragmentWriteXML(xmlSerializer);

             xmlSerializer.endTag(null, "ax_dsp");
            xmlSerializer.endDocument();
            xmlSerializer.flush();
            fos.close();
            Log.i("File Length", Long.toString(file.length()) );
        }
        catch (Exception e)
        {
            e.printStackTrace();
            DisplayExternalStorageError(true, false);
            file_saved = false;
            if (fos != null) fos.close();
        }

        return file_saved;
    }

    /**
     * Expects the parser at the "configuration" start tag and scans until the "vehicle_type" end
     * tag, where it reads the attributes, or until the "configuration" end tag. getName is null
     * for text events, but it is compared only on END_TAG. Boolean.valueOf gives true only for
     * "true" in any case, so a missing has_oe_amp yields false.
     */
    private void ParseConfigurationXmlData(XmlPullParser xmlParser)
            throws XmlPullParserException, IOException
    {
        String tagName;
        int eventType = xmlParser.getEventType();
        Boolean done = false;
        while (!done)
        {
            tagName = xmlParser.getName();
            switch (eventType)
            {
                case XmlPullParser.END_TAG:
                    if (tagName.equals("vehicle_type"))
                    {
                        vehicle_manufacturer = xmlParser.getAttributeValue(null, "manufacturer");
                        vehicle_model = xmlParser.getAttributeValue(null, "model");
                        String has_oe_amp = xmlParser.getAttributeValue(null, "has_oe_amp");
                        vehicle_has_oe_amp = Boolean.valueOf(has_oe_amp);
                        done = true;
                    }
                    else if (tagName.equals("configuration"))
                        done = true;
            }
            // Also runs once after done is set, so the method returns one event past the tag that
            // ended it.
            eventType = xmlParser.next();
        }
    }



    /**
     * Replaces a null manufacturer or model with "?" in the fields themselves, so after a save
     * GetVehicleModelString returns "?" instead of a space for a previously null model.
     */
    private void WriteConfigurationXml(XmlSerializer xmlSerializer) throws IOException
    {

        if (vehicle_manufacturer == null)
            vehicle_manufacturer = "?";
        if (vehicle_model == null)
            vehicle_model = "?";


        xmlSerializer.startTag(null, "configuration");
            xmlSerializer.startTag(null, "vehicle_type");
            xmlSerializer.attribute(null, "manufacturer", vehicle_manufacturer);
            xmlSerializer.attribute(null, "model", vehicle_model);
            xmlSerializer.attribute(null, "has_oe_amp", Boolean.toString(vehicle_has_oe_amp));
            xmlSerializer.endTag(null, "vehicle_type");
        xmlSerializer.endTag(null, "configuration");



    }




    /**
     * Dismisses the connection progress dialog and then requests the device status synchronously.
     */
    public void ConnectionComplete()
    {
        Log.i("ConnectionComplete", " ");
        mainActivity.ProgressBarDismiss();
        GetDspStatus();

    }

    /**
     * Builds a fresh status command, requests the data and blocks in WaitForData; the reply is not
     * read here.
     */
    void GetDspStatus()
    {
        DspService dspService =  mainActivity.GetDspService();
        DspCommand command =  new DspCommand();
        command.SetCommand(DSP_COMMANDS.DSP_COMMAND_GET_DSP_STATUS);
        dspService.GetDspData(command);
        dspService.WaitForData();
        Log.i("GetDspStatus", "-");
    }


    /**
     * Starts a device read for any on_state value.
     */
    public void UpdateDspIsOnState(int on_state)
    {
        if (on_state == 1)
        {
            Read386Data(this);

        } else {
            Read386Data(this);
        }
    }



    /**
     * Starts TaskRead386DataX with this fragment, the service and the saved context, and does
     * nothing when no service exists.
     */
    private void Read386Data(IPostExecuteInterface callback)
    {
        DspService dspService = (mainActivity.GetDspService( ));
        if (dspService != null)
        {
            TaskRead386DataX read_data = new TaskRead386DataX(mainActivity,this);

            read_data.dsp_service = dspService;
            read_data.my_context = my_context;
            read_data.execute();
        }
    }

    /**
     * Scans the vehicle list for the amplifier type, starting from "Analog". When model_id is -1,
     * a vehicle whose Id equals vehicle_id supplies AMP_TYPE. For any other model_id, only
     * Model_Id is compared, so a vehicle with Model_Id="4" matches model_id 4 whatever its Id. The
     * scan runs to the end of the document, so the last match wins. Parse and IO errors are
     * printed, and the value found so far is returned.
     */
    String GetInterfaceType(int vehicle_id, int model_id)
    {
        String amp_type = "Analog";

        InputStream in;

        try
        {
            in =  mainActivity.GetVehicleTypeStream();
            XmlPullParser xmlParser =  DialogVehicleSelect.CreateParser(in);

            int eventType = xmlParser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT)
            {
                String tagName = xmlParser.getName();

                switch (eventType)
                {
                    case XmlPullParser.START_TAG:
                        break;
                    case XmlPullParser.END_TAG:
                        // Attributes are read when the "vehicle" element's end tag is reached.
                        if (tagName.equals("vehicle"))
                        {

                            String attribute = xmlParser.getAttributeValue(null, "Id");

                            if (attribute != null)
                            {

                                int attr = Integer.parseInt(attribute);
                                if ((attr == vehicle_id) && (model_id == -1))
                                {
                                    amp_type = xmlParser.getAttributeValue(null, "AMP_TYPE");
                                } else
                                {
                                    attribute = xmlParser.getAttributeValue(null, "Model_Id");
                                    if (attribute != null)
                                    {
                                        if (Integer.parseInt(attribute) == model_id)
                                        {
                                            amp_type = xmlParser.getAttributeValue(null, "AMP_TYPE");
                                            if (amp_type == null)
                                                amp_type = "Analog";
                                        }
                                    }
                                }
                            }

                        }
                        break;


                }

                eventType = xmlParser.next();
            }


            in.close();
    } catch (XmlPullParserException xe)
    {
        xe.printStackTrace();
    } catch (IOException ioe)
    {
        ioe.printStackTrace();
    }

    return(amp_type);
}

}
