/*
 * Pops up a numeric keypad that edits a number as text, keeps it inside a min–max range, and hands
 * the final text to the target fragment. The newInstance factories pack the start text, range and
 * decimal places into arguments. onCreateView binds every key to onClick, and onActivityCreated
 * reads the arguments, choosing an integer or a float range by whether max_decimal_places is above
 * zero. onClick sends each digit and the point to UpdateData and the sign key to UpdateSign; both
 * rewrite number_string, the only copy of the value, which is mirrored into textData. Enter
 * returns number_string and Cancel returns the start text.
 */
package com.rentavia.AX_DSP;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialogFragment;

/**
 * The fragment is the click listener for all sixteen keys, and onClick tells them apart by
 * comparing the clicked view with the stored button fields.
 */
public class DialogNumericKeypad extends AppCompatDialogFragment implements View.OnClickListener
{

    private Button button_0;
    private Button button_1;
    private Button button_2;
    private Button button_3;
    private Button button_4;
    private Button button_5;
    private Button button_6;
    private Button button_7;
    private Button button_8;
    private Button button_9;
    private Button button_plus_minus;
    private Button button_decimal_point;
    private Button button_backspace;
    private Button button_clear;
    private Button button_cancel;
    private Button button_enter;

    private TextView textData;
    private TextView textRange;

    /**
     * The start text, kept so that Cancel can hand it back unchanged.
     */
    private String initial_number_string;
    /**
     * The value being edited, as text. In signed ranges it carries a leading '+' or '-' after each
     * digit edit, and '-0' counts as negative.
     */
    private String number_string;
    /**
     * Integer bounds, used only when max_decimal_places is 0. The float bounds below are used only
     * when it is above 0.
     */
    private int max;
    private int min;
    private float f_max;
    private float f_min;
    /**
     * A value above 0 selects float entry with at most this many digits after the point; 0 selects
     * integer entry.
     */
    private int max_decimal_places;

//**************************************************************************************************

    static DialogNumericKeypad newInstance(String data_string, int data_max, int data_min, int max_decimal_places)
    {
        // Integer-range version. onActivityCreated reads max and min with getInt only when
        // max_decimal_places is 0, so this version pairs with 0 decimal places.
        DialogNumericKeypad f = new DialogNumericKeypad();

        Bundle args = new Bundle();
        args.putString("number_string", data_string);
        args.putInt("max", data_max);
        args.putInt("min", data_min);
        args.putInt("max_decimal_places", max_decimal_places);

        f.setArguments(args);

        return f;
    }
//**************************************************************************************************

