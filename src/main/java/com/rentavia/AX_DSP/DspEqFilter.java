/*
 * Models one equalizer band on one channel and turns its settings into biquad coefficients and
 * byte packets for the DSP unit. Frequency, Q, boost and gain feed ComputeCoefficients, which
 * GetFilterData runs before packing the result as 24-bit or 32-bit data, while GetChannelData
 * packs the raw settings instead. filter_type and filter_bits are static, so SetFilterType and
 * SetFilterDataFormat change them for every instance at once. In graphic mode UpdateGraphicQ, run
 * by SetBoost, SetData and the five-argument constructor, overwrites Q with a constant chosen by
 * filter_bits, so Q reflects the bit width in force when those calls run.
 */
package com.rentavia.AX_DSP;

import android.util.Log;

import java.nio.ByteBuffer;
import java.util.Locale;

public class DspEqFilter {
	/**
	 * Shared by all instances; ComputeCoefficients passes it to DspMath.SetDataFormat, and
	 * GetFilterData picks the 32-bit packing only when it equals 32.
	 */
	private static int filter_bits = 24;  // Filter coefficient precision 24 or 32
	/**
	 * Also shared; only DSP_FILTER_GRAPHIC makes UpdateGraphicQ force Q, and its id is sent as the
	 * EQ type byte.
	 */
	static DSP_FILTER_TYPE filter_type = DSP_FILTER_TYPE.DSP_FILTER_GRAPHIC;
	static int test_number = 0;

	private boolean is_enabled = true;
	private int channel;
	private int band;
	// fc: center frequency
	private double Fs = 48000;
	/**
	 * Centre frequency in Hz; with the fixed Fs of 48000, ComputeCoefficients turns it into omega
	 * = 2*pi*F0/Fs, so 1000 Hz gives about 0.1309 rad.
	 */
	private double F0 = 20;  // By default fc = 20.0Hz

	// Q : Q factor (default 4.31 for graphic EQ)
	private double Q = 4.31f;

	// dBgain : required gain at center frequency in dB
	private double boost = 0d;

	// gain: required gain
	private double gain;
	
	// Intermediate values
	private double alpha;
	/**
	 * Ax through a0 are recomputed from scratch on each ComputeCoefficients call; only gainlinear
	 * and alpha are kept in fields that other code could read afterwards.
	 */
	private double Ax;
	/**
	 * Holds the last 10^(gain/20)/a0 factor and is read only by the logging in
	 * GetChannelData(int).
	 */
	private double gainlinear;
	private double omega;
	private double sn;
	private double cs;
	private double a0;

	// Filter coefficients (decimal)
	double A1_d;
	double A2_d;
	double B0_d;
	double B1_d;
	double B2_d;

	// Filter coefficients (fixed point)
	private int A1;
	private int A2;
	private int B0;
	private int B1;
	private int B2;

	/**
	 * Ids 0 to 3 are the values sent as the EQ type byte in GetChannelData(int).
	 */
	public enum DSP_FILTER_TYPE {
		DSP_FILTER_GRAPHIC(0),                    // Graphic
		DSP_FILTER_PARAMETRIC_BANDPASS(1),        // Band pass filter
		DSP_FILTER_PARAMETRIC_LOWPASS(2),         // Low pass filter
		DSP_FILTER_PARAMETRIC_HIGHPASS(3);        // High pass filter

		private final int id;
		DSP_FILTER_TYPE(int id) {
			this.id = id;
		}
		public int getIdCode() {
			return id;
		}
	}

	//******************************************************
	//  DspEqFilter() -  Empty constructor
	//******************************************************
	public DspEqFilter() {
	}
	//******************************************************
	//  DspEqFilter() -  Constructor
	//******************************************************
	public DspEqFilter(int channel, int band, float fc, float Q, float boost) {
		this.channel = channel;
		this.band = band;
		this.F0 = fc;
		this.Q = Q;
		this.boost = boost;
		// In graphic mode this replaces the Q argument with the constant for the current
		// filter_bits, so the passed Q survives only for the other filter types.
		UpdateGraphicQ();
	}

