package com.rentavia.AX_DSP;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

/**
 * The speaker delay of each output channel, kept in a DspDelay_X. It holds data only and has no
 * view.
 */
public class FragmentDelay_X extends CScreenNavigation {

    private final DspDelay_X delay = new DspDelay_X();

    // bytes 1 to 10 of the DSP's speaker delay answer
    public void SetDelayData(byte[] bytes) {
        for (int channel = 0; channel < 10; channel++) delay.SetDistance(channel, bytes[1 + channel] & 0xFF);
    }

    public int SendData() {
        DspService dspService = ((MainActivity) getActivity()).GetDspService();
        DspCommand command = new DspCommand(DSP_COMMANDS.DSP_COMMAND_SET_SPEAKER_DELAY);
        byte[] data = delay.GetDelayData();
        command.SetData(data, data.length);
        dspService.SendDspCommand(command);
        return dspService.WaitForAck();
    }

    // Called on the start tag of each speaker_delay element
    public void ParseXmlData(XmlPullParser parser) {
        delay.SetDistance(Integer.parseInt(parser.getAttributeValue(null, "channel")),
                Integer.parseInt(parser.getAttributeValue(null, "distance")));
    }

    public void WriteXml(XmlSerializer serializer) throws IOException {
        byte[] data = delay.GetDelayData();
        for (int channel = 0; channel < data.length; channel++) {
            serializer.startTag(null, "speaker_delay");
            serializer.attribute(null, "channel", Integer.toString(channel));
            serializer.attribute(null, "distance", Integer.toString(data[channel] & 0xFF));
            serializer.endTag(null, "speaker_delay");
        }
    }
}