    static DialogNumericKeypad newInstance(String data_string, float f_data_max, float f_data_min, int max_decimal_places)
    {
        // Float-range version, stored under the same keys as floats. They are read back with
        // getFloat only when max_decimal_places is above 0.
        DialogNumericKeypad f = new DialogNumericKeypad();

        Bundle args = new Bundle();
        args.putString("number_string", data_string);

        args.putFloat("max", f_data_max);
        args.putFloat("min", f_data_min);

        args.putInt("max_decimal_places", max_decimal_places);

        f.setArguments(args);

        return f;
    }
//**************************************************************************************************

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle b)
    {

        View view = inflater.inflate(R.layout.layout_numeric_keypad, container, false);

        textData = view.findViewById(R.id.textData);
        textRange = view.findViewById(R.id.textRange);

        button_0 =  view.findViewById(R.id.button_0);
        button_0.setOnClickListener(this);
        button_1 =  view.findViewById(R.id.button_1);
        button_1.setOnClickListener(this);
        button_2 =  view.findViewById(R.id.button_2);
        button_2.setOnClickListener(this);
        button_3 =  view.findViewById(R.id.button_3);
        button_3.setOnClickListener(this);
        button_4 =  view.findViewById(R.id.button_4);
        button_4.setOnClickListener(this);
        button_5 =  view.findViewById(R.id.button_5);
        button_5.setOnClickListener(this);
        button_6 =  view.findViewById(R.id.button_6);
        button_6.setOnClickListener(this);
        button_7 =  view.findViewById(R.id.button_7);
        button_7.setOnClickListener(this);
        button_8 =  view.findViewById(R.id.button_8);
        button_8.setOnClickListener(this);
        button_9 =  view.findViewById(R.id.button_9);
        button_9.setOnClickListener(this);
        button_plus_minus =  view.findViewById(R.id.button_plus_minus);
        button_plus_minus.setOnClickListener(this);
        button_decimal_point =  view.findViewById(R.id.button_decimal_point);
        button_decimal_point.setOnClickListener(this);
        button_backspace =  view.findViewById(R.id.button_backspace);
        button_backspace.setOnClickListener(this);
        button_clear =  view.findViewById(R.id.button_clear);
        button_clear.setOnClickListener(this);
        button_cancel =  view.findViewById(R.id.button_cancel);
        button_cancel.setOnClickListener(this);
        button_enter =  view.findViewById(R.id.button_enter);
        button_enter.setOnClickListener(this);

       // set custom button drawables as needed for ST and BC

        APP_TYPE app_type = MainActivity.GetAppType();
        // The ST and BC app types give every key the same custom background; other types keep the
        // layout's.
        if ( app_type.equals(APP_TYPE.APP_TYPE_ST) || app_type.equals(APP_TYPE.APP_TYPE_BC) )
        {
            button_0.setBackgroundResource(R.drawable.button_st_backgnd_select);
            button_1.setBackgroundResource(R.drawable.button_st_backgnd_select);
            button_2.setBackgroundResource(R.drawable.button_st_backgnd_select);
            button_3.setBackgroundResource(R.drawable.button_st_backgnd_select);
            button_4.setBackgroundResource(R.drawable.button_st_backgnd_select);
            button_5.setBackgroundResource(R.drawable.button_st_backgnd_select);
            button_6.setBackgroundResource(R.drawable.button_st_backgnd_select);
            button_7.setBackgroundResource(R.drawable.button_st_backgnd_select);
            button_8.setBackgroundResource(R.drawable.button_st_backgnd_select);
            button_9.setBackgroundResource(R.drawable.button_st_backgnd_select);
            button_plus_minus.setBackgroundResource(R.drawable.button_st_backgnd_select);
            button_decimal_point.setBackgroundResource(R.drawable.button_st_backgnd_select);
            button_backspace.setBackgroundResource(R.drawable.button_st_backgnd_select);
            button_clear.setBackgroundResource(R.drawable.button_st_backgnd_select);
            button_cancel.setBackgroundResource(R.drawable.button_st_backgnd_select);
            button_enter.setBackgroundResource(R.drawable.button_st_backgnd_select);
        }
        return view;
    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        // This runs after onCreateView, so the range label and the key states can be set on views
        // that already exist.
        initial_number_string = getArguments().getString("number_string");
        number_string = initial_number_string;

        max_decimal_places = getArguments().getInt("max_decimal_places");
        if ( max_decimal_places > 0 )
        {
            f_max = getArguments().getFloat("max");
            f_min = getArguments().getFloat("min");

            // Example: f_min -10.5 and f_max 99.9 give the range label followed by "-10.5 — 99.9".
            textRange.setText(getResources().getString(R.string.label_range) + f_min + " \u2014 " + f_max);

            // The sign key is shown only when negatives are allowed. INVISIBLE keeps its place in
            // the grid.
            button_plus_minus.setEnabled(f_min < 0);
            button_plus_minus.setVisibility(f_min < 0 ? View.VISIBLE:View.INVISIBLE);

            button_decimal_point.setEnabled(true);
            button_decimal_point.setVisibility(View.VISIBLE);
        }
        else
        {
            max = getArguments().getInt("max");
            min = getArguments().getInt("min");

            textRange.setText(getResources().getString(R.string.label_range) + min + " \u2014 " + max);

            // Integer entry hides the point, so UpdateData never receives '.', which
            // Integer.parseInt would reject.
            button_decimal_point.setEnabled(false);
            button_decimal_point.setVisibility(View.INVISIBLE);

            if ( min < 0 )
            {
                button_plus_minus.setEnabled(true);
                button_plus_minus.setVisibility(View.VISIBLE);
            }
            else
            {
                button_plus_minus.setEnabled(false);
                button_plus_minus.setVisibility(View.INVISIBLE);
            }
        }

        textData.setText(number_string);

        super.onActivityCreated(savedInstanceState);
    }

