package com.rentavia.AX_DSP;

// Lets a DspGroup move a channel into another group (0 = no group)
interface IGroupInterface {
    void SetGroup(int group_id, int channel);
}
