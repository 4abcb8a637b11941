/*
 * Keeps 5 parametric filters for each of 10 output channels and shows one channel's filters as a
 * graph and as rows of frequency, Q and boost texts. Tapping a text opens a numeric keypad whose
 * result comes back through onDialogNumericKeypadClick, which updates the filter, redraws and
 * starts a TaskSendData for that channel's EQ only. Filters are also set from DSP answers by
 * SetFilterData and from saved XML by ParseXmlData, saved by WriteXml and restored to defaults by
 * ResetAllEqFilters. ShowChannel is the one path that copies the current channel into the graph
 * and texts.
 */
package com.rentavia.AX_DSP;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

/**
 * Parametric EQ screen: the 5 filters of one channel drawn on the graph, with their frequency, Q
 * and boost entered on the numeric keypad and sent for that channel.
 */
public class FragmentParametric_EQ extends CScreenNavigation implements View.OnClickListener,
        IDialogNumericKeypadListener {

    private static final int[] DEFAULT_FREQUENCIES = {100, 200, 1000, 2000, 6000};
    private static final float DEFAULT_Q = 2.14f;
    /**
     * Column indexes of the three value texts in a row.
     */
    private static final int FREQUENCY = 0, Q = 1, BOOST = 2;

    /**
     * Indexed [channel][filter] and filled by the constructor through ResetAllEqFilters.
     */
    private final DspEqFilter[][] filters = new DspEqFilter[10][DEFAULT_FREQUENCIES.length];
    private ViewParametricGraph_small_graph graph;
    private final TextView[][] textValues = new TextView[DEFAULT_FREQUENCIES.length][3];
    private Button buttonChannel;
    private int channel = 0;
    private int editingFilter;
    private int editingValue;
    private MainActivity mainActivity;

    /**
     * Runs before any view exists, so ShowChannel returns early with graph still null.
     */
    public FragmentParametric_EQ() {
        ResetAllEqFilters();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mainActivity = (MainActivity) getActivity();
        View view = inflater.inflate(R.layout.layout_parametric_eq, container, false);
        buttonChannel = view.findViewById(R.id.buttonParaChannel);
        buttonChannel.setOnClickListener(this);
        graph = view.findViewById(R.id.graphParametric);
        LinearLayout layout_filters = view.findViewById(R.id.layoutParaFilters);
        int[] value_ids = {R.id.textParaFrequency, R.id.textParaQ, R.id.textParaBoost};
        for (int filter = 0; filter < textValues.length; filter++) {
            View row = inflater.inflate(R.layout.layout_para_filter, layout_filters, false);
            for (int value = FREQUENCY; value <= BOOST; value++) {
                textValues[filter][value] = row.findViewById(value_ids[value]);
                // The tag packs filter and column as filter * 3 + value, e.g. Q of filter 2 is 7,
                // which onClick splits with / 3 and % 3.
                textValues[filter][value].setTag(filter * 3 + value);
                textValues[filter][value].setOnClickListener(this);
            }
            layout_filters.addView(row);
        }
        ShowChannel();
        EnableControls(false);
        return view;
    }

    private void ShowChannel() {
        if (graph == null) return;
        buttonChannel.setText("Channel " + (channel + 1) + ": " + mainActivity.mOutputs_X_Fragment.GetLocationName(channel));
        for (int index = 0; index < textValues.length; index++) {
            DspEqFilter filter = filters[channel][index];
            // Each graph slot is given the shown channel's filter along with its frequency and
            // boost.
            graph.filter_data[index].SetEqFilter(filter);
            graph.FilterSetFrequency(index, (int) filter.GetFrequency());
            graph.FilterSetBoost(index, filter.GetBoost());
            textValues[index][FREQUENCY].setText(filter.GetFrequencyString());
            textValues[index][Q].setText(String.format(Locale.US, "%.1f", filter.GetQ()));
            textValues[index][BOOST].setText(String.format(Locale.US, "%.1f", filter.GetBoost()));
        }
        // Redraws once after all 5 filters are set.
        graph.invalidate();
    }

    @Override
    public void onClick(View view) {
        // The channel button steps through the channels and wraps; every other click comes from a
        // value text.
        if (view == buttonChannel) {
            channel = (channel + 1) % filters.length;
            ShowChannel();
            return;
        }
        editingFilter = (int) view.getTag() / 3;
        editingValue = (int) view.getTag() % 3;
        DspEqFilter filter = filters[channel][editingFilter];
        DialogNumericKeypad keypad;
        // Each column opens the keypad with its current text and its own limits: 20 and 20000 for
        // frequency, 0.5 and 10 for Q, -12 and 12 for boost.
        if (editingValue == FREQUENCY)
            keypad = DialogNumericKeypad.newInstance(filter.GetFrequencyString(), 20000, 20, 0);
        else if (editingValue == Q)
            keypad = DialogNumericKeypad.newInstance(String.format(Locale.US, "%.1f", filter.GetQ()), 10.0f, 0.5f, 1);
        else
            keypad = DialogNumericKeypad.newInstance(String.format(Locale.US, "%.1f", filter.GetBoost()), 12.0f, -12.0f, 1);
        // The target fragment routes the keypad's result back to onDialogNumericKeypadClick here.
        keypad.setTargetFragment(this, 0);
        keypad.show(getFragmentManager(), "Enter Data");
    }

    @Override
    public void onDialogNumericKeypadClick(String number_string) {
        // editingFilter and editingValue from onClick pick the filter and column that opened the
        // keypad.
        DspEqFilter filter = filters[channel][editingFilter];
        float value = Float.parseFloat(number_string);
        // Frequency is cut to whole hertz.
        if (editingValue == FREQUENCY) filter.SetFrequency((int) value);
        else if (editingValue == Q) filter.SetQ(value);
        else filter.SetBoost(value);
        ShowChannel();
        TaskSendData task = new TaskSendData(mainActivity);
        task.SendEqOnly(true);
        task.SendEqChannel(channel);
        task.execute();
    }

    public void EnableControls(Boolean enable) {
        for (TextView[] row : textValues)
            for (TextView text : row) if (text != null) text.setEnabled(enable);
    }

    // A DSP answer: channel, filter, frequency, Q * 100, boost * 10, enabled
    public void SetFilterData(byte[] bytes) {
        // Frequency and Q are two bytes, low first: 0xE8 0x03 is 1000 Hz and 0xD6 0x00 is Q 2.14;
        // boost is a signed byte in tenths, so -35 is -3.5 dB.
        DspEqFilter filter = filters[bytes[1]][bytes[2]];
        filter.SetFrequency((bytes[3] & 0xFF) | ((bytes[4] & 0xFF) << 8));
        filter.SetBoost(bytes[7] / 10.0);
        filter.SetQ(((bytes[5] & 0xFF) | ((bytes[6] & 0xFF) << 8)) / 100f);
        filter.SetEnabled(bytes[8] != 0);
        // Refreshes the screen only for the channel on show.
        if (bytes[1] == channel) ShowChannel();
    }

    public int SendData(int eq_channel) {
        return mainActivity.GetDspService().SendDspEqFilters(filters[eq_channel],
                mainActivity.mOutputs_X_Fragment.GetSlaveMask(eq_channel));
    }

    public void ResetAllEqFilters() {
        for (int eq_channel = 0; eq_channel < filters.length; eq_channel++) {
            for (int filter = 0; filter < DEFAULT_FREQUENCIES.length; filter++) {
                // Every filter is replaced by a new object at its default frequency, Q 2.14 and no
                // boost.
                filters[eq_channel][filter] = new DspEqFilter(eq_channel, filter, DEFAULT_FREQUENCIES[filter], DEFAULT_Q, 0f);
                filters[eq_channel][filter].SetQ(DEFAULT_Q);
            }
        }
        // Refreshes the screen when a view exists; from the constructor it returns early.
        ShowChannel();
    }

    // One equalizer element a filter
    public void ParseXmlData(XmlPullParser parser) {
        // Elements with no filter attribute, such as the per-channel ones of the graphic EQ, are
        // ignored.
        if (parser.getAttributeValue(null, "filter") == null) return;
        DspEqFilter filter = filters[Integer.parseInt(parser.getAttributeValue(null, "channel"))]
                [Integer.parseInt(parser.getAttributeValue(null, "filter"))];
        filter.SetFrequency(Double.parseDouble(parser.getAttributeValue(null, "frequency")));
        filter.SetBoost(Double.parseDouble(parser.getAttributeValue(null, "boost")));
        filter.SetQ(Float.parseFloat(parser.getAttributeValue(null, "q")));
        filter.SetEnabled(Boolean.parseBoolean(parser.getAttributeValue(null, "enabled")));
        // Redraws even when the element is for another channel.
        ShowChannel();
    }

    public void WriteXml(XmlSerializer serializer) throws IOException {
        for (int eq_channel = 0; eq_channel < filters.length; eq_channel++) {
            for (int index = 0; index < DEFAULT_FREQUENCIES.length; index++) {
                DspEqFilter filter = filters[eq_channel][index];
                serializer.startTag(null, "equalizer");
                serializer.attribute(null, "channel", Integer.toString(eq_channel));
                serializer.attribute(null, "filter", Integer.toString(index));
                serializer.attribute(null, "frequency", filter.GetFrequencyString());
                // Float.toString does not depend on locale, so Q and boost always keep a decimal
                // point that parseFloat and parseDouble read back.
                serializer.attribute(null, "q", Float.toString(filter.GetQ()));
                serializer.attribute(null, "boost", Float.toString(filter.GetBoost()));
                serializer.attribute(null, "enabled", Boolean.toString(filter.GetEnabled()));
                serializer.endTag(null, "equalizer");
            }
        }
    }
}
