/*
 * Two constants that choose between a graphic and a parametric equalizer.
 */
package com.rentavia.AX_DSP;

enum EQ_TYPE {
        EQ_GRAPHIC,
        EQ_PARAMETRIC
    }
