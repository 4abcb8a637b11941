/*
 * Holds ten per-channel distance values and returns them as one byte each, in channel order.
 * SetDistance turns negative values into zero, while the array constructor copies its input as it
 * is.
 */
package com.rentavia.AX_DSP;

public class DspDelay_X {
	private int delayDistance[] = new int [10];

	public DspDelay_X()
	{
	}

	/**
	 * distance must have at least ten entries or the copy throws ArrayIndexOutOfBoundsException;
	 * any entries past the tenth are ignored.
	 */
	public DspDelay_X(int [] distance)
	{
		for (int i=0; i < delayDistance.length; i++) {
			delayDistance[i] = distance[i];
		}
	}

	public void SetDistance(int channel, int distance)
	{
		// channel must be 0 to 9, and a negative distance is stored as 0.
		delayDistance[channel] = Math.max(0, distance);
	}

	public byte [] GetDelayData()
	{
		byte [] data = new byte [delayDistance.length];

		for (int i=0; i < delayDistance.length; i++) {
			// Only the low 8 bits survive the cast, so a distance of 300 is sent as 44.
			data[i] = (byte)delayDistance[i];
		}
		return data;
	}

	//*********************************************************************
	// SortDelays() - Bubble sort, lowest first, on the given column
	//                column = 0 -> (original) channel number
	//                1 -> delay counts
	//*********************************************************************
	private void SortDelays(int [][] delay_distance, int column)
	{
		int tmp[];
		for (int i = 0; i < delay_distance.length; i++) {
			for (int j = 1; j < (delay_distance.length - i); j++) {
				if (delay_distance[j - 1][column] > delay_distance[j][column]) {
					//swap elements
					tmp = delay_distance[j - 1];
					delay_distance[j - 1] = delay_distance[j];
					delay_distance[j] = tmp;
				}
			}
		}
	}
}
