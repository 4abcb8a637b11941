package com.rentavia.AX_DSP;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialogFragment;

// Dialog Fragment to display application alert messages
public class DialogAlert extends AppCompatDialogFragment implements View.OnClickListener {

    private TextView textTitle;
    private TextView textMessage;

    /**
     * Title and message go into the arguments bundle so that they are restored if the fragment is
     * recreated.
     */
    static DialogAlert
        newInstance(String title, String message) {
        DialogAlert f = new DialogAlert();

        // Arguments for title and message
        Bundle args =  new Bundle();
        args.putString("title", title);
        args.putString("message", message);
        f.setArguments(args);

        return(f);
    }

    // Create the fragment view
    @Override
    public View
        onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstance) {

        // Create the view
        View v = inflater.inflate(R.layout.layout_alert, container, false);

        // For setting the title & message
        textTitle = (TextView) v.findViewById(R.id.textTitle);
        textMessage = (TextView) v.findViewById(R.id.textMessage);

        // Set button click listener
        Button b = (Button) v.findViewById(R.id.buttonOk);
        b.setOnClickListener(this);

        // ST and BC apps use the ST button background
        APP_TYPE my_app_type = MainActivity.GetAppType();
        if (my_app_type.equals(APP_TYPE.APP_TYPE_ST) || my_app_type.equals(APP_TYPE.APP_TYPE_BC)){
            b.setBackgroundResource(R.drawable.button_st_backgnd_select);
        }

        return(v);
    }

    // Fill in the title and message
    @Override
    public void
        onActivityCreated(Bundle savedInstanceState) {

        // Get arguments passed to the dialog fragment
        String title = getArguments().getString("title");
        String message = getArguments().getString("message");

        // Set title and message in text views
        textTitle.setText(title);
        textMessage.setText(message);

        super.onActivityCreated(savedInstanceState);
    }


    // For handling click from the OK button
    @Override
    public void
        onClick(View v) {
        // Only the OK button is wired to this listener here, so status is true when it is clicked.
        boolean status  = (v.getId() == R.id.buttonOk);

        try {
            // With no target fragment the dialog just closes. A target that does not implement
            // IDialogConfirmListener raises ClassCastException.
            IDialogConfirmListener callback_listener = (IDialogConfirmListener) getTargetFragment();
            if (callback_listener != null) {
                callback_listener.onDialogConfirmClick(status);
            }
        }
        catch (ClassCastException e) {
            throw new ClassCastException("Calling fragment must implement DialogClickListener interface");
        }

        dismiss();
    }
}
