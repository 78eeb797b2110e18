/*
 * Builds the launcher screen and routes its actions. onCreate sets up the notification channel,
 * asks for permissions, fills the podcast grid from two resource arrays, starts the background FTP
 * listing and wires the play, record and upload buttons. Playback runs in MediaPlayerService: the
 * first play tap starts and binds it, and later taps reach it by broadcast. Its status comes back
 * as String events on EventBus, which this screen receives only between onStart and onStop. Ftp
 * and FtpTask report back through the static completeListing and completeUpload, which reach the
 * UI through the static instance that onCreate sets, so neither may run before an activity has
 * been created.
 */
package com.welrelin.malabar;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.io.IOException;
import java.util.ArrayList;

/**
 * The launcher screen: live radio play/pause and status, the podcast grid, the FTP podcast list
 * and the listener-feedback recorder and upload.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * The last activity created, set in onCreate and read by the static callbacks; they would
     * throw NullPointerException if called while it is still null.
     */
    private static MainActivity instance;

    Button playButton;
    Button recordButton;
    TextView statusText;
    ListView podcastList;
    MediaPlayerService player;
    MediaRecorder recorder;

    /**
     * player stays null until the binding connects and becomes null again after a disconnect; the
     * play button uses that null to choose between starting the service and broadcasting to it.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            player = ((MediaPlayerService.LocalBinder) service).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            player = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        instance = this;
        playButton = findViewById(R.id.playButton);
        recordButton = findViewById(R.id.recordButton);
        statusText = findViewById(R.id.statusText);
        podcastList = findViewById(R.id.podcastList);

        // MediaPlayerService's notification builder names this channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Channels exist only from API 26, hence the version check; IMPORTANCE_LOW shows the
            // notification without sound.
            NotificationChannel channel = new NotificationChannel("Radio Malabar 89.6 FM", getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
        // The request is asynchronous, so the setup below goes on without waiting for the user's
        // answer.
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS}, 1);

        // Parallel arrays: grid position p shows names[p] with images[p], and the click passes
        // both on. The two arrays must therefore keep the same length and order; position 1, for
        // example, is the second podcast in both.
        final String[] images = getResources().getStringArray(R.array.podcast_images);
        final String[] names = getResources().getStringArray(R.array.podcast_names);
        GridView podcastGrid = findViewById(R.id.podcastGrid);
        podcastGrid.setAdapter(new GridviewAdapter(this, images, names));
        podcastGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(MainActivity.this, PodcastImageClicked.class);
                intent.putExtra("name", names[position]);
                intent.putExtra("image", images[position]);
                startActivity(intent);
            }
        });

        // Runs off the main thread and ends in completeListing, which fills podcastList.
        new Ftp().execute(getString(R.string.podcast_folder));

        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The first tap passes the stream URL in the media extra and both starts and binds
                // the service; because it was started, the service keeps running after an unbind.
                // Once bound, taps only broadcast PlayNewAudio, which the service takes as pause
                // or resume.
                if (player == null) {
                    Intent playerIntent = new Intent(MainActivity.this, MediaPlayerService.class);
                    playerIntent.putExtra("media", getString(R.string.stream_url));
                    startService(playerIntent);
                    bindService(playerIntent, serviceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    sendBroadcast(new Intent("com.welrelin.malabar.PlayNewAudio"));
                }
            }
        });

        recordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleRecording();
            }
        });

        findViewById(R.id.uploadButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // FtpTask renames the recording to its datedFile before it uploads that path.
                FtpTask ftpTask = new FtpTask();
                // datedFile is read right after construction and before execute, so it has to be
                // set by then.
                ftpTask.execute(ftpTask.datedFile.getPath());
            }
        });
    }

    private void toggleRecording() {
        // A null recorder means idle. This branch builds one and sets source, format, encoder and
        // file in the order MediaRecorder requires before prepare and start. The other branch
        // stops and releases it and drops the reference, so the next call builds a fresh one.
        if (recorder == null) {
            recorder = new MediaRecorder();
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            // Fixed path: each recording overwrites the last one, and the upload reads from here.
            recorder.setOutputFile(Environment.getExternalStorageDirectory() + "/RadioMalabarListenerFeedback.mp3");
            try {
                recorder.prepare();
            } catch (IOException e) {
                e.printStackTrace();
            }
            recorder.start();
            recordButton.setText(R.string.stop_recording);
        } else {
            recorder.stop();
            recorder.release();
            recorder = null;
            recordButton.setText(R.string.record);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registered while started and unregistered in onStop, so status events are not delivered
        // here while the screen is stopped. Registering twice would make EventBus throw, and the
        // pairing avoids that.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // player is non-null only after the binding has connected, and unbindService throws
        // IllegalArgumentException for a connection that is not bound.
        if (player != null) {
            unbindService(serviceConnection);
        }
        super.onDestroy();
    }

    /**
     * MAIN delivers on the UI thread, whatever thread posts. PLAYING and the offline mp3 status
     * OfflinePlay show Pause; every other status shows Play.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPlaybackStatus(String status) {
        statusText.setText(status);
        boolean playing = status.equals(PlaybackStatus.PLAYING) || status.equals("OfflinePlay");
        playButton.setText(playing ? R.string.pause : R.string.play);
    }

    /** The podcast names that Ftp lists, newest first; Ftp calls this from its background thread. */
    public static void completeListing(final ArrayList<String> names) {
        // The names arrive on a background thread, so the adapter is set inside runOnUiThread.
        final MainActivity activity = instance;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.podcastList.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, names));
            }
        });
    }

    /** The feedback upload's outcome from FtpTask: 1 uploaded, 2 failed. */
    public static void completeUpload(int result) {
        // Any result other than 1 shows the failure message.
        Toast.makeText(instance, result == 1 ? R.string.feedback_uploaded : R.string.upload_failed, Toast.LENGTH_SHORT).show();
    }
}
