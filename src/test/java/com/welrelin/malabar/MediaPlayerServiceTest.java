/*
 * Drives MediaPlayerService, both through MainActivity and through the service's own entry points,
 * against a local HTTP server that answers 200 or 503 according to streamUp and counts its
 * requests. pressPlay launches the app, lets Robolectric create the service, binds the activity to
 * that same instance and hands the started intent to onStartCommand, since Robolectric starts no
 * service by itself. Every String posted on the default EventBus is recorded in statuses, so each
 * test waits on the last status. Private fields of the service are reached by reflection, so
 * renaming exoPlayer, mediaSession, status or jGetLiveStreamHandler breaks these tests at run
 * time, not at compile time.
 */
package com.welrelin.malabar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.session.ISessionController;
import android.media.session.MediaController;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.support.v4.media.session.MediaSessionCompat;
import android.telephony.TelephonyManager;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.sun.net.httpserver.HttpServer;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/** The live stream, served on 127.0.0.1, played by MediaPlayerService as MainActivity starts it. */
@RunWith(RobolectricTestRunner.class)
public class MediaPlayerServiceTest {

    /**
     * Filled on the posting thread, in posting order.
     */
    private final List<String> statuses = new ArrayList<>();
    private final AtomicInteger requests = new AtomicInteger();
    /**
     * Volatile because the server's thread reads it while the test thread changes it.
     */
    private volatile boolean streamUp = true;
    private HttpServer server;
    private Application app;
    private MainActivity activity;
    private MediaPlayerService service;

