/*
 * Uploads a file to the same FTP server as Ftp in a background task and reports the outcome to
 * MainActivity.completeUpload. Before uploading, doInBackground renames the feedback recording on
 * external storage to a copy whose name starts with the task's creation time. The listener's
 * completed, aborted or failed callback renames it back and sets uploadResult, which onPostExecute
 * reads on the UI thread. The timestamp and paths are fixed when the task object is built, so each
 * upload needs a new instance.
 */
package com.welrelin.malabar;

import android.os.AsyncTask;
import android.os.Environment;

import it.sauronsoftware.ftp4j.FTPClient;
import it.sauronsoftware.ftp4j.FTPDataTransferListener;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

class FtpTask extends AsyncTask<String, String, FTPClient> {
    int i;
    int uploadResult;
    FTPClient client;
    /**
     * The pattern gives month-day-year then hour-minute-second, with the year and hour run
     * together and no separator between them.
     */
    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MM-dd-yyyyHH-mm-ss");
    String dateAsString = simpleDateFormat.format(new Date());
    File oldFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/RadioMalabarListenerFeedback.mp3");
    File datedFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/"+dateAsString+"RadioMalabarListenerFeedback.mp3");
    /**
     * This names the same path as datedFile; the listener callbacks use it to rename the recording
     * back.
     */
    File datedFileCopy = new File(String.valueOf(datedFile));

    @Override
    protected FTPClient doInBackground(String... params) {
        {
            // The uploaded file is whatever path the caller passes in, separate from the recording
            // renamed just below.
            String file = params[0];
            File uploadfile = new File(file);
            FTPClient client = new FTPClient();
            try {
                // The rename result is only printed; the upload goes ahead whether or not the
                // rename worked.
                if(oldFile.renameTo(datedFile))
                {
                    System.out.println(datedFile);
                }
                // ftp4j sends NOOP after 30000 ms of control-channel inactivity, which keeps the
                // session alive during a long transfer.
                client.setAutoNoopTimeout(30000);
                client.connect(Ftp.server, Ftp.portNumber);
                client.login("uploaduser", "YOUR_FTP_PASSWORD");
                client.setType(FTPClient.TYPE_BINARY);
                client.changeDirectory("//");
                // ftp4j's upload blocks until the transfer ends, and the listener callbacks run on
                // this thread, so uploadResult is set before onPostExecute reads it.
                client.upload(uploadfile, new MyTransferListener());
                client.setPassive(true);
                client.noop();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    if (client.isConnected()) {
                        // Passing true closes the session politely with QUIT rather than just
                        // dropping the socket.
                        client.disconnect(true);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return client;
        }
    }

    protected void onPostExecute(FTPClient ftpClient) {
        super.onPostExecute(ftpClient);
        // uploadResult starts at 0; if connect or login throws, no callback runs, so 0 falls to
        // the else branch and reports 2, the same as an abort or failure.
        if(uploadResult == 1) {
            MainActivity.completeUpload(1);
        }
        else
        {
            MainActivity.completeUpload(2);
        }
    }

    class MyTransferListener implements FTPDataTransferListener {
        MyTransferListener() {
            try {
                FtpTask.this.finalize();
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
        }

        public void started() {
            System.out.println(" Upload Started ...");
        }

        public void transferred(int length){
            // Yet other length bytes has been transferred since the last time this
            // method was called
            System.out.println(" transferred ..." + length);
        }

        public void completed() {
            // Transfer completed
            System.out.println(" completed ..." );
            File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/RadioMalabarListenerFeedback.mp3");
            // The recording gets its original name back whatever the outcome; aborted and failed
            // do the same before setting 2.
            datedFileCopy.renameTo(file);
            uploadResult = 1;
        }

        public void aborted() {
            // Transfer aborted
            System.out.println(" aborted ..." );
            File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/RadioMalabarListenerFeedback.mp3");
            datedFileCopy.renameTo(file);
            uploadResult = 2;
        }

        public void failed() {
            System.out.println(" failed ..." );
            File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/RadioMalabarListenerFeedback.mp3");
            datedFileCopy.renameTo(file);
            uploadResult = 2;
        }

    }
}
