package com.rentavia.AX_DSP;

/**
 * Byte 0 of every 20-byte notification on the DSP data characteristic: its ordinal says what the
 * rest of the packet holds.
 */
enum DSP_DATA {
    DATA_ACK,               // 1: command acknowledged
    DATA_UNKNOWN_COMMAND,   // 1: command the DSP does not know
    DATA_PASSWORD,          // 1: length, 2..: ASCII
    DATA_DSP_STATUS,        // 1: on state, 2: board number, 3: 32-bit filters, 4: audio interface
    DATA_DIRTY_FLAG,        // 1: flag
    DATA_VEHICLE_TYPE,      // 1-2: vehicle id, 3-4: model id
    DATA_CHIME_VOLUME,      // 1: volume
    DATA_TURN_TICK_VOLUME,  // 1: volume
    DATA_CROSSOVER,         // 1: channel, 2: type, 3-4: low, 5-6: high, 7: number of filters
    DATA_INPUT_CONFIG,      // 1: channel, 2: location, 3: group
    DATA_CLIPPING_LEVEL,    // 1: level
    DATA_AMP_TURN_ON,       // 1: turn on mode
    DATA_SPEAKER_DELAY,     // 1-10: delay of each channel
    DATA_EQ_GAIN,           // 1-10: gain + offset of each channel
    DATA_EQ_TYPE,           // 1: 0 graphic, 1 parametric; 2: parametric supported
    DATA_EQ_BOOST,          // 1: channel, 2: first band, 3: count, 4..: boost * 10
    DATA_PARA_VALUES,       // 1: channel, 2: filter, 3-4: frequency, 5-6: Q * 100, 7: boost * 10, 8: enabled
    DATA_DIAGNOSTICS        // as DialogDiagnostics reads it
}
