/*
 * Holds four one-byte DSP settings, filled from DSP answers by SetData and from saved XML by
 * ParseXmlData, and sends them back one command at a time. SendData sends chime, then turn-tick,
 * then clipping, each waiting for its acknowledge before the next; SendAmpData sends the amp
 * turn-on value on its own.
 */
package com.rentavia.AX_DSP;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

/**
 * The levels of the DSP: chime and turn-tick volume, clipping sensitivity and amp turn-on. It
 * holds data only and has no view.
 */
public class FragmentLevels extends CScreenNavigation {

    /**
     * Defaults until a DSP answer or saved file sets them.
     */
    private int chimeVolume = 5;
    private int tickVolume = 5;
    private int clippingLevel = 0;
    private int ampTurnOn = 0;

    /**
     * Any other data type leaves all four values unchanged.
     */
    public void SetData(DSP_DATA data_type, int value) {
        switch (data_type) {
            case DATA_CHIME_VOLUME: chimeVolume = value; break;
            case DATA_TURN_TICK_VOLUME: tickVolume = value; break;
            case DATA_CLIPPING_LEVEL: clippingLevel = value; break;
            case DATA_AMP_TURN_ON: ampTurnOn = value; break;
        }
    }

    /**
     * Sends the value as one data byte and returns the acknowledge time, or -1 on a timeout.
     */
    private int Send(DSP_COMMANDS command_code, int value) {
        DspService dspService = ((MainActivity) getActivity()).GetDspService();
        DspCommand command = new DspCommand(command_code);
        command.SetData(value);
        dspService.SendDspCommand(command);
        return dspService.WaitForAck();
    }

    // Chime, turn-tick (when the DSP and vehicle support it) and clipping; a timeout is negative
    public int SendData() {
        int send_time = Send(DSP_COMMANDS.DSP_COMMAND_SET_CHIME_VOLUME, chimeVolume);
        // The turn-tick command is skipped when not supported, and the clipping command then
        // depends on the chime result alone.
        if (send_time >= 0 && ((MainActivity) getActivity()).GetTurnTickVolumeSupported()) {
            send_time = Send(DSP_COMMANDS.DSP_COMMAND_SET_TURN_TICK_VOLUME, tickVolume);
        }
        if (send_time >= 0) {
            send_time = Send(DSP_COMMANDS.DSP_COMMAND_SET_CLIPPING_LEVEL, clippingLevel);
        }
        return send_time;
    }

    public int SendAmpData() {
        return Send(DSP_COMMANDS.DSP_COMMAND_SET_AMP_TURN_ON, ampTurnOn);
    }

    // Called on the start tag of amp_turn_on, clipping_sensitivity or chime_volume
    public void ParseXmlData(XmlPullParser parser) {
        // Every one of these elements needs a value attribute, and chime_volume also needs
        // tick_volume, or parsing throws.
        int value = Integer.parseInt(parser.getAttributeValue(null, "value"));
        switch (parser.getName()) {
            case "amp_turn_on": ampTurnOn = value; break;
            case "clipping_sensitivity": clippingLevel = value; break;
            case "chime_volume":
                chimeVolume = value;
                tickVolume = Integer.parseInt(parser.getAttributeValue(null, "tick_volume"));
                break;
        }
    }

    public void WriteXml(XmlSerializer serializer) throws IOException {
        serializer.startTag(null, "amp_turn_on");
        serializer.attribute(null, "value", Integer.toString(ampTurnOn));
        serializer.endTag(null, "amp_turn_on");
        serializer.startTag(null, "clipping_sensitivity");
        serializer.attribute(null, "value", Integer.toString(clippingLevel));
        serializer.endTag(null, "clipping_sensitivity");
        serializer.startTag(null, "chime_volume");
        serializer.attribute(null, "value", Integer.toString(chimeVolume));
        serializer.attribute(null, "tick_volume", Integer.toString(tickVolume));
        serializer.endTag(null, "chime_volume");
    }
}
