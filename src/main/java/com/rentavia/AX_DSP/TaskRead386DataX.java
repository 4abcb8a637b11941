/*
 * Reads the device's state from the DSP in one background pass. It reads the device information
 * characteristics first, then configuration values: flags, volumes, per-channel crossover and
 * input settings, clipping level and delays. Last come the EQ type and every channel's EQ filters.
 * Each request goes through dsp_service and is followed by WaitForData, whose result is stored in
 * send_time. Every later request is guarded by send_time >= 0, so the first negative result skips
 * all that remain. The constructor marks the activity as reading and shows a progress dialog;
 * onPostExecute undoes both and broadcasts ACTION_DSP_DATA_READ_COMPLETE.
 */
package com.rentavia.AX_DSP;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

// new design all data fetchted at one time then displayed to user
// collects info from DSP and does not display on each tab as the data is fetched
//
    public class TaskRead386DataX extends AsyncTask<String, Integer, String> {

        /**
         * Milliseconds: the task waits the full second before its first request, and a tenth of it
         * (100 ms) after replies whose effect it then checks on the activity.
         */
        private final int SERVICE_DELAY_TIME = 1000;

        /**
         * Assigned by the caller after construction; while it is null, doInBackground sends
         * nothing and send_time keeps 0, so onPostExecute logs Success.
         */
        public DspService dsp_service = null;
        /**
         * Context for the LocalBroadcastManager call in onPostExecute, so the caller assigns it
         * before the task finishes.
         */
        public Context my_context = null;
        private boolean read_eq_data_only = false;
        /**
         * Result of the most recent WaitForData, written on the worker thread and read in
         * onPostExecute; a negative value is treated as a timeout, stops all further requests and
         * makes onPostExecute log Timeout Error.
         */
        private int send_time = 0;
        /**
         * Default only; the constructor replaces it with the activity's supported channel count,
         * which bounds every per-channel loop.
         */
        private int number_channels = 10;
        private int numberEqBands = 31; // typical; replaced by the activity's value

        /**
         * Receives the reading flag and progress dialog calls, and is queried during the read for
         * the EQ type and the unknown-command flag.
         */
        MainActivity main_activity;


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... voids) {
            // Naming the worker thread makes its log lines and stack traces easy to pick out.
            Thread.currentThread().setName("TaskRead386DataX");
            Log.i("TaskRead386DataX", "doInBackground");
            // Graphic is assumed until the device reports otherwise; it is also the value used if
            // the type request is skipped after a timeout.
            EQ_TYPE eq_type = EQ_TYPE.EQ_GRAPHIC;

            if(dsp_service != null){
                try {
                    // One command object is reused for every request, so each step sets its
                    // command code before sending, and a payload only where the request carries a
                    // channel or filter index.
                    DspCommand command = new DspCommand();
                    // Gives the service a second to deliver any responses still pending before the
                    // sequence starts.
                    Thread.sleep(SERVICE_DELAY_TIME);  // wait for any responses
                    Log.i("DoInBackGround", "Get Device info");
                    if(!read_eq_data_only) {  // debug code to speed up eq testing. set this to true to get ONLY EQ data
                        Log.i("DoInBackGround", "DSP386_MANUF_NAME_UUID");
                        dsp_service.GetGenericAccessCharacteristic(DspService.DSP386_MANUF_NAME_UUID);
                        // WaitForData blocks until the reply or a timeout; its result is kept so
                        // the chain of guarded steps below stops at the first negative one.
                        send_time = dsp_service.WaitForData();
                        if(send_time >= 0) {
                            Log.i("DoInBackGround", "BLUE_NRG_HARDWARE_VERSION_UUID");
                            dsp_service.GetGenericAccessCharacteristic(DspService.BLUE_NRG_HARDWARE_VERSION_UUID);
                            send_time = dsp_service.WaitForData();
                        }
                        if(send_time >= 0) {
                            Log.i("DoInBackGround", "DSP386_NAME_UUID");
                            dsp_service.GetGenericAccessCharacteristic(DspService.DSP386_NAME_UUID);
                            send_time = dsp_service.WaitForData();
                        }
                        if(send_time >= 0) {
                            Log.i("DoInBackGround", "BLUE_NRG_FIRMWARE_VERSION_UUID");
                            dsp_service.GetGenericAccessCharacteristic(DspService.BLUE_NRG_FIRMWARE_VERSION_UUID);
                            send_time = dsp_service.WaitForData();
                        }
                        if(send_time >= 0) {
                            Log.i("DoInBackGround", "DSP386_SOFTWARE_VERSION_UUID");
                            dsp_service.GetGenericAccessCharacteristic(DspService.DSP386_SOFTWARE_VERSION_UUID);
                            send_time = dsp_service.WaitForData();
                        }
                        if(send_time >= 0) {
                            Log.i("DoInBackGround", "DSP386_SERIAL_NUMBER_UUID");
                            dsp_service.GetGenericAccessCharacteristic(DspService.DSP386_SERIAL_NUMBER_UUID);
                            send_time = dsp_service.WaitForData();
                        }

                        if(send_time >= 0) {
                            Log.i("DoInBackGround", "GET DIRTY FLAG");
                            command.SetCommand( DSP_COMMANDS.DSP_COMMAND_GET_DIRTY_FLAG);
                            dsp_service.GetDspData(command);
                            send_time = dsp_service.WaitForData();
                        }


                        if(send_time >= 0) {
                            Log.i("DoInBackGround","GET VEHICLE TYPE");
                            Log.i("DoInBackGround","GET VEHICLE TYPE");
                            command.SetCommand( DSP_COMMANDS.DSP_COMMAND_GET_VEHICLE_TYPE);
                            dsp_service.GetDspData(command);
                            send_time = dsp_service.WaitForData();
                        }



                        // Get Chime Volume
                        if(send_time >= 0) {
                            Log.i("DoInBackGround", "GET CHIME VOLUME");
                            command.SetCommand( DSP_COMMANDS.DSP_COMMAND_GET_CHIME_VOLUME);
                            dsp_service.GetDspData(command);
                            send_time = dsp_service.WaitForData();
                        }
                        // Get Tick Volume
                        if(send_time >= 0) {
                            Log.i("DoInBackGround", "GET TURN TICK VOLUME");
                            command.SetCommand( DSP_COMMANDS.DSP_COMMAND_GET_TURN_TICK_VOLUME);
                            dsp_service.GetDspData(command);
                            send_time = dsp_service.WaitForData();
                            // Gives the reply 100 ms to be handled before the activity's
                            // unknown-command flag is checked; that flag decides whether turn tick
                            // volume counts as supported. The check runs even when this wait
                            // returned a timeout.
                            Thread.sleep(SERVICE_DELAY_TIME/10);
                            if(main_activity.GetCommandWasUnknown()) {
                                Log.i("DoInBackGround", "TICK VOLUME NOT SUPPORTED");
                                main_activity.SetTurnTickVolumeSupported(false);
                            }
                            else {
                                main_activity.SetTurnTickVolumeSupported(true);
                            }
                        }

                        // Get Crossover Data
                        for(int filter = 0; filter < number_channels; filter++) {
                            // The loop keeps counting after a timeout, but this guard makes the
                            // remaining channels send nothing.
                            if(send_time >= 0) {
                                Log.i("DoInBackGround", "GET CROSSOVER DATA CH: " + filter);
                                Log.i("DoInBackGround", "GET CROSSOVER " + Integer.toString(filter));
                                command.SetCommand( DSP_COMMANDS.DSP_COMMAND_GET_CROSSOVER_DATA);
                                // just sending crossover channel
                                byte[] crossover_channel = new byte[1];
                                // The crossover request carries a one-byte payload holding only
                                // the channel index, for example 3 for channel 3.
                                crossover_channel[0] = (byte) filter;
                                command.SetData(crossover_channel,1);
                                dsp_service.GetDspData(command);
                                send_time = dsp_service.WaitForData();
                            }
                        }

                        // Get Input Configuration
                        for(int input_config = 0; input_config < number_channels; input_config++) {
                            if(send_time >= 0) {
                                Log.i("DoInBackGround", "GET INPUT CONFIGURATION CH: " + input_config);
                                command.SetCommand( DSP_COMMANDS.DSP_COMMAND_GET_INPUT_CONFIG);
                                // Unlike the crossover request, the channel is passed through the
                                // int overload of SetData.
                                command.SetData(input_config);
                                dsp_service.GetDspData(command);
                                send_time = dsp_service.WaitForData();
                            }
                        }

                        // Get Clipping Level
                        if(send_time >= 0) {
                            Log.i("DoInBackGround", "GET CLIPPING LEVEL");
                            command.SetCommand( DSP_COMMANDS.DSP_COMMAND_GET_CLIPPING_LEVEL);
                            dsp_service.GetDspData(command);
                            send_time = dsp_service.WaitForData();
                        }


                        // Get Amp Turn On Delay
                        if(send_time >= 0) {
                            Log.i("DoInBackGround", "GET AMP TURN ON DELAY");
                            command.SetCommand( DSP_COMMANDS.DSP_COMMAND_GET_AMP_TURN_ON);
                            dsp_service.GetDspData(command);
                            send_time = dsp_service.WaitForData();
                        }

                        // Get Speaker Delay
                        if(send_time >= 0) {
                            Log.i("DoInBackGround", "GET SPEAKER DELAY");
                            command.SetCommand( DSP_COMMANDS.DSP_COMMAND_GET_SPEAKER_DELAY);
                            dsp_service.GetDspData(command);
                            send_time = dsp_service.WaitForData();
                        }

                        // EQ Gain
                        if (send_time >= 0) {
                            Log.i("DoInBackGround", "GET EQ GAIN");
                            command.SetCommand(DSP_COMMANDS.DSP_COMMAND_GET_EQ_GAIN);
                            dsp_service.GetDspData(command);
                            send_time = dsp_service.WaitForData();
                        }
                    }// read equalizer data only



                    // The activity is reset to graphic with no parametric support before the type
                    // is requested, so these values stay in place if the request is skipped or
                    // changes nothing.
                    eq_type = EQ_TYPE.EQ_GRAPHIC;
                    main_activity.SetSupportsParametric(false);
                    main_activity.SetEqType(eq_type);
                    if (send_time >= 0) {
                        // Get Equalizer Type
                        Log.i("DoInBackGround","GET EQ TYPE");
                        command.SetCommand( DSP_COMMANDS.DSP_COMMAND_GET_EQ_TYPE);
                        dsp_service.GetDspData(command);
                        Log.i("DoInBackGround","WAIT FOR DATA");
                        send_time = dsp_service.WaitForData();
                        Log.i("DoInBackGround","send_time = " + send_time);
                        Log.i("DoInBackGround","GET EQ TYPE");
                        Thread.sleep(SERVICE_DELAY_TIME/10);  // wait for message processing
                        // The type is read back from the activity after the reply has had time to
                        // be handled, not taken from the WaitForData result.
                        eq_type = main_activity.GetEqType();

                        // needed for ALL DSP - Not just GRAPHIC
                        if(eq_type == EQ_TYPE.EQ_GRAPHIC) {
                            // SetFilterType is static, so this choice affects every DspEqFilter;
                            // any type other than graphic selects the parametric bandpass filter
                            // type.
                            DspEqFilter.SetFilterType(DspEqFilter.DSP_FILTER_TYPE.DSP_FILTER_GRAPHIC);
                            Log.i("%%%%---->","EQ TYPE = GRAPHIC ");
                        }
                        else {
                            DspEqFilter.SetFilterType(DspEqFilter.DSP_FILTER_TYPE.DSP_FILTER_PARAMETRIC_BANDPASS);
                            Log.i("%%%%---->","EQ TYPE = PARA ");
                        }
                    }


                    if(send_time >= 0) {
                        // Only EQ_PARAMETRIC takes the parametric path; every other type reads
                        // graphic bands below.
                        if (eq_type == EQ_TYPE.EQ_PARAMETRIC) {
                            for (int eq_channel = 0; eq_channel < number_channels; eq_channel++) {
                                // A new buffer for each channel, so byte 2 stays 0 while bytes 0
                                // and 1 carry channel and filter, for example channel 2 filter 4
                                // sends {2, 4, 0}.
                                byte[] para_filter_params = new byte[3];
                                if (send_time >= 0) {
                                    // Five parametric filters are read per channel, up to a timeout;
                                    // for example, 10 channels give 50 requests.
                                    for (int filter = 0; filter < 5 && send_time >= 0; filter++) {
                                        command.SetCommand(DSP_COMMANDS.DSP_COMMAND_GET_PARA_VALUES);
                                        para_filter_params[0] = (byte) eq_channel;
                                        para_filter_params[1] = (byte) filter;
                                        command.SetData(para_filter_params, 3);
                                        dsp_service.GetDspData(command);
                                        send_time = dsp_service.WaitForData();
                                        Log.i("DoInBackGround", "GET Para Data - Channel " + Integer.toString(eq_channel) + " Filter #: " + filter);
                                    }
                                }

                            }
                        } else {

                            for (int eq_channel = 0; eq_channel < number_channels; eq_channel++) {
                                byte[] get_params = new byte[3];  // channel, first filter, filter count
                                if (send_time >= 0) {
                                    // Get the first block of equalizer filters
                                    command.SetCommand(DSP_COMMANDS.DSP_COMMAND_GET_EQ_BOOST);
                                    get_params[0] = (byte) eq_channel;
                                    get_params[1] = 0; // start at first filter
                                    // Bands are fetched in at most two blocks: with 31 bands the
                                    // first request asks for 16 (0x10) starting at band 0 and the
                                    // second for 15 starting at band 16; with 10 bands one request
                                    // asks for 10 and no second request is sent.
                                    get_params[2] = (numberEqBands > 16) ? (byte)0x10 : (byte)numberEqBands; // do 16 now and then the rest on the second CAN message
                                    command.SetData(get_params, 3);
                                    dsp_service.GetDspData(command);
                                    send_time = dsp_service.WaitForData();
                                    Log.i("DoInBackGround", "GET EQ Channel " + Integer.toString(eq_channel) + " Bands 0-15");
                                }
                                if (send_time >= 0) {  // a second message is required to fill all filters
                                    // only do this is we have more than 16 EQ filters
                                    if(numberEqBands > 16) {
                                        command.SetCommand(DSP_COMMANDS.DSP_COMMAND_GET_EQ_BOOST);
                                        get_params[0] = (byte) eq_channel;
                                        get_params[1] = (byte) 0x10; // start at filter 16
                                        get_params[2] = 15; // get the remanining 15 filters
                                        command.SetData(get_params, 3);
                                        dsp_service.GetDspData(command);
                                        send_time = dsp_service.WaitForData();
                                        Log.i("DoInBackGround", "GET EQ Channel " + Integer.toString(eq_channel) + " Bands 16-31");
                                    }
                                }

                            }
                        }
                    }
                }
                    catch (InterruptedException e) {
                    // An interrupt ends the sequence early; send_time keeps the result of the last
                    // completed wait, and onPostExecute reports from that value.
                    Log.i("DoInBackGround","Error");
                    e.printStackTrace();
                }


            }



            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Only the log message depends on the outcome; the reading flag, progress dialog and
            // broadcast are handled the same way after a timeout.
            if (send_time < 0) {
                Log.i("TaskRead386DataX", "Timeout Error");
            } else {
                Log.i("TaskRead386DataX", "Success");
            }
            // Ends the reading state and progress display that the constructor started.
            main_activity.SetIsReading(false);
            main_activity.ProgressBarDismiss();
            Intent dsp_read_complete_intent = new Intent("ACTION_DSP_DATA_READ_COMPLETE");
            // Listeners for ACTION_DSP_DATA_READ_COMPLETE are told the read ended, whether or not
            // it timed out.
            LocalBroadcastManager.getInstance(my_context).sendBroadcast(dsp_read_complete_intent);
        }

        /**
         * Copies the channel and EQ band counts from the activity once, so later changes there do
         * not affect this task, and starts the reading state and progress dialog that
         * onPostExecute ends.
         */
        TaskRead386DataX(MainActivity act) {
            super();
            main_activity = act;
            number_channels = main_activity.GetNumberSupportedChannels();
            numberEqBands = main_activity.GetNumberEqBands();
            main_activity.SetIsReading(true);
            act.ProgressBarDisplay("Downloading...");
        }

        // the callback is not used
        TaskRead386DataX(MainActivity act, IPostExecuteInterface pe_act) {
            this(act);
        }

    }
