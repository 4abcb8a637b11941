/*
 * Lists the saved .xml configuration files for the current device type and returns the one the
 * user taps. onCreateView inflates the views and keeps the root in my_view. onActivityCreated then
 * binds a SimpleAdapter to files_names and calls PopulateFileList, which scans the folder, adds
 * each base name and sorts the list. It must run after onCreateView. The tapped name goes to the
 * target fragment's onActivityResult as the intent action, with the DIALOG_ACTION_RECALL ordinal
 * as the result code; Cancel sends the DIALOG_ACTION_CANCEL ordinal instead.
 */
package com.rentavia.AX_DSP;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDialogFragment;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class DialogFileRecall
        extends AppCompatDialogFragment
        implements View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * Backing list of the adapter: one map per file, holding the name without ".xml" under
     * "KEY_FILE_NAME". Entries are added and sorted in place, so the adapter shows them once it is
     * set again.
     */
    private List<Map<String, String>>   files_names;
    private TextView    title;
    private AbsListView recall_file_list;
    private Button      recallCancelButton;

    /**
     * Created in onActivityCreated. AddFileName and PopulateFileList call setAdapter with it, so
     * they only work after that point.
     */
    private ListAdapter recall_list_adapter;

    private boolean     is_directory;

    private MainActivity mainActivity;

    boolean made_ax_dsp;

    private View my_view;

    // Sorts the file list entries by name, ignoring case
    public static Comparator<Map<String, String>> fileComparator = new Comparator<Map<String, String>>() {
        @Override
        public int compare(Map<String, String> file_name_1, Map<String, String> file_name_2) {

            // Every entry built by AddFileName has the key, so get never returns null here. For
            // example, "alpha" sorts before "Beta".
            return file_name_1.get("KEY_FILE_NAME").compareToIgnoreCase(file_name_2.get("KEY_FILE_NAME"));
        }
    };

    public DialogFileRecall() {

        files_names         = new ArrayList<>();
    }

    static DialogFileRecall newInstance() {
        return new DialogFileRecall();
    }

    @NonNull
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle saved_instance_state) {
        // Kept in a field so PopulateFileList can reach the root view later.
        my_view = inflater.inflate(R.layout.layout_file_recall, container, false);

        title = my_view.findViewById(R.id.file_recall_title);
        recall_file_list = my_view.findViewById(R.id.recall_file_list);

        recallCancelButton = my_view.findViewById(R.id.buttonRecallCancel);
        recallCancelButton.setOnClickListener(this);

        APP_TYPE app_type = MainActivity.GetAppType();
        if (app_type.equals(APP_TYPE.APP_TYPE_ST) || app_type.equals(APP_TYPE.APP_TYPE_BC)) {
            recallCancelButton.setBackgroundResource(R.drawable.button_st_backgnd_select);
        }

        return my_view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        APP_TYPE app_type = MainActivity.GetAppType();

        int     select_color;

        // The list's selection highlight is red for the ST and BC app types and green for all
        // others.
        if (!app_type.equals(APP_TYPE.APP_TYPE_ST) && !app_type.equals(APP_TYPE.APP_TYPE_BC)) {
            select_color = R.color.ax_dsp_green_background;
        } else {
            select_color = R.color.st_dsp_red;
        }

        // For each row, SimpleAdapter binds the map keys in MainActivity.KEY_FILE_NAMES to the
        // view ids in MainActivity.IDS of layout_list_textview.
        recall_list_adapter = new SimpleAdapter(getActivity(), files_names, R.layout.layout_list_textview, MainActivity.KEY_FILE_NAMES, MainActivity.IDS);
        recall_file_list.setAdapter(recall_list_adapter);
        recall_file_list.setSelector(select_color);
        recall_file_list.setOnItemClickListener(this);

        int     file_count;

        // The count is 0 when the folder had to be created, holds no .xml files, or the scan threw
        // before finding any.
        file_count = PopulateFileList();

        if (file_count == 0)
            title.setText("No Config Files Found");
        else
            title.setText("Click on a File to Recall it");
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        String      file_name;

        Map         entry;

        // Positions follow files_names after sorting, so the row index maps to the entry shown.
        entry = (Map)recall_list_adapter.getItem(position);

        file_name = (String)entry.get("KEY_FILE_NAME");

        // The selected file name is passed back as the intent's action
        Intent intent = new Intent(file_name);

        // The result code is the ordinal of DIALOG_ACTION_RECALL, so the receiver compares
        // ordinals. A target fragment must have been set.
        getTargetFragment().onActivityResult(getTargetRequestCode(), DIALOG_ACTION.DIALOG_ACTION_RECALL.ordinal(), intent);

        dismiss();
    }

    @Override
    public void onClick(View v) {

        if (v.getId() == recallCancelButton.getId()) {

            // Cancel sends the activity's own intent, so no file name goes back.
            getTargetFragment().onActivityResult(getTargetRequestCode(), DIALOG_ACTION.DIALOG_ACTION_CANCEL.ordinal(), getActivity().getIntent());
            dismiss();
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

        recall_file_list.setAdapter(recall_list_adapter);
    }

    /**
     * Picks the folder from the device type and API level, adds the base name of each .xml file,
     * then sorts the list. Returns how many .xml files it found.
     */
    private int PopulateFileList() {

        String          DIRECTORY_NAME;

        int             file_count = 0;

        try {
            int dialog_width;

            dialog_width = my_view.getWidth();

            mainActivity = (MainActivity)getActivity();

            // AX_DSP_440 uses "/AX_DSP_LC/"; every other device type uses "/AX_DSP_X/".
            if (mainActivity.GetAxDspType() == AX_DSP_TYPE.AX_DSP_440)
                DIRECTORY_NAME = "/AX_DSP_LC/";
            else
                DIRECTORY_NAME = "/AX_DSP_X/";

            File exDir;

            // From API 30 on, use the app specific external directory
            if (Build.VERSION.SDK_INT >= 30) {
                exDir = mainActivity.getExternalFilesDir( DIRECTORY_NAME);
                exDir   = new File(exDir.getAbsolutePath());
            }
            else {
                File        root;

                // Below API 30 the folder sits under the shared external storage root, e.g.
                // "<root>/AX_DSP_X/".
                root    = Environment.getExternalStorageDirectory();
                exDir   = new File(root.getAbsolutePath() + DIRECTORY_NAME);
            }

            // The check happens before mkdirs. A folder created in this call is not listed, so the
            // dialog opens empty and reports no files.
            boolean isDirectoryCreated = exDir.isDirectory();

            if (!isDirectoryCreated) {
                if (!exDir.mkdirs()) {
                    Log.i("PopulateFileList", "Directory not created");
                }
            }

            if (isDirectoryCreated) {

                File[] files = exDir.listFiles();

                int             line_length;

                for (File f : files) {

                    if (f.isFile()) {
                        String      file_name;

                        file_name   = f.getName();

                        // The match is case-sensitive, so only names ending exactly in ".xml" are
                        // counted.
                        if (file_name.endsWith(".xml")) {

                            int     line_length_padding;

                            int      extension_index;
                            String      length_string,
                                        actual_file_name;

                            file_count++;

                            // lastIndexOf cuts only the final extension. For example,
                            // "Stage.v2.xml" becomes "Stage.v2".
                            extension_index = file_name.lastIndexOf(".");
                            actual_file_name = file_name.substring(0, extension_index);

                            Long fileDate = f.lastModified();
                            SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm", Locale.US);
                            String dateString = sdf.format(fileDate);

                            line_length         = extension_index;

                            line_length_padding = 50 - line_length;

                            if (line_length_padding != 0)
                                length_string = String.format("%" + line_length_padding + "s", "");
                            else
                                length_string = "";

                            AddFileName(actual_file_name);
                        }
                    }
                }

                // Sorting happens once, after all the adds, and setting the adapter again shows
                // the sorted order.
                Collections.sort(files_names, fileComparator);
                recall_file_list.setAdapter(recall_list_adapter);
            }
        } catch (Exception e) {

            // Any exception during the scan is logged, and the count reached so far is returned.
            Log.e("DialogFileRecall", "Exception", e);
            e.printStackTrace();
        }

        return file_count;
    }
}
