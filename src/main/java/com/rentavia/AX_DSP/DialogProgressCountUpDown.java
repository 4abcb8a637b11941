/*
 * Shows a titled progress dialog with a countdown of seconds beside the bar. The "TITLE" argument
 * sets the title, and the "TIME" argument, a decimal string of seconds, sets where the count
 * starts. A CountDownTimer rewrites the count text each second, shows "---" when it ends, and is
 * cancelled when the view is destroyed.
 */
package com.rentavia.AX_DSP;

import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialogFragment;

public class DialogProgressCountUpDown extends AppCompatDialogFragment
{
    private View my_view;
    private ProgressBar progress_bar;
    /**
     * Seconds left. It stays 0 when no TIME is given, so the timer finishes at once and shows
     * "---".
     */
    private long time = 0;
    private TextView textCountDown;
    private CountDownTimer countDownTimer;


//**************************************************************************************************

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        my_view = inflater.inflate(R.layout.layout_progress_bar_countdown, container, false);

        TextView progress_title = my_view.findViewById(R.id.progress_title);
        progress_title.setText(getArguments().getString("TITLE"));

        textCountDown = my_view.findViewById(R.id.countdown_text);

        String time_str = getArguments().getString("TIME");

        if (time_str != null)
        {
            // A TIME that is not a whole number makes Long.valueOf throw NumberFormatException
            // here.
            time = Long.valueOf(time_str);
        }

        progress_bar = my_view.findViewById(R.id.progress_bar_countdown);
                                               // set custom progress bar drawable for ST and BC

        APP_TYPE app_type = MainActivity.GetAppType();
        if ( app_type.equals(APP_TYPE.APP_TYPE_ST) || app_type.equals(APP_TYPE.APP_TYPE_BC) )
        {
            Drawable st_progress_drawable = getResources().getDrawable(R.drawable.custom_progress_bar_st);
            Rect bounds = progress_bar.getIndeterminateDrawable().getBounds();
            progress_bar.setIndeterminateDrawable(st_progress_drawable);
            progress_bar.getIndeterminateDrawable().setBounds(bounds);
        }

        progress_bar.setMax(100);

        // Example: TIME "5" shows 5 on the first tick, then 4, 3 and so on, because the text is
        // set before the decrement.
        countDownTimer = new CountDownTimer(time * 1000, 1000)
        {

            public void onTick(long millisUntilFinished)
            {
                textCountDown.setText(String.valueOf(time));

                time--;
            }

            public void onFinish()
            {
                textCountDown.setText("---");
            }
        }.start();

        return my_view;
    }

    // A dialog dismissed before the count ends stops its timer
    @Override
    public void onDestroyView()
    {
        // Cancelling here keeps ticks from writing to a text view whose layout is being torn down.
        countDownTimer.cancel();
        super.onDestroyView();
    }

//**************************************************************************************************

}