//**************************************************************************************************

    private void UpdateData(String digit)
    {
        Log.i("******* Initial", number_string);

        // Integer entry: the sign is removed, the digit is appended, the number is cut to range,
        // and then the sign is put back.
        if ( max_decimal_places == 0 )
        {
            // Read the sign before stripping it. It is read from the text, so "-0" counts as
            // negative.
            boolean b_negative = false;

            if (number_string.startsWith("-")) b_negative = true;

            if ( number_string.startsWith("+") || number_string.startsWith("-") )
            {
                number_string = number_string.substring(1);
            }

            // Digits enter at the right, as on a calculator.
            number_string += digit;
            int nn = Integer.parseInt(number_string);

            // Example with max 255: "25" plus "6" is 256, which is dropped to "56". A negative
            // value is bounded by -min instead. A single digit past the bound becomes "0".
            while ( nn > (b_negative ? -min : max) )
            {
                number_string = (number_string.length() > 1) ? number_string.substring(1) : "0";
                nn = Integer.parseInt(number_string);

                Log.i("******* Reducing", number_string);
            }

            // Leading zeros are removed down to one digit. This comes after the range loop because
            // a cut can leave a zero in front: with max 99, "20" plus "5" is 205, which is cut to
            // "05" and then becomes "5".
            while( number_string.startsWith("0") && (number_string.length() > 1) )
            {
                number_string = number_string.substring(1);
            }

            // Signed ranges always show a sign, so positive values get '+', which Integer.parseInt
            // still accepts.
            if( min < 0 )
            {
                if ( b_negative )
                {
                    number_string = "-" + number_string;
                }
                else
                {
                    number_string = "+" + number_string;
                }
            }
            int new_number = Integer.parseInt(number_string);
            // Only the lower bound is checked because the loop already kept the size within range.
            // Example: with min 10, typing "5" disables Enter and a following "0" (50) enables it.
            button_enter.setEnabled(new_number >= min);
        }
        else
        {
            // floating point number

            float number_data;
            int decimal_point_location;

            // The point is added only once. This path leaves the sign and the Enter state as they
            // were.
            if ( digit.equals(".") )
            {
                if ( !number_string.contains(".") )
                {
                    number_string += digit;
                }
            }
            else
            {
                // The sign is kept aside while the digits are worked on, and put back below
                boolean b_negative = number_string.startsWith("-");

                if ( number_string.startsWith("+") || number_string.startsWith("-") )
                {
                    number_string = number_string.substring(1);
                }

                number_string += digit;

                // Limit decimal places to max_decimal_places (if exceeded, shift the decimal point right)

                if ( number_string.contains(".") )
                {
                    int index = number_string.indexOf(".");
                    // Counts the digits after the point: "12.34" has the point at index 2 and 2
                    // decimal places.
                    int number_of_decimal_places = number_string.length() - index - 1;

                    if (number_of_decimal_places > max_decimal_places)
                    {
                        // Past the limit, the point moves one place right: with 1 place, "12.34"
                        // becomes "1234" and then "123.4" at index+1. Each press adds one digit,
                        // so one shift restores the limit when the text met it before.
                        String begin = number_string.substring(0,index);
                        number_string = begin + number_string.substring(index+1);
                        number_string = AddDecimalPoint(number_string, (index + 1));
                    }
                }

                number_data = Float.parseFloat(number_string);

                // Reduce number to satisfy range (remove leading digits); a negative value is
                // bounded by -f_min

                while ( number_data > (b_negative ? -f_min : f_max) )
                {
                    // Each pass drops the first character. With f_max 100, "123.4" becomes "23.4";
                    // with f_max 0.9, "1.5" becomes ".5", which Float.parseFloat accepts.
                    number_string = (number_string.length() > 1) ? number_string.substring(1) : "0";
                    number_data = Float.parseFloat(number_string);

                    Log.i("******* Reducing", number_string);
                }

                decimal_point_location = number_string.indexOf(".");

                if ( decimal_point_location < 0 )
                {
                    // No decimal point - leading zeros to be removed, keeping at least one digit

                    while ( (number_string.startsWith("0")) && (number_string.length() > 1 ) )
                    {
                        number_string = number_string.substring(1);
                    }
                }
                else
                {
                    // Decimal point present - remove leading zeros only if at least one integer digit
                    // is to remain.

                    while ( (number_string.startsWith("0")) && (decimal_point_location > 1) )
                    {
                        // Example: "05.2" becomes "5.2", while "0.5" is left alone because its
                        // point is at index 1.
                        number_string = number_string.substring(1);
                        decimal_point_location = number_string.indexOf(".");
                    }
                }

                // Handle sign change at same time

                if ( b_negative ) number_string = "-" + number_string;
                // With a negative f_min this strips the sign just added and puts back '-' or '+'
                // from the sign read at the top, so positive values also show '+'. With f_min at
                // or above 0 the text is left unchanged.
                UpdateSign(false);

                // Uses the signed value after range clamping.
                button_enter.setEnabled(Float.parseFloat(number_string) >= f_min);
            }
        }

        // The display is set after both paths, including the point-only path.
        textData.setText(number_string);
        Log.i("******* Final", number_string);
    }