	//******************************************************
	//  DspEqFilter() -  Constructor
	//******************************************************
	public DspEqFilter(int channel, int band, int frequency) {
		// Does not call UpdateGraphicQ, so Q stays at its 4.31 field default whatever filter_bits
		// is.
		this.channel = channel;
		this.band = band;
		this.F0 = frequency;
	}

	//*****************************************************
	// SetFilterType() - Set the type of filter being used
	//                   in the DSP unit
	//*****************************************************
	static void SetFilterType(DSP_FILTER_TYPE filter_type) {
		DspEqFilter.filter_type = filter_type;
	}

	//*****************************************************
	// SetFilterType() - Set the format of data sent to
	//                   the DSP unit
	//*****************************************************
	static void SetFilterType(DSP_FILTER_TYPE filter_type, AX_DSP_TYPE ax_dsp_type) {
		// The bit width comes from MainActivity.FilterIs32Bit(): 32 when it returns true,
		// otherwise 24; existing instances keep their Q until UpdateGraphicQ runs again.
		DspEqFilter.filter_type = filter_type;

		if (MainActivity.FilterIs32Bit()) {
			// 32 bit data format
			filter_bits = 32;
		} else {
			// 24 bit data format
			filter_bits = 24;
		}
		Log.i("@#@#@# SetFilterType", "ax_dsp_type: " + ax_dsp_type);
		Log.i("@#@#@# SetFilterType", "Type: " + String.valueOf(filter_type.getIdCode()));
		Log.i("@#@#@# SetFilterType", "Bits: " + String.valueOf(filter_bits));
	}

	//*****************************************************
	// GetFilterType() - Get the type of filter being used
	//                   in the DSP unit
	//*****************************************************
	static DSP_FILTER_TYPE GetFilterType() {
		return DspEqFilter.filter_type;
	}

	//*****************************************************
	// SetFilterDataFormat() - Set the format of data sent to
	//                         the DSP unit
	//                         Default is set for 24 bit
	//*****************************************************
	public void SetFilterDataFormat(int bits) {
		// filter_bits is static, so this changes the packing for every instance, while Q is set
		// only on this instance and whatever the filter type.
		filter_bits = bits;

		if (filter_bits == 32) {
			// 32 bit data format
			Q = 2.145;
		} else {
			// 24 bit data format
			Q = 4.31f;
		}
		Log.i("@#@#@# SetFilterDataF", "Bits: " + String.valueOf(bits) + "  Q: " + String.valueOf(Q));
	}

	/**
	 * Returns the static test_number shared by all instances.
	 */
	int GetSequenceNumber()
	{
		return test_number;
	}

	//******************************************************
	// SetEnabled() - Enabled = True/False
	//******************************************************
	public void SetEnabled(boolean enabled) {
		this.is_enabled = enabled;
		Log.i("@#@#@# SetEnabled", "Channel: " + channel + " State:" + Boolean.toString(this.is_enabled));
	}

	//******************************************************
	// GetEnabled() - Return state of enabled flag
	//******************************************************
	public boolean GetEnabled() {
		return is_enabled;
	}

	//******************************************************
	// SetChannel()
	//******************************************************
	public void SetChannel(int channel) {
		this.channel = channel;
	}

	//******************************************************
	// SetBand()
	//******************************************************
	public void SetBand(int band) {
		this.band = band;
	}

	//******************************************************
	// SetFrequency()
	//******************************************************
	public void SetFrequency(double frequency) {
		this.F0 = frequency;
	}

	//******************************************************
	// GetFrequency()
	//******************************************************
	public double GetFrequency() {
		return this.F0;
	}

	//******************************************************
	// SetQ()
	//******************************************************
	public void SetQ(float q) {
		Log.i("@#@#@# SetQ", String.valueOf(q));
		this.Q = q;
	}

	//******************************************************
	// GetQ()
	//******************************************************
	public float GetQ() {
		Log.i("@#@#@# GetQ", String.valueOf(this.Q));
		return (float)this.Q;
	}

