package com.rentavia.AX_DSP;

// Called when a background task has finished, with the task's text argument
interface IPostExecuteInterfaceArg {
    void onPostExecuteArg(String arg);
}
