/*
 * Shows a dialog where the user picks graphic or parametric EQ and reports the choice back.
 * Callers go through newInstance, which stores the starting type in the static eq_type.
 * onCreateView checks the matching radio button, and onActivityCreated takes the listener from the
 * target fragment. onClick sends the type and a confirm flag to that listener and then closes the
 * dialog.
 */
package com.rentavia.AX_DSP;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDialogFragment;

public class DialogEqType extends AppCompatDialogFragment implements View.OnClickListener {

    private TextView    textTitle,
                        textMessage;
    private Button      buttonOK,
                        buttonCancel;
    private RadioButton radioGraphic,
                        radioParametric;

    /**
     * Set in onActivityCreated from the target fragment; onClick calls it, so a click needs a
     * target fragment that implements IDialogEqTypeListener.
     */
    private IDialogEqTypeListener callback_listener;

    /**
     ** The EQ Type shown when the dialog opens and returned to the listener.
     **/
    static EQ_TYPE  eq_type;

    /**
     * The type is stored in a static field before the fragment exists, so all instances share it.
     * For example, newInstance(EQ_PARAMETRIC) opens with the parametric button checked.
     */
    static DialogEqType newInstance(EQ_TYPE default_eq_type) {
        eq_type = default_eq_type;
        return new DialogEqType();
    }

    @NonNull
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle saved_instance_state) {

        View view = inflater.inflate(R.layout.layout_eq_type, container, false);

        radioGraphic     = view.findViewById(R.id.radioEqTypeGraphic);
        radioParametric  = view.findViewById(R.id.radioEqTypeParametric);

        // Any value other than EQ_PARAMETRIC, null included, checks the graphic button, so one of
        // the two buttons always starts checked.
        if (eq_type == EQ_TYPE.EQ_PARAMETRIC)
            radioParametric.setChecked(true);
        else
            radioGraphic.setChecked(true);

        buttonOK     = view.findViewById(R.id.buttonOk);
        buttonOK.setOnClickListener(this);

        buttonCancel = view.findViewById(R.id.buttonCancel);
        buttonCancel.setOnClickListener(this);

        APP_TYPE app_type = MainActivity.GetAppType();

        // The ST and BC app types get the ST button background; the other types keep the layout's
        // default.
        if (app_type.equals(APP_TYPE.APP_TYPE_ST) || app_type.equals(APP_TYPE.APP_TYPE_BC)) {
            buttonOK.setBackgroundResource(R.drawable.button_st_backgnd_select);
            buttonCancel.setBackgroundResource(R.drawable.button_st_backgnd_select);
        }

        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        // getTargetFragment gives null when no target was set, so the listener is then null. A
        // target that does not implement the interface throws ClassCastException here, outside
        // onClick's try block.
        callback_listener = (IDialogEqTypeListener)getTargetFragment();

        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onClick(View _view) {

        try {

            boolean confirm = false;

            // Only OK reads the radio buttons. Cancel leaves eq_type as it was.
            if (_view.getId() == R.id.buttonOk) {
                confirm = true;

                if (radioParametric.isChecked())
                    eq_type = EQ_TYPE.EQ_PARAMETRIC;
                else
                    eq_type = EQ_TYPE.EQ_GRAPHIC;
            }

            // Cancel reports the unchanged EQ type with confirm == false
            callback_listener.onDialogEqTypeClick(eq_type, confirm);
        } catch (ClassCastException _e) {

            throw new ClassCastException("Calling fragment must implement DialogClickListener interface");
        }

        // Reached after the callback for both buttons, so the dialog closes on either choice.
        dismiss();
    }
}
