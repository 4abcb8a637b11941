/*
 * Shows a password prompt that returns the typed text, and whether Set was pressed, to the target
 * fragment through IDialogPasswordListener. SetType chooses between setting a new password and
 * entering one. It must be called before the view is built, because onCreateView reads the type
 * for the title and RestartMaxEnterTimer reads it to decide on a timeout. In entry mode a
 * countdown allows 30 seconds before typing starts and then 10 seconds from each edit. When the
 * countdown runs out a DialogAlert is shown, and confirming it answers as if Cancel were pressed.
 */
package com.rentavia.AX_DSP;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialogFragment;

public class DialogPassword extends AppCompatDialogFragment implements View.OnClickListener, IDialogConfirmListener
{

    enum PASSWORD_DIALOG_TYPE
    {
        PASSWORD_DIALOG_SET,
        PASSWORD_DIALOG_ENTER
    }
    /**
     * Defaults to entry mode, the only mode that has a timeout.
     */
    private PASSWORD_DIALOG_TYPE dialogType= PASSWORD_DIALOG_TYPE.PASSWORD_DIALOG_ENTER ;
    private EditText editPassword;
    private Button buttonSet;
    private Button buttonCancel;
    /**
     * Seconds allowed after each edit. The first wait uses PASSWORD_MAX_FIRST_ENTRY_TIME instead.
     */
    private long PASSWORD_MAX_NEXT_ENTRY_TIME = 10;
    private static final long PASSWORD_MAX_FIRST_ENTRY_TIME = 30;
    private IDialogPasswordListener passwordCallbackListener;
    private CountDownTimer maxPasswordEnterTimer;
    /**
     * Seconds left, lowered once per tick; it is only written to the log.
     */
    private long time;

//**************************************************************************************************

    static DialogPassword newInstance()
    {
        return new DialogPassword();
    }

//**************************************************************************************************

    public void SetType(PASSWORD_DIALOG_TYPE type)
    {
        dialogType = type;
    }

//**************************************************************************************************

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.layout_password, container, false);

        if ( dialogType == PASSWORD_DIALOG_TYPE.PASSWORD_DIALOG_SET )
        {
           TextView textTitle = view.findViewById(R.id.textTitle);
           textTitle.setText("Enter New Password");
        }

        buttonSet = view.findViewById(R.id.buttonSet);
        buttonSet.setOnClickListener(this);

        // Set stays disabled until the field holds at least one character.
        buttonSet.setEnabled(false);
        buttonCancel = view.findViewById(R.id.buttonCancel);
        buttonCancel.setOnClickListener(this);

                               // set custom button drawables as needed for ST and BC

        APP_TYPE app_type = MainActivity.GetAppType();
        if ( app_type.equals(APP_TYPE.APP_TYPE_ST) || app_type.equals(APP_TYPE.APP_TYPE_BC) )
        {
            buttonSet.setBackgroundResource(R.drawable.button_st_backgnd_select);
            buttonCancel.setBackgroundResource(R.drawable.button_st_backgnd_select);
        }

        editPassword = view.findViewById(R.id.editPassword);
        editPassword.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
                // Runs before every edit, so each keystroke restarts the countdown with a fresh
                // PASSWORD_MAX_NEXT_ENTRY_TIME seconds.
                RestartMaxEnterTimer(PASSWORD_MAX_NEXT_ENTRY_TIME);
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                buttonSet.setEnabled(s.length() > 0);
            }

            @Override
            public void afterTextChanged(Editable s) { }
        });

        // The first countdown starts when the view is built, before anything is typed.
        RestartMaxEnterTimer(PASSWORD_MAX_FIRST_ENTRY_TIME);

        return view;
    }

//**************************************************************************************************

    private void RestartMaxEnterTimer(long next_duration)
    {
        // In set mode no timer is created, so no timeout can occur.
        if ( dialogType == PASSWORD_DIALOG_TYPE.PASSWORD_DIALOG_ENTER )
        {
            time = next_duration;

            // The old timer is cancelled first, so only one countdown can reach onFinish.
            if( maxPasswordEnterTimer != null ) maxPasswordEnterTimer.cancel();

            // Ticks once a second for next_duration seconds; for example, 10 gives a 10000 ms
            // countdown.
            maxPasswordEnterTimer = new CountDownTimer(next_duration * 1000, 1000)
            {
                public void onTick(long millisUntilFinished)
                {
                    time--;
                    Log.i("DialogPassword",Long.toString(time));
                }

                public void onFinish()
                {
                    DisplayTimeoutAlert();
                }
            }.start();
        }
    }

//**************************************************************************************************

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        // The target fragment set by the caller receives the result in onClick.
        passwordCallbackListener = (IDialogPasswordListener) getTargetFragment();
        super.onActivityCreated(savedInstanceState);
    }

//**************************************************************************************************

    @Override
    public void onClick(View v) {

        // User has entered password - return it to parent dialog and close dialog

        try
        {
            // The flag is true only when Set was pressed; the typed text is sent for Cancel too.
            passwordCallbackListener.onPasswordDialogClick(v.getId() == buttonSet.getId(), editPassword.getText().toString());
        }
        catch (ClassCastException e)
        {
            throw new ClassCastException("Calling fragment must implement DialogClickListener interface");
        }

        // Stopping the countdown keeps the timeout alert from appearing after the prompt has
        // closed.
        if ( maxPasswordEnterTimer != null ) maxPasswordEnterTimer.cancel();

        dismiss();
    }

//**************************************************************************************************
    
    private void DisplayTimeoutAlert()
    {
        try
        {
            // Display password entry timeout alert

            DialogAlert dialog_alert = DialogAlert.newInstance("Password Entry Timeout", "You exceeded the time allowed to enter the password");

            // This dialog is the alert's target, so confirming the alert comes back to
            // onDialogConfirmClick.
            dialog_alert.setTargetFragment(DialogPassword.this, 0);
            dialog_alert.show(getFragmentManager(), "alert");
        }
        catch ( Exception e )
        {
        }

    }

//**************************************************************************************************
    // Password timeout alert confirmed - acts as a cancel of the entry prompt

    @Override
    public void onDialogConfirmClick(boolean confirm)
    {
        // The confirm value is ignored; the prompt closes as cancelled and reports whatever was
        // typed.
        onClick(buttonCancel);
    }
}
