package com.rentavia.AX_DSP;

// Called when a background task has finished
interface IPostExecuteInterface {
    void onPostExecute();
}