	//******************************************************
	// UpdateGraphicQ() - Set the constant Q of the graphic EQ
	//******************************************************
	public void UpdateGraphicQ()
	{
		// Graphic equalizer uses a constant Q
		if (filter_type.equals(DSP_FILTER_TYPE.DSP_FILTER_GRAPHIC)) {
			// Any width other than 32 falls back to the 24-bit constant; 4.31f is a float literal,
			// so the stored double is about 4.3099999.
			if (filter_bits == 32) {
				// 32 bit data format
				this.Q = 2.145;
			} else {
				this.Q = 4.31f;
			}
			Log.i("@#@#@# UpdateGraphicQ", String.valueOf(this.Q));
		}
	}

	//******************************************************
	// SetBoost() - Positive or negative decibels
	//******************************************************
	public void SetBoost(double boost) {
		// Each boost change reapplies the graphic Q, so in graphic mode a Q set earlier through
		// SetQ is overwritten here.
		this.boost = boost;
		UpdateGraphicQ();
	}

	//******************************************************
	// SetBoost() - Positive or negative decibels
	//******************************************************
	public void SetBoost(float boost) {
		this.boost = boost;
		UpdateGraphicQ();
	}

	//******************************************************
	// GetBoost() - Positive or negative decibels
	//******************************************************
	public float GetBoost() {
		// Narrowed to float, so precision beyond about seven significant digits is lost.
		return (float)boost;
	}

	//******************************************************
	// GetCoefficients() - Get filter coefficients
	//******************************************************
	public double [] GetCoefficients()
	{
		// Recomputes from the current frequency, Q, boost and gain before reading the
		// coefficients.
		return GetCoefficients(true);
	}

	//******************************************************
	// GetCoefficients() - Get filter coefficients
	//******************************************************
	public double [] GetCoefficients(boolean is_recompute)
	{
		// Order is A1, A2, B0, B1, B2, as double values rather than the fixed-point integers the
		// byte packers use.
		double [] coefficients = new double[5];

		ComputeCoefficients(is_recompute);

		coefficients[0] = A1_d;
		coefficients[1] = A2_d;
		coefficients[2] = B0_d;
		coefficients[3] = B1_d;
		coefficients[4] = B2_d;
		return coefficients;
	}

	//******************************************************
	// SetData()
	//******************************************************
	public void SetData(String string_band, String sub_band, String boost_str) {
		// Integer.valueOf and Double.valueOf throw NumberFormatException on non-numeric text; if
		// string_band fails nothing changes, but if boost_str fails band has already been updated.
		this.band = Integer.valueOf(string_band);
		boost  = Double.valueOf(boost_str);
		UpdateGraphicQ();
	}

	//******************************************************
	// SetGain()
	//******************************************************
	public void SetGain(float gain) {
		// gain is in dB; ComputeCoefficients scales the numerator by 10^(gain/20), so 6 dB gives
		// about 1.995.
		this.gain = gain;
		Log.i("@#@#@# SetGain", "Channel: " + channel + "  Gain:" + Float.valueOf(gain));
	}

	//******************************************************
	// GetGain()
	//******************************************************
	public float GetGain() {
		return (float)this.gain;
	}

	//******************************************************
	// SetFilterCoeffs()
	//******************************************************
	public void SetFilterCoeffs(int A1, int A2, int B0, int B1, int B2) {
		// These integers are overwritten by the next ComputeCoefficients, which GetFilterData
		// always runs before packing.
		this.A1=A1;
		this.A2=A2;
		this.B0=B0;
		this.B1=B1;
		this.B2=B2;
	}

	//******************************************************
	// GetChannelData()
	//******************************************************
	public byte [] GetChannelData()
	{
		Log.i("EQ Channel Data", Integer.toString(channel));
		// Only five of the eight bytes are written; ByteBuffer.allocate zero-fills, so bytes 5 to
		// 7 stay 0, and multi-byte fields go low byte first.
		ByteBuffer byteBufferObj = ByteBuffer.allocate(8);
		byteBufferObj.put((byte)(channel >> 0));
		byteBufferObj.put((byte)(channel >> 8));

		byteBufferObj.put((byte)(band >> 0));
		byteBufferObj.put((byte)(band >> 8));

		// Boost is scaled by 10 and narrowed to a byte: -3.5 becomes -35, but 13.0 gives 130,
		// which keeps only its low 8 bits and is sent as -126.
		byteBufferObj.put((byte)(boost * 10));
		return byteBufferObj.array();
	}

