/*
 * Shows a dialog in which the user picks a vehicle manufacturer, a model, and whether the vehicle
 * has a factory amplifier. Every choice comes from an XML vehicle list that the activity supplies
 * as a fresh stream for each query. Building the view starts a vehicle-file refresh behind a
 * progress bar, which onPostExecute later hides. Once the activity exists, the manufacturer
 * spinner is filled, and its selection rebuilds the model spinner. Each selection also runs an amp
 * lookup that sets the radio buttons. Apply turns the choice into a numeric vehicle id and a
 * composite id, hands them to the target fragment's listener, starts a device read task and closes
 * the dialog. Static helpers map ids back to vehicle details. Each lookup re-parses the whole
 * stream and acts only when the parser reports a closing vehicle tag.
 */
package com.rentavia.AX_DSP;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatDialogFragment;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * The dialog is its own listener for button and title clicks, touches on the model spinner,
 * selections in both spinners, radio check changes, and task completion.
 */
public class DialogVehicleSelect extends AppCompatDialogFragment implements View.OnClickListener,
        View.OnTouchListener, AdapterView.OnItemSelectedListener, CompoundButton.OnCheckedChangeListener,
        IPostExecuteInterface {

    /**
     * ParseAmpType fills these from a vehicle's AMP_TYPE attribute. AMP_DIGITAL is only
     * GetAmpData's default for when no vehicle entry matches, and AMP_ANALOG is never produced by
     * the shown parsing code.
     */
    enum AMP_TYPE {
        AMP_UNDEFINED,
        AMP_ANALOG,
        AMP_DIGITAL,
        AMP_GM_DIGITAL,
        AMP_GM_MOST,
        AMP_GM_ETHERNET,
        AMP_MOST_25,
        AMP_MOST_50
    }

    /**
     * Tri-state read from a vehicle's OE_AMP attribute. NO means the attribute is absent and the
     * user may choose; TRUE and FALSE lock the radio buttons. GetVehicleTypeInfo reports
     * ordinal(), which is 0, 1 and 2, not the -1, 0 and 1 held in id.
     */
    private enum FORCE_OE_AMP_STATE {
        FORCE_OE_AMP_NO(-1),
        FORCE_OE_AMP_FALSE(0),
        FORCE_OE_AMP_TRUE(1);
        private int id;
        FORCE_OE_AMP_STATE(int id)        { this.id = id; }
        public int getIdCode()            { return id;    }
    };

    /**
     * Static, so every instance shares it. GetManufacturerList and GetModelList refresh it from
     * MainActivity, and GetVehicleIds passes it on. It is therefore null until one of those list
     * builders has run.
     */
    private static APP_TYPE app_type;

    private MainActivity mainActivity;
    private Context my_context;

    private Spinner spinnerManufacturer, spinnerModel;
    private ArrayAdapter<String> adapterModel = null;
    private RadioGroup radioGroupOeAmp;
    private RadioButton radioWithoutOeAmp, radioWithOeAmp;
    private Button buttonApply, buttonCancel;
    private Dialog dialog;
    private TextView textTitle;
    /**
     * Counts taps on the title since the last spinner selection. Three consecutive taps reveal
     * hidden vehicles.
     */
    private int displayHiddenClicks = 0;
    /**
     * When true, DisplayVehicle ignores the Hidden attribute. Once set, it stays on until
     * onActivityCreated runs again.
     */
    private boolean showHiddenVehicles;
    /**
     * Initial amp choice from the dialog arguments. SetOeButtons applies it only while the
     * selection is not being driven by a touch on the model spinner.
     */
    private boolean has_oe_amp;
    private String selected_manuf_name;
    private String selected_model_name;
    /**
     * Result of the latest amp lookup for the current manufacturer and model. Apply reads its
     * amp_type.
     */
    private AmpData amp_data;
    private VehicleTypeFile vehicleTypeFile = null;
    /**
     * Set by touching the model spinner, so a user-driven model choice neither restores the
     * argument model nor pre-checks the argument amp state. It is cleared after each model
     * selection is handled and whenever the lists are rebuilt.
     */
    private boolean userClickedOnModel = false;

    @Override
    public void onPostExecute() {
        mainActivity.ProgressBarDismiss();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        dialog = getDialog();
        // Removes the title bar and anchors the window to the top of the screen.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        Window window = dialog.getWindow();
        window.setGravity(Gravity.TOP);
        WindowManager.LayoutParams wlp = window.getAttributes();
          wlp.y = 100;

        View view = inflater.inflate(R.layout.layout_vehicle_select, container, false);
        my_context = view.getContext();
        radioGroupOeAmp = view.findViewById(R.id.radioGroupOeAmp);
        radioWithoutOeAmp = view.findViewById(R.id.radioWithoutOeAmp);
        radioWithoutOeAmp.setOnCheckedChangeListener(this);
        radioWithOeAmp = view.findViewById(R.id.radioWithOeAmp);
        radioWithOeAmp.setOnCheckedChangeListener(this);
        buttonApply = view.findViewById(R.id.buttonVehicleApply);
        // Apply stays disabled until a radio button becomes checked or SetOeButtons enables it for
        // a vehicle.
        buttonApply.setEnabled(false);
        buttonApply.setOnClickListener(this);
        buttonCancel = view.findViewById(R.id.buttonVehicleCancel);
        buttonCancel.setOnClickListener(this);
        textTitle = view.findViewById(R.id.vehicle_select_title);
        textTitle.setOnClickListener(this);
        spinnerManufacturer = view.findViewById(R.id.spinManufacturer);
        spinnerManufacturer.setOnItemSelectedListener(this);
        spinnerModel = view.findViewById(R.id.spinModel);
        spinnerModel.setOnItemSelectedListener(this);
        // The touch listener lets onItemSelected tell a user's model pick apart from selections
        // made in code.
        spinnerModel.setOnTouchListener(this);
        // This local only chooses the button styling. The static field of the same name is set by
        // the list builders.
        APP_TYPE app_type = MainActivity.GetAppType();
        if (app_type.equals(APP_TYPE.APP_TYPE_ST) || app_type.equals(APP_TYPE.APP_TYPE_BC)) {
            buttonApply.setBackgroundResource(R.drawable.button_st_backgnd_select);
            buttonCancel.setBackgroundResource(R.drawable.button_st_backgnd_select);
        }
        // mainActivity must be assigned here, before UpdateVehicleFile, which calls into it.
        mainActivity = (MainActivity)getActivity();
        UpdateVehicleFile();
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Each showing starts with the tap count at zero and hidden vehicles filtered out.
        displayHiddenClicks = 0;
        showHiddenVehicles = false;
        UpdateLists();
    }

    public static APP_TYPE getAppType() { return app_type; }

    /**
     * Shows the progress bar and constructs VehicleTypeFile with this dialog as its callback.
     * onPostExecute dismisses the bar.
     */
    private void UpdateVehicleFile() {
        mainActivity.ProgressBarDisplay("Updating Vehicle Info");
        vehicleTypeFile = new VehicleTypeFile(mainActivity, true, this);
    }

    /**
     * Rebuilds the manufacturer spinner and restores the preselection from the "manufacturer",
     * "model" and "has_oe_amp" arguments, so arguments must be set. Selecting the manufacturer
     * fires onItemSelected, which builds the model list in turn. The title-tap path also calls
     * this, re-running the whole chain with hidden vehicles included. Parse failures are printed
     * and leave the spinner as it was.
     */
    private void UpdateLists() {
        try {
            selected_manuf_name = getArguments().getString("manufacturer");
            selected_model_name = getArguments().getString("model");
            has_oe_amp = getArguments().getBoolean("has_oe_amp");
            userClickedOnModel = false;
            ArrayList<String> manufacturer_list = GetManufacturerList();
            ArrayAdapter<String> adapterManuf = new ArrayAdapter<>(dialog.getContext(),
                    R.layout.layout_spinner_selected_item, manufacturer_list);
            adapterManuf.setDropDownViewResource(R.layout.layout_spinner_dropdown);
            spinnerManufacturer.setAdapter(adapterManuf);
            int spinner_position = adapterManuf.getPosition(selected_manuf_name);
            spinnerManufacturer.setSelection(spinner_position, false);
        } catch (XmlPullParserException | IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        // Only a newly checked button enables Apply. Clearing the group does not disable it here,
        // so SetOeButtons disables Apply explicitly.
        if (isChecked == true) {  // checked
            buttonApply.setEnabled(true);
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (v.getId() == spinnerModel.getId()) {
            userClickedOnModel = true;
        }
        // Returning false lets the spinner still handle the touch and open its dropdown.
        return false;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Any selection resets the count, so the hidden-vehicle taps must come without a selection
        // in between.
        displayHiddenClicks = 0;  // reset hidden vehicle hit count
        try {
            if (parent.equals(spinnerManufacturer)) {
                selected_manuf_name = parent.getItemAtPosition(position).toString();
                // This runs before the model list is rebuilt, so the lookup pairs the new
                // manufacturer with the previously selected model name. GetAmpData then falls back
                // to a model-less entry for the manufacturer, or to its defaults.
                SetOeButtons();  // next amp type may change if manufacturer change
                ArrayList<String> model_list = GetModelList(selected_manuf_name);
                adapterModel = new ArrayAdapter<>(dialog.getContext(), R.layout.layout_spinner_selected_item, model_list);
                adapterModel.setDropDownViewResource(R.layout.layout_spinner_dropdown);
                spinnerModel.setOnItemSelectedListener(this);
                spinnerModel.setAdapter(adapterModel);
                /*  update model selection if the new manuf list has the previous model selected
                 */
                if (!model_list.isEmpty() && !userClickedOnModel) {
                    int spinner_position = adapterModel.getPosition(selected_model_name);
                    spinnerModel.setSelection(spinner_position, false);
                }
            } else if (parent.equals(spinnerModel)) {
                // The selected text is the full label, including any " - Years" suffix built by
                // GetModelList.
                selected_model_name = parent.getItemAtPosition(position).toString();
                SetOeButtons();  // next amp type may change if model changes
                // The flag is cleared only after SetOeButtons has used it, so a touched model
                // leaves the radios cleared until the user picks one.
                userClickedOnModel = false;
            }
        } catch (XmlPullParserException | IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    /**
     * Sets the amp radios and Apply from the vehicle's amp data, in this order. An AMP_GM_ETHERNET
     * vehicle locks both radios and enables Apply. A forced OE_AMP state locks the radios and
     * checks the forced side, and the check enables Apply through onCheckedChanged. Without a
     * forced state, a code-driven selection restores the argument value, while a touched model
     * clears both radios and disables Apply. For example, OE_AMP="false" with a MOST_25 type gives
     * locked radios, "Without OE Amp" checked, and the default labels.
     */
    private void SetOeButtons() {
        amp_data = GetAmpData(selected_manuf_name, selected_model_name);
        if (amp_data.amp_type.equals(AMP_TYPE.AMP_GM_ETHERNET)) {
            radioWithoutOeAmp.setEnabled(false);
            radioWithOeAmp.setEnabled(false);
            buttonApply.setEnabled(true);
        } else if (amp_data.force_oe_amp != FORCE_OE_AMP_STATE.FORCE_OE_AMP_NO) {
            radioWithoutOeAmp.setEnabled(false);
            radioWithOeAmp.setEnabled(false);
            if (amp_data.force_oe_amp == FORCE_OE_AMP_STATE.FORCE_OE_AMP_TRUE) {
                radioWithOeAmp.setChecked(true);
            } else {
                radioWithoutOeAmp.setChecked(true);
            }
        } else if (!userClickedOnModel ) {
            if (has_oe_amp) {
                radioWithOeAmp.setChecked(true);
            } else {
                radioWithoutOeAmp.setChecked(true);
            }
            radioWithOeAmp.setEnabled(true);
            radioWithoutOeAmp.setEnabled(true);
            buttonApply.setEnabled(true);
        } else {
            radioGroupOeAmp.clearCheck();
            radioWithOeAmp.setEnabled(true);
            radioWithoutOeAmp.setEnabled(true);
            buttonApply.setEnabled(false);
        }
        // Only AMP_GM_DIGITAL and AMP_GM_MOST get option-specific labels; every other type uses
        // the generic pair.
        if (amp_data.amp_type == AMP_TYPE.AMP_GM_DIGITAL) {
            radioWithoutOeAmp.setText("Without Amp");
            radioWithOeAmp.setText("STZ, UQS, or Y91");
        } else if (amp_data.amp_type == AMP_TYPE.AMP_GM_MOST) {
            radioWithoutOeAmp.setText("Without Amp");
            radioWithOeAmp.setText("UQA or UQG");
        }
        else {
            radioWithoutOeAmp.setText("Without OE Amp");
            radioWithOeAmp.setText("With OE Amp");
        }
    }

    /**
     * Runs only when the activity has a DSP service. The task gets that service and this dialog's
     * view context, and this dialog is passed as its callback.
     */
    private void Read386Data() {
        DspService dsp_service = mainActivity.GetDspService();
        if (dsp_service != null) {
            TaskRead386DataX task_read_386_data_x = new TaskRead386DataX(mainActivity, this);
            task_read_386_data_x.dsp_service = dsp_service;
            task_read_386_data_x.my_context = my_context;
            task_read_386_data_x.execute();
        }
    }

    @Override
    public void onClick(View view) {
        switch(view.getId()) {
            case R.id.buttonVehicleApply:
                {
                    try {
                        // "?" stands in for the model when nothing is selected, for example when
                        // the manufacturer has an empty model list.
                        if (spinnerModel.getSelectedItem() == null)
                        {
                            selected_model_name = "?";
                        }
                        else
                        {
                            selected_model_name = spinnerModel.getSelectedItem().toString();
                            if (selected_model_name == null)
                            {
                                selected_model_name = "?";
                            }
                        }
                        boolean has_oe_amp = radioWithOeAmp.isChecked();
                        // The list holds the vehicle id, with bit 0 carrying the amp flag,
                        // followed by the composite model id.
                        List<Integer> vehicle_ids = GetVehicleIds(selected_manuf_name, selected_model_name, has_oe_amp);
                        int vehicle_id = vehicle_ids.get(0);
                        int model_id = vehicle_ids.get(1);
                        ((IDialogVehicleListener) getTargetFragment()).onApplyClick(selected_manuf_name,
                            selected_model_name, has_oe_amp, amp_data.amp_type, vehicle_id, model_id);
                        Read386Data();
                    } catch (ClassCastException e) {
                        // oops, the calling fragment does not implement
                        // our interface
                        throw new ClassCastException("Calling fragment must implement DialogClickListener interface");
                    } catch (XmlPullParserException | IOException e) {
                        e.printStackTrace();
                    }
                    // The dialog closes even when parsing fails. A ClassCastException, however,
                    // leaves through the rethrow before this line.
                    dismiss();
                }
                break;

            case R.id.buttonVehicleCancel:
                dismiss();
                break;

            case R.id.vehicle_select_title:
                /*  To display the hidden vehicles in the select list, the user
                 *  must click 3 times on the Vehicle Select text at the top of
                 *  the form.
                 */
                ++displayHiddenClicks;
                // From the third tap on, every further tap rebuilds the lists again. The red title
                // is the only visible sign that hidden vehicles are shown.
                if (displayHiddenClicks > 2) {
                    showHiddenVehicles = true;
                    textTitle.setTextColor(Color.RED);
                    UpdateLists();
                }
                break;
        }
    }

    static XmlPullParser CreateParser(InputStream stream) throws XmlPullParserException {
        XmlPullParserFactory parserFactory = XmlPullParserFactory.newInstance();
        XmlPullParser parser = parserFactory.newPullParser();
        // Passing a null encoding leaves encoding detection to the parser.
        if (parser != null)
            parser.setInput(stream,null);
        return parser;
    }

    /**
     * Collects each manufacturer that has at least one vehicle DisplayVehicle accepts, without
     * duplicates, and sorts the list alphabetically. Duplicates are checked against a set rebuilt
     * from the list for each vehicle. A null stream yields an empty list.
     */
    @SuppressLint("Recycle")
    private ArrayList<String> GetManufacturerList() throws XmlPullParserException, IOException
    {
        ArrayList<String> manuf_list = new ArrayList<>();

        InputStream inputStream = mainActivity.GetVehicleTypeStream();
        if (inputStream != null) {
            // The static app type must be current before filtering, because GetVehicleIds later
            // reuses it.
            app_type = MainActivity.GetAppType();
            XmlPullParser parser = CreateParser(inputStream);
            if (parser != null) {
                int eventType = parser.getEventType();
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    String name;
                    switch (eventType) {
                    case XmlPullParser.START_DOCUMENT:
                        break;
                    case XmlPullParser.START_TAG:
                        break;
                    case XmlPullParser.END_TAG:
                        name = parser.getName();
                        if (name.equals("vehicle")) {
                            String manuf_name = parser.getAttributeValue(null, "Manufacturer");
                            Set<String> manuf_set = new HashSet<>(manuf_list);
                            if (DisplayVehicle(parser, manuf_name, app_type) &&
                                !manuf_set.contains(manuf_name)) {
                                manuf_list.add(manuf_name);
                            }
                        }
                        break;
                    }
                    eventType = parser.next();
                }
                inputStream.close();
                Collections.sort(manuf_list);
            }
        }
        return manuf_list;
    }

    /**
     * Lists the display labels of the manufacturer's vehicles that DisplayVehicle accepts, sorted.
     * A vehicle with Model="X" and Years="2010-2014" becomes "X - 2010-2014". GetModelOrdinal and
     * GetAmpData rebuild the same label to match, so all three formats must stay identical.
     * Entries without a Model attribute are left out. The manufacturer match here is
     * case-sensitive.
     */
    @SuppressLint("Recycle")
    private ArrayList<String> GetModelList(String selected_manuf) throws XmlPullParserException, IOException
    {
        app_type = MainActivity.GetAppType();
        ArrayList<String> model_list = new ArrayList<>();
        XmlPullParser parser;

        InputStream inputStream = mainActivity.GetVehicleTypeStream();
        if (inputStream != null) {
            parser = CreateParser(inputStream);
            int event = parser.getEventType();
            while (event != XmlPullParser.END_DOCUMENT) {
                String name;
                switch (event) {
                case XmlPullParser.START_DOCUMENT:
                    break;
                case XmlPullParser.START_TAG:
                    break;
                case XmlPullParser.END_TAG:
                    name = parser.getName();
                    if (name.equals("vehicle")) {
                        String manuf_name = parser.getAttributeValue(null, "Manufacturer");
                        if (manuf_name.equals(selected_manuf)) {
                            if (DisplayVehicle(parser, manuf_name, app_type)) {
                                String model_name = parser.getAttributeValue(null, "Model");
                                if (model_name != null) {
                                    String years = parser.getAttributeValue(null, "Years");
                                    if (years != null)
                                        model_name += " - " + years;
                                    model_list.add(model_name);
                                }
                            }
                        }
                    }
                    break;
                }
                event = parser.next();
            }
            inputStream.close();
            Collections.sort(model_list);
            return model_list;
        } else {
            return model_list;
        }
    }

    /**
     * Filter used when resolving ids. A null app type accepts every vehicle. AX_E, AX_M and AX_M50
     * each accept only their own AMP_TYPE string and reject a missing one. Every other app type,
     * AX included, accepts all vehicles, so id resolution can match entries that DisplayVehicle
     * would not have listed.
     */
    static boolean AmpTypeMatchesAppType(APP_TYPE app_type, String amp_type) {
        if (app_type == null)
            return true;
        else if (app_type.equals(APP_TYPE.APP_TYPE_AX_E)) {
            return ((amp_type != null) && amp_type.equalsIgnoreCase("GM_ENET"));
        }
        else if (app_type.equals(APP_TYPE.APP_TYPE_AX_M)) {
            return ((amp_type != null) && amp_type.equalsIgnoreCase("MOST_25"));
        }
        else if (app_type.equals(APP_TYPE.APP_TYPE_AX_M50)) {
            return ((amp_type != null) && amp_type.equalsIgnoreCase("GM_MOST"));
        }
        else { /* all other app types */
            return true;
        }
    }

    /**
     * Decides whether the vehicle at the parser's position is listed for an app type. app_type and
     * manufacturer_name must be non-null, since both are dereferenced. Any Hidden attribute,
     * whatever its value, hides the vehicle unless hidden vehicles are shown. After that, AX_M,
     * AX_M50 and AX_E each list their own amp type, and AX_E also lists every vehicle of the
     * manufacturer named in its test.
     */
    boolean DisplayVehicle(XmlPullParser parser, String manufacturer_name, APP_TYPE app_type) {
        boolean display_vehicle = false;

        String hidden = parser.getAttributeValue(null, "Hidden");
        if ((hidden == null) || showHiddenVehicles) {
            String display_ax_str = parser.getAttributeValue(null, "Display_AX");
            boolean display_ax = ((display_ax_str != null) && (display_ax_str.equalsIgnoreCase("true")));
            String amp_type_str = parser.getAttributeValue(null, "AMP_TYPE");
            boolean gm_digital_vehicle = ((amp_type_str != null) && amp_type_str.equalsIgnoreCase("MOST_25"));
            boolean gm_most_50_vehicle = ((amp_type_str != null) && amp_type_str.equalsIgnoreCase("GM_MOST"));
            boolean axe_vehicle = (app_type.equals(APP_TYPE.APP_TYPE_AX_E) &&
                manufacturer_name.equals(" General")) ||
                ((amp_type_str != null) && amp_type_str.equalsIgnoreCase("GM_ENET"));
            if ((app_type.equals(APP_TYPE.APP_TYPE_AX_M) && gm_digital_vehicle) ||
                (app_type.equals(APP_TYPE.APP_TYPE_AX_M50) && gm_most_50_vehicle) ||
                (app_type.equals(APP_TYPE.APP_TYPE_AX_E) && axe_vehicle)){
                display_vehicle = true;
            } else if (app_type.equals(APP_TYPE.APP_TYPE_AX)) {
                display_vehicle = !gm_digital_vehicle && !axe_vehicle &&
                    (display_ax || !manufacturer_name.equalsIgnoreCase("Harley"));
            } else if (manufacturer_name.equalsIgnoreCase("Harley")) {
                String infinity = parser.getAttributeValue(null, "Infinity");
                    display_vehicle = (((app_type == APP_TYPE.APP_TYPE_ST) && (infinity != null)) ||
                                    ((app_type == APP_TYPE.APP_TYPE_BC) && (infinity == null)));
            }
        }
        return display_vehicle;
    }

    @SuppressLint("Recycle")
    List<Integer> GetVehicleIds(String selected_manuf, String selected_model, boolean has_oem_amp) throws XmlPullParserException, IOException {
        InputStream inputStream = mainActivity.GetVehicleTypeStream();
        // Relies on the static app type that the list builders set.
        return GetModelOrdinal(inputStream, selected_manuf, selected_model, has_oem_amp, app_type);
    }

    /**
     * Finds the first vehicle of the manufacturer whose amp type passes AmpTypeMatchesAppType and
     * whose label equals the selection. An entry without a Model attribute matches any model and
     * ends the search, with the composite id left at 0. Bit 0 of the result is then set from
     * GetAmpOffset. For example, Id="42", Model_Id="7", no OE amp and type MOST_25 give an offset
     * of 1, so 42|1=43 and the result is [43, 7]. With no match at all the result is [1, 0]. An Id
     * whose low bit is already set keeps it. Non-numeric ids throw NumberFormatException.
     */
    static List<Integer> GetModelOrdinal(InputStream inputStream,
                                         String selected_manuf,
                                         String selected_model,
                                         boolean has_oem_amp, APP_TYPE app_type)
                                         throws XmlPullParserException, IOException {
        int model_id = 0, model_composite_id = 0;
        int amp_type_offset = 1;  // used when no vehicle matches
        XmlPullParser parser = CreateParser(inputStream);
        String name;
        int event = parser.getEventType();
        vehicle_search:
        while (event != XmlPullParser.END_DOCUMENT) {
          switch (event) {
          case XmlPullParser.START_DOCUMENT:
            break;
          case XmlPullParser.START_TAG:
            break;
          case XmlPullParser.END_TAG:
            name = parser.getName();
            if (name.equals("vehicle")) {
              String manuf_name = parser.getAttributeValue(null, "Manufacturer");
              if (manuf_name.equals(selected_manuf)) {
                String amp_type = parser.getAttributeValue(null, "AMP_TYPE");
                if (AmpTypeMatchesAppType(app_type, amp_type)) {
                  String model_name = parser.getAttributeValue(null, "Model");
                  if (model_name != null)
                  {
                    String years = parser.getAttributeValue(null, "Years");
                    if (years != null)
                        model_name += " - " + years;
                    if (model_name.equals(selected_model))
                    {
                      String str_model_id = parser.getAttributeValue(null,"Id");
                      model_id = str_model_id != null ? Integer.valueOf(str_model_id) : 0;
                      String str_model_composite_id = parser.getAttributeValue(null, "Model_Id");
                      model_composite_id = str_model_composite_id != null ?
                              Integer.valueOf(str_model_composite_id) : 0;
                      amp_type_offset = GetAmpOffset(has_oem_amp, amp_type);
                      break vehicle_search;
                    }
                  }
                  else
                  {
                    String str_model_id = parser.getAttributeValue(null, "Id");
                    model_id = str_model_id != null ? Integer.valueOf(str_model_id) : 0;
                    amp_type_offset = GetAmpOffset(has_oem_amp, amp_type);
                    break vehicle_search;
                  }
                }
              }
            }
            break;
          }
          event = parser.next();
        }
        inputStream.close();
        model_id |= amp_type_offset;
        List<Integer> vehicle_ids = new ArrayList<>();  // holds model_id and composite_id
        vehicle_ids.add(0, model_id);
        vehicle_ids.add(1, model_composite_id);
        return vehicle_ids;
    }

    /**
     * Looks up the amp data for a manufacturer and model, matching case-insensitively. A
     * model-less entry for the manufacturer updates the result but the search continues, so a
     * later exact model entry overrides it. With no match, the defaults are no forced state and
     * AMP_DIGITAL. Parse errors are printed, and whatever was found so far is returned.
     */
    private AmpData GetAmpData(String selected_manuf, String selected_model)
    {
        AmpData amp_data = new AmpData();
        amp_data.force_oe_amp = FORCE_OE_AMP_STATE.FORCE_OE_AMP_NO;
        amp_data.amp_type = AMP_TYPE.AMP_DIGITAL;
        try {
            InputStream inputStream = mainActivity.GetVehicleTypeStream();
            XmlPullParser parser = CreateParser(inputStream);
            String name;
            int event = parser.getEventType();
            vehicle_search:
            while (event != XmlPullParser.END_DOCUMENT) {
                switch (event) {
                    case XmlPullParser.START_DOCUMENT: break;
                    case XmlPullParser.START_TAG:      break;
                    case XmlPullParser.END_TAG:
                    {
                        name = parser.getName();
                        if (name.equals("vehicle")) {
                            String manuf_name = parser.getAttributeValue(null, "Manufacturer");
                            if (manuf_name.equalsIgnoreCase(selected_manuf)) {
                                String model_name = parser.getAttributeValue(null, "Model");
                                if (model_name == null)
                                {
                                    amp_data = SetAmpData(amp_data, parser);
                                }
                                else
                                {
                                    String years = parser.getAttributeValue(null, "Years");
                                    if (years != null)
                                        model_name += " - " + years;
                                    if (model_name.equalsIgnoreCase(selected_model)) {
                                        amp_data = SetAmpData(amp_data, parser);
                                        break vehicle_search;
                                    }
                                }
                            }
                        }
                        break;
                    }
                }
                event = parser.next();
            }
            inputStream.close();
        } catch (XmlPullParserException | IOException e) {
            e.printStackTrace();
        }
        return amp_data;
    }

  /**
   * Returns the AMP_TYPE of a vehicle identified by ids, or "Analog" when nothing matches. A
   * composite_id of -1 matches on Id alone; any other value matches on Model_Id alone, as long as
   * the entry has an Id. The result is null when the matched entry lacks AMP_TYPE. Vehicles
   * without an Id attribute are skipped.
   */
  @SuppressLint("Recycle")
  String GetInterfaceType(int id, int composite_id)
  {
    String interface_type = "Analog";
    try {
      @NonNull InputStream inputStream = mainActivity.GetVehicleTypeStream();
      XmlPullParser parser = CreateParser(inputStream);
      String name;
      int event = parser.getEventType();
      while (event != XmlPullParser.END_DOCUMENT) {
          switch (event) {
              case XmlPullParser.START_DOCUMENT: break;
              case XmlPullParser.START_TAG:      break;
              case XmlPullParser.END_TAG:
              {
                  name = parser.getName();
                  if (name.equals("vehicle")) {
                      String id_str = parser.getAttributeValue(null,"Id");
                      if (id_str != null) {
                          int stored_id = Integer.parseInt(id_str);
                          if ((stored_id == id) && (composite_id == -1))
                          {
                              interface_type = parser.getAttributeValue(null, "AMP_TYPE");
                              break;
                          }
                          else
                          {
                              String composite_str =  parser.getAttributeValue(null,"Model_Id");
                              if (composite_str != null) {
                                  int stored_composite_id = Integer.parseInt(composite_str);
                                  if (stored_composite_id == composite_id) {
                                      interface_type = parser.getAttributeValue(null, "AMP_TYPE");
                                      break;
                                  }
                              }
                          }
                      }
                  }
                  break;
              }
          }
          event = parser.next();
      }
      inputStream.close();
    } catch (XmlPullParserException | IOException e) {
      e.printStackTrace();
    }
    return interface_type;
  }

  /**
   * Plain holder filled by SetAmpData, with defaults assigned in GetAmpData.
   */
  private static class AmpData
  {
    FORCE_OE_AMP_STATE force_oe_amp;
    AMP_TYPE amp_type;
  }

  /**
   * Resets both fields first, so missing attributes yield NO and AMP_UNDEFINED. An OE_AMP of
   * "true", in any case, forces TRUE, and any other present value forces FALSE. Mutates and
   * returns the instance passed in.
   */
  private static AmpData SetAmpData(AmpData amp_data, XmlPullParser parser)
  {
    amp_data.force_oe_amp = FORCE_OE_AMP_STATE.FORCE_OE_AMP_NO;
    amp_data.amp_type = AMP_TYPE.AMP_UNDEFINED;
    String tag = "OE_AMP";
    String tag_value = parser.getAttributeValue(null, tag);
    if (tag_value != null)
    {
      amp_data.force_oe_amp = tag_value.equalsIgnoreCase("true") ? FORCE_OE_AMP_STATE.FORCE_OE_AMP_TRUE : FORCE_OE_AMP_STATE.FORCE_OE_AMP_FALSE;
    }
    tag = "AMP_TYPE";
    tag_value = parser.getAttributeValue(null, tag);
    amp_data.amp_type = ParseAmpType(tag_value);
    return amp_data;
  }

  /**
   * Maps the attribute value case-insensitively. A null or unrecognized value yields
   * AMP_UNDEFINED.
   */
  private static AMP_TYPE ParseAmpType(String tag_value)
  {
    AMP_TYPE amp_type = AMP_TYPE.AMP_UNDEFINED;
    if (tag_value != null)
    {
      if (tag_value.equalsIgnoreCase("GM_DIGITAL"))
      {
        amp_type = AMP_TYPE.AMP_GM_DIGITAL;
      }
      else if (tag_value.equalsIgnoreCase("GM_MOST"))
      {
        amp_type = AMP_TYPE.AMP_GM_MOST;
      }
      else if (tag_value.equalsIgnoreCase("GM_ENET"))
      {
        amp_type = AMP_TYPE.AMP_GM_ETHERNET;
      }
      else if (tag_value.equalsIgnoreCase("MOST_25"))
      {
        amp_type = AMP_TYPE.AMP_MOST_25;
      }
      else if (tag_value.equalsIgnoreCase("MOST_50"))
      {
        amp_type = AMP_TYPE.AMP_MOST_50;
      }
    }
    return amp_type;
  }

  /**
   * Returns 0 when the vehicle has the OE amp or its amp type is the ethernet string, and 1
   * otherwise. With a null amp type only has_oe_amp decides. For example, no OE amp and MOST_25
   * gives 1, while no OE amp and the ethernet type gives 0.
   */
  private static int GetAmpOffset(boolean has_oe_amp, String amp_type)
  {
    /*  The lowest order bit (bit 0) of the vehicle id is used to
     *  determine whether our app should include the OE amp logic.
     */
    int amp_offset = 0;
    if (amp_type != null)
    {
      try {
        if (amp_type.equalsIgnoreCase("GM_ENET") || has_oe_amp) {
          /*  has stock gm amp
           */
          amp_offset = 0;
        } else {
          /*  does not have stock gm amp, so amp logic needed in our app
           */
          amp_offset = 1;
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    } else {
      if (has_oe_amp) {
        /*  has stock gm amp
         */
        amp_offset = 0;
      } else {
        /*  does not have stock gm amp, so amp logic needed in our app
         */
        amp_offset = 1;
      }
    }
    return amp_offset;
  }

  /**
   * Reverses GetModelOrdinal, returning the manufacturer, the model label, has_oe_amp as "true" or
   * "false", and the forced-state ordinal as a string. For entries without OE_AMP, bit 0 is
   * cleared before comparing against Id; 0xFFFE also drops bits above 15. When both ids are 0 they
   * are treated as 1 and 1.
   */
  @SuppressLint("Recycle")
  static List<String> GetVehicleTypeInfo(InputStream inputStream, int model_id, int model_composite_id) throws XmlPullParserException, IOException {
        String vehicle_manufacturer = "?";
        String vehicle_model = "?";
        boolean has_oe_amp = false;
        FORCE_OE_AMP_STATE force_oe_amp = FORCE_OE_AMP_STATE.FORCE_OE_AMP_NO;

        XmlPullParser parser = CreateParser(inputStream);
        String name;
        int event = parser.getEventType();
        vehicle_search:
        while (event != XmlPullParser.END_DOCUMENT) {
            switch (event) {
                case XmlPullParser.START_DOCUMENT:
                    break;
                case XmlPullParser.START_TAG:
                    break;
                case XmlPullParser.END_TAG:
                    name = parser.getName();
                    if (name.equals("vehicle")) {
                      String oe_amp_tag = "OE_AMP";
                      String oe_amp_str = parser.getAttributeValue(null, oe_amp_tag);
                      String str_model_id = oe_amp_str != null ?
                          Integer.toString(model_id) : Integer.toString(model_id & 0xFFFE);

                      String model_id_str = parser.getAttributeValue(null,"Id");
                      String composite_id_str = parser.getAttributeValue(null, "Model_Id");
                      if ((model_id == 0) && (model_composite_id == 0))
                      {
                        model_id = 1;
                        model_composite_id = 1;
                      }
                      vehicle_manufacturer = parser.getAttributeValue(null, "Manufacturer");
                      vehicle_model = parser.getAttributeValue(null, "Model");
                      Log.i("GetVehicleTypeInfo", "Id: " + model_id_str + " - modelId: " + composite_id_str + " - Manuf: " + vehicle_manufacturer + " - Model: " + vehicle_model);
                      // For example, model id 43 and composite 7 against an entry with Id="42",
                      // Model_Id="7" and no OE_AMP: 43&0xFFFE=42 matches, and has_oe_amp=(43&1)<=0
                      // gives false.
                      if (model_id_str.equals(str_model_id))
                      {
                          String str_composite_id = parser.getAttributeValue(null, "Model_Id");
                          int curr_composite_id = str_composite_id != null ? Integer.parseInt(str_composite_id) : 0;
                          if (curr_composite_id == model_composite_id)
                          {
                              vehicle_manufacturer = parser.getAttributeValue(null, "Manufacturer");
                              vehicle_model = parser.getAttributeValue(null, "Model");
                              if (vehicle_model != null) {
                                  String years = parser.getAttributeValue(null, "Years");
                                  if (years != null)
                                      vehicle_model += " - " + years;
                              }
                              if (oe_amp_str != null) {
                                // The OE_AMP comparison here is exact and case-sensitive, unlike
                                // the case-insensitive check in SetAmpData.
                                has_oe_amp = Objects.equals(oe_amp_str, "true");
                                force_oe_amp = Objects.equals(oe_amp_str, "true") ?
                                    FORCE_OE_AMP_STATE.FORCE_OE_AMP_TRUE :
                                    FORCE_OE_AMP_STATE.FORCE_OE_AMP_FALSE;
                              } else {
                                has_oe_amp = (model_id & 1) <= 0;
                              }
                              break vehicle_search;
                          }
                      }
                    }
                break;
            }
            event = parser.next();
        }
        inputStream.close();
        List<String> vehicle_type_info = new ArrayList<>();
        vehicle_type_info.add(0, vehicle_manufacturer);
        vehicle_type_info.add(1, vehicle_model);
        vehicle_type_info.add(2, Boolean.toString(has_oe_amp));
        // The ordinal of the forced state is 0 for none, 1 for false and 2 for true.
        vehicle_type_info.add(3, Integer.toString(force_oe_amp.ordinal()));
        return vehicle_type_info;
    }

    InputStream GetVehicleTypeStream() {
        if (vehicleTypeFile != null)
            vehicleTypeFile.GetInputStream();
        return null;
    }
}
