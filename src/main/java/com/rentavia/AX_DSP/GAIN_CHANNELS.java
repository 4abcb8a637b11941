package com.rentavia.AX_DSP;

/**
 * DspGain sends the ordinal in the channel byte, so the ordinal is the output channel.
 */
enum GAIN_CHANNELS {
    GAIN_CHANNEL_1, GAIN_CHANNEL_2, GAIN_CHANNEL_3, GAIN_CHANNEL_4, GAIN_CHANNEL_5,
    GAIN_CHANNEL_6, GAIN_CHANNEL_7, GAIN_CHANNEL_8, GAIN_CHANNEL_9, GAIN_CHANNEL_10
}
