/*
 * Plays a radio stream through ExoPlayer, keeps a media-style foreground notification in step, and
 * posts each playback status string on EventBus. onCreate registers the call, headphone-noise and
 * toggle listeners. The first onStartCommand requests audio focus and builds the media session and
 * player, which every later play, pause and stop call uses. Notification actions return as start
 * intents and are routed through the session's transport controls into resume, pause or stop.
 * Player states are mapped into the shared status field that isPlaying reads, and an error not
 * caused by a stop starts a 10-second probe that restarts the stream once the server answers.
 */
package com.welrelin.malabar;

import android.Manifest;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.session.MediaSessionManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyCallback;
import android.telephony.TelephonyManager;

import androidx.core.content.ContextCompat;
import androidx.media.app.NotificationCompat;

import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.LoadControl;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.trackselection.TrackSelector;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import org.greenrobot.eventbus.EventBus;

public class MediaPlayerService extends Service implements ExoPlayer.EventListener,AudioManager.OnAudioFocusChangeListener {

    /**
     * Actions put on the notification's PendingIntents and read back in handleIncomingActions,
     * which compares them ignoring case.
     */
    public static final String ACTION_STOP = "com.welrelin.malabar.ACTION_STOP";
    public static final String ACTION_PLAY = "com.welrelin.malabar.ACTION_PLAY";
    public static final String ACTION_PAUSE = "com.welrelin.malabar.ACTION_PAUSE";


