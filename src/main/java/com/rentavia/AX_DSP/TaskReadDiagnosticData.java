package com.rentavia.AX_DSP;

import android.os.AsyncTask;

/**
 * Asks the DSP for one diagnostics packet and waits for it; the packet itself arrives as an
 * ACTION_DSP_DATA_AVAILABLE broadcast.
 */
public class TaskReadDiagnosticData extends AsyncTask<Void, Void, Void> {

    private final IPostExecuteInterface post_activity;
    private final DspService dsp_service;

    TaskReadDiagnosticData(IPostExecuteInterface act, DspService service) {
        post_activity = act;
        dsp_service = service;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        if (dsp_service != null) {
            dsp_service.GetDspData(new DspCommand(DSP_COMMANDS.DSP_COMMAND_GET_DIAGNOSTICS));
            dsp_service.WaitForData();
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        post_activity.onPostExecute();
    }
}