//**************************************************************************************************

    
    String AddDecimalPoint(String str_num, int pos)
    {
        // pos must lie between 0 and the string length, or StringBuilder.insert throws. UpdateData
        // passes the old point index plus one.
        StringBuilder builder = new StringBuilder(str_num);
        builder.insert(pos, ".");
        return builder.toString();
    }
    //**********************************************************************************************

    @Override
    public void onClick(View v)
    {
        // User has closed form - return number to parent dialog and close dialog
        if( (v == button_cancel) ) number_string = initial_number_string;

        // Cancel has already restored the start text above, so both keys report through the same
        // call.
        if( (v == button_enter) || (v == button_cancel) )
        {
            try
            {
                // The receiver is the target fragment set by the caller. With none set, nothing is
                // reported, but the dialog still closes.
                IDialogNumericKeypadListener keypad_callback_listener = (IDialogNumericKeypadListener) getTargetFragment();
                if (keypad_callback_listener != null)
                {
                    keypad_callback_listener.onDialogNumericKeypadClick(number_string);
                }
             }
             catch (ClassCastException e)
             {
                 // A target that does not implement the listener is rethrown as a
                 // ClassCastException with a plainer message.
                 throw new ClassCastException("Calling fragment must implement DialogClickListener interface");
             }

            dismiss();
        }
        else if( v == button_clear )
        {
            // Clear drops any sign. Enter is enabled only if 0 is within the range.
            number_string = "0";
            textData.setText("0");

            // Example: an integer range of 5 to 50 has min 5, so Enter is disabled on "0"; a range
            // of -10 to 10 enables it.
            button_enter.setEnabled((max_decimal_places > 0 ? f_min : min) <= 0);
        }
        else if( v == button_backspace )
        {
            // Drops the last character, whether it is a digit or the point. For example, "+5"
            // becomes "+", which the next line turns into "0".
            number_string = number_string.substring(0,number_string.length() - 1);

            // a lone sign is not a number
            if( number_string.length() <= 0 || number_string.equals("+") || number_string.equals("-") ) number_string = "0";

            // Removing characters never moves the value away from zero, so max cannot be passed
            // here and only the lower bound is checked.
            if ( max_decimal_places > 0 )
            {
                float f_new_number = Float.parseFloat(number_string);
                button_enter.setEnabled(f_new_number >= f_min);
            }
            else
            {
                int new_number = Integer.parseInt(number_string);
                button_enter.setEnabled(new_number >= min);
            }

            textData.setText(number_string);
        }
        else if( v == button_decimal_point )
        {
            UpdateData(".");
        }
        else if( v == button_plus_minus )
        {

            // Flips the sign in either mode. It changes nothing when the range has no negatives,
            // and in that case this key is hidden anyway.
            UpdateSign(true);
            textData.setText(number_string);

        }
        else if( (v == button_0) ) UpdateData("0");
        else if( (v == button_1) ) UpdateData("1");
        else if( (v == button_2) ) UpdateData("2");
        else if( (v == button_3) ) UpdateData("3");
        else if( (v == button_4) ) UpdateData("4");
        else if( (v == button_5) ) UpdateData("5");
        else if( (v == button_6) ) UpdateData("6");
        else if( (v == button_7) ) UpdateData("7");
        else if( (v == button_8) ) UpdateData("8");
        else if( (v == button_9) ) UpdateData("9");
    }

    //**************************************************************************************************
    // Update number string sign as needed

    private void UpdateSign(boolean b_change_sign)
    {
        // b_change_sign true flips the sign of the text. False reapplies it after a digit is
        // typed. The sign is read from the text, so "-0" counts as negative.
        boolean b_negative = number_string.startsWith("-");

        // Float entry honours b_change_sign. With f_min at or above 0, the text is left alone.
        if ( max_decimal_places > 0 )
        {
            if ( f_min < 0 )
            {
                if ( number_string.startsWith("+") || number_string.startsWith("-") )
                {
                    number_string = number_string.substring(1);
                }

                if (b_change_sign)  // for button_plus_minus only
                {
                    // Flip example: "-2.5" becomes "+2.5", and "2.5" with no sign becomes "-2.5".
                    if ( b_negative )
                    {
                        number_string = "+" + number_string;
                    }
                    else
                    {
                        number_string = "-" + number_string;
                    }
                }
                else                // for updating digits
                {
                    // Reapply example: "-2.5" stays "-2.5", and "2.5" becomes "+2.5".
                    if ( b_negative )
                    {
                        number_string = "-" + number_string;
                    }
                    else
                    {
                        number_string = "+" + number_string;
                    }
                }
            }
        }
        else
        {
            // Integer number - always toggle the sign

            if ( min < 0 )
            {
                // b_change_sign is ignored here because this method is called with false only from
                // the float path of UpdateData. Example: "+12" becomes "-12" and "-0" becomes
                // "+0".
                if ( number_string.startsWith("+") || number_string.startsWith("-") )
                {
                    number_string = number_string.substring(1);
                }

                if ( b_negative )
                {
                    number_string = "+" + number_string;
                }
                else
                {
                    number_string = "-" + number_string;
                }
            }
        }
    }

//**************************************************************************************************

}
