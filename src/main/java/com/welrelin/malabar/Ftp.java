/*
 * Lists an FTP folder in a background task and hands its file names, newest first, to
 * MainActivity.completeListing. doInBackground connects to the shared server and port, logs in,
 * and switches to passive mode. It then lists "/" plus the folder name, sorts the entries by
 * timestamp and re-decodes each name before reversing the list. FtpTask also reads the static
 * server and port, so changing them moves both the listing and the upload.
 */
package com.welrelin.malabar;

import android.os.AsyncTask;
import android.util.Log;
import android.widget.ArrayAdapter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;

public class Ftp extends AsyncTask<String, String, FTPClient>
{
    // The FTP server of both the listing and FtpTask's upload.
    static String server = "203.0.113.10";
    static int portNumber = 21;
    FTPFile mFTPClient;
    ArrayList<String> listItems = new ArrayList<String>();
    ArrayAdapter<String> adapter;
    @Override
    protected FTPClient doInBackground(String... params) {
        FTPFile[] files;
        // params[0] is the folder name below the root; it is read outside the try, so an empty
        // params array throws out of doInBackground.
        String FolderName = params[0];
        String userName = "listuser";
        String password = "YOUR_FTP_PASSWORD";
        FTPClient ftpClient = new FTPClient();
        try {
            ftpClient.connect(server, portNumber);
            ftpClient.login(userName, password);
            // Passive mode is set after login and before the listing, so the client opens the data
            // connection that listFiles uses.
            ftpClient.enterLocalPassiveMode();
            ArrayList<String> arrayList = new ArrayList<>();
            files = ftpClient.listFiles("/" + FolderName);
            // Oldest first; reversed below so the newest file comes first
            Arrays.sort(files, new Comparator<FTPFile>() {
                @Override
                public int compare(FTPFile ob1, FTPFile ob2) {
                    Long a = ob1.getTimestamp().getTimeInMillis();
                    Long b = ob2.getTimestamp().getTimeInMillis();
                    return (a.compareTo(b));
                }
            });
            for (int i = 0; i < files.length; i++) {
                Log.d("CONNECT", "File i need is  " + files[i].getName());
                String fileName = files[i].getName();
                // Names arrive as UTF-8 bytes read as ISO-8859-1; re-decode them
                arrayList.add(new String(fileName.getBytes("ISO-8859-1"), "UTF-8"));
            }
            Collections.reverse(arrayList);
            // This line runs only if every earlier step succeeded; any exception skips it, and
            // MainActivity receives no listing at all.
            MainActivity.completeListing(arrayList);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                // The finally block disconnects on success and on failure, so the client returned
                // below is always already disconnected.
                ftpClient.disconnect();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return ftpClient;
    }
    private void setListAdapter(ArrayAdapter<String> adapter)
    {

    }
}
