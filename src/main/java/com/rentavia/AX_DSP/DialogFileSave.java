/*
 * Lets the user pick a file name for saving the configuration, either by typing it or by tapping
 * an existing .xml file in the same folder the recall dialog lists. Save stays disabled until the
 * name box holds text. When the name matches a listed file, a DialogConfirm targeted at this
 * fragment asks first, and onDialogConfirmClick finishes the save. Otherwise the name goes
 * straight to the target fragment's onActivityResult as the intent action, with the
 * DIALOG_ACTION_SAVE ordinal. save_file_name carries the name between the click and the
 * confirmation.
 */
package com.rentavia.AX_DSP;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDialogFragment;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DialogFileSave
        extends AppCompatDialogFragment
        implements View.OnClickListener,
                    AdapterView.OnItemClickListener,
                    TextView.OnEditorActionListener,
                    TextWatcher,
                    IDialogConfirmListener {

    private EditText            file_name_input;
    /**
     * One map per existing file, holding the base name under "KEY_FILE_NAME". It backs the adapter
     * and is used to detect overwrites in onClick.
     */
    private List<Map<String, String>>   files_names;
    private TextView            title;
    private AbsListView         save_file_list;
    private Button              saveButton,
                                saveCancelButton;

    private ListAdapter         save_list_adapter;

    /**
     * Null until Save is clicked. onDialogConfirmClick reads it, so that callback has a name only
     * after onClick has stored one.
     */
    private String              save_file_name;


    public DialogFileSave() {

        save_file_name      = null;
        files_names         = new ArrayList<>();
    }

    static DialogFileSave newInstance() {
        return new DialogFileSave();
    }

    @NonNull
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle saved_instance_state) {
        View view = inflater.inflate(R.layout.layout_file_save, container, false);

        title = view.findViewById(R.id.file_save_title);
        save_file_list = view.findViewById(R.id.save_file_list);

        file_name_input = view.findViewById(R.id.editFileName);
        // The Done action and the text watcher below both update the Save button's enabled state.
        file_name_input.setImeOptions(EditorInfo.IME_ACTION_DONE);
        file_name_input.setSingleLine(true);
        file_name_input.setOnEditorActionListener(this);
        file_name_input.addTextChangedListener(this);

        saveCancelButton = view.findViewById(R.id.buttonSaveCancel);
        saveCancelButton.setOnClickListener(this);

        saveButton  = view.findViewById(R.id.buttonSave);
        // Starts disabled because the name box starts empty.
        saveButton.setEnabled(false);
        saveButton.setOnClickListener(this);

        APP_TYPE app_type = MainActivity.GetAppType();

        if (app_type.equals(APP_TYPE.APP_TYPE_ST) || app_type.equals(APP_TYPE.APP_TYPE_BC)) {
            saveCancelButton.setBackgroundResource(R.drawable.button_st_backgnd_select);
            saveButton.setBackgroundResource(R.drawable.button_st_backgnd_select);
        }

        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        APP_TYPE app_type = MainActivity.GetAppType();

        int     select_color;

        if (!app_type.equals(APP_TYPE.APP_TYPE_ST) && !app_type.equals(APP_TYPE.APP_TYPE_BC)) {
            select_color = R.color.ax_dsp_green_background;
        } else {
            select_color = R.color.st_dsp_red;
        }

        // Built here rather than in onCreateView; PopulateFileList needs it to exist before it
        // adds any names.
        save_list_adapter = new SimpleAdapter(getActivity(), files_names, R.layout.layout_list_textview, MainActivity.KEY_FILE_NAMES, MainActivity.IDS);
        save_file_list.setAdapter(save_list_adapter);
        save_file_list.setSelector(select_color);
        save_file_list.setOnItemClickListener(this);

        int     file_count;

        // The title wording depends only on whether any .xml file was found.
        file_count = PopulateFileList();

        if (file_count == 0)
            title.setText("Click on the File Name Box to create a new file");
        else
            title.setText("Click on a File Name to Overwrite it\nor on the File Name Box to create a new file");
    }

    /**
     * DialogConfirm reaches this method through setTargetFragment(this, 0) in onClick. A false
     * answer leaves this dialog open so the user can change the name.
     */
    @Override
    public void onDialogConfirmClick(boolean confirmed) {
        if (confirmed) {
            Intent intent = new Intent(save_file_name);

            getTargetFragment().onActivityResult(getTargetRequestCode(), DIALOG_ACTION.DIALOG_ACTION_SAVE.ordinal(), intent);
            dismiss();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        String      file_name;

        Map         entry;

        entry = (Map)save_list_adapter.getItem(position);

        file_name = (String)entry.get("KEY_FILE_NAME");

        // Tapping a row copies its name into the box, which also fires onTextChanged. Save is then
        // enabled explicitly as well.
        file_name_input.setText(file_name);

        saveButton.setEnabled(true);
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

        if (actionId == EditorInfo.IME_ACTION_DONE) {
            // An empty box disables Save; any text enables it.
            saveButton.setEnabled(v.length() > 0);
        }

        // Returning false leaves the action unconsumed, so the editor's default handling for Done
        // still runs.
        return false;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Save is enabled while the box holds a name.
        saveButton.setEnabled(s.length() > 0);
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    @Override
    public void onClick(View v) {

        int     button_id = v.getId();

        // Cancel sends the activity's own intent, so no file name goes back.
        if (button_id == saveCancelButton.getId()) {

            getTargetFragment().onActivityResult(getTargetRequestCode(), DIALOG_ACTION.DIALOG_ACTION_CANCEL.ordinal(), getActivity().getIntent());
            dismiss();
        }

        if (button_id == saveButton.getId()) {

            // The text is taken as typed, so "mix " and "mix" count as different names.
            save_file_name = String.valueOf(file_name_input.getText());

            // A map of one key and value equals a list entry only when the name matches exactly.
            // The check is case-sensitive, so "Mix" does not match an existing "mix".
            Map     list_entry = new HashMap<>();

            list_entry.put("KEY_FILE_NAME", save_file_name);

            // Ask before overwriting a file that is already in the list
            if (files_names.contains(list_entry)) {
                DialogConfirm dialog;

                dialog = DialogConfirm.newInstance("Confirm File Overwrite", "The file '" + save_file_name + "' already exists. Do you want to Overwrite it?");
                // This fragment receives the answer through onDialogConfirmClick, so it must stay
                // open until then.
                dialog.setTargetFragment(this, 0);
                dialog.show(getFragmentManager(), "confirm");
            } else {
                // No existing entry matched, so the base name is returned at once without a
                // prompt.
                Intent intent = new Intent(save_file_name);

                getTargetFragment().onActivityResult(getTargetRequestCode(), DIALOG_ACTION.DIALOG_ACTION_SAVE.ordinal(), intent);
                dismiss();
            }
        }
    }

    /**
     * A null name is skipped. The adapter is set again after each call so the list view shows the
     * new entry.
     */
    private void AddFileName(String _file_name) {

        if (_file_name != null) {
            Map<String, String> entry;
            entry = new HashMap<>();
            entry.put("KEY_FILE_NAME", _file_name);
            files_names.add(entry);
        }

        save_file_list.setAdapter(save_list_adapter);
    }

    /**
     * Picks the folder from the device type and API level, adds the base name of each .xml file to
     * files_names, and sorts it. Returns the count, which is 0 if the folder was missing or the
     * scan threw early.
     */
    private int PopulateFileList() {

        String          DIRECTORY_NAME;

        int             file_count = 0;

        try {

            MainActivity mainActivity;

            mainActivity = (MainActivity)getActivity();

            if (mainActivity.GetAxDspType() == AX_DSP_TYPE.AX_DSP_440)
                DIRECTORY_NAME = "/AX_DSP_LC/";
            else
                DIRECTORY_NAME = "/AX_DSP_X/";

            File        exDir;

            // From API 30 on, the app specific external directory, where WriteConfigFile saves;
            // before, the folder under the shared external storage root.
            if (Build.VERSION.SDK_INT >= 30)
                exDir = mainActivity.getExternalFilesDir(DIRECTORY_NAME);
            else
                exDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + DIRECTORY_NAME);

            // The check happens before mkdirs, so a folder created in this call is not listed and
            // the count stays 0.
            boolean isDirectoryCreated = exDir.isDirectory();

            if (!isDirectoryCreated) {
                if (!exDir.mkdirs()) {
                    Log.i("PopulateFileList", "Directory not created");
                }
            }

            if (isDirectoryCreated) {

                File[]          files;

                files = exDir.listFiles();

                for (File f : files) {

                    if (f.isFile()) {
                        String      file_name;

                        file_name   = f.getName();

                        // Only names ending exactly in ".xml" are counted. For example, "Club.xml"
                        // becomes the entry "Club".
                        if (file_name.endsWith(".xml")) {
                            int      extension_index;
                            String      actual_file_name;

                            file_count++;

                            extension_index = file_name.lastIndexOf(".");
                            actual_file_name = file_name.substring(0, extension_index);

                            AddFileName(actual_file_name);
                        }
                    }
                }

                // Reuses the recall dialog's case-insensitive comparator, so both dialogs list
                // files in the same order.
                Collections.sort(files_names, DialogFileRecall.fileComparator);
                save_file_list.setAdapter(save_list_adapter);
            }
        } catch (Exception e) {

            // Any exception during the scan is logged, and the count reached so far is returned.
            Log.e("DialogFileSave", "Exception", e);
            e.printStackTrace();
        }

        return file_count;
    }
}
