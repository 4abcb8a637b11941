/*
 * Receives a dialog's confirm flag together with the entered password.
 */
package com.rentavia.AX_DSP;

interface IDialogPasswordListener {
    void onPasswordDialogClick(boolean confirm, String password);
}
