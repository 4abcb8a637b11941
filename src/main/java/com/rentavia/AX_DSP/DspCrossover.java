package com.rentavia.AX_DSP;

/**
 * The crossover filter of one output channel. The slope is 12 dB per filter, so 12, 24, 36 and
 * 48 dB mean 1 to 4 filters.
 */
public class DspCrossover {

    private final int channel;
    private CROSSOVER_TYPES type;
    private int low_frequency;
    private int high_frequency;
    private int number_filters = 2;

    public DspCrossover(int channel, CROSSOVER_TYPES type, int low_frequency, int high_frequency) {
        this.channel = channel;
        SetData(type, low_frequency, high_frequency);
    }

    public void SetData(CROSSOVER_TYPES type, int low_frequency, int high_frequency) {
        this.type = type;
        this.low_frequency = low_frequency;
        this.high_frequency = high_frequency;
    }

    public void SetType(CROSSOVER_TYPES type) { this.type = type; }
    public CROSSOVER_TYPES GetType() { return type; }
    public void SetLowFrequency(int frequency) { low_frequency = frequency; }
    public int GetLowFrequency() { return low_frequency; }
    public void SetHighFrequency(int frequency) { high_frequency = frequency; }
    public int GetHighFrequency() { return high_frequency; }
    public void SetSlope(int slope_db) { number_filters = slope_db / 12; }
    public int GetNumberFilters() { return number_filters; }

    // channel, type, low frequency, high frequency (low byte first), number of filters
    public byte[] GetData() {
        return new byte[]{(byte) channel, (byte) type.value,
                (byte) low_frequency, (byte) (low_frequency >> 8),
                (byte) high_frequency, (byte) (high_frequency >> 8),
                (byte) number_filters};
    }
}
