/*
 * Receives the string a numeric keypad dialog hands back.
 */
package com.rentavia.AX_DSP;

interface IDialogNumericKeypadListener {
    void onDialogNumericKeypadClick(String number_string);
}