    private  String mediaFile="";
    private  SimpleExoPlayer exoPlayer;
    private AudioManager audioManager;
    private Handler handler;
    /**
     * Static, so it is shared by every instance of the service; only jGetLiveStreamRunnable is
     * ever posted to it, which lets removeCallbacks cancel every pending probe at once.
     */
    private static Handler jGetLiveStreamHandler = new Handler();
    private WifiManager.WifiLock wifiLock;
    private MediaSessionManager mediaSessionManager;
    private MediaSessionCompat mediaSession;
    private MediaControllerCompat.TransportControls transportControls;
    private static final int NOTIFICATION_ID = 101;
    /**
     * The same LocalBinder is handed to every bound client.
     */
    private final IBinder iBinder = new LocalBinder();
    private TelephonyManager telephonyManager;
    /**
     * Set only when a call interrupts active playback, so the end of a call resumes only a stream
     * that the call itself stopped.
     */
    private boolean ongoingCall = false;
    /**
     * Created only below API 31, where registerCallStateListener uses the older listen call; on 31
     * and up it is null, and onDestroy uses that null to choose which unregister call to make.
     */
    private PhoneStateListener phoneStateListener = Build.VERSION.SDK_INT < 31 ? new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String phoneNumber) {
        }
    } : null;
    private String status;
    /**
     * streamUrl is the current source and is replaced on each play call; streamUrl1 is the address
     * the error probe tests and then restarts.
     */
    String streamUrl = "https://stream.example/live.m3u8";
    String streamUrl1 = "https://stream.example/live.m3u8";

    /**
     * True after stop or the session's onStop; while set, an IDLE player state is reported as
     * STOPPED and no retry is scheduled. play and the toggle receiver clear it.
     */
    boolean bForceStop = false;

    private int resumePosition;

    /**
     * False after play prepared a .mp3 source, which makes a PLAYING state be reported as
     * "OfflinePlay".
     */
    boolean bStreamPlay = true;


    @Override
    public IBinder onBind(Intent intent) {
        return iBinder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        registerCallStateListener();
        registerBecomingNoisyReceiver();
        register_playNewAudio();

    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        try {
            // A null intent or one without extras throws here; stopSelf only asks the system to
            // stop, and the steps below still run.
            mediaFile = intent.getExtras().getString("media");
        } catch (NullPointerException e) {
            stopSelf();
        }


        if(!requestAudioFocus()) {
            stopSelf();
        }


        // mediaSessionManager serves as the marker that setup already ran, since initMediaSession
        // assigns it; later start commands reuse the existing session and player.
        if (mediaSessionManager == null) {
            try {
                initMediaSession();
                initMediaPlayer();
            } catch (RemoteException e) {
                e.printStackTrace();
                stopSelf();
            }

        }
        // Notification buttons arrive here as start intents carrying one of the ACTION_ constants.
        handleIncomingActions(intent);

        // Runs on start commands without an action, such as MainActivity's. Passing streamUrl
        // itself means this pauses when playing and starts playback otherwise.
        if (intent == null || intent.getAction() == null) {
            playOrPause(streamUrl);
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onAudioFocusChange(int focusChange) {

        // Permanent and transient loss are handled alike: only playWhenReady is cleared, so the
        // source stays prepared and focus, Wi-Fi lock and probes are left as they are.
        switch (focusChange){
            case AudioManager.AUDIOFOCUS_LOSS:
                if(isPlaying()){
                    exoPlayer.setPlayWhenReady(false);
                }
                break;
            case AudioManager.AUDIOFOCUS_GAIN:
                // Gain restores volume from the 0.1 duck level and restarts playback through
                // resume.
                exoPlayer.setVolume(0.8f);
                resume();
                break;

            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                if(isPlaying()){
                    exoPlayer.setPlayWhenReady(false);
                }
                break;

            // Ducking lowers volume only while playing; nothing but a later GAIN raises it again.
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                if(isPlaying()){
                    exoPlayer.setVolume(0.1f);
                }
                break;

        }

    }

    private boolean requestAudioFocus(){
        // Also assigns audioManager, which pause, stop and removeAudioFocus dereference, so this
        // must run once before any of them.
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Asks for lasting focus on the music stream with this service as listener, so later
        // changes arrive in onAudioFocusChange.
        int result = audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC,AudioManager.AUDIOFOCUS_GAIN);
        if(result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED){
            return true;
        }
        return false;
    }

    private boolean removeAudioFocus(){
        // onDestroy ignores this result.
        return AudioManager.AUDIOFOCUS_REQUEST_GRANTED == audioManager.abandonAudioFocus(this);
    }

    // Method to handle the ExoPlayer state change
    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        // STATE_IDLE counts as an error: a failed load ends in IDLE, and so does exoPlayer.stop(),
        // which is why stop sets bForceStop first. Example: the user stops, the player goes IDLE,
        // status becomes ERROR, a paused notification is built, and the bForceStop branch turns
        // the posted status into STOPPED.
        switch (playbackState) {
            case ExoPlayer.STATE_IDLE:
                status = PlaybackStatus.ERROR;
                break;
            case ExoPlayer.STATE_BUFFERING:
                status = PlaybackStatus.LOADING;
                break;
            case ExoPlayer.STATE_READY:
                status =  playWhenReady ? PlaybackStatus.PLAYING : PlaybackStatus.PAUSED;
                break;
            case ExoPlayer.STATE_ENDED:
                status = PlaybackStatus.STOPPED;
                break;
            default:
                status = PlaybackStatus.IDLE;
                break;
        }

        // Non-playing states rebuild the notification with a play button; LOADING, PAUSED and
        // STOPPED leave it untouched.
        if (status.equals(PlaybackStatus.IDLE) || status.equals(PlaybackStatus.ERROR)) {
            buildNotification(PlaybackStatus.PAUSED);
        }

        if (status.equals(PlaybackStatus.PLAYING)) {
            buildNotification(PlaybackStatus.PLAYING);
        }

        // Each error without a user stop posts the probe runnable 10 s ahead; the runnable then
        // keeps reposting itself until a probe succeeds or pause or stop removes it.
        if (status.equals(PlaybackStatus.ERROR) && !bForceStop ) {
            jGetLiveStreamHandler.postDelayed(jGetLiveStreamRunnable, 10000);
        } else if (status.equals(PlaybackStatus.ERROR) && bForceStop ) {
           status = PlaybackStatus.STOPPED;
        }

        // PLAYING of a non-HLS source is relabelled, and isPlaying accepts both labels.
        if (status.equals(PlaybackStatus.PLAYING) && (!bStreamPlay) ) {
            status = "OfflinePlay";
        }


        // Subscribers receive one of the PlaybackStatus strings or "OfflinePlay" as a plain String
        // event.
        EventBus.getDefault().post(status);
    }

    /**
     * Reposts itself every 10 s until a successful probe removes it in onPostExecute, or pause or
     * stop does.
     */
    public Runnable jGetLiveStreamRunnable = new Runnable() {
        public void run() {
            StartOfflineStream();
            jGetLiveStreamHandler.postDelayed(this, 10000);
        }
    };

    /**
     * Probes streamUrl1 off the main thread with a bare HTTP request; the result comes back on the
     * main thread, where a success restarts playback and cancels further probes.
     */
    private void StartOfflineStream( ) {

        class GetLiveStream extends AsyncTask<Void, Void, Boolean> {
            @Override
            protected void onPreExecute() {

                super.onPreExecute();
            }

            @Override
            protected void onPostExecute(Boolean result) {


                super.onPostExecute(result);

                // Example: after an error status is ERROR and streamUrl equals streamUrl1, so
                // playOrPause finds isPlaying false and calls play, which re-prepares the source.
                if (result) {
                    playOrPause(streamUrl1);
                    jGetLiveStreamHandler.removeCallbacks(jGetLiveStreamRunnable);
                }
            }

            @Override
            protected Boolean doInBackground(Void... params) {

                try {
                    HttpURLConnection urlc = (HttpURLConnection) (new URL(streamUrl1).openConnection());

                    if (urlc != null) {
                        try {
                            // This is to fetch data
                            urlc.getInputStream();
                        } finally {
                            // The body is never read; the connection is dropped as soon as the
                            // response is available.
                            urlc.disconnect();
                        }
                        // Reached only when getInputStream returned, which HttpURLConnection does
                        // not do for an HTTP error status.
                        return true;
                    }
                } catch (IOException ioException) {
                    // A malformed URL, unreachable host or error status all end here, since each
                    // is an IOException.
                    return false;
                }
                return false;
            }
        }
        new GetLiveStream().execute();
    }

    @Override
    public void onPlayerError(ExoPlaybackException error) {
         // Only posts ERROR; the status field and the retry are left to onPlayerStateChanged.
         EventBus.getDefault().post(PlaybackStatus.ERROR);
    }


    private void initMediaPlayer() {

        WifiManager wm = (WifiManager) getApplicationContext().getSystemService(getString(R.string.wifi));
        // The lock is only created here; play acquires it and pause and stop release it.
        wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL,"mcScPAmpLock");

        // Created on the thread running onStartCommand; the media sources deliver their events
        // through it.
        handler = new Handler();
        TrackSelector trackSelector =
                new DefaultTrackSelector(new AdaptiveTrackSelection.Factory(new DefaultBandwidthMeter()));
        LoadControl loadControl = new DefaultLoadControl();
        exoPlayer = ExoPlayerFactory.newSimpleInstance(getApplicationContext(), trackSelector, loadControl);
        exoPlayer.addListener(this);

        // Gives status a value before isPlaying or onUnbind read it.
        status = PlaybackStatus.IDLE;


    }

    @Override
    public void onDestroy() {
        // pause first gives up focus, the Wi-Fi lock and pending probes, so nothing restarts the
        // player after it is released.
        pause();
        exoPlayer.release();
        exoPlayer.removeListener(this);
        removeAudioFocus();
        // Exactly one of the two registration paths can have run, and on API 31 and up only if
        // READ_PHONE_STATE was granted.
        if (phoneStateListener != null) {
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        } else if (callStateListenerRegistered) {
            telephonyManager.unregisterTelephonyCallback(callStateListener);
        }

        removeNotification();
        mediaSession.release();

        unregisterReceiver(becomingNoisyReceiver);
        unregisterReceiver(playNewAudio);

        super.onDestroy();
    }

    private boolean serviceInUse;

    @Override
    public void onRebind(Intent intent) {
        serviceInUse = true;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Stops the service when clients unbind while the player still shows the IDLE status set
        // by initMediaPlayer, before any playback state arrived.
        serviceInUse = false;
        if (status.equals(PlaybackStatus.IDLE)){
            stopSelf();
        }
        return super.onUnbind(intent);

    }

    private BroadcastReceiver becomingNoisyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Runs when audio output is about to move to the speaker, for example when headphones
            // are unplugged.
            pause();
            buildNotification(PlaybackStatus.PAUSED);
        }
    };

    private void registerBecomingNoisyReceiver() {
        IntentFilter intentFilter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        registerReceiver(becomingNoisyReceiver,intentFilter);
    }

    private void registerCallStateListener() {
        if (!callStateListenerRegistered) {
            telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

            if (Build.VERSION.SDK_INT >= 31) { // Android 12
                // Without READ_PHONE_STATE nothing is registered and callStateListenerRegistered
                // stays false, so calls do not interrupt playback and onDestroy skips the
                // unregister.
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                    // The main executor keeps call callbacks on the same thread as the player
                    // calls they make.
                    telephonyManager.registerTelephonyCallback(getMainExecutor(), callStateListener);
                    callStateListenerRegistered = true;
                }
            } else {
                telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
                callStateListenerRegistered = true;
            }
        }
    }


    private boolean callStateListenerRegistered = false;

    /**
     * registerTelephonyCallback takes a TelephonyCallback subclass that also implements the
     * listener interface; this class joins both.
     */
    private abstract static class CallStateListener extends TelephonyCallback implements TelephonyCallback.CallStateListener {
        @Override
        public abstract void onCallStateChanged(int state);
    }

    /**
     * Null below API 31 so the TelephonyCallback types are never created there. Example: ringing
     * while playing sets ongoingCall and stops; back to idle clears it and resume replays
     * streamUrl.
     */
    private CallStateListener callStateListener = Build.VERSION.SDK_INT >= 31 ? new CallStateListener() {
        @Override
        public void onCallStateChanged(int state) {
            if (state == TelephonyManager.CALL_STATE_OFFHOOK || state == TelephonyManager.CALL_STATE_RINGING) {
                if (isPlaying()) {
                    ongoingCall = true;
                    stop();
                }
            } else if (state == TelephonyManager.CALL_STATE_IDLE) {
                if (ongoingCall) {
                    ongoingCall = false;
                    resume();
                }
            }
        }
    } : null;


    private void register_playNewAudio() {
        //Register playNewMedia receiver
        IntentFilter filter = new IntentFilter("com.welrelin.malabar.PlayNewAudio");
        // The filter accepts only the app's own PlayNewAudio action; each broadcast toggles
        // between pause and resume.
        registerReceiver(playNewAudio, filter);
    }

    private  BroadcastReceiver playNewAudio = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Cleared on both branches, so an error after this toggle schedules a retry again.
            bForceStop = false;

            if (isPlaying()) {
                pause();
                buildNotification(PlaybackStatus.PAUSED);
            }  else {
                resume();
                buildNotification(PlaybackStatus.PLAYING);
            }
        }
    };


    private void initMediaSession() throws RemoteException {
        // Guards repeat calls; mediaSessionManager is assigned only on Lollipop and later.
        if (mediaSessionManager != null) return; //mediaSessionManager exists

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mediaSessionManager = (MediaSessionManager) getSystemService(Context.MEDIA_SESSION_SERVICE);
        }


        mediaSession = new MediaSessionCompat(getApplicationContext(), "AudioPlayer");
        // The controller belongs to this same session, so commands sent through transportControls
        // land in the callback set below.
        transportControls = mediaSession.getController().getTransportControls();
        //set MediaSession -> ready to receive media commands
        mediaSession.setActive(true);
        //indicate that the MediaSession handles transport control commands
        // through its MediaSessionCompat.Callback.
        mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);

        // Attach Callback to receive MediaSession updates
        mediaSession.setCallback(new MediaSessionCompat.Callback() {
            // Implement callbacks
            @Override
            public void onPlay() {
                super.onPlay();
                resume();
                buildNotification(PlaybackStatus.PLAYING);
            }

            @Override
            public void onPause() {
                super.onPause();
                pause();
                buildNotification(PlaybackStatus.PAUSED);
            }


            @Override
            public void onStop() {
                // Marks a user stop before stopping, so the resulting IDLE state is reported as
                // STOPPED rather than retried.
                bForceStop = true;
                stop();
                removeNotification();
                super.onStop();

            }
        });
    }



    /**
     * Compares by reference, so callers must pass the PlaybackStatus constants themselves; any
     * other string keeps the pause icon with no PendingIntent. Index 0 of the compact view is the
     * play or pause action, index 1 the stop action.
     */
    private void buildNotification(String playbackStatus) {

        int notificationAction = android.R.drawable.ic_media_pause;//needs to be initialized
        PendingIntent play_pauseAction = null;

        //Build a new notification according to the current state of the MediaPlayer
        if (playbackStatus == PlaybackStatus.PLAYING) {
            notificationAction = android.R.drawable.ic_media_pause;
            //create the pause action
            play_pauseAction = playbackAction(1);
        } else if (playbackStatus == PlaybackStatus.PAUSED) {
            notificationAction = android.R.drawable.ic_media_play;
            //create the play action
            play_pauseAction = playbackAction(0);
        }

        Bitmap largeIcon = BitmapFactory.decodeResource(getResources(), R.drawable.logo);
        Intent notificationIntent = new Intent(MediaPlayerService.this, MainActivity.class);
        // Bring an existing MainActivity to the front instead of stacking a new one
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        PendingIntent pendingIntent = null;

        // From Android 12 on a PendingIntent must state its mutability; older versions update an
        // existing intent's extras.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pendingIntent = PendingIntent.getActivity(MediaPlayerService.this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);
        } else {
            pendingIntent = PendingIntent.getActivity(MediaPlayerService.this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        // Create a new Notification
        androidx.core.app.NotificationCompat.Builder notificationBuilder = new androidx.core.app.NotificationCompat.Builder(MediaPlayerService.this, "Radio Malabar 89.6 FM")
                // Hide the timestamp
                .setShowWhen(false)
                // Set the Notification style
                .setStyle(new NotificationCompat.MediaStyle()
                        // Show our playback controls in the compact notification view.
                        .setShowActionsInCompactView(0, 1))
                // Set the Notification color
                .setColor(getResources().getColor(R.color.colorPrimary))
                // Set the large and small icons
                .setLargeIcon(largeIcon)
                .setSmallIcon(R.drawable.logo)
                // Set Notification content information
                .setContentText("Live Radio")
                .setContentTitle("Radio Malabar 89.6 FM")
                .setContentInfo("Live Radio")
                .setPriority(Notification.PRIORITY_LOW)
                // Add playback actions
                .addAction(notificationAction, "pause", play_pauseAction)
                .addAction(R.drawable.ic_stop_white, "stop", playbackAction(2))
                .setContentIntent(pendingIntent);

        // Always id 1, so each call replaces the same notification and keeps the service in the
        // foreground.
        startForeground(1, notificationBuilder.build());


    }

    private void removeNotification() {
        // Removes the notification and leaves foreground state; the player is not touched.
        stopForeground(true);
    }


    /**
     * The action number also serves as request code. Example: 1 gives ACTION_PAUSE, which
     * onStartCommand passes to handleIncomingActions and so to the session's onPause. Any number
     * other than 0, 1 or 2 returns null.
     */
    private PendingIntent playbackAction(int actionNumber) {
        Intent playbackAction = new Intent(this, MediaPlayerService.class);
        switch (actionNumber) {
            case 0:
                // Play
                playbackAction.setAction(ACTION_PLAY);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    return PendingIntent.getService(this, actionNumber, playbackAction, PendingIntent.FLAG_MUTABLE);
                } else {
                    return PendingIntent.getService(this, actionNumber, playbackAction, PendingIntent.FLAG_UPDATE_CURRENT);
                }
            case 1:
                // Pause
                playbackAction.setAction(ACTION_PAUSE);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    return PendingIntent.getService(this, actionNumber, playbackAction, PendingIntent.FLAG_MUTABLE);
                } else {
                    return PendingIntent.getService(this, actionNumber, playbackAction, PendingIntent.FLAG_UPDATE_CURRENT);
                }
            case 2:
                // Stop
                playbackAction.setAction(ACTION_STOP);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    return PendingIntent.getService(this, actionNumber, playbackAction, PendingIntent.FLAG_MUTABLE);
                } else {
                    return PendingIntent.getService(this, actionNumber, playbackAction, PendingIntent.FLAG_UPDATE_CURRENT);
                }
            default:
                break;
        }
        return null;
    }


    /**
     * Each call requests focus again and prepares a fresh source. Resuming therefore restarts the
     * stream instead of continuing the old source, and its failures are no longer a user stop.
     */
    public void play( String Url) {

        bForceStop = false;
        requestAudioFocus();
        streamUrl = Url;
        // Acquired only when not held, because a Wi-Fi lock is reference-counted by default and
        // each acquire would need its own release.
        if(wifiLock!=null) {
            if(!wifiLock.isHeld()) {
                wifiLock.acquire();
            }
        }

        // A URL containing ".mp3" is played as a progressive file that loops when it ends; every
        // other URL is treated as HLS.
        if (streamUrl.contains(".mp3")) {
            MediaSource audioSource = new ExtractorMediaSource(Uri.parse(streamUrl),
                    new DefaultDataSourceFactory(this, Util.getUserAgent(this, getClass().getSimpleName()), new DefaultBandwidthMeter()),
                    new DefaultExtractorsFactory(), handler, null);
            exoPlayer.prepare(audioSource);
            exoPlayer.setRepeatMode(Player.REPEAT_MODE_ALL);
            bStreamPlay = false;
        } else {
            //HLS
            MediaSource audioSource = new HlsMediaSource(Uri.parse(streamUrl),
                    new DefaultDataSourceFactory(this, Util.getUserAgent(this, getClass().getSimpleName()), new DefaultBandwidthMeter()),
                    1,
                    handler,
                    null);
            exoPlayer.prepare(audioSource);
            bStreamPlay = true;
        }

        // Playback starts once the player reaches READY, which onPlayerStateChanged reports as
        // PLAYING.
        exoPlayer.setPlayWhenReady(true);
    }



    public void resume() {

        // Re-prepares streamUrl from the start rather than continuing the paused source.
        if (streamUrl!=null) {
            play(streamUrl);
        }
    }


    /**
     * Keeps the prepared source but gives up focus, the Wi-Fi lock and the stream retries. stop()
     * also discards the source and sets bForceStop.
     */
    public  void pause() {

        exoPlayer.setPlayWhenReady(false);
        audioManager.abandonAudioFocus(this);
        wifiLockRelease();
        jGetLiveStreamHandler.removeCallbacks(jGetLiveStreamRunnable);
    }

    public void stop() {

        // Set before exoPlayer.stop() so the IDLE state it causes is reported as STOPPED and
        // schedules no retry.
        bForceStop = true;
        exoPlayer.stop();
        audioManager.abandonAudioFocus(this);
        wifiLockRelease();
        jGetLiveStreamHandler.removeCallbacks(jGetLiveStreamRunnable);
    }

    /**
     * Required by the player's event-listener interface; these callbacks do nothing.
     */
    @Override
    public void onLoadingChanged(boolean b) {

    }


    @Override
    public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {

    }


    @Override
    public void onPositionDiscontinuity(int i) {

    }

    @Override
    public void onRepeatModeChanged(int i) {

    }

    @Override
    public void onSeekProcessed() {

    }

    @Override
    public void onShuffleModeEnabledChanged(boolean b) {

    }


    @Override
    public void onTimelineChanged(Timeline timeline, Object o, int i) {

    }

    @Override
    public void onTracksChanged(TrackGroupArray trackGroupArray, TrackSelectionArray trackSelectionArray) {

    }



    public class LocalBinder extends Binder {
        /**
         * Lets clients in the same process call playOrPause and the other public methods directly.
         */
        public MediaPlayerService getService() {
            return MediaPlayerService.this;
        }
    }


    public void playOrPause(String Url) {

        // Example: with X playing, playOrPause(X) pauses, playOrPause(Y) pauses X then plays Y,
        // and play then stores Y as streamUrl.
        if (streamUrl!=null && streamUrl.equals(Url)) {
            if (isPlaying()) {
                pause();
            } else {
                play(streamUrl);
            }
        } else {
            if (isPlaying()) {
                pause();
            }
            play(Url);
        }
    }

    private void handleIncomingActions(Intent playbackAction) {
        if (playbackAction == null || playbackAction.getAction() == null) return;

        String actionString = playbackAction.getAction();

        // Each action is routed through the session callback, which does the work and rebuilds the
        // notification; the status posted here reaches subscribers before the player reports its
        // own state.
        if (actionString.equalsIgnoreCase(ACTION_PLAY)) {
            transportControls.play();
            EventBus.getDefault().post(PlaybackStatus.PLAYING);
        } else if (actionString.equalsIgnoreCase(ACTION_PAUSE)) {

            transportControls.pause();
            EventBus.getDefault().post(PlaybackStatus.PAUSED);

        } else if (actionString.equalsIgnoreCase(ACTION_STOP)) {

            transportControls.stop();
            EventBus.getDefault().post(PlaybackStatus.STOPPED);
        }
    }

    public boolean isPlaying() {
        // Throws while status is still null, that is before initMediaPlayer has run.
        if (status.equals(PlaybackStatus.PLAYING) || status.equals("OfflinePlay")) {
            return true;
        }else{
            return false;
        }
    }

    private void wifiLockRelease(){
        if(wifiLock!=null) {
            // Checked first because releasing a reference-counted lock that is not held throws.
            if(wifiLock.isHeld()) {
                wifiLock.release();
            }
        }

    }
}