	//******************************************************
	// GetChannelData() - 16 bytes
	//******************************************************
	public byte [] GetChannelData(int slave_mask)
	{
		Log.i("@#@#@# GetChannelData", "  ");
		Log.i("@#@#@#   Channel: ", Integer.toString(channel));
		Log.i("@#@#@#   Band: ", Integer.toString(band));
		Log.i("@#@#@#   Boost Value", Double.toString(boost));
		Log.i("@#@#@#   EQ Type", String.valueOf(filter_type.getIdCode()));
		Log.i("@#@#@#   Filter Q", String.valueOf(this.Q));
		Log.i("@#@#@#   Filter Bits", String.valueOf(filter_bits));
		Log.i("@#@#@#   Frequency", String.valueOf(this.F0));
		Log.i("@#@#@#   Gain", String.valueOf(this.gain));
		Log.i("@#@#@#   Gain Linear", String.valueOf(this.gainlinear));
		Log.i("@#@#@#   Disabled", is_enabled ? "False" : "True");
		Log.i("@#@#@#   Slave Mask", String.valueOf(slave_mask));

		// The 16 bytes are channel (2), band (2), boost*10 (1), disabled flag (1), slave mask (2),
		// type id (1), Q*10 (1), frequency (2), boost*10 (2) and gain*10 (2), multi-byte fields
		// low byte first.
		ByteBuffer byteBufferObj = ByteBuffer.allocate(16);
		byteBufferObj.put((byte)(channel >> 0));
		byteBufferObj.put((byte)(channel >> 8));

		byteBufferObj.put((byte)(band >> 0));
		byteBufferObj.put((byte)(band >> 8));

		byteBufferObj.put((byte)(boost * 10));
		// 1 means disabled and 0 enabled, the inverse of is_enabled.
		byteBufferObj.put((byte)(!is_enabled ? 1 : 0));

		// Slave channels to which the eq contour is copied
		byteBufferObj.put((byte)(slave_mask));
		// Low byte first, so a mask of 0x0105 is sent as 0x05 then 0x01.
		byteBufferObj.put((byte)(slave_mask >> 8));
		// EQ Type
		byteBufferObj.put((byte)(filter_type.getIdCode()));
		// Multiplied by 10 to preserve precision (4.31 -> 43)
		byteBufferObj.put((byte)(this.Q * 10));

		// Truncated toward zero and sent as 16 bits, so 1000.7 Hz becomes 1000, sent as 0xE8 then
		// 0x03.
		int frequency = (int)this.F0;
		byteBufferObj.put((byte)(frequency >> 0));
		byteBufferObj.put((byte)(frequency >> 8));

		// Multiplied by 10 to preserve precision (3.5 -> 35)
		int boost_value = (int)(boost * 10);
		// Unlike the single byte above, this copy of boost keeps 16 bits, so -3.5 gives -35, sent
		// as 0xDD then 0xFF.
		byteBufferObj.put((byte)(boost_value >> 0));
		byteBufferObj.put((byte)(boost_value >> 8));

		// Multiplied by 10 to preserve precision (1.5 -> 15)
		int gain_value = (int)(gain * 10);
		// Scaled the same way, so 1.5 dB gives 15, sent as 0x0F then 0x00.
		byteBufferObj.put((byte)(gain_value >> 0));
		byteBufferObj.put((byte)(gain_value >> 8));

		return byteBufferObj.array();
	}

	public String GetFrequencyString()
	{
		String fc_string = "";

		// Locale.US keeps ASCII digits, and the fraction is dropped, so 31.5 Hz reads "31".
		fc_string = String.format(Locale.US, "%d", (int)F0);
		return fc_string;
	}
	//******************************************************
	// GetFilterData() - Get filter data (24 or 32 bit)
	//******************************************************
	public byte [] GetFilterData()
	{
		// Calculate filter coefficients
		ComputeCoefficients();

		// Any filter_bits other than 32 uses the 24-bit packing.
		return (filter_bits == 32) ? Get32BitData() : Get24BitData();
	}

