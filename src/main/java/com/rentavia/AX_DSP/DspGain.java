/*
 * Holds one gain value, tied either to a GAIN_CHANNELS value or to a raw channel number, and packs
 * it into an 8-byte parameter record. The stored gain is relative to a fixed offset of 10.
 * GetGainData adds the offset back and converts the sum to 24-bit fixed point.
 */
package com.rentavia.AX_DSP;

public class DspGain {

    private int     channel;
    private GAIN_CHANNELS id;
    /**
     * Chooses what GetGainData writes into byte 0: the channel number when true, otherwise the
     * ordinal of id.
     */
    private boolean channel_based = false;
    private float   gain;
    private float   gain_offset;

    public DspGain(GAIN_CHANNELS value) {
        this.id = value;
        gain = 0.5f;
        gain_offset = 10.0f;
    }

    public DspGain(GAIN_CHANNELS value, float gain) {
        this.id = value;
        this.gain = gain;
        this.gain_offset = 10.0f;
    }

    public DspGain(int channel) {
        this.channel = channel;
        channel_based = true;
        gain = 5.0f/10.0f;
        gain_offset = 10.0f;
    }
    public float GetGainOffset() { return gain_offset; }
    public void SetGain(int gain) {
        this.gain =  gain;
    }
    public void SetGainFromOffset(int gain) {
        // The offset is subtracted, so an input of 12 stores a gain of 2.0.
        this.gain =  (gain - gain_offset);
    }

    public void SetGain(float gain) {
        this.gain = gain;
    }
    public void SetGain(String gain) {
        this.gain = Float.valueOf(gain);
    }

    public float GetGain() {return gain;}

    public byte[] GetGainData() {
        // Example: a gain of 0.5 plus the offset of 10 gives 10.5, and 10.5 times 2^24 is
        // 176160768.
        int data = DspMath.toFix(gain + gain_offset, 24);
        byte[] gainParamData;
        gainParamData = new byte[8];
        if(channel_based) {
            gainParamData[0] = (byte)(channel);
        } else {
            gainParamData[0] = (byte) (id.ordinal());
        }
        // Bytes 1 to 3 stay zero; bytes 4 to 7 carry the fixed-point value, least significant byte
        // first.
        gainParamData[1] = (byte)(0);
        gainParamData[2] = (byte)(0);
        gainParamData[3] = (byte)(0);
        gainParamData[4] = (byte)(data >> 0);   // low byte of DWORD
        gainParamData[5] = (byte)(data >> 8);   // mid
        gainParamData[6] = (byte)(data >> 16);  // mid
        gainParamData[7] = (byte)(data >> 24);  // high byte of DWORD

        return gainParamData;
    }
}
