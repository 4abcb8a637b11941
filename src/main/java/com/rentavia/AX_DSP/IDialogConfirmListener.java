/*
 * Receives a yes or no outcome from a confirm dialog.
 */
package com.rentavia.AX_DSP;

interface IDialogConfirmListener {
    void onDialogConfirmClick(boolean confirm);
}