	//******************************************************
	// Get24BitData() - Get 24 bit filter data
	//******************************************************
	private byte [] Get24BitData()
	{
		int i=0;
		// Five coefficients of four bytes each, in the order A1, A2, B0, B1, B2, low byte first.
		byte[] data = new byte[20];

		if (is_enabled)
		{
			Log.i("****& Get24BitData", "A1: " + String.valueOf(A1) + "(" + Integer.toHexString(A1) + ")");
			Log.i("****& Get24BitData", "A2: " + String.valueOf(A2) + "(" + Integer.toHexString(A2) + ")");
			Log.i("****& Get24BitData", "B0: " + String.valueOf(B0) + "(" + Integer.toHexString(B0) + ")");
			Log.i("****& Get24BitData", "B1: " + String.valueOf(B1) + "(" + Integer.toHexString(B1) + ")");
			Log.i("****& Get24BitData", "B2: " + String.valueOf(B2) + "(" + Integer.toHexString(B2) + ")");

			data[i++] = (byte) (A1 >>  0); // byte 0 LSB
			data[i++] = (byte) (A1 >>  8); // byte 1
			data[i++] = (byte) (A1 >> 16); // byte 2
			data[i++] = (byte) (A1 >> 24); // byte 3 MSB

			data[i++] = (byte) (A2 >>  0); // byte 0 LSB
			data[i++] = (byte) (A2 >>  8); // byte 1
			data[i++] = (byte) (A2 >> 16); // byte 2
			data[i++] = (byte) (A2 >> 24); // byte 3 MSB

			data[i++] = (byte) (B0 >>  0); // byte 0 LSB
			data[i++] = (byte) (B0 >>  8); // byte 1
			data[i++] = (byte) (B0 >> 16); // byte 2
			data[i++] = (byte) (B0 >> 24); // byte 3 MSB

			data[i++] = (byte) (B1 >>  0); // byte 0 LSB
			data[i++] = (byte) (B1 >>  8); // byte 1
			data[i++] = (byte) (B1 >> 16); // byte 2
			data[i++] = (byte) (B1 >> 24); // byte 3 MSB

			data[i++] = (byte) (B2 >>  0); // byte 0 LSB
			data[i++] = (byte) (B2 >>  8); // byte 1
			data[i++] = (byte) (B2 >> 16); // byte 2
			data[i++] = (byte) (B2 >> 24); // byte 3 MSB
		}
		else
		{
			// When disabled, a fixed byte table is sent in the same layout instead of the computed
			// coefficients.
			data[i++] = (byte)0xC1 ; // byte 0 LSB
			data[i++] = (byte)0xD7 ; // byte 1
			data[i++] = (byte)0xFF ; // byte 2
			data[i++] = (byte)0x01 ; // byte 3 MSB

			data[i++] = (byte)0xCC ; // byte 0 LSB
			data[i++] = (byte)0x27 ; // byte 1
			data[i++] = (byte)0x00 ; // byte 2
			data[i++] = (byte)0xFF ; // byte 3 MSB

			data[i++] = (byte)0x00 ; // byte 0 LSB
			data[i++] = (byte)0x00 ; // byte 1
			data[i++] = (byte)0x00 ; // byte 2
			data[i++] = (byte)0x01 ; // byte 3 MSB

			data[i++] = (byte)0x3F ; // byte 0 LSB
			data[i++] = (byte)0x28 ; // byte 1
			data[i++] = (byte)0x00 ; // byte 2
			data[i++] = (byte)0xFE ; // byte 3 MSB

			data[i++] = (byte)0x34 ; // byte 0 LSB
			data[i++] = (byte)0xD8 ; // byte 1
			data[i++] = (byte)0xFF ; // byte 2
			data[i++] = (byte)0x00 ; // byte 3 MSB
		}
		return data;
	}

