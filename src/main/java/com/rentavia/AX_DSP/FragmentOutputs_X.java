package com.rentavia.AX_DSP;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

/**
 * Where each output channel is used (its speaker location, 0 = not used) and the channel group it
 * belongs to. The first channel of a group is its master; the EQ of the master is copied to the
 * others. It holds data only and has no view.
 */
public class FragmentOutputs_X extends CScreenNavigation implements IGroupInterface {

    private static final String[] LOCATIONS = {"Not Used", "Left Front", "Right Front", "Left Rear",
            "Right Rear", "Center", "Subwoofer", "Left Tweeter", "Right Tweeter", "Left Mid", "Right Mid"};

    private final int[] location = new int[10];
    private final int[] group = new int[10];
    private final DspGroup[] groups = new DspGroup[DspGroup.maxNumberGroups];

    public FragmentOutputs_X() {
        for (int group_id = 0; group_id < groups.length; group_id++) groups[group_id] = new DspGroup(group_id);
    }

    public String GetLocationName(int channel) {
        return (location[channel] < LOCATIONS.length) ? LOCATIONS[location[channel]] : "?";
    }

    public boolean IsUsed(int channel) {
        return location[channel] != 0;
    }

    // The channels that copy this channel's EQ, when it is the master of its group
    public int GetSlaveMask(int channel) {
        DspGroup channel_group = groups[group[channel]];
        return channel_group.ChannelIsMaster(channel) ? channel_group.GetSlaveMask() : 0;
    }

    @Override
    public void SetGroup(int group_id, int channel) {
        group[channel] = group_id;
        groups[group_id].AddChannel(channel);
    }

    public void SetInputData(int channel, int channel_location, int group_id) {
        location[channel] = channel_location;
        groups[group[channel]].RemoveChannel(channel, this);
        SetGroup((group_id >= 0 && group_id < groups.length) ? group_id : 0, channel);
    }

    public int SendInputData(int channel) {
        DspService dspService = ((MainActivity) getActivity()).GetDspService();
        DspCommand command = new DspCommand(DSP_COMMANDS.DSP_COMMAND_SET_INPUT_CONFIG);
        command.SetData(new byte[]{(byte) channel, (byte) location[channel], (byte) group[channel]}, 3);
        dspService.SendDspCommand(command);
        return dspService.WaitForAck();
    }

    // Called on the start tags of input_levels, input_sources and input_channel
    public void ParseXmlData(XmlPullParser parser) {
        if (parser.getName().equals("input_channel")) {
            SetInputData(Integer.parseInt(parser.getAttributeValue(null, "channel")),
                    Integer.parseInt(parser.getAttributeValue(null, "location")),
                    Integer.parseInt(parser.getAttributeValue(null, "group")));
        }
    }

    public void WriteXml(XmlSerializer serializer) throws IOException {
        for (int channel = 0; channel < location.length; channel++) {
            serializer.startTag(null, "input_channel");
            serializer.attribute(null, "channel", Integer.toString(channel));
            serializer.attribute(null, "location", Integer.toString(location[channel]));
            serializer.attribute(null, "group", Integer.toString(group[channel]));
            serializer.endTag(null, "input_channel");
        }
    }
}
