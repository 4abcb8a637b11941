/*
 * Defines a one-value enum, ALL, with no fields or methods.
 */
package com.rentavia.AX_DSP;

enum AUDIO_CHANNEL {
    ALL
}
