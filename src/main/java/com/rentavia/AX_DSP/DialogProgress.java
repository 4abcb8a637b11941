/*
 * Shows a dialog with a progress bar that runs from 0 to 100, titled from the "TITLE" argument.
 * For the ST and BC app types, the bar's indeterminate drawable is replaced with a custom one.
 */
package com.rentavia.AX_DSP;

import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialogFragment;

public class DialogProgress extends AppCompatDialogFragment
{
    private View my_view;
    private ProgressBar progress_bar;


//**************************************************************************************************

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        my_view = inflater.inflate(R.layout.layout_progress_bar, container, false);

        TextView progress_title = my_view.findViewById(R.id.progress_title);
        progress_title.setText(getArguments().getString("TITLE"));

        progress_bar = my_view.findViewById(R.id.progress_bar);
        progress_bar.setMax(100);
                                               // set custom progress bar drawable for ST and BC

        APP_TYPE app_type = MainActivity.GetAppType();
        if ( app_type.equals(APP_TYPE.APP_TYPE_ST) || app_type.equals(APP_TYPE.APP_TYPE_BC) )
        {
            Drawable st_progress_drawable = getResources().getDrawable(R.drawable.custom_progress_bar_st);
            // The old drawable's bounds are copied onto the new one, so the replacement is drawn
            // in the same area instead of with empty bounds.
            Rect bounds = progress_bar.getIndeterminateDrawable().getBounds();
            progress_bar.setIndeterminateDrawable(st_progress_drawable);
            progress_bar.getIndeterminateDrawable().setBounds(bounds);
        }

        return my_view;
    }

//**************************************************************************************************

}
