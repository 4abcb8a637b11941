/*
 * Keeps a boost for every band of each of 10 output channels and shows one channel at a time as
 * vertical sliders. onCreate builds the filter table from the band count in the arguments,
 * onCreateView adds one slider per band, and ShowChannel copies the current channel's boosts into
 * them. Releasing a slider stores its value and starts a TaskSendData limited to that channel's
 * EQ, which ends in SendData and the service. Boosts also arrive from DSP answers through
 * SetBoostData and from saved XML through ParseXmlData, and WriteXml saves them.
 */
package com.rentavia.AX_DSP;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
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
 * Graphic EQ screen: the bands of one channel as vertical sliders. A released slider sets its
 * band's boost and sends that channel's EQ alone. 31 bands for the X, 10 for the LC.
 */
public class FragmentEqualizer_X extends CScreenNavigation implements View.OnTouchListener, View.OnClickListener {

    /**
     * Band centres in Hz, one third of an octave apart.
     */
    private static final float[] FREQUENCIES_31 = {20, 25, 31.5f, 40, 50, 63, 80, 100, 125, 160, 200, 250,
            315, 400, 500, 630, 800, 1000, 1250, 1600, 2000, 2500, 3150, 4000, 5000, 6300, 8000, 10000,
            12500, 16000, 20000};
    /**
     * The octave bands used when the arguments ask for 10.
     */
    private static final float[] FREQUENCIES_10 = {31.5f, 63, 125, 250, 500, 1000, 2000, 4000, 8000, 16000};
    /**
     * Sliders run from -12 to +12 dB.
     */
    private static final int MAX_BOOST = 12;   // dB

    /**
     * Indexed [channel][band]: 10 channels of the band count picked in onCreate.
     */
    private DspEqFilter[][] filters;
    private VerticalSlider[] sliders;
    private Button buttonChannel;
    private int channel = 0;
    private MainActivity mainActivity;

    static FragmentEqualizer_X newInstance(int number_bands) {
        FragmentEqualizer_X fragment = new FragmentEqualizer_X();
        Bundle args = new Bundle();
        args.putInt("bands", number_bands);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Any band count other than 10 gives the 31-band table.
        float[] frequencies = (getArguments().getInt("bands") == 10) ? FREQUENCIES_10 : FREQUENCIES_31;
        filters = new DspEqFilter[10][frequencies.length];
        // Every band starts with no boost at a Q of 4.31.
        for (int eq_channel = 0; eq_channel < filters.length; eq_channel++)
            for (int band = 0; band < frequencies.length; band++)
                filters[eq_channel][band] = new DspEqFilter(eq_channel, band, frequencies[band], 4.31f, 0f);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mainActivity = (MainActivity) getActivity();
        View view = inflater.inflate(R.layout.layout_equalizer, container, false);
        buttonChannel = view.findViewById(R.id.buttonEqChannel);
        buttonChannel.setOnClickListener(this);
        LinearLayout layout_bands = view.findViewById(R.id.layoutEqBands);
        // One slider per band, sized from the filter table, so onCreate must have run first.
        sliders = new VerticalSlider[filters[0].length];
        for (int band = 0; band < sliders.length; band++) {
            View band_view = inflater.inflate(R.layout.layout_eq_band, layout_bands, false);
            ((TextView) band_view.findViewById(R.id.textBandFrequency)).setText(filters[0][band].GetFrequencyString());
            sliders[band] = band_view.findViewById(R.id.sliderBand);
            sliders[band].setRange(-MAX_BOOST, MAX_BOOST);
            // The tag carries the band index that onTouch reads back.
            sliders[band].setTag(band);
            sliders[band].setDelegateOnTouchListener(this);
            layout_bands.addView(band_view);
        }
        ShowChannel();
        // Sliders start disabled until EnableControls is called with true.
        EnableControls(false);
        return view;
    }

    private void ShowChannel() {
        // Filters can change before the view exists; with no sliders there is nothing to show.
        if (sliders == null) return;
        buttonChannel.setText("Channel " + (channel + 1) + ": " + mainActivity.mOutputs_X_Fragment.GetLocationName(channel));
        for (int band = 0; band < sliders.length; band++) sliders[band].setValue(filters[channel][band].GetBoost());
    }

    // The channel button steps through the channels
    @Override
    public void onClick(View view) {
        // Wraps from the 10th channel back to the first.
        channel = (channel + 1) % filters.length;
        ShowChannel();
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Only the release sends, so dragging does not send a command on every move.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            int band = (int) view.getTag();
            filters[channel][band].SetBoost((double) sliders[band].getSliderValue());
            TaskSendData task = new TaskSendData(mainActivity);
            // The task is limited to the EQ of this one channel.
            task.SendEqOnly(true);
            task.SendEqChannel(channel);
            task.execute();
        }
        return true;
    }

    public void EnableControls(Boolean enable) {
        if (sliders != null)
            for (VerticalSlider slider : sliders) slider.setEnabled(enable);
    }

    // The boosts of a DSP answer: channel, first band, count, then boost * 10 of each band
    public void SetBoostData(byte[] bytes) {
        // bytes[1] is the channel, bytes[2] the first band and bytes[3] the count, and the loop
        // stops at the end of the band table; e.g. 1, 4, 3, 25, -10, 0 sets channel 1 bands 4 to 6
        // to 2.5, -1.0 and 0.0 dB, since each boost byte is signed.
        for (int i = 0; i < bytes[3] && bytes[2] + i < filters[0].length; i++)
            filters[bytes[1]][bytes[2] + i].SetBoost(bytes[4 + i] / 10.0);
        // Refreshes the sliders only when the answer is for the channel on screen.
        if (bytes[1] == channel) ShowChannel();
    }

    /**
     * The slave mask makes the group members that copy this channel get the same filters.
     */
    public int SendData(int eq_channel) {
        return mainActivity.GetDspService().SendDspEqFilters(filters[eq_channel],
                mainActivity.mOutputs_X_Fragment.GetSlaveMask(eq_channel));
    }

    public void ResetAllEqFilters(boolean show) {
        for (DspEqFilter[] channel_filters : filters)
            for (DspEqFilter filter : channel_filters) filter.SetBoost(0.0);
        if (show) ShowChannel();
    }

    // One equalizer element a channel, its boosts separated by commas
    public void ParseXmlData(XmlPullParser parser) {
        // Elements with no boosts attribute, such as the per-filter equalizer elements
        // FragmentParametric_EQ writes, are ignored here.
        String boosts = parser.getAttributeValue(null, "boosts");
        if (boosts == null) return;
        int eq_channel = Integer.parseInt(parser.getAttributeValue(null, "channel"));
        String[] values = boosts.split(",");
        // Extra values are dropped and missing ones leave their bands unchanged, so values match
        // bands by position only.
        for (int band = 0; band < values.length && band < filters[eq_channel].length; band++)
            filters[eq_channel][band].SetBoost(Double.parseDouble(values[band]));
        if (eq_channel == channel) ShowChannel();
    }

    public void WriteXml(XmlSerializer serializer) throws IOException {
        for (int eq_channel = 0; eq_channel < filters.length; eq_channel++) {
            StringBuilder boosts = new StringBuilder();
            for (DspEqFilter filter : filters[eq_channel])
                boosts.append(boosts.length() > 0 ? "," : "").append(String.format(Locale.US, "%.1f", filter.GetBoost()));
            serializer.startTag(null, "equalizer");
            serializer.attribute(null, "channel", Integer.toString(eq_channel));
            serializer.attribute(null, "boosts", boosts.toString());
            serializer.endTag(null, "equalizer");
        }
    }
}
