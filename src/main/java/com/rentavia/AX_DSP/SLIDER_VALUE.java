package com.rentavia.AX_DSP;

// The two thumbs of HorizontalSlider_2_thumb
enum SLIDER_VALUE {
    SLIDER_LOWER,
    SLIDER_UPPER
}
