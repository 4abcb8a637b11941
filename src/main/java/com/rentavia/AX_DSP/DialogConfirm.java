/*
 * Shows a title, a message and two buttons, and reports the user's choice through
 * IDialogConfirmListener to the fragment set as its target. The factories store all texts as
 * arguments and onCreateView binds the views. onActivityCreated fills the views and takes the
 * target fragment as the listener, so the caller must call setTargetFragment before showing the
 * dialog. A click passes true for the confirm button and false for the deny button, then dismisses
 * the dialog.
 */
package com.rentavia.AX_DSP;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialogFragment;

// Dialog Fragment to display application messages with confirm and deny buttons
public class DialogConfirm extends AppCompatDialogFragment implements View.OnClickListener {

    private TextView textTitle;
    private TextView textMessage;

    private Button buttonOK;
    private Button buttonNo;

    /**
     * Set from the target fragment in onActivityCreated; onClick uses this cached reference.
     */
    private IDialogConfirmListener callback_listener;

    /**
     * Uses NO and YES as the button texts.
     */
    static DialogConfirm
        newInstance(String title, String message) {
        DialogConfirm f = new DialogConfirm();

        // Arguments for message
        Bundle args =  new Bundle();
        args.putString("title", title);
        args.putString("message", message);
        args.putString("deny", "NO");
        args.putString("confirm", "YES");
        f.setArguments(args);

        return(f);
    }

    /**
     * Lets the caller choose both button texts: deny_text labels the button that reports false,
     * and confirm_text the one that reports true.
     */
    static DialogConfirm
        newInstance(String title, String message, String deny_text, String confirm_text) {
        DialogConfirm f = new DialogConfirm();

        // Arguments for message
        Bundle args =  new Bundle();
        args.putString("title", title);
        args.putString("message", message);
        args.putString("deny", deny_text);                  // NO
        args.putString("confirm", confirm_text);            // YES
        f.setArguments(args);

        return(f);
    }

    // Create the fragment view
    @Override
    public View
        onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstance) {

        // Create the view
        View v = inflater.inflate(R.layout.layout_confirm, container, false);

        // For setting the title & message
        textTitle = (TextView) v.findViewById(R.id.textTitle);
        textMessage = (TextView) v.findViewById(R.id.textMessage);

        buttonOK = (Button) v.findViewById(R.id.buttonYes);
        buttonOK.setOnClickListener(this);

        buttonNo = (Button) v.findViewById(R.id.buttonNo);
        buttonNo.setOnClickListener(this);

        // ST and BC apps use the ST button background
        APP_TYPE my_app_type = MainActivity.GetAppType();
        if (my_app_type.equals(APP_TYPE.APP_TYPE_ST) || my_app_type.equals(APP_TYPE.APP_TYPE_BC)) {
            buttonOK.setBackgroundResource(R.drawable.button_st_backgnd_select);
            buttonNo.setBackgroundResource(R.drawable.button_st_backgnd_select);
        }

        return(v);
    }

    // Fill in the title, message and button texts
    @Override
    public void
        onActivityCreated(Bundle savedInstanceState) {

        // Get arguments passed to the dialog fragment
        String title = getArguments().getString("title");
        String message = getArguments().getString("message");
        String deny_message = getArguments().getString("deny");
        String confirm_message = getArguments().getString("confirm");

        // Set title and message in text views
        textTitle.setText(title);
        textMessage.setText(message);
        buttonNo.setText(deny_message);
        buttonOK.setText(confirm_message);

        // The cast throws ClassCastException at this point if the target fragment does not
        // implement IDialogConfirmListener.
        callback_listener = (IDialogConfirmListener) getTargetFragment();

        super.onActivityCreated(savedInstanceState);
    }


    // For handling click from the buttons
    @Override
    public void
        onClick(View v) {
        // Any view other than the Yes button, which here means the No button, reports false.
        boolean status  = (v.getId() == R.id.buttonYes);

        try {
            callback_listener.onDialogConfirmClick(status);
        }
        catch (ClassCastException e) {
            throw new ClassCastException("Calling fragment must implement DialogClickListener interface");
        }

        dismiss();
    }
}
