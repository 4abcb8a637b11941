/*
 * Keeps a local vehicle type XML list in the app's private files directory and refreshes it from a
 * remote copy on a background thread that the constructor starts. On first run the bundled asset
 * of the same name is copied in and the preferences are stamped with the build time. FtpHandler
 * then downloads into a separate file, and the thread polls its status until it leaves the waiting
 * state. On success the download is copied over the local file and the preferences are stamped
 * with the download time. Readers get the file through GetInputStream and the stamp through
 * GetVehicleFileDateTime.
 */
package com.rentavia.AX_DSP;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class VehicleTypeFile {


    /**
     * The download lands under this separate name, so the local list is only overwritten after a
     * download reports success.
     */
    private String DownloadFileName ="download_vehicle_types.xml";
    private String VehicleFileName = "vehicle_types.xml";
    private SharedPreferences VehicleVersionFile = null;
    private String VehicleFileUpdateDateTime = "";
    private File xmlFile = null;
    public Integer loop_count = 0;
    private String VehicleVersion;
    MainActivity mainActivity;
    private boolean waitingForAWS = false;
    private boolean newAwsFile = false;

    private IPostExecuteInterface doneCallbackFunction = null;

    FtpHandler ftp_handler;

    volatile boolean remote_file_updated;

    /**
     * Returns at once; all file and network work runs on the thread below, and the callback is
     * only kept for DoneUpdating.
     */
    VehicleTypeFile(MainActivity _mainActivity, boolean check_for_update, IPostExecuteInterface _doneCallbackFunction){
        doneCallbackFunction = _doneCallbackFunction;
        mainActivity = _mainActivity;
        xmlFile = new File(mainActivity.getFilesDir(), VehicleFileName);

        Thread VehicleTypeFileUpdateThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try{
                    xmlFile = new File(mainActivity.getFilesDir(), VehicleFileName);
                    // Only a missing file triggers the asset copy, so a previously downloaded list
                    // survives later launches and the default stamp is written just once.
                    if(!xmlFile.exists())
                    {
                        CopyAssetFile();
                        SetVehicleFileBuildDateTime();
                    }
                    ftp_handler = new FtpHandler(mainActivity);
                    ftp_handler.DownloadFileInBackground(VehicleFileName, DownloadFileName);
                    FtpHandler.REMOTE_DOWNLOAD_STATUS download_result;

                    // Polls about every millisecond until the status leaves
                    // REMOTE_DOWNLOAD_WAITING; every status other than success falls into the
                    // alert branch.
                    do{
                        download_result = ftp_handler.GetRemoteDownloadStatus();
                        Thread.sleep(1);
                    } while(download_result == FtpHandler.REMOTE_DOWNLOAD_STATUS.REMOTE_DOWNLOAD_WAITING);

                    if(download_result == FtpHandler.REMOTE_DOWNLOAD_STATUS.REMOTE_DOWNLOAD_SUCCESS)
                    {
                        CopyFile(DownloadFileName, VehicleFileName);
                        SetVehicleFileDateTime();
                    }
                    else
                    {
                        mainActivity.DisplayAlert("No Internet Connection", "Connect to the Internet to enable download of the latest Vehicle List");
                    }
                    // Reached on both the success and failure paths; an exception thrown above
                    // dismisses the bar in the catch.
                    mainActivity.ProgressBarDismiss();
                }
                catch(Exception e){
                    // Catches any exception, including an InterruptedException from the sleep, so
                    // the progress bar is still dismissed.
                    Log.e("ftp_handler error " , "Update failed", e);
                    mainActivity.ProgressBarDismiss();
                }
            }
        });
        VehicleTypeFileUpdateThread.start();
    }

    VehicleTypeFile(MainActivity _mainActivity, boolean check_for_update) {
        this(_mainActivity, check_for_update, null);

    }

    /**
     * The two-argument constructor passes a null callback, so in that case only the log line runs.
     */
    public void DoneUpdating(){
        if (doneCallbackFunction != null) {
            doneCallbackFunction.onPostExecute();
        }
        Log.i("----->", "Done Updating Vehicle Type File");
    }

    /**
     * Overwrites any existing local list with the bundled asset; IO errors are printed and
     * swallowed, so the caller goes on to stamp and download regardless.
     */
    void CopyAssetFile() {
        try {
            InputStream myInput;
            OutputStream myOutput;
            myInput = mainActivity.getAssets().open(VehicleFileName);
            xmlFile = new File(mainActivity.getFilesDir(), VehicleFileName);
            xmlFile.createNewFile();
            myOutput = new FileOutputStream(xmlFile);
            // The buffer is sized from available() and filled by a single read, then written out
            // in one write.
            byte[] buffer = new byte[myInput.available()];
            myInput.read(buffer);
            myOutput.write(buffer);
            myInput.close();
            myOutput.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    /**
     * Both names resolve inside the app's files directory; the destination is truncated by
     * FileOutputStream before the write. On an IOException the streams opened so far are closed in
     * the catch.
     */
    void CopyFile(String source, String dest) {
        InputStream myInput = null;
        OutputStream myOutput = null;
        try {
            File sourceFile = new File(mainActivity.getFilesDir(), source);
             myInput = new FileInputStream(sourceFile);
            File destFile = new File(mainActivity.getFilesDir(), dest);
            destFile.createNewFile();
            myOutput = new FileOutputStream(destFile);
            byte[] buffer = new byte[myInput.available()];
            myInput.read(buffer);
            myOutput.write(buffer);
            myInput.close();
            myOutput.close();
        } catch (IOException e) {
            e.printStackTrace();
            try {
                if (myInput != null) {
                    myInput.close();
                }
                if (myOutput != null) {
                    myOutput.close();
                }
            }
            catch (IOException e1) {
                e1.printStackTrace();
            }

        }

    }

    /**
     * Each call opens a new stream that the caller must close; null is returned if opening fails.
     */
    InputStream GetInputStream(){
        FileInputStream stream = null;
        try {
            stream = new FileInputStream(xmlFile);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return stream;
    }

    /**
     * Returns "Unknown" until one of the two stamping methods has run, and caches the result in
     * the field.
     */
    public String GetVehicleFileDateTime(){
        VehicleVersionFile = mainActivity.getPreferences(Context.MODE_PRIVATE);
        VehicleFileUpdateDateTime = VehicleVersionFile.getString("UpdateTime", "Unknown");
        return VehicleFileUpdateDateTime;
    }

    /**
     * Stamps the time of the download. It is formatted as "MM/dd/yyyy, HH:mm" in the default time
     * zone, with a "(Downloaded)" suffix.
     */
    private void SetVehicleFileDateTime(){
        Date date = new Date();
        DateFormat formatter = new SimpleDateFormat("MM/dd/yyyy, HH:mm");
        VehicleFileUpdateDateTime = formatter.format(date);

        VehicleVersionFile = mainActivity.getPreferences(Context.MODE_PRIVATE);
        VehicleVersion = "Local File";
        SharedPreferences.Editor editor = VehicleVersionFile.edit();
        editor.putString("VehicleTypeVersion", VehicleVersion);
        editor.putString("UpdateTime", VehicleFileUpdateDateTime + " (Downloaded)");
        editor.apply();
    }
    /**
     * BuildConfig.TIMESTAMP is passed to Date as milliseconds since the epoch, and the stamp uses
     * Date.toString with a "(Default)" suffix; failures are only logged.
     */
    private void SetVehicleFileBuildDateTime(){
        try {
            Date date = new Date(BuildConfig.TIMESTAMP);
            Log.i("MyProgram", "This .apk was built on " + date.toString());

            VehicleVersionFile = mainActivity.getPreferences(Context.MODE_PRIVATE);
            VehicleVersion = "Local File";
            SharedPreferences.Editor editor = VehicleVersionFile.edit();
            editor.putString("VehicleTypeVersion", VehicleVersion);
            editor.putString("UpdateTime", date.toString() + " (Default)");
            editor.apply();
        }
        catch (Exception e ){
            Log.e("VehicleTypeFile", "SetVehicleFileBuildDateTime: " + e.getMessage());
        }
    }
}
