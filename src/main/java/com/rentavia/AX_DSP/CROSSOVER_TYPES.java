/*
 * Crossover filter kinds, each carrying its integer code in value: 0, 1 or 2.
 */
package com.rentavia.AX_DSP;

enum CROSSOVER_TYPES {
    CROSSOVER_LOW_PASS(0x00),
    CROSSOVER_BAND_PASS(0x01),
    CROSSOVER_HIGH_PASS(0x02);

    public final int value;

    CROSSOVER_TYPES(int value) {
        this.value = value;
    }
}