	//******************************************************
	// Get32BitData() - Get 32 bit filter data
	//******************************************************
	private byte [] Get32BitData()
	{
		int i=0;
		// Same 20 bytes as the 24-bit path but ordered B2, B1, A2, A1, B0, each as its lsw word
		// then its msw word.
		byte[] data = new byte[20];

		if (is_enabled)
		{
			// Converts the double coefficients directly rather than the A1 to B2 integers that
			// ComputeCoefficients produced.
			DspMath.fixed32   a1 = new DspMath.fixed32(A1_d);
			DspMath.fixed32   a2 = new DspMath.fixed32(A2_d);
			DspMath.fixed32   b0 = new DspMath.fixed32(B0_d);
			DspMath.fixed32   b1 = new DspMath.fixed32(B1_d);
			DspMath.fixed32   b2 = new DspMath.fixed32(B2_d);

			Log.i("****& Get32BitData", "A1: " + a1);
			Log.i("****& Get32BitData", "A1_d: " + String.valueOf(A1_d) + " (" + Integer.toHexString(a1.msw) + "" + Integer.toHexString(a1.lsw) + ")");
			Log.i("****& Get32BitData", "A2: " + a2);
			Log.i("****& Get32BitData", "A2_d: " + String.valueOf(A2_d) + " (" + Integer.toHexString(a2.msw) + "" + Integer.toHexString(a2.lsw) + ")");
			Log.i("****& Get32BitData", "B0: " + b0);
			Log.i("****& Get32BitData", "B0_d: " + String.valueOf(B0_d) + " (" + Integer.toHexString(b0.msw) + "" + Integer.toHexString(b0.lsw) + ")");
			Log.i("****& Get32BitData", "B1: " + b1);
			Log.i("****& Get32BitData", "B1_d: " + String.valueOf(B1_d) + " (" + Integer.toHexString(b1.msw) + "" + Integer.toHexString(b1.lsw) + ")");
			Log.i("****& Get32BitData", "B2: " + b2);
			Log.i("****& Get32BitData", "B2_d: " + String.valueOf(B2_d) + " (" + Integer.toHexString(b2.msw) + "" + Integer.toHexString(b2.lsw) + ")");

			// Only bits 0 to 15 of each word are taken, low byte first.
			data[i++] = (byte) (b2.lsw >>  0); // 2 bytes LSW
			data[i++] = (byte) (b2.lsw >>  8);

			data[i++] = (byte) (b2.msw >>  0); // 2 bytes MSW
			data[i++] = (byte) (b2.msw >>  8);

			data[i++] = (byte) (b1.lsw >>  0); // 2 bytes LSW
			data[i++] = (byte) (b1.lsw >>  8);

			data[i++] = (byte) (b1.msw >>  0); // 2 bytes MSW
			data[i++] = (byte) (b1.msw >>  8);

			data[i++] = (byte) (a2.lsw >>  0); // 2 bytes LSW
			data[i++] = (byte) (a2.lsw >>  8);

			data[i++] = (byte) (a2.msw >>  0); // 2 bytes MSW
			data[i++] = (byte) (a2.msw >>  8);

			data[i++] = (byte) (a1.lsw >>  0); // 2 bytes LSW
			data[i++] = (byte) (a1.lsw >>  8);

			data[i++] = (byte) (a1.msw >>  0); // 2 bytes MSW
			data[i++] = (byte) (a1.msw >>  8);

			data[i++] = (byte) (b0.lsw >>  0); // 2 bytes LSW
			data[i++] = (byte) (b0.lsw >>  8);

			data[i++] = (byte) (b0.msw >>  0); // 2 bytes MSW
			data[i++] = (byte) (b0.msw >>  8);
		}
		else
		{
			// When disabled, fixed coefficient values are packed in the same order instead of the
			// computed ones.
			DspMath.fixed32   a1 = new DspMath.fixed32(1.9734847458617155);
			DspMath.fixed32   a2 = new DspMath.fixed32(-0.9741612416134392);
			DspMath.fixed32   b0 = new DspMath.fixed32(1.0);
			DspMath.fixed32   b1 = new DspMath.fixed32(-1.9734847458617155);
			DspMath.fixed32   b2 = new DspMath.fixed32(0.9741612416134393);

			data[i++] = (byte) (b2.lsw >>  0); // 2 bytes LSW
			data[i++] = (byte) (b2.lsw >>  8);

			data[i++] = (byte) (b2.msw >>  0); // 2 bytes MSW
			data[i++] = (byte) (b2.msw >>  8);

			data[i++] = (byte) (b1.lsw >>  0); // 2 bytes LSW
			data[i++] = (byte) (b1.lsw >>  8);

			data[i++] = (byte) (b1.msw >>  0); // 2 bytes MSW
			data[i++] = (byte) (b1.msw >>  8);

			data[i++] = (byte) (a2.lsw >>  0); // 2 bytes LSW
			data[i++] = (byte) (a2.lsw >>  8);

			data[i++] = (byte) (a2.msw >>  0); // 2 bytes MSW
			data[i++] = (byte) (a2.msw >>  8);

			data[i++] = (byte) (a1.lsw >>  0); // 2 bytes LSW
			data[i++] = (byte) (a1.lsw >>  8);

			data[i++] = (byte) (a1.msw >>  0); // 2 bytes MSW
			data[i++] = (byte) (a1.msw >>  8);

			data[i++] = (byte) (b0.lsw >>  0); // 2 bytes LSW
			data[i++] = (byte) (b0.lsw >>  8);

			data[i++] = (byte) (b0.msw >>  0); // 2 bytes MSW
			data[i++] = (byte) (b0.msw >>  8);
		}
		return data;
	}

