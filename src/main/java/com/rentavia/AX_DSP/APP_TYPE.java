/*
 * Enumerates the app variants; BLE scanning changes its name filters for APP_TYPE_ST.
 */
package com.rentavia.AX_DSP;

//Different APP Types
enum APP_TYPE {
    APP_TYPE_AX,
    APP_TYPE_BC,
    APP_TYPE_AX_M,
    APP_TYPE_AX_E,
    APP_TYPE_ST,
    APP_TYPE_AX_M50
}
