/*
 * Pushes the activity's settings to the DSP in a fixed order under a CAN pause. Unless EQ-only
 * mode is set, it first sends configuration: vehicle type, EQ type, levels, delays, amp data, then
 * per-channel crossover and output data. It then flattens the EQ, sends graphic or parametric EQ
 * for all channels or one, and sends the channel gains before the final pause release. Each step
 * returns a time, and a negative one is a timeout that skips every later guarded step. The setters
 * choose EQ-only mode and channel scope and only take effect if called before doInBackground runs.
 * onPostExecute reports a communication error when the last result is negative, then calls the
 * callback.
 */
package com.rentavia.AX_DSP;

import android.os.AsyncTask;
import android.os.SystemClock;
import android.util.Log;

public class TaskSendData  extends AsyncTask<Void, Integer, Void> {

    private MainActivity main_activity;
    private IPostExecuteInterface post_activity;
    private boolean send_eq_data_only = false;
    private AUDIO_CHANNEL send_eq_channels = AUDIO_CHANNEL.ALL;
    private boolean  eq_channel_based = false;
    private int eq_channel;
    /**
     * Sum in ms of step results; each step adds the previous result before it runs, so a result is
     * only counted once a later step uses it, and the sum is only logged.
     */
    private int send_time = 0;
    /**
     * Result of the latest step; a negative value gates every later step and makes onPostExecute
     * report a communication error.
     */
    int this_send_time = 0;
    /**
     * Uptime at the start, used for the total elapsed time logged at the end.
     */
    private long start_time;
    private int number_channels = 10;
    private int numberEqBands = 31; // typical; replaced by the activity's value


    /**
     * The channel and band counts are read only here; SetMainActivity later does not refresh them.
     */
    TaskSendData(MainActivity act) {
        super();
        main_activity = act;
        number_channels = main_activity.GetNumberSupportedChannels();
        numberEqBands = main_activity.GetNumberEqBands();
    }

    /**
     * Replaces the activity and callback but keeps the counts taken by the constructor.
     */
    public void SetMainActivity(MainActivity act, IPostExecuteInterface pe_act) {
        main_activity = act;
        post_activity = pe_act;
    }
    public void SetPostCallBack(IPostExecuteInterface pe_act) {
        post_activity = pe_act;
    }

    public void SendEqOnly(boolean state) {
        send_eq_data_only = state;
    }
    /**
     * Clears per-channel mode, so flattening and EQ sending cover all channels.
     */
    public void SendEqChannel(AUDIO_CHANNEL chan) {
        send_eq_channels = chan;
        eq_channel_based = false;
    }

