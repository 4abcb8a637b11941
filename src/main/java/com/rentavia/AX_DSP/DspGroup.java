/*
 * Tracks a channel group as one master channel plus a bitmask of slave channels, where bit n marks
 * channel n. In a group with a positive ID, the first channel added becomes master and later
 * channels become slaves. Group 0 accepts nothing through AddChannel. Removing the master clears
 * the whole group and, through IGroupInterface, moves each former slave to group 0.
 */
package com.rentavia.AX_DSP;

public class DspGroup {

    static final int maxNumberGroups = 8;
    /**
     * Display names indexed by group ID; there are eight entries, matching maxNumberGroups.
     */
    static String[] strGroups;
    int groupID;
    private int master_channel;
    private int slaveMask;

    static {
        strGroups = new String[]{"None", "Front", "Left Front", "Right Front",
                "Rear", "Left Rear", "Right Rear", "All"};
    }

    DspGroup(int groupID) {
        this.groupID = groupID;
        // -1 marks a group that has no master yet.
        this.master_channel = -1;
        this.slaveMask = 0x00;
    }

    DspGroup(int groupID, int master_channel) {
        this.groupID = groupID;
        this.master_channel = master_channel;
        this.slaveMask = 0x00;
    }

    /**
     * Returns true only when the channel ends up as master. A channel added as a slave gives
     * false, and so does any channel rejected by the group-ID check or the 0 to 9 range check.
     */
    public boolean AddChannel(int channel) {
        boolean retVal = true;

        if (groupID > 0 && channel >= 0 && channel < 10) {
            if (this.master_channel == -1) {
                this.master_channel = channel;
            } else if (channel != this.master_channel) {
                this.slaveMask |= 1 << channel;
            }
        }
        if (channel != this.master_channel) {
            retVal = false;
        }

        return retVal;
    }

    /**
     * ForceMaster and ForceSlave skip the group-ID and range checks that AddChannel applies.
     */
    public boolean ForceMaster(int channel) {
        this.master_channel = channel;

        return true;
    }

    public void ForceSlave(int channel) {
        this.slaveMask |= 1 << channel;
    }

    public boolean Reset(IGroupInterface igi) {
        int channel = 0;
        master_channel = -1;

        // only the ten channel bits are valid
        slaveMask &= 0x3FF;
        // The mask shifts right one bit per step, so channel counts the bit position. For a mask
        // of 0b101 this calls SetGroup(0, 0) and SetGroup(0, 2) and leaves the mask at 0.
        while (slaveMask != 0) {
            if ((slaveMask & 0x01) != 0) {
                igi.SetGroup(0, channel);
            }
            slaveMask >>= 1;
            channel++;
        }
        return true;
    }

    /**
     * Clears the master and the slaves without telling any channel, unlike Reset(IGroupInterface).
     */
    public boolean Reset() {
        master_channel = -1;
        slaveMask = 0x00;

        return true;
    }

    public boolean ChannelIsMaster(int channel) {
        boolean retVal = false;

        if (groupID > 0 && master_channel == channel) {
            retVal = true;
        }
        return retVal;
    }

    public boolean RemoveChannel(int channel, IGroupInterface igi) {
        boolean retVal = false;

        if (groupID > 0) {
            retVal = true;
            // Removing the master dissolves the group; removing any other channel only clears its
            // slave bit.
            if (master_channel >= 0 && channel == master_channel) {
                Reset(igi);
            } else {
                slaveMask &= (~(1 << channel));
            }
        }
        return retVal;
    }

    public boolean RemoveSlave(int channel) {
        boolean retVal = false;

        // Unlike RemoveChannel, this ignores the group ID. It requires a master to exist and will
        // not clear the master's own bit.
        if (master_channel >= 0 && channel != master_channel) {
            retVal = true;
            slaveMask &= (~(1 << channel));
        }
        return retVal;
    }

    public boolean ChannelIsSlave(int channel) {
        boolean retVal = false;

        if (groupID > 0 && (slaveMask & (1 << channel)) > 0) {
            retVal = true;
        }
        return retVal;
    }

    /**
     * Stricter than ChannelIsSlave: it also needs a master and refuses the master channel itself.
     */
    public boolean SlaveIsInGroup(int channel) {
        boolean retVal = false;

        if (groupID > 0 && master_channel >= 0) {
            if (channel != master_channel && (slaveMask & (1 << channel)) > 0) {
                retVal = true;
            }
        }
        return retVal;
    }

    int GetMasterChannel() {
        return master_channel;
    }

    public int GetSlaveMask() {
        return slaveMask;
    }
}
