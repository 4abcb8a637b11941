/*
 * Shows and edits one crossover filter per output channel, for up to ten channels, and pushes each
 * change to the DSP service. Every channel has a row of parallel views: filter-type and slope
 * radio buttons, a two-thumb slider, and low and high frequency fields that open a numeric keypad
 * dialog. The slider maps its 0 to 1000 position onto 10 Hz to 20 kHz on a log scale, so touch,
 * keypad and radio handlers all convert through the same log/exp formulas. The DspCrossover array
 * is the shared model: handlers update it, redraw the row and send the changed filter.
 * ParseXmlData, SetCrossoverFilterData and WriteXml load and save that model; the activity's
 * reading flag mutes the radio handler while a file is being applied.
 */
package com.rentavia.AX_DSP;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * Registers itself as the listener for every channel's radio buttons, frequency fields and
 * sliders, and as the keypad dialog's result listener, so each handler first finds which channel a
 * view belongs to by matching its id.
 */
public class FragmentCrossover_X extends CScreenNavigation implements View.OnTouchListener,
		View.OnClickListener, CompoundButton.OnCheckedChangeListener,
		IDialogNumericKeypadListener {

	/**
	 * Bounds for the keypad dialog and the ends of the logarithmic slider scale.
	 */
	private final int MIN_FREQUENCY = 10;		// 10-Hz
	private final int MAX_FREQUENCY = 20000;	// 20,000-Hz
	private final int NO_DECIMAL_POINT = 0;

	/**
	 * Records which frequency field opened the keypad, so the keypad result knows whether to
	 * update the low or the high frequency; EDITING_NONE makes a result do nothing.
	 */
	private enum EDIT_TYPE {
		EDITING_NONE, EDITING_LOW_FREQ, EDITING_HIGH_FREQ
	};

	/**
	 * One filter model per channel, indexed like the view arrays; it is allocated in onCreate but
	 * its entries are only created in onCreateView, so the load, save and send methods need the
	 * view to exist first.
	 */
	private DspCrossover[] crossoverFilters;
	/**
	 * Set by onClick before the dialog is shown and read by onDialogNumericKeypadClick, so this
	 * value and editing_channel must be set before the keypad result arrives.
	 */
	private EDIT_TYPE editing_type = EDIT_TYPE.EDITING_NONE;

	/**
	 * Each id array below lists one view per channel, and entry i of every array belongs to
	 * channel i. All of them must keep the same length as this one, because the loops use this
	 * length or layout_low_freq_ids.length to index all of them.
	 */
	private final int[] layout_crossover_ids = {
			R.id.LayoutCrossover_1, R.id.LayoutCrossover_2,
			R.id.LayoutCrossover_3, R.id.LayoutCrossover_4,
			R.id.LayoutCrossover_5, R.id.LayoutCrossover_6,
			R.id.LayoutCrossover_7, R.id.LayoutCrossover_8,
			R.id.LayoutCrossover_9, R.id.LayoutCrossover_10
	};
	private LinearLayout[] LayoutCrossovers;

	private final int[] text_channel_name_ids = {
			R.id.textChannelName_1, R.id.textChannelName_2,
			R.id.textChannelName_3, R.id.textChannelName_4,
			R.id.textChannelName_5, R.id.textChannelName_6,
			R.id.textChannelName_7, R.id.textChannelName_8,
			R.id.textChannelName_9, R.id.textChannelName_10
	};
	private TextView[] TextChannelNames;

	private final int[] radio_group_ids = {
			R.id.radioGroup_1, R.id.radioGroup_2, R.id.radioGroup_3,
			R.id.radioGroup_4, R.id.radioGroup_5, R.id.radioGroup_6,
			R.id.radioGroup_7, R.id.radioGroup_8, R.id.radioGroup_9,
			R.id.radioGroup_10
	};
	private RadioGroup[] RadioGroups;

	private final int[] radio_lowPass_ids = {
			R.id.radioLowPass_1, R.id.radioLowPass_2, R.id.radioLowPass_3,
			R.id.radioLowPass_4, R.id.radioLowPass_5, R.id.radioLowPass_6,
			R.id.radioLowPass_7, R.id.radioLowPass_8, R.id.radioLowPass_9,
			R.id.radioLowPass_10
	};
	private RadioButton[] RadioLowPass;

	private final int[] radio_bandPass_ids = {
			R.id.radioBandpassPass_1, R.id.radioBandpassPass_2, R.id.radioBandpassPass_3,
			R.id.radioBandpassPass_4, R.id.radioBandpassPass_5, R.id.radioBandpassPass_6,
			R.id.radioBandpassPass_7, R.id.radioBandpassPass_8, R.id.radioBandpassPass_9,
			R.id.radioBandpassPass_10
	};
	private RadioButton[] RadioBandPass;

	private final int[] radio_highPass_ids = {
			R.id.radioHighpassPass_1, R.id.radioHighpassPass_2, R.id.radioHighpassPass_3,
			R.id.radioHighpassPass_4, R.id.radioHighpassPass_5, R.id.radioHighpassPass_6,
			R.id.radioHighpassPass_7, R.id.radioHighpassPass_8, R.id.radioHighpassPass_9,
			R.id.radioHighpassPass_10
	};
	private RadioButton[] RadioHighPass;

	private final int[] radio_12Db_ids = {
			R.id.radio12Db_1, R.id.radio12Db_2, R.id.radio12Db_3,
			R.id.radio12Db_4, R.id.radio12Db_5, R.id.radio12Db_6,
			R.id.radio12Db_7, R.id.radio12Db_8, R.id.radio12Db_9,
			R.id.radio12Db_10
	};
	private RadioButton[] Radio12Db;

	private final int[] radio_24Db_ids = {
			R.id.radio24Db_1, R.id.radio24Db_2, R.id.radio24Db_3,
			R.id.radio24Db_4, R.id.radio24Db_5, R.id.radio24Db_6,
			R.id.radio24Db_7, R.id.radio24Db_8, R.id.radio24Db_9,
			R.id.radio24Db_10
	};
	private RadioButton[] Radio24Db;

	private final int[] radio_36Db_ids = {
			R.id.radio36Db_1, R.id.radio36Db_2, R.id.radio36Db_3,
			R.id.radio36Db_4, R.id.radio36Db_5, R.id.radio36Db_6,
			R.id.radio36Db_7, R.id.radio36Db_8, R.id.radio36Db_9,
			R.id.radio36Db_10
	};
	private RadioButton[] Radio36Db;

	private final int[] radio_48Db_ids = {
			R.id.radio48Db_1, R.id.radio48Db_2, R.id.radio48Db_3,
			R.id.radio48Db_4, R.id.radio48Db_5, R.id.radio48Db_6,
			R.id.radio48Db_7, R.id.radio48Db_8, R.id.radio48Db_9,
			R.id.radio48Db_10
	};
	private RadioButton[] Radio48Db;

	private final int[] layout_low_freq_ids = {
			R.id.LayoutLowerFreq_1, R.id.LayoutLowerFreq_2, R.id.LayoutLowerFreq_3,
			R.id.LayoutLowerFreq_4, R.id.LayoutLowerFreq_5, R.id.LayoutLowerFreq_6,
			R.id.LayoutLowerFreq_7, R.id.LayoutLowerFreq_8, R.id.LayoutLowerFreq_9,
			R.id.LayoutLowerFreq_10
	};
	private LinearLayout[] LayoutFrequencyLowPass;

	private final int[] label_low_freq_ids = {
			R.id.LabelFrequencyLowPass_1, R.id.LabelFrequencyLowPass_2,
			R.id.LabelFrequencyLowPass_3, R.id.LabelFrequencyLowPass_4,
			R.id.LabelFrequencyLowPass_5, R.id.LabelFrequencyLowPass_6,
			R.id.LabelFrequencyLowPass_7, R.id.LabelFrequencyLowPass_8,
			R.id.LabelFrequencyLowPass_9, R.id.LabelFrequencyLowPass_10
	};
	private TextView[] LabelFrequencyLowPass;

	private final int[] edit_low_freq_ids = {
			R.id.TextFrequencyLowPass_1, R.id.TextFrequencyLowPass_2, R.id.TextFrequencyLowPass_3,
			R.id.TextFrequencyLowPass_4, R.id.TextFrequencyLowPass_5, R.id.TextFrequencyLowPass_6,
			R.id.TextFrequencyLowPass_7, R.id.TextFrequencyLowPass_8, R.id.TextFrequencyLowPass_9,
			R.id.TextFrequencyLowPass_10
	};
	private TextView[] EditFrequencyLowPass;

	private final int[] layout_high_freq_ids = {
			R.id.LayoutUpperFreq_1, R.id.LayoutUpperFreq_2, R.id.LayoutUpperFreq_3,
			R.id.LayoutUpperFreq_4, R.id.LayoutUpperFreq_5, R.id.LayoutUpperFreq_6,
			R.id.LayoutUpperFreq_7, R.id.LayoutUpperFreq_8, R.id.LayoutUpperFreq_9,
			R.id.LayoutUpperFreq_10
	};
	private LinearLayout[] LayoutFrequencyHighPass;

	private final int[] label_high_freq_ids = {
			R.id.LabelFrequencyHighPass_1, R.id.LabelFrequencyHighPass_2,
			R.id.LabelFrequencyHighPass_3, R.id.LabelFrequencyHighPass_4,
			R.id.LabelFrequencyHighPass_5, R.id.LabelFrequencyHighPass_6,
			R.id.LabelFrequencyHighPass_7, R.id.LabelFrequencyHighPass_8,
			R.id.LabelFrequencyHighPass_9, R.id.LabelFrequencyHighPass_10
	};
	private TextView[] LabelFrequencyHighPass;

	private final int[] edit_high_freq_ids = {
			R.id.TextFrequencyHighPass_1, R.id.TextFrequencyHighPass_2, R.id.TextFrequencyHighPass_3,
			R.id.TextFrequencyHighPass_4, R.id.TextFrequencyHighPass_5, R.id.TextFrequencyHighPass_6,
			R.id.TextFrequencyHighPass_7, R.id.TextFrequencyHighPass_8, R.id.TextFrequencyHighPass_9,
			R.id.TextFrequencyHighPass_10
	};
	private TextView[] EditFrequencyHighPass;

	private final int[] slider_ids = {
			R.id.sliderCrossover_1, R.id.sliderCrossover_2, R.id.sliderCrossover_3,
			R.id.sliderCrossover_4, R.id.sliderCrossover_5, R.id.sliderCrossover_6,
			R.id.sliderCrossover_7, R.id.sliderCrossover_8, R.id.sliderCrossover_9,
			R.id.sliderCrossover_10
	};
	/**
	 * Two-thumb sliders; the lower thumb tracks the low frequency and the upper thumb tracks the
	 * high frequency, and the slider type chooses which thumbs count.
	 */
	private HorizontalSlider_2_thumb[] SliderCrossovers;

	private TextView TextNoOutputsAssigned;

	private MainActivity mainActivity;
	private int editing_channel = 0;

	private DspService dspService = null;

	/**
	 * Slider positions run from 0 to 1000 and map onto frequency as f = exp(freq_min + scale *
	 * position). With freq_min = ln(10.1) ≈ 2.3125 and freq_max = ln(20000.1) ≈ 9.9035, scale ≈
	 * 0.00759 per step. So position 0 gives 10 Hz, position 1000 gives 20000 Hz, and 100 Hz sits
	 * near position 302.
	 */
	private final double slider_min = 0.0;
	private final double slider_max = 1000.0;
	private final double freq_min = Math.log(MIN_FREQUENCY + .1);
	private final double freq_max = Math.log(MAX_FREQUENCY + .1);
	private final double scale = (freq_max - freq_min) / (slider_max - slider_min);
	/**
	 * Last frequencies shown for each channel's thumbs during a drag, so the text and model are
	 * only touched when the whole-hertz value changes; they start at zero.
	 */
	private final int last_display_frequency_lower[] = new int[10];
	private final int last_display_frequency_upper[] = new int[10];

	/**
	 * Limits the channel loops in the touch and radio handlers. It starts at all ten rows and is
	 * replaced by the activity's count each time the fragment's hidden state changes.
	 */
	private int numberSupportedChannels = layout_crossover_ids.length;

	public FragmentCrossover_X() {}

	public static FragmentCrossover_X newInstance() {
		FragmentCrossover_X f = new FragmentCrossover_X();

		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The size is fixed at ten, which must match the length of the id arrays used to fill and
		// index it.
		crossoverFilters = new DspCrossover[10];
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// The activity is cast to MainActivity because the channel names, reading flag, connection
		// state and DSP service all come from it.
		mainActivity = (MainActivity) getActivity();

		View view = inflater.inflate(R.layout.layout_crossover_x, container, false);

		if (view != null) {

			TextNoOutputsAssigned = (TextView) view.findViewById(R.id.textNoOutputAssigned);

			LayoutCrossovers = new LinearLayout[layout_crossover_ids.length];
			TextChannelNames = new TextView[layout_crossover_ids.length];
			RadioGroups = new RadioGroup[layout_crossover_ids.length];
			RadioLowPass = new RadioButton[layout_crossover_ids.length];
			RadioBandPass = new RadioButton[layout_crossover_ids.length];
			RadioHighPass = new RadioButton[layout_crossover_ids.length];
			Radio12Db = new RadioButton[layout_crossover_ids.length];
			Radio24Db = new RadioButton[layout_crossover_ids.length];
			Radio36Db = new RadioButton[layout_crossover_ids.length];
			Radio48Db = new RadioButton[layout_crossover_ids.length];
			LayoutFrequencyLowPass = new LinearLayout[layout_crossover_ids.length];
			LabelFrequencyLowPass = new TextView[layout_crossover_ids.length];
			EditFrequencyLowPass = new TextView[layout_crossover_ids.length];
			LayoutFrequencyHighPass = new LinearLayout[layout_crossover_ids.length];
			LabelFrequencyHighPass = new TextView[layout_crossover_ids.length];
			EditFrequencyHighPass = new TextView[layout_crossover_ids.length];
			SliderCrossovers = new HorizontalSlider_2_thumb[layout_crossover_ids.length];

			for (int i = 0; i < layout_crossover_ids.length; i++) {

				// Every time the view is created, each channel gets a fresh high-pass filter built
				// with 100 and 2000, replacing any earlier model.
				crossoverFilters[i]            = new DspCrossover(i,
						CROSSOVER_TYPES.CROSSOVER_HIGH_PASS, 100, 2000);
				LayoutCrossovers[i]            = (LinearLayout) view.findViewById(layout_crossover_ids[i]);
				TextChannelNames[i]            = (TextView) view.findViewById(text_channel_name_ids[i]);
				// The channel label comes from the outputs fragment, so that fragment must already
				// exist on the activity when this view is built.
				TextChannelNames[i].setText(mainActivity.mOutputs_X_Fragment.GetLocationName(i));
				RadioGroups[i]                 = (RadioGroup) view.findViewById(radio_group_ids[i]);
				RadioGroups[i].setEnabled(true);
				RadioLowPass[i]                = (RadioButton) view.findViewById(radio_lowPass_ids[i]);
				RadioLowPass[i].setOnCheckedChangeListener(this);
				RadioLowPass[i].setEnabled(true);
				RadioBandPass[i]               = (RadioButton) view.findViewById(radio_bandPass_ids[i]);
				RadioBandPass[i].setOnCheckedChangeListener(this);
				RadioBandPass[i].setEnabled(true);
				RadioHighPass[i]               = (RadioButton) view.findViewById(radio_highPass_ids[i]);
				RadioHighPass[i].setOnCheckedChangeListener(this);
				RadioHighPass[i].setEnabled(true);
				Radio12Db[i]                   = (RadioButton) view.findViewById(radio_12Db_ids[i]);
				Radio12Db[i].setOnCheckedChangeListener(this);
				Radio12Db[i].setEnabled(true);
				Radio24Db[i]                   = (RadioButton) view.findViewById(radio_24Db_ids[i]);
				Radio24Db[i].setOnCheckedChangeListener(this);
				Radio24Db[i].setEnabled(true);
				Radio36Db[i]                   = (RadioButton) view.findViewById(radio_36Db_ids[i]);
				Radio36Db[i].setOnCheckedChangeListener(this);
				Radio36Db[i].setEnabled(true);
				Radio48Db[i]                   = (RadioButton) view.findViewById(radio_48Db_ids[i]);
				Radio48Db[i].setOnCheckedChangeListener(this);
				Radio48Db[i].setEnabled(true);
				LayoutFrequencyLowPass[i]      = (LinearLayout) view.findViewById(layout_low_freq_ids[i]);
				LabelFrequencyLowPass[i]       = (TextView) view.findViewById(label_low_freq_ids[i]);
				EditFrequencyLowPass[i]         = (TextView) view.findViewById(edit_low_freq_ids[i]);
				EditFrequencyLowPass[i].setOnClickListener(this);
				// The text fields start at the same 100 and 2000 defaults the filter was built
				// with, so display and model agree before any load.
				EditFrequencyLowPass[i].setText(Integer.toString(100));
				LayoutFrequencyHighPass[i]     = (LinearLayout) view.findViewById(layout_high_freq_ids[i]);
				LabelFrequencyHighPass[i]      = (TextView) view.findViewById(label_high_freq_ids[i]);
				EditFrequencyHighPass[i]        = (TextView) view.findViewById(edit_high_freq_ids[i]);
				EditFrequencyHighPass[i].setOnClickListener(this);
				EditFrequencyHighPass[i].setText(Integer.toString(2000));
				SliderCrossovers[i]            = (HorizontalSlider_2_thumb) view.findViewById(slider_ids[i]);
				// 100 Hz maps to position (ln 100 − 2.3125) / 0.00759 ≈ 302, where the lower thumb
				// starts.
				UpdateSliderPosition(SliderCrossovers[i], SLIDER_VALUE.SLIDER_LOWER, 100);
				SliderCrossovers[i].setDelegateOnTouchListener(this);
				SliderCrossovers[i].setEnabled(true);

				// The upper thumb is placed from the filter's own high frequency, not from a
				// literal.
				UpdateSliderPosition(SliderCrossovers[i], SLIDER_VALUE.SLIDER_UPPER, crossoverFilters[i].GetHighFrequency());
			}

			// Every control starts disabled.
			this.EnableControls(false);
		}

		// Only a snapshot; every handler fetches the service again and checks it for null before
		// sending.
		this.dspService = mainActivity.GetDspService();

		return view;
	}

	//--------------------------------------------------------------------------
	// onClick  - note this is the crossover edit boxes
	//--------------------------------------------------------------------------
	public void onClick(View v) {

		// Only the frequency text fields use this listener, so an id that matches neither array
		// does nothing.
		int id = v.getId();

		for (int i = 0; i < layout_low_freq_ids.length; i++) {

			/*
			** Get the low frequency selected
			 */
			if (id == edit_low_freq_ids[i]) {

				// The channel and field are remembered here because the keypad answers later,
				// through a separate callback.
				editing_channel = i;
				editing_type = EDIT_TYPE.EDITING_LOW_FREQ;

				String frequency = Integer.toString(crossoverFilters[i].GetLowFrequency());

				// The dialog is seeded with the filter's current value rather than the field's
				// text, and this fragment is set as its target so the result comes back to
				// onDialogNumericKeypadClick.
				DialogNumericKeypad fragment =
						DialogNumericKeypad.newInstance(frequency, MAX_FREQUENCY, MIN_FREQUENCY, 0);
				fragment.setTargetFragment(this, 0);
				fragment.show(getFragmentManager(), "Enter Data");

				break;
			}

			/*
			** Get the high frequency selected
			 */
			if (id == edit_high_freq_ids[i]) {

				editing_channel = i;
				editing_type = EDIT_TYPE.EDITING_HIGH_FREQ;

				String frequency = Integer.toString(crossoverFilters[i].GetHighFrequency());

				DialogNumericKeypad fragment =
						DialogNumericKeypad.newInstance(frequency, MAX_FREQUENCY, MIN_FREQUENCY, 0);
				fragment.setTargetFragment(this, 0);
				fragment.show(getFragmentManager(), "Enter Data");

				break;
			}
		}
	}

	//--------------------------------------------------------------------------
	// Dialog Data Entry
	//--------------------------------------------------------------------------
	@Override
	public void onDialogNumericKeypadClick(String string) {

		Log.i("FragmentCrossover", "keypad done: " + string);

		// Fetched again because the service may have changed since the view was created.
		this.dspService = mainActivity.GetDspService();

		int newFrequency;

		if (editing_type == EDIT_TYPE.EDITING_LOW_FREQ) {

			// The field shows the raw keypad string, and parseInt then converts it; a non-numeric
			// string throws NumberFormatException after the text has already been set.
			EditFrequencyLowPass[editing_channel].setText(string);

			newFrequency = Integer.parseInt(string);
			crossoverFilters[editing_channel].SetLowFrequency(newFrequency);

			UpdateSliderPosition(SliderCrossovers[editing_channel],
					SLIDER_VALUE.SLIDER_LOWER, newFrequency);

			// For band pass only, a new low frequency more than 10 Hz above the high one pushes
			// the high frequency up to the new low plus 10. For example, a low of 3000 with a high
			// of 2000 is over 2010, so high becomes 3010 and its field and upper thumb follow. Low
			// and high pass filters skip this check.
			if (crossoverFilters[editing_channel].GetType() == CROSSOVER_TYPES.CROSSOVER_BAND_PASS) {
				/*
				** See if we need to adjust the high frequency
				 */
				if (newFrequency > (crossoverFilters[editing_channel].GetHighFrequency() + 10)) {
					newFrequency += 10;
					EditFrequencyHighPass[editing_channel].setText(Integer.toString(newFrequency));

					crossoverFilters[editing_channel].SetHighFrequency(newFrequency);

					UpdateSliderPosition(SliderCrossovers[editing_channel],
							SLIDER_VALUE.SLIDER_UPPER, newFrequency);
				}
			}

			// The changed filter is sent once, after any paired adjustment, so both frequencies go
			// out together.
			if (this.dspService != null) {
				this.dspService.SendDspCrossover(crossoverFilters[editing_channel]);
			}
		} else if (editing_type == EDIT_TYPE.EDITING_HIGH_FREQ) {

			EditFrequencyHighPass[editing_channel].setText(string);

			newFrequency = Integer.parseInt(string);
			crossoverFilters[editing_channel].SetHighFrequency(newFrequency);

			UpdateSliderPosition(SliderCrossovers[editing_channel],
					SLIDER_VALUE.SLIDER_UPPER, newFrequency);

			// Mirror of the low-frequency case: a band-pass low frequency more than 10 Hz above
			// the new high frequency is pulled down to the new high minus 10. For example, a high
			// of 500 with a low of 1000 is over 510, so low becomes 490.
			if (crossoverFilters[editing_channel].GetType() == CROSSOVER_TYPES.CROSSOVER_BAND_PASS) {
				/*
				** See if we need to adjust the low frequency
				 */

				if ((crossoverFilters[editing_channel].GetLowFrequency()) > (newFrequency + 10)) {
					newFrequency -= 10;
					EditFrequencyLowPass[editing_channel].setText(Integer.toString(newFrequency));

					crossoverFilters[editing_channel].SetLowFrequency(newFrequency);

					UpdateSliderPosition(SliderCrossovers[editing_channel],
							SLIDER_VALUE.SLIDER_LOWER, newFrequency);
				}
			}

			if (this.dspService != null) {
				this.dspService.SendDspCrossover(crossoverFilters[editing_channel]);
			}
		}
	}

	/*
	** This section handles changes to the radio buttons.
	 */
	@Override
	public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {

		// Radio groups report both the button that was unchecked and the one that was checked, so
		// only the checked event is handled. Events are also ignored while a file is being
		// applied, because SetCrossoverFilterData checks buttons itself and this handler would
		// otherwise reset the frequencies to defaults and send them.
		if (mainActivity.GetIsReading() || isChecked == false)
			return;

		this.dspService = mainActivity.GetDspService();

		int id = compoundButton.getId();

		// Only the first numberSupportedChannels rows are matched, so buttons in hidden rows
		// beyond that count are ignored.
		for (int i = 0; i < numberSupportedChannels; i++) {

			/*
			** Handle the crossover filter type
			 */

			if (id == radio_lowPass_ids[i]) {
				/*
				** Switching to a low pass crossover
				 */
				SliderCrossovers[i].SetType(HORZ_SLIDER_TYPE.HORZ_SLIDER_LEFT);
				// Low pass uses only the lower thumb and the low frequency field, which is
				// labelled as the upper edge because it is the top of the passband; it is reset to
				// 100 Hz on every switch.
				crossoverFilters[i].SetType(CROSSOVER_TYPES.CROSSOVER_LOW_PASS);
				crossoverFilters[i].SetLowFrequency(100);

				LayoutFrequencyLowPass[i].setVisibility(View.VISIBLE);
				LayoutFrequencyHighPass[i].setVisibility(View.INVISIBLE);

				LabelFrequencyLowPass[i].setText("Upper Freq:");
				UpdateSliderPosition(SliderCrossovers[i], SLIDER_VALUE.SLIDER_LOWER,
						crossoverFilters[i].GetLowFrequency());
				EditFrequencyLowPass[i].setText(Integer.toString(crossoverFilters[i].GetLowFrequency()));

				if (dspService != null) {
					dspService.SendDspCrossover(crossoverFilters[i]);
				}

				break;
			}

			if (id == radio_bandPass_ids[i]) {
				/*
				** Switching to a band pass crossover
				 */
				SliderCrossovers[i].SetType(HORZ_SLIDER_TYPE.HORZ_SLIDER_BETWEEN);
				crossoverFilters[i].SetType(CROSSOVER_TYPES.CROSSOVER_BAND_PASS);
				// Switching to band pass always resets the band to 100 to 2000 Hz and shows both
				// fields and thumbs.
				crossoverFilters[i].SetLowFrequency(100);
				crossoverFilters[i].SetHighFrequency(2000);

				LayoutFrequencyLowPass[i].setVisibility(View.VISIBLE);
				LayoutFrequencyHighPass[i].setVisibility(View.VISIBLE);

				LabelFrequencyLowPass[i].setText("Lower Freq:");
				LabelFrequencyHighPass[i].setText("Upper Freq:");

				UpdateSliderPosition(SliderCrossovers[i], SLIDER_VALUE.SLIDER_LOWER,
						crossoverFilters[i].GetLowFrequency());
				EditFrequencyLowPass[i].setText(Integer.toString(crossoverFilters[i].GetLowFrequency()));

				UpdateSliderPosition(SliderCrossovers[i], SLIDER_VALUE.SLIDER_UPPER,
						crossoverFilters[i].GetHighFrequency());
				EditFrequencyHighPass[i].setText(Integer.toString(crossoverFilters[i].GetHighFrequency()));

				if (dspService != null) {
					dspService.SendDspCrossover(crossoverFilters[i]);
				}

				break;
			}

			if (id == radio_highPass_ids[i]) {
				/*
				** Switching to a high pass crossover
				 */
				SliderCrossovers[i].SetType(HORZ_SLIDER_TYPE.HORZ_SLIDER_RIGHT);
				crossoverFilters[i].SetType(CROSSOVER_TYPES.CROSSOVER_HIGH_PASS);
				// High pass keeps its cutoff in the high frequency field and upper thumb, labelled
				// as the lower edge of the passband; it is reset to 100 Hz.
				crossoverFilters[i].SetHighFrequency(100);

				LayoutFrequencyLowPass[i].setVisibility(View.INVISIBLE);
				LayoutFrequencyHighPass[i].setVisibility(View.VISIBLE);

				LabelFrequencyHighPass[i].setText("Lower Freq:");
				UpdateSliderPosition(SliderCrossovers[i], SLIDER_VALUE.SLIDER_UPPER,
						crossoverFilters[i].GetHighFrequency());
				EditFrequencyHighPass[i].setText(Integer.toString(crossoverFilters[i].GetHighFrequency()));

				if (dspService != null) {
					dspService.SendDspCrossover(crossoverFilters[i]);
				}

				break;
			}

			/*
			** Handle the filter slope
			 */
			if (id == radio_12Db_ids[i]) {
				// Slope buttons change only the slope; type and frequencies stay as they are.
				crossoverFilters[i].SetSlope(12);
				if (dspService != null) {
					dspService.SendDspCrossover(crossoverFilters[i]);
				}
				break;
			}

			if (id == radio_24Db_ids[i]) {
				crossoverFilters[i].SetSlope(24);
				if (dspService != null) {
					dspService.SendDspCrossover(crossoverFilters[i]);
				}
				break;
			}

			if (id == radio_36Db_ids[i]) {
				crossoverFilters[i].SetSlope(36);
				if (dspService != null) {
					dspService.SendDspCrossover(crossoverFilters[i]);
				}
				break;
			}

			if (id == radio_48Db_ids[i]) {
				crossoverFilters[i].SetSlope(48);
				if (dspService != null) {
					dspService.SendDspCrossover(crossoverFilters[i]);
				}
				break;
			}
		}
	}

	//--------------------------------------------------------------------------
	// User touched a crossover slider
	//--------------------------------------------------------------------------
	@Override
	public boolean onTouch(View v, MotionEvent event) {

		// Fetched again on every touch event, so drags also pick up a service that became
		// available later.
		this.dspService = mainActivity.GetDspService();

		int id = v.getId();

		int action = event.getAction();

		ViewParent parent = v.getParent();

		// While a thumb is held the parent is told not to intercept touches, so it cannot take
		// over the drag; it is allowed again on release.
		if (action == MotionEvent.ACTION_DOWN)
			parent.requestDisallowInterceptTouchEvent(true);
		else if (action == MotionEvent.ACTION_UP)
			parent.requestDisallowInterceptTouchEvent(false);

		// Only down, move and up events update values; any other action is consumed without
		// changes.
		if ((action != MotionEvent.ACTION_DOWN) &&
				(action != MotionEvent.ACTION_MOVE) &&
				(action != MotionEvent.ACTION_UP)) {

			return true;
		}

		for (int i = 0; i < numberSupportedChannels; i++) {
			if (id == slider_ids[i]) {
				HorizontalSlider_2_thumb slider;

				slider = SliderCrossovers[i];

				// Both thumbs are read every time and converted with exp and then truncated to
				// int, so a frequency typed in need not come back exactly. For example, 2000 Hz is
				// placed at position 696, which reads back as about 1990 Hz.
				float lower_value = slider.getSliderValue(SLIDER_VALUE.SLIDER_LOWER);

				int lower_frequency = (int) Math.exp(freq_min + scale * (lower_value - slider_min));

				float upper_value = slider.getSliderValue(SLIDER_VALUE.SLIDER_UPPER);

				int upper_frequency = (int) Math.exp(freq_min + scale * (upper_value - slider_min));

				Log.i("FragmentCrossover", String.valueOf(lower_frequency));

				// The text and the model are updated only when a truncated frequency actually
				// changes, which skips the many move events within the same whole-hertz value.
				if (last_display_frequency_lower[i] != lower_frequency ||
						last_display_frequency_upper[i] != upper_frequency) {
					/*
					** Update the text on the screen
					 */
					last_display_frequency_lower[i] = lower_frequency;
					last_display_frequency_upper[i] = upper_frequency;

					TextView freqLow  = EditFrequencyLowPass[i];
					TextView freqHigh = EditFrequencyHighPass[i];

					// The slider type decides which frequencies the drag may change: left and full
					// move the low frequency, right moves the high one, and between moves both.
					switch (slider.GetSliderType()) {
						case HORZ_SLIDER_LEFT:
						case HORZ_SLIDER_FULL:
							freqLow.setText(Integer.toString(lower_frequency));
							crossoverFilters[i].SetLowFrequency(lower_frequency);
							break;

						case HORZ_SLIDER_BETWEEN:
							freqLow.setText(Integer.toString(lower_frequency));
							crossoverFilters[i].SetLowFrequency(lower_frequency);
							freqHigh.setText(Integer.toString(upper_frequency));
							crossoverFilters[i].SetHighFrequency(upper_frequency);
							break;

						case HORZ_SLIDER_RIGHT:
							freqHigh.setText(Integer.toString(upper_frequency));
							crossoverFilters[i].SetHighFrequency(upper_frequency);
							break;
					}
				}

				/*
				** Send the crossover when the touch is released
				 */
				if (action == MotionEvent.ACTION_UP) {
					// Controls are disabled on release before the send, and the send then waits
					// for the service's acknowledgement; nothing here enables them again.
					this.EnableControls(false);

					if (dspService != null) {
						this.dspService.SendDspCrossover(crossoverFilters[i]);
						this.dspService.WaitForAck();
					}
				}

				break;
			}
		}

		return true;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		Log.i("onViewCreated", "X");
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		// Runs on both hide and show, and refreshes the channel count and every row from the
		// activity and the filter models.
		numberSupportedChannels = mainActivity.GetNumberSupportedChannels();

		// With no output assigned, every row is hidden and only the notice is shown.
		if (!mainActivity.AnyChannelAssigned()) {
			for (int i = 0; i < layout_crossover_ids.length; i++) {
				LayoutCrossovers[i].setVisibility(View.GONE);
			}
			TextNoOutputsAssigned.setVisibility(View.VISIBLE);
		} else {
			TextNoOutputsAssigned.setVisibility(View.GONE);

			for (int i = 0; i < layout_crossover_ids.length; i++) {
				// Rows past the supported count are hidden. Rows within it are shown only when the
				// outputs fragment marks that output as used, and get fresh names, thumb positions
				// and frequency text from the model.
				if (i >= numberSupportedChannels) {
					LayoutCrossovers[i].setVisibility(View.GONE);
				} else {
					TextNoOutputsAssigned.setVisibility(View.GONE);

					TextChannelNames[i].setText(mainActivity.mOutputs_X_Fragment.GetLocationName(i));
					LayoutCrossovers[i].setVisibility((mainActivity.mOutputs_X_Fragment.IsUsed(i) ?
							View.VISIBLE : View.GONE));

					int lower_frequency;
					double display_slider_value;

					lower_frequency = crossoverFilters[i].GetLowFrequency();
					// Same log mapping as UpdateSliderPosition, applied inline without its clamp
					// at zero.
					display_slider_value = (Math.log(lower_frequency) - freq_min) / scale + slider_min;

					SliderCrossovers[i].setValue(SLIDER_VALUE.SLIDER_LOWER,
							(int) display_slider_value);

					EditFrequencyLowPass[i].setText(Integer.toString(lower_frequency));

					int upper_frequency;

					upper_frequency = crossoverFilters[i].GetHighFrequency();
					display_slider_value = (Math.log(upper_frequency) - freq_min) / scale + slider_min;

					SliderCrossovers[i].setValue(SLIDER_VALUE.SLIDER_UPPER, (int) display_slider_value);

					EditFrequencyHighPass[i].setText(Integer.toString(upper_frequency));
				}
			}
		}
	}

	//--------------------------------------------------------------------------
	// Update the slider position for a frequency
	//--------------------------------------------------------------------------
	public void UpdateSliderPosition(HorizontalSlider_2_thumb slider, SLIDER_VALUE displaySliderType,
									 double frequency) {

		double display_slider_value;

		// Inverse of the touch formula: position = (ln f − freq_min) / scale. For example, 100 Hz
		// gives about 302 and 20000 Hz gives about 1000.
		display_slider_value = (Math.log(frequency) - freq_min) / scale + slider_min;

		// Frequencies under 10.1 Hz give a negative position, and 0 Hz gives negative infinity, so
		// both are pinned to the left end. For example, 10 Hz gives about −1.3, which becomes 0.
		if (display_slider_value < 0) display_slider_value = 0;

		slider.setValue(displaySliderType, (int) display_slider_value);
	}

	//--------------------------------------------------------------------------
	// Enable/Disable Buttons
	//--------------------------------------------------------------------------
	public void EnableControls(Boolean state) {

		// Does nothing before onCreateView has built the arrays. Afterwards it sets every row,
		// including hidden ones, and each child of the radio group, since disabling the group
		// alone would leave its buttons active.
		if (SliderCrossovers != null) {
			for (int i = 0; i < SliderCrossovers.length; i++) {
				SliderCrossovers[i].setEnabled(state);

				EditFrequencyLowPass[i].setEnabled(state);
				EditFrequencyHighPass[i].setEnabled(state);

				RadioGroup radioGroup;
				radioGroup = RadioGroups[i];

				// Every child of the group is toggled, whichever kind of view it is.
				for (int j = 0; j < radioGroup.getChildCount(); j++) {
					(radioGroup.getChildAt(j)).setEnabled(state);
				}
			}
		}
	}

	//--------------------------------------------------------------------------
	// Get type of crossover filter
	//--------------------------------------------------------------------------
	private String GetCrossoverType(int channel) {

		// An unmatched type gives an empty string, which ParseXmlData later reads back as low
		// pass.
		String type = "";
		DspCrossover crossoverFilter = crossoverFilters[channel];

		switch (crossoverFilter.GetType()) {
			case CROSSOVER_HIGH_PASS:
				type = "highPass";
				break;
			case CROSSOVER_LOW_PASS:
				type = "lowPass";
				break;
			case CROSSOVER_BAND_PASS:
				type = "bandPass";
				break;
		}

		return type;
	}

	//--------------------------------------------------------------------------
	// Set the crossover filter data
	//--------------------------------------------------------------------------

	public void SetCrossoverFilterData(int channel, CROSSOVER_TYPES filter_type,
									   int low_frequency, int high_frequency, int number_filters) {

		// 24 dB is the fallback slope for any filter count other than 1, 3 or 4.
		int slope = 24;

		// An out-of-range channel from a file is dropped silently instead of throwing.
		if (channel < 0 || channel >= crossoverFilters.length)
			return;

		crossoverFilters[channel].SetData(filter_type, low_frequency, high_frequency);

		// The filter count sets the slope at 12 dB per filter: 1 gives 12, 3 gives 36 and 4 gives
		// 48. Any other value, including 2, 0 or a negative count, gives 24. The default label
		// sits mid-switch, but Java still matches it only when no case does.
		switch (number_filters) {
			case 1:
				Radio12Db[channel].setChecked(true);
				slope = 12;
				break;
			default:
				Radio24Db[channel].setChecked(true);
				slope = 24;
				break;
			case 3:
				Radio36Db[channel].setChecked(true);
				slope = 36;
				break;
			case 4:
				Radio48Db[channel].setChecked(true);
				slope = 48;
				break;
		}
		crossoverFilters[channel].SetSlope(slope);


		// Each type mirrors the matching radio handler's view setup, but uses the passed-in
		// frequencies instead of the 100/2000 defaults. Checking the radio button here fires
		// onCheckedChanged, which returns early only while the reading flag is set.
		switch (filter_type) {
			case CROSSOVER_HIGH_PASS:
				Log.i("^^^--- XOVER_HIGH_PASS", "Channel: " + channel +
						"  low_frequency: " + low_frequency +
						"  high_frequency:" + high_frequency);

				// High pass shows only the high frequency field, labelled as the lower edge, and
				// places the upper thumb.
				RadioHighPass[channel].setChecked(true);
				SliderCrossovers[channel].SetType(HORZ_SLIDER_TYPE.HORZ_SLIDER_RIGHT);
				UpdateSliderPosition(SliderCrossovers[channel], SLIDER_VALUE.SLIDER_UPPER,
						high_frequency);
				LabelFrequencyHighPass[channel].setText("Lower Freq:");
				EditFrequencyHighPass[channel].setText(Integer.toString(high_frequency));

				LayoutFrequencyHighPass[channel].setVisibility(View.VISIBLE);
				LayoutFrequencyLowPass[channel].setVisibility(View.INVISIBLE);
				break;

			case CROSSOVER_LOW_PASS:
				Log.i("^^^--- XOVER_LOW_PASS", "Channel: " + channel +
						"  low_frequency: " + low_frequency +
						"  high_frequency: " + high_frequency);

				RadioLowPass[channel].setChecked(true);
				SliderCrossovers[channel].SetType(HORZ_SLIDER_TYPE.HORZ_SLIDER_LEFT);
				UpdateSliderPosition(SliderCrossovers[channel], SLIDER_VALUE.SLIDER_LOWER,
						low_frequency);
				LabelFrequencyLowPass[channel].setText("Upper Freq:");
				EditFrequencyLowPass[channel].setText(Integer.toString(low_frequency));

				LayoutFrequencyLowPass[channel].setVisibility(View.VISIBLE);
				LayoutFrequencyHighPass[channel].setVisibility(View.INVISIBLE);
				break;

			case CROSSOVER_BAND_PASS:
				Log.i("^^^--- XOVER_BAND_PASS", "Channel: " + channel +
						"  low_frequency: " + low_frequency +
						"  high_frequency: " + high_frequency);

				RadioBandPass[channel].setChecked(true);
				SliderCrossovers[channel].SetType(HORZ_SLIDER_TYPE.HORZ_SLIDER_BETWEEN);

				UpdateSliderPosition(SliderCrossovers[channel], SLIDER_VALUE.SLIDER_LOWER,
						low_frequency);

				LabelFrequencyLowPass[channel].setText("Lower Freq:");
				EditFrequencyLowPass[channel].setText(Integer.toString(low_frequency));
				LayoutFrequencyLowPass[channel].setVisibility(View.VISIBLE);

				UpdateSliderPosition(SliderCrossovers[channel], SLIDER_VALUE.SLIDER_UPPER,
						high_frequency);
				LabelFrequencyHighPass[channel].setText("Upper Freq:");
				EditFrequencyHighPass[channel].setText(Integer.toString(high_frequency));
				LayoutFrequencyHighPass[channel].setVisibility(View.VISIBLE);
				break;
		}
	}

	//--------------------------------------------------------------------------
	// Send the crossover filter for the specified channel
	//--------------------------------------------------------------------------
	public int SendData(int channel) {
		if(mainActivity.Connected()) {
			DspService service = mainActivity.GetDspService();
			// Returns 0 without sending when the activity is not connected or the channel is past
			// the last filter; otherwise the filter is sent and WaitForAck's code is returned.
			if (channel < crossoverFilters.length) {
				// The service is marked as waiting before the send, and WaitForAck's result is
				// what this method returns.
				service.SetWaitingForAck(true);
				service.SendDspCrossover(crossoverFilters[channel]);
				int return_code = service.WaitForAck();
				Log.i("^^^--- Xover SendData", "channel: " + Integer.toString(channel) +
					"High Freq: " + crossoverFilters[channel].GetHighFrequency());
				return return_code;
			}
		}
		return 0;
	}

	//--------------------------------------------------------------------------
	// Parse the loaded xml file data
	//--------------------------------------------------------------------------
	public void ParseXmlData(XmlPullParser xpp) throws XmlPullParserException, IOException {
		// The reading flag stays set for the whole parse, so radio buttons checked while a filter
		// is applied do not reset or resend it.
		mainActivity.SetIsReading(true);
		try {

			int eventType = xpp.getEventType();

			String name;

			// Handles exactly one crossover element per call: the loop stops after the first
			// crossover end tag, or at the end of the document, and leaves the parser one event
			// past that tag.
			boolean first = false;

			// Read until the first crossover element has been handled
			while (!first) {
				name = xpp.getName();

				if (eventType == XmlPullParser.END_DOCUMENT) {
					break;
				} else if (eventType == XmlPullParser.END_TAG) {
					// Attributes are read when the crossover end tag is reached, and other
					// elements are skipped.
					if (name.equals("crossover")) {
						// type
						String filter_type_string_value = xpp.getAttributeValue(null, "type");
						CROSSOVER_TYPES filter_type = CROSSOVER_TYPES.CROSSOVER_LOW_PASS;
						// The type is matched by substring, so any value containing "high" is high
						// pass, any containing "band" is band pass, and anything else, including
						// an empty string, is low pass. The names WriteXml writes round-trip
						// through this.
						if (filter_type_string_value.contains("high"))
							filter_type = CROSSOVER_TYPES.CROSSOVER_HIGH_PASS;
						else if (filter_type_string_value.contains("band"))
							filter_type = CROSSOVER_TYPES.CROSSOVER_BAND_PASS;
						// low/high frequency
						String low_frequency_value = xpp.getAttributeValue(null, "low_frequency");
						// A missing or non-numeric frequency or channel makes parseInt throw
						// NumberFormatException, which leaves this method after the finally block
						// clears the reading flag.
						int low_frequency = Integer.parseInt(low_frequency_value);
						String high_frequency_value = xpp.getAttributeValue(null, "high_frequency");
						int high_frequency = Integer.parseInt(high_frequency_value);
						// channel
						String channel_value = xpp.getAttributeValue(null, "channel");
						int channel = Integer.parseInt(channel_value);
						// number of filters
						String number_filters_value = xpp.getAttributeValue(null, "number_filters");
						int number_filters;
						// Files without number_filters fall back to 2, which
						// SetCrossoverFilterData turns into 24 dB.
						if (number_filters_value != null)
							number_filters = Integer.parseInt(number_filters_value);
						else
							number_filters = 2;
						// Now update the filter
						SetCrossoverFilterData(channel, filter_type, low_frequency, high_frequency,
							number_filters);
						Log.i("^^^--- Crossover", "channel: " + channel +
								"  filter_type:" + filter_type +
								" low_frequency:" + low_frequency +
								"  high_frequency:" + high_frequency +
								"  number_filters: " + number_filters);
						// Ends the loop, but the parser is still advanced once below before the
						// method returns.
						first = true;
					}
				}
				// Advances to the next parse event, which the next pass tests.
				eventType = xpp.next();
			}

		} finally {
			// Cleared also when the parse fails, or the radio buttons would stay ignored
			mainActivity.SetIsReading(false);
		}
	}

	//--------------------------------------------------------------------------
	// Write the xml file data
	//--------------------------------------------------------------------------
	public void WriteXml(XmlSerializer serializer) throws IOException {
		// Write out the data as an XML document
		for (int i = 0; i < crossoverFilters.length; i++) {
			// Writes one crossover element for each of the ten filters, whether or not its row is
			// shown; the caller owns the enclosing document.
			serializer.startTag(null, "crossover");
			// Channel
			serializer.attribute(null, "channel", Integer.toString(i));
			// Type
			serializer.attribute(null, "type", this.GetCrossoverType(i));
			// Low and high frequency
			serializer.attribute(null, "low_frequency",
					Integer.toString(crossoverFilters[i].GetLowFrequency()));
			// Attribute names match those ParseXmlData reads. number_filters is taken from the
			// filter's own count, which the loader maps back to a slope.
			serializer.attribute(null, "high_frequency",
					Integer.toString(crossoverFilters[i].GetHighFrequency()));
			// Number of crossover filters
			serializer.attribute(null, "number_filters",
					Integer.toString(crossoverFilters[i].GetNumberFilters()));
			serializer.endTag(null, "crossover");
		}
	}
}