    /**
     * Per-channel mode: only this channel is flattened and has its EQ sent.
     */
    public void SendEqChannel(int chan) {
        eq_channel_based = true;
        eq_channel = chan;
    }
    @Override
    protected Void doInBackground(Void... voids) {
        Thread.currentThread().setName("SendDataTask");
        send_time = 0;

        try {
        start_time = SystemClock.uptimeMillis();
        // The pause value 127 is sent first; its result gates the configuration steps, or in
        // EQ-only mode the flatten step.
        this_send_time = main_activity.mConfigurationFragment.SetCANPause((byte) 127);
        if(this_send_time < 0) Log.i("TaskSendData","Set CAN Pause = TRUE - TIMEOUT");
        if(!send_eq_data_only) {
            if (this_send_time >= 0) {
                // Adding the previous result here, only after its guard passed, keeps a negative
                // timeout value out of the sum.
                send_time += this_send_time;
                this_send_time = main_activity.mConfigurationFragment.SendVehicleType();
                if (this_send_time < 0) Log.i("TaskSendData", "Send Vehicle Type - TIMEOUT");
            }
            if (this_send_time >= 0) {
                send_time += this_send_time;
                this_send_time = main_activity.SendEqType();
                if (this_send_time < 0) Log.i("TaskSendData", "Send EqType - TIMEOUT");
            }
            if (this_send_time >= 0) {
                Log.i("TaskSendData", "Send Levels");
                send_time += this_send_time;
                this_send_time = main_activity.mLevelsFragment.SendData();
                if (this_send_time < 0) Log.i("TaskSendData", "Send Levels - TIMEOUT");
            }
            if (this_send_time >= 0) {
                send_time += this_send_time;
                this_send_time = main_activity.mDelayAdjust_X_Fragment.SendData();
                if (this_send_time < 0) Log.i("TaskSendData", "Send Delays - TIMEOUT");
            }
            if (this_send_time >= 0) {
                send_time += this_send_time;
                this_send_time = main_activity.mLevelsFragment.SendAmpData();
                if (this_send_time < 0) Log.i("TaskSendData", "Send Amp Data - TIMEOUT");
            }
            // send crossover data
            for (int channel = 0; channel < number_channels; channel++) {
                if (this_send_time >= 0) {
                    send_time += this_send_time;
                    this_send_time = main_activity.mCrossover_X_Fragment.SendData(channel);
                    if (this_send_time < 0)
                        Log.i("TaskSendData", "Send Crossover CH:" + channel + " - TIMEOUT");
                }
            }

            // This pause result replaces this_send_time without being added to send_time, so a
            // timeout here stops the outputs loop. After a crossover timeout it is not sent.
            if (this_send_time >= 0) {
                this_send_time = main_activity.mConfigurationFragment.SetCANPause((byte) 127);
                if (this_send_time < 0) Log.i("TaskSendData", "Set CAN Pause = TRUE - TIMEOUT");
            }

            // send Outputs Data
            for (int channel = 0; channel < number_channels; channel++) {
                if (this_send_time >= 0) {
                    send_time += this_send_time;
                    this_send_time = main_activity.mOutputs_X_Fragment.SendInputData(channel);
                    if (this_send_time < 0)
                        Log.i("TaskSendData", "Send Outputs CH:" + channel + " - TIMEOUT");
                }
            }
        }

        Log.i("%%%%%", "Flattening EQ Fitlers");
        // flatten the EQ before sending the filters
        if (this_send_time >= 0) {
            // Flattening runs inside its own pause, 127 before and 0 after; the first result is
            // overwritten by the second, so only the release result gates the EQ send. All-channel
            // mode passes (0, 255), single-channel mode (eq_channel, 0).
            this_send_time = main_activity.mConfigurationFragment.SetCANPause((byte) 127);
            if (eq_channel_based) {
                main_activity.DspFlattenEq(eq_channel, 0);
            }
            // flatten all
            else {
                main_activity.DspFlattenEq(0, 255);
            }
            this_send_time = main_activity.mConfigurationFragment.SetCANPause((byte) 0);
        }

        // send EQ data
        // First Select the EQ type
        if (main_activity.GetEqType() == EQ_TYPE.EQ_GRAPHIC) {
            // The activity's current EQ type picks this branch; any type other than graphic takes
            // the parametric branch below.
            Log.i("****& >>>>>>", "SENDING Graphic Data");
            if (this_send_time >= 0) {

                if (eq_channel_based == false) {
                    // All-channel sends re-enter the pause that the flatten step released, with
                    // 100 ms before each channel; the single-channel path sends without a new
                    // pause.
                    this_send_time = main_activity.mConfigurationFragment.SetCANPause((byte) 127);
                    if (this_send_time < 0) Log.i("TaskSendData", "Set CAN Pause = TRUE - TIMEOUT");
                    AX_DSP_TYPE dsp_type = main_activity.GetAxDspType();
                    // ALL CHANNELS
                    for (int channel = 0; channel < number_channels; channel++) {
                        if (this_send_time >= 0) {
                            send_time += this_send_time;
                            Thread.sleep(100);
                            // AX_DSP_440 devices take graphic EQ from the LC fragment, all others
                            // from the X fragment; the single-channel path makes the same choice.
                            if(dsp_type == AX_DSP_TYPE.AX_DSP_440)
                                this_send_time = main_activity.mEqualizer_LC_Fragment.SendData(channel);
                            else
                                this_send_time = main_activity.mEqualizer_X_Fragment.SendData(channel);
                            if (this_send_time < 0)
                                Log.i("TaskSendData", "Send EQ CH:" + channel + " - TIMEOUT");
                        }
                    }
                } else {
                    send_time += this_send_time;
                    this_send_time = (main_activity.GetAxDspType() == AX_DSP_TYPE.AX_DSP_440 ? main_activity.mEqualizer_LC_Fragment : main_activity.mEqualizer_X_Fragment).SendData(eq_channel);
                    if (this_send_time < 0)
                        Log.i("TaskSendData", "Send EQ CH:" + eq_channel + " - TIMEOUT");
                }
            }
        }
        else if(this_send_time >= 0) {
            Log.i("%%%%%", "SENDING Parametric Data");
            if (eq_channel_based == false) {
                this_send_time = main_activity.mConfigurationFragment.SetCANPause((byte) 127);
                if (this_send_time < 0) Log.i("TaskSendData", "Set CAN Pause = TRUE - TIMEOUT");
                for (int channel = 0; channel < number_channels; channel++) {
                    if (this_send_time >= 0) {
                        send_time += this_send_time;
                        Thread.sleep(100);
                        this_send_time = main_activity.mParametric_EQ_Fragment.SendData(channel);
                        if (this_send_time < 0)
                            Log.i("TaskSendData", "Send EQ CH:" + channel + " - TIMEOUT");
                    }
                }
            } else {
                send_time += this_send_time;
                this_send_time = main_activity.mParametric_EQ_Fragment.SendData(eq_channel);
                if (this_send_time < 0)
                    Log.i("TaskSendData", "Send EQ CH:" + eq_channel + " - TIMEOUT");
            }
        }

        // Gains go out for every channel whatever the EQ scope; their results are neither checked
        // nor added to send_time.
        if(this_send_time >= 0) {
            // Send Gain Command for all channels
            for(int channel = 0; channel < number_channels; channel++) {
                main_activity.SendDspChannelGain(channel);
                Log.i("TaskSendData", "SendDspChannelGain: " + channel + "  Gain: " + main_activity.GetGain(channel));
            }
        }


            // The final pause 0 is sent even after a timeout, whose result it keeps. After an
            // exception the catch sends it.
            int pause_time = main_activity.mConfigurationFragment.SetCANPause((byte) 0);
            if (pause_time < 0) Log.i("TaskSendData", "Set CAN Pause = FALSE - TIMEOUT");
            if (this_send_time >= 0) this_send_time = pause_time;
        }
        catch(Exception e) {
            Log.e("TaskSendData","Error: " + e.getMessage());
            // A send that stopped on an error is reported as one
            this_send_time = -1;
            main_activity.mConfigurationFragment.SetCANPause((byte) 0);
        }
        // Called directly, so the error report and callback run on the worker thread rather than
        // through AsyncTask's onPostExecute(Void).
        onPostExecute();
        return null;
    }

    void onPostExecute() {
        if(this_send_time < 0) {
            DspEqFilter dsp_eq_filter = new DspEqFilter();
            // The error message carries the sequence number read from a newly created DspEqFilter.
            int sequence_num = dsp_eq_filter.GetSequenceNumber();
            main_activity.CommErrorReceived("EQ ID: " + sequence_num);
        }

        // Send Time is the summed step results, while Total Time is the uptime since start and so
        // also includes the sleeps and the calls whose results are not summed.
        Log.i(">>>>>>> SendDataTask", "Done Sending Data. Send Time = " + Integer.toString(send_time) + "ms; " + "Total Time = " + Long.toString(SystemClock.uptimeMillis() - start_time) + "ms");
        if(post_activity != null)
            post_activity.onPostExecute();
    }
}
