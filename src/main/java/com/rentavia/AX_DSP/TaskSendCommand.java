/*
 * Sends one DspCommand through DspService on a background thread, using the timed send when a
 * positive acknowledgement time was given, then calls whichever callback the constructor received,
 * passing the stored string to the argument form.
 */
package com.rentavia.AX_DSP;

import android.os.AsyncTask;
import android.util.Log;

public class TaskSendCommand extends AsyncTask<Void, Integer, Void> {
    private IPostExecuteInterface post_activity = null;
    private IPostExecuteInterfaceArg post_activity_arg = null;   // call back with String Arg
    String  arg = null;  // used to send data back in post exec
        DspService dsp_service;
        private DspCommand command_to_send;
        /**
         * -1 means no limit was given; only a positive value selects the timed SendDspCommand
         * overload, so 0 behaves like no limit.
         */
        private int max_ack_time = -1;

    TaskSendCommand(DspService service, IPostExecuteInterfaceArg act, DspCommand cmd_to_send, String arg) {
        dsp_service = service;
        post_activity_arg = act;
        command_to_send = cmd_to_send;
        this.arg = arg;
    }
    TaskSendCommand(DspService service, IPostExecuteInterface act, DspCommand cmd_to_send) {
        dsp_service = service;
        post_activity = act;

        command_to_send = cmd_to_send;
    }

    TaskSendCommand(DspService service, IPostExecuteInterface act, DspCommand cmd_to_send, int time) {
        this(service, act, cmd_to_send);
        max_ack_time = time;
    }

    TaskSendCommand(DspService service, IPostExecuteInterfaceArg act, DspCommand cmd_to_send, String arg,int time) {
        this(service, act, cmd_to_send, arg);
        max_ack_time = time;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        Thread.currentThread().setName("SendCommandTask");
        Log.i("SendCommandTask", "Sending Command");
        if(max_ack_time > 0)
            dsp_service.SendDspCommand(command_to_send, max_ack_time);
        else
            dsp_service.SendDspCommand(command_to_send);
        // This no-argument onPostExecute is a separate method, not AsyncTask's
        // onPostExecute(Void), so the callbacks run here on the worker thread.
        onPostExecute();
        return null;
    }

    void onPostExecute() {
        Log.i("SendCommandTask", "Done Sending Command");
        if(post_activity != null)
            post_activity.onPostExecute();  // normal callback
        // Both callbacks are checked, but each constructor sets only one of them.
        if(post_activity_arg != null)
            post_activity_arg.onPostExecuteArg(arg);
    }
}
