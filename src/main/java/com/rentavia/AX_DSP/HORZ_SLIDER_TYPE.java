package com.rentavia.AX_DSP;

/**
 * LEFT and RIGHT move one thumb (lower, upper), BETWEEN moves both, FULL spans the whole range
 * with the lower thumb.
 */
enum HORZ_SLIDER_TYPE {
    HORZ_SLIDER_LEFT,
    HORZ_SLIDER_RIGHT,
    HORZ_SLIDER_BETWEEN,
    HORZ_SLIDER_FULL
}
