package com.rentavia.AX_DSP;

/**
 * Turns entered speaker distances (inches) into per-channel delays that line every speaker up with
 * the farthest one. Distances are clamped to zero or more.
 */
public class DspDelay {
	private final static int DELAY_COUNTS_PER_FOOT = 43;
	private final static int MAX_DELAY_COUNTS = 384;
	/**
	 * 384 * 12 / 43 = 107 inches, truncated by integer division.
	 */
	final static int MAX_DELAY_INCHES = ((MAX_DELAY_COUNTS * 12) / DELAY_COUNTS_PER_FOOT);

	private int left_front_distance;
	private int right_front_distance;
	private int left_rear_distance;
	private int right_rear_distance;
	private int sub_woofer_distance;

	public DspDelay() {
	}

	public DspDelay(int left, int right, int left_rear, int right_rear, int sub) {
		// Left, Right, Left Rear, Right Rear, Sub
		left_front_distance = Math.max(0, left);
		right_front_distance = Math.max(0, right);
		left_rear_distance = Math.max(0, left_rear);
		right_rear_distance = Math.max(0, right_rear);
		sub_woofer_distance = Math.max(0, sub);
	}

	public void SetLeftFrontDistance(int distance)
	{
		left_front_distance = Math.max(0, distance);
	}

	public void SetRightFrontDistance(int distance)
	{
		right_front_distance = Math.max(0, distance);
	}

	public void SetLeftRearDistance(int distance)
	{
		left_rear_distance = Math.max(0, distance);
	}

	public void SetRightRearDistance(int distance)
	{
		right_rear_distance = Math.max(0, distance);
	}

	/**
	 * Returns 20 bytes, each value low byte first: 0-9 the delays and 10-19 the entered distances,
	 * both in Left, Right, Left Rear, Right Rear, Sub order.
	 */
	public byte [] GetDelayData()
	{
		byte [] data = new byte [20];
		int delay_distance [][] = new int [5][2];
		int max_delay;
		// Truncates: 60 inches gives 60 * 43 / 12 = 215 counts.
		int left_front_counts = (left_front_distance * DELAY_COUNTS_PER_FOOT) / 12;
		int right_front_counts = (right_front_distance * DELAY_COUNTS_PER_FOOT) / 12;
		int left_rear_counts = (left_rear_distance * DELAY_COUNTS_PER_FOOT) / 12;
		int right_rear_counts = (right_rear_distance * DELAY_COUNTS_PER_FOOT) / 12;
		int sub_woofer_counts = (sub_woofer_distance * DELAY_COUNTS_PER_FOOT) / 12;

		// Column 0 holds the channel number, column 1 the delay counts
		delay_distance[0][0] = 0;  // Left
		delay_distance[0][1] = left_front_counts;

		delay_distance[1][0] = 1;  // Right
		delay_distance[1][1] = right_front_counts;

		delay_distance[2][0] = 2;  // Left Rear
		delay_distance[2][1] = left_rear_counts;

		delay_distance[3][0] = 3;  // Right Rear
		delay_distance[3][1] = right_rear_counts;

		delay_distance[4][0] = 4;  // Sub
		delay_distance[4][1] = sub_woofer_counts;

		// Sort ascending by distance
		SortDelays(delay_distance, 1);

		// Find delay for farthest speaker
		max_delay = delay_distance[4][1];

		// Delay each speaker by its difference to the farthest speaker
		delay_distance[4][1] = 0;
		// With Left at 215 counts and Right at 172, Right gets 43 and Left 0; no result is
		// negative.
		delay_distance[3][1] = max_delay - delay_distance[3][1];
		delay_distance[2][1] = max_delay - delay_distance[2][1];
		delay_distance[1][1] = max_delay - delay_distance[1][1];
		delay_distance[0][1] = max_delay - delay_distance[0][1];

		// Re-sort ascending by original channel number
		SortDelays(delay_distance, 0);

		// Load output data
		delay_distance [0][1] = Math.min(delay_distance[0][1], MAX_DELAY_COUNTS);  // Left
		// Already capped at 384, so two bytes always hold it.
		data[0] = (byte)delay_distance[0][1];
		data[1] = (byte)(delay_distance[0][1] >>  8);  // Left LSB, MSB

		delay_distance [1][1] = Math.min(delay_distance[1][1], MAX_DELAY_COUNTS);  // Right
		data[2] = (byte)delay_distance[1][1];
		data[3] = (byte)(delay_distance[1][1] >>  8);  // Right LSB, MSB

		delay_distance [2][1] = Math.min(delay_distance[2][1], MAX_DELAY_COUNTS);  // Left Rear
		data[4] = (byte)delay_distance[2][1];
		data[5] = (byte)(delay_distance[2][1] >>  8);  // Left Rear LSB, MSB

		delay_distance [3][1] = Math.min(delay_distance[3][1], MAX_DELAY_COUNTS);  // Right Rear
		data[6] = (byte)delay_distance[3][1];
		data[7] = (byte)(delay_distance[3][1] >>  8);  // Right Rear LSB, MSB

		delay_distance [4][1] = Math.min(delay_distance[4][1], MAX_DELAY_COUNTS);  // Sub
		data[8] = (byte)delay_distance[4][1];
		data[9] = (byte)(delay_distance[4][1] >>  8);  // Sub LSB, MSB

		// Save originally entered values
		data[10] = (byte)left_front_distance;
		// Only the low 16 bits of each entered distance are kept.
		data[11] = (byte)(left_front_distance >> 8);  // LSB, MSB

		data[12] = (byte)right_front_distance;
		data[13] = (byte)(right_front_distance >> 8);  // LSB, MSB

		data[14] = (byte)left_rear_distance;
		data[15] = (byte)(left_rear_distance >> 8);  // LSB, MSB

		data[16] = (byte)right_rear_distance;
		data[17] = (byte)(right_rear_distance >> 8);  // LSB, MSB

		data[18] = (byte)sub_woofer_distance;
		data[19] = (byte)(sub_woofer_distance >> 8);  // LSB, MSB

		return data;
	}

	//*********************************************************************
	// SortDelays() - Bubble sort, lowest first, on the given column
	//                column = 0 -> (original) channel number
	//                1 -> delay counts
	//*********************************************************************
	private void SortDelays(int [][] delay_distance, int column)
	{
		// Moves whole rows so a channel stays with its count. Channel numbers are distinct, so
		// sorting on column 0 restores the original order.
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