    @Before
    public void serveStream() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            // A length of -1 sends headers with no body; 503 plays the part of a stream that is
            // down.
            exchange.sendResponseHeaders(streamUp ? 200 : 503, -1);
            exchange.close();
        });
        server.start();
        app = RuntimeEnvironment.getApplication();
        // The service listens for call state, which needs this permission.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // The default bus outlives a single test, hence the unregister in stopServing.
        EventBus.getDefault().register(this);
    }

    @After
    public void stopServing() {
        EventBus.getDefault().unregister(this);
        server.stop(0);
    }

    @Subscribe
    public void onStatus(String status) {
        statuses.add(status);
    }

    /** Launches the app, has Android create the service, presses play and waits for expected. */
    private void pressPlay(String path, String expected) throws Exception {
        activity = Launch.app().get();
        service = Robolectric.setupService(MediaPlayerService.class);
        // Both URL fields point at the local server; the path chooses between the live stream and
        // an mp3.
        service.streamUrl = service.streamUrl1 = "http://127.0.0.1:" + server.getAddress().getPort() + path;
        // Makes bindService deliver this instance's binder, so activity.player ends up being
        // service itself.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MediaPlayerService.class), service.onBind(null));
        activity.findViewById(R.id.playButton).performClick();
        Intent started = shadowOf(app).getNextStartedService();
        assertNotNull(started.getStringExtra("media"));
        // Robolectric records startService without calling the service, so the intent is delivered
        // by hand.
        service.onStartCommand(started, 0, 1);
        Launch.waitUntil(() -> activity.player == service && last().equals(expected));
    }

    private String last() {
        // An empty string before any status lets the equals checks in waitUntil run on an empty
        // list without failing.
        return statuses.isEmpty() ? "" : statuses.get(statuses.size() - 1);
    }

    private void waitFor(String status) throws InterruptedException {
        Launch.waitUntil(() -> last().equals(status));
    }

    private SimpleExoPlayer player() {
        return ReflectionHelpers.getField(service, "exoPlayer");
    }

    private Handler retries() {
        return ReflectionHelpers.getStaticField(MediaPlayerService.class, "jGetLiveStreamHandler");
    }

    /**
     * Robolectric has no system media session service, which on a device hands a controller's
     * play, pause and stop to the session's callback: this links the service's two as it would.
     */
    private void routeTransportControls() {
        MediaSessionCompat session = ReflectionHelpers.getField(service, "mediaSession");
        MediaController controller = (MediaController) session.getController().getMediaController();
        Object callback = ReflectionHelpers.getField(session.getMediaSession(), "mCbStub");
        Object system = ReflectionHelpers.getField(controller, "mSessionBinder");
        // The proxy passes every binder call except play, pause and stop on to the original. Those
        // three become the callback's onPlay, onPause or onStop (pause becomes onPause, for
        // example), called with the caller's package from args[0] and this process's pid and uid.
        ReflectionHelpers.setField(controller, "mSessionBinder", Proxy.newProxyInstance(ISessionController.class.getClassLoader(),
                new Class<?>[]{ISessionController.class}, (proxy, method, args) -> {
                    String name = method.getName();
                    if (!name.matches("play|pause|stop")) {
                        return method.invoke(system, args);
                    }
                    return callback.getClass().getMethod("on" + Character.toUpperCase(name.charAt(0)) + name.substring(1),
                            String.class, int.class, int.class).invoke(callback, args[0], Process.myPid(), Process.myUid());
                }));
    }

    private Notification notification() {
        // The notification most recently given to startForeground.
        return shadowOf(service).getLastForegroundNotification();
    }

    private void tap(int action) {
        // Robolectric does not send a PendingIntent by itself, so the saved intent goes straight
        // to onStartCommand. In these tests action 0 is play/pause and action 1 is stop.
        Intent intent = shadowOf(notification().actions[action].actionIntent).getSavedIntent();
        service.onStartCommand(intent, 0, 2);
    }

    @Test
    public void playButtonPlaysThenPausesAndResumesThroughTheBroadcast() throws Exception {
        pressPlay("/live.m3u8", PlaybackStatus.PLAYING);
        TextView status = activity.findViewById(R.id.statusText);
        Button play = activity.findViewById(R.id.playButton);
        assertEquals(PlaybackStatus.PLAYING, status.getText().toString());
        assertEquals("Pause", play.getText().toString());
        assertTrue(statuses.indexOf(PlaybackStatus.LOADING) < statuses.indexOf(PlaybackStatus.PLAYING));
        Intent open = shadowOf(notification().contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        // Tapping the notification returns to the existing MainActivity instead of stacking a new
        // one.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, open.getFlags());

        play.performClick();
        waitFor(PlaybackStatus.PAUSED);
        assertEquals(PlaybackStatus.PAUSED, status.getText().toString());
        assertEquals("Play", play.getText().toString());
        // Once playback is paused, the first action shows the play icon.
        assertEquals(android.R.drawable.ic_media_play, notification().actions[0].getIcon().getResId());

        play.performClick();
        waitFor(PlaybackStatus.PLAYING);
    }

    @Test
    public void notificationActionsPausePlayAndStop() throws Exception {
        pressPlay("/live.m3u8", PlaybackStatus.PLAYING);
        routeTransportControls();
        tap(0);
        waitFor(PlaybackStatus.PAUSED);
        tap(0);
        waitFor(PlaybackStatus.PLAYING);
        // With the stream down, pause and then resume end in ERROR, and the retry runnable stays
        // on the handler.
        streamUp = false;
        tap(0);
        waitFor(PlaybackStatus.PAUSED);
        tap(0);
        waitFor(PlaybackStatus.ERROR);
        assertTrue(retries().hasCallbacks(service.jGetLiveStreamRunnable));
        // Statuses from here on belong to the stop.
        int before = statuses.size();
        tap(1);
        waitFor(PlaybackStatus.STOPPED);
        // Stop only stops: it neither loads the stream again nor leaves the retries running.
        assertFalse(statuses.subList(before, statuses.size()).contains(PlaybackStatus.LOADING));
        // Each action posts a status that subscribers can read.
        assertTrue(Arrays.asList(PlaybackStatus.LOADING, PlaybackStatus.PLAYING, PlaybackStatus.PAUSED, PlaybackStatus.ERROR,
                PlaybackStatus.STOPPED).containsAll(statuses));
        // Stopping leaves the foreground, removes the notification and cancels the retry.
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(shadowOf(service).getNotificationShouldRemoved());
        assertFalse(retries().hasCallbacks(service.jGetLiveStreamRunnable));
    }

    @Test
    public void audioFocusLossPausesDuckLowersAndGainResumes() throws Exception {
        pressPlay("/live.m3u8", PlaybackStatus.PLAYING);
        AudioManager.OnAudioFocusChangeListener focus = shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE))
                .getLastAudioFocusRequest().listener;
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        // Ducking sets the volume to 0.1, and regaining focus restores 0.8.
        assertEquals(0.1f, player().getVolume(), 0f);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertEquals(PlaybackStatus.PAUSED, last());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(0.8f, player().getVolume(), 0f);
        waitFor(PlaybackStatus.PLAYING);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertEquals(PlaybackStatus.PAUSED, last());
        // The request count taken here shows below whether the stream was fetched again.
        int heard = requests.get();
        // Losing focus while paused must not start the stream again.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        // Always true: this only idles the main looper once, so pending work runs before the
        // checks.
        Launch.waitUntil(() -> true);
        assertEquals(PlaybackStatus.PAUSED, last());
        assertEquals(heard, requests.get());
    }

    @Test
    public void headphonesOutPauseAndACallStopsThenResumes() throws Exception {
        pressPlay("/live.m3u8", PlaybackStatus.PLAYING);
        // AUDIO_BECOMING_NOISY is the broadcast Android sends when headphones are unplugged.
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        waitFor(PlaybackStatus.PAUSED);
        assertEquals(android.R.drawable.ic_media_play, notification().actions[0].getIcon().getResId());

        activity.findViewById(R.id.playButton).performClick();
        waitFor(PlaybackStatus.PLAYING);
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // Ringing stops playback, and returning to idle resumes it.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
        waitFor(PlaybackStatus.STOPPED);
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
        waitFor(PlaybackStatus.PLAYING);
        // A stream that fails after a call is a failure, not the user's stop: the probe starts.
        streamUp = false;
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
        waitFor(PlaybackStatus.STOPPED);
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
        waitFor(PlaybackStatus.ERROR);
        assertTrue(retries().hasCallbacks(service.jGetLiveStreamRunnable));
    }

    @Test
    public void streamDownMapsToErrorAndTheProbeRestartsIt() throws Exception {
        streamUp = false;
        pressPlay("/live.m3u8", PlaybackStatus.ERROR);
        assertTrue(retries().hasCallbacks(service.jGetLiveStreamRunnable));
        streamUp = true;
        // Advancing the main looper's clock by 10 s runs the delayed retry, which now finds the
        // stream up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        waitFor(PlaybackStatus.PLAYING);
        // Once playback is running, no retry is left scheduled.
        assertFalse(retries().hasCallbacks(service.jGetLiveStreamRunnable));
    }

    @Test
    public void mp3PlaysOfflineRepeatingAndPausesLikeTheStream() throws Exception {
        pressPlay("/show.mp3", "OfflinePlay");
        // An mp3 source repeats all, and its OfflinePlay status shows Pause on the button, as
        // PLAYING does.
        assertEquals(Player.REPEAT_MODE_ALL, player().getRepeatMode());
        assertEquals("Pause", ((Button) activity.findViewById(R.id.playButton)).getText().toString());
        activity.findViewById(R.id.playButton).performClick();
        waitFor(PlaybackStatus.PAUSED);
    }

    @Test
    public void unbindingStopsTheServiceOnlyWhileIdleAndItsEndReleasesAll() throws Exception {
        streamUp = false;
        pressPlay("/live.m3u8", PlaybackStatus.ERROR);
        // In ERROR, unbinding leaves the service running.
        service.onUnbind(null);
        assertFalse(shadowOf(service).isStoppedBySelf());
        // IDLE is the state between the player's creation and its first source.
        ReflectionHelpers.setField(service, "status", PlaybackStatus.IDLE);
        service.onUnbind(null);
        assertTrue(shadowOf(service).isStoppedBySelf());
        MediaSessionCompat session = ReflectionHelpers.getField(service, "mediaSession");
        // onDestroy cancels the retry, removes the call-state callback and clears the media
        // session's callback.
        service.onDestroy();
        assertFalse(retries().hasCallbacks(service.jGetLiveStreamRunnable));
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        assertTrue(ReflectionHelpers.<List<?>>getField(shadowOf(telephony), "telephonyCallbackRegistrations").isEmpty());
        assertNull(ReflectionHelpers.getField(session.getMediaSession(), "mCallback"));
    }
}
