/*
 * Receives a dialog's EQ_TYPE choice together with an apply flag.
 */
package com.rentavia.AX_DSP;

interface IDialogEqTypeListener {
    void onDialogEqTypeClick(EQ_TYPE eq_type, boolean apply);
}