	//******************************************************
	// ComputeCoefficients() - Biquad filter coefficients
	//******************************************************
	private void ComputeCoefficients() {
		ComputeCoefficients(true);
	}

	/**
	 * Computes a peaking biquad: Ax sets the boost, alpha sets the bandwidth from Q, and every
	 * coefficient is divided by a0 so the DSP works with a normalised denominator.
	 */
	private void ComputeCoefficients(boolean is_recompute) {
		double gain_div_a0;

		// Ax is 10^(boost/40), so a boost of 6 dB gives about 1.413.
		Ax = Math.pow(10, boost /40);
		omega = 2 * Math.PI * F0 / Fs;
		sn = Math.sin(omega);
		cs = Math.cos(omega);
		// A larger Q gives a smaller alpha and a narrower band; a Q of zero makes alpha infinite
		// or NaN.
		alpha = sn / (2 * Q);
		a0 = 1 + alpha/Ax;
		// With boost 0, Ax is 1, so B0, B1 and B2 equal 1, -A1 and -A2 times this factor, and the
		// band is flat apart from the gain.
		gain_div_a0 = Math.pow(10,(gain / 20)) / a0;
		gainlinear = gain_div_a0;
		// Pre-multiply gain by inverse of a0
		B0_d = (1 + alpha * Ax) * gain_div_a0;
		B1_d = -2 * cs * gain_div_a0;
		B2_d = (1 - alpha * Ax) * gain_div_a0;
		// A1 and A2 are stored with the opposite sign to the denominator terms -2cs/a0 and (1 -
		// alpha/Ax)/a0.
		A1_d = (2 * cs) / a0;
		A2_d = -(1 - alpha / Ax) / a0;

		// Set before the toFix conversions so that they run with the current filter_bits.
		DspMath.SetDataFormat(filter_bits);

		B0 = DspMath.toFix(B0_d);
		B1 = DspMath.toFix(B1_d);
		B2 = DspMath.toFix(B2_d);
		A1 = DspMath.toFix(A1_d);
		A2 = DspMath.toFix(A2_d);
	}

	public String byteToHexString(byte b) {
		// Masking with 0xFF maps negative bytes to 0 to 255, and a single hex digit is padded, so
		// 5 gives "0x05" and -1 gives "0xff".
		String s = "0x" + Long.toHexString(b & 0xFF);
		return s.length() < 4 ? s.substring(0, 2) + '0' + s.substring(2, s.length()) : s;
	}
}
