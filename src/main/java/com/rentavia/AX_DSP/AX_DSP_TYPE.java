/*
 * Names three DSP device types; no values are attached to them.
 */
package com.rentavia.AX_DSP;

enum AX_DSP_TYPE {
    AX_DSP_420,
    AX_DSP_440,
    AX_DSP_490
}
