/*
 * Plays the host's part end to end under Robolectric, which runs the main looper only when the
 * code idles it. It hooks ApplicationStateBridge to an activity with a printing proxy callback,
 * then binds ControllerClient to a controller service binder made here. It feeds that binder key
 * and sensor samples, prints what the client makes of them, and unbinds. It then plays a generated
 * tone or a chosen file through ExoPlayerHelper, once plain and once with the Audio360 arguments,
 * and finally tears the activity down before the bridge.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.quasavex.picovrlib.cvcontrollerclient.ControllerClient;
import com.quasavex.picovrlib.cvcontrollerlib.CVControllerService;

import io.pelnorio.exoplayerlib.ApplicationStateBridge;
import io.pelnorio.exoplayerlib.ApplicationStateCallback;
import io.pelnorio.exoplayerlib.ExoPlayerHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.Arrays;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

/**
 * Does Unity's part: creates the library's classes and calls them as Unity's scripts would, under
 * Robolectric, which stands in for Android. Run it with the README's command; -Dmedia=<file> picks
 * the media to play.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    /**
     * Prints events for both players; each createInstance call is handed this same listener.
     */
    private final Player.EventListener printer = new Player.EventListener() {
        @Override
        public void onPlaybackStateChanged(int state) {
            // ExoPlayer's states run from 1 (IDLE) to 4 (ENDED), so index 0 is an unused empty
            // slot.
            System.out.println("  player state: " + new String[]{"", "IDLE", "BUFFERING", "READY", "ENDED"}[state]);
        }

        @Override
        public void onTracksChanged(TrackGroupArray groups, TrackSelectionArray selections) {
            // Only getFormat(0) of each track group is printed; any further formats in a group are
            // skipped.
            for (int i = 0; i < groups.length; i++) {
                Format format = groups.get(i).getFormat(0);
                System.out.println("  format: " + format.sampleMimeType + ", " + format.sampleRate + " Hz, " + format.channelCount + " channel(s)");
            }
        }
    };

    @Test
    public void run() throws Exception {
        ActivityController<Activity> unityActivity = Robolectric.buildActivity(Activity.class).create();
        Application app = unityActivity.get().getApplication();
        // Every ApplicationStateCallback method is void, so one handler that prints the method
        // name and returns null serves them all.
        ApplicationStateCallback lifecycle = (ApplicationStateCallback) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{ApplicationStateCallback.class}, (proxy, method, args) -> {
                    System.out.println("lifecycle: " + method.getName());
                    return null;
                });
        // Built after create() and before start() and resume(), so those two calls happen with the
        // bridge in place.
        ApplicationStateBridge bridge = new ApplicationStateBridge(unityActivity.get(), lifecycle);
        unityActivity.start().resume();

        // The host's part: the controller app's service answers the client's bind intent.
        Intent intent = new Intent(ControllerClient.ACTION_CONTROLLER_SERVICE).setPackage(ControllerClient.CONTROLLER_SERVICE_PACKAGE_NAME);
        // The controller service's binder for the client's bind intent; the shadow registration
        // below makes bindService with that exact intent hand it out.
        CVControllerService.ControllerBinder controller =
                (CVControllerService.ControllerBinder) Robolectric.setupService(CVControllerService.class).onBind(intent);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(ControllerClient.CONTROLLER_SERVICE_PACKAGE_NAME, ControllerClient.CONTROLLER_SERVICE_CLASS_NAME), controller);

        ControllerClient.registerBindCallback(binded -> System.out.println("controller service binded: " + binded));
        ControllerClient.setGameObjectCallback("ControllerManager");
        ControllerClient.bindControllerService(app);
        // bindService delivers onServiceConnected through the main looper, so idling it completes
        // the binding before any read.
        shadowOf(Looper.getMainLooper()).idle();

        // Nine service values per sample: a 1 at index 3 holds key 3, and x, y with a 1 at index 4
        // is a touch, as the test's helpers build them; the all-zero rows release.
        int[][] samples = {{0, 0, 0, 1, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0, 0, 0, 0},
                {100, 100, 0, 0, 1, 0, 0, 0, 0}, {160, 120, 0, 0, 1, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0, 0, 0, 0}};
        String[] names = {"key 3 pressed", "key 3 released", "touch at (100, 100)", "touch at (160, 120)", "finger lifted"};
        for (int i = 0; i < samples.length; i++) {
            controller.set("getControllerKeyEvent", 0, samples[i]);
            // Each call is one Unity frame of 67 ints, five per key as [state, down, up, long
            // press, click], so key 3 sits at 15 to 19, then the swipe at 65 and the touch area at
            // 66.
            int[] keys = ControllerClient.getControllerKeyEventUnityExt(0);
            System.out.println(names[i] + ": key 3 [state, down, up, long press, click] = "
                    + Arrays.toString(Arrays.copyOfRange(keys, 15, 20)) + ", swipe = " + keys[65] + ", touch area = " + keys[66]);
        }
        // Seven floats set as controller 0's sensor state, which the client returns as read.
        controller.set("getControllerSensorState", 0, new float[]{0, 0, 0, 1, 0.1f, 1.2f, -0.3f});
        System.out.println("left controller pose: " + Arrays.toString(ControllerClient.getControllerSensorState(0)));
        ControllerClient.unbindControllerService(app);

        // Without -Dmedia, a tone is written to the cache dir and played instead.
        String media = System.getProperty("media");
        if (media == null || media.isEmpty()) {
            File wav = new File(app.getCacheDir(), "tone.wav");
            // 8820 mono 16-bit samples take 2 bytes each; at 44100 Hz that is 0.2 s of sound.
            byte[] pcm = new byte[2 * 8820];
            for (int i = 0; i < 8820; i++) {
                // A 440 Hz sine with amplitude 8000, well inside the short range of ±32767.
                short sample = (short) (8000 * Math.sin(2 * Math.PI * 440 * i / 44100));
                // Low byte first, matching the little-endian (bigEndian false) AudioFormat below.
                pcm[2 * i] = (byte) sample;
                pcm[2 * i + 1] = (byte) (sample >> 8);
            }
            // The frame count 8820 matches the PCM length, so the WAV header's size agrees with
            // the data.
            AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(pcm), new AudioFormat(44100, 16, 1, true, false), 8820),
                    AudioFileFormat.Type.WAVE, wav);
            media = wav.getPath();
        }
        // ExoPlayerHelper is handed a file: URI built from the path.
        String uri = new File(media).toURI().toString();
        ExoPlayerHelper helper = new ExoPlayerHelper();
        System.out.println("plain player, " + uri);
        play(helper.createInstance(app, printer), helper, uri);
        System.out.println("Audio360 player (4 channels, 44100 Hz, AMBIX_4), " + uri);
        // A second instance from the same helper, made after the first has played; the orientation
        // call and destroyInstance come once, after both.
        play(helper.createInstance(app, printer, 4, 44100, "AMBIX_4"), helper, uri);
        helper.setSpatialOrientation(0, 0.7071f, 0, 0.7071f);
        helper.destroyInstance();
        System.out.println("player destroyed");

        // The activity runs pause, stop and destroy while the bridge still exists;
        // bridge.destroy() comes last.
        unityActivity.pause().stop().destroy();
        bridge.destroy();
    }

    /**
     * Plays until ENDED, an error, or 6000 rounds; each round moves the main looper 10 ms of clock
     * time and sleeps 5 ms so the player's own threads progress, capping the wait at 60 s of clock
     * time and about 30 s of real time.
     */
    private void play(SimpleExoPlayer player, ExoPlayerHelper helper, String uri) throws InterruptedException {
        helper.prepareLocalMedia(uri);
        player.setPlayWhenReady(true);
        for (int i = 0; i < 6000 && player.getPlaybackState() != Player.STATE_ENDED && player.getPlayerError() == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(5);
        }
        // A final idle runs callbacks posted after the loop stopped, such as the ENDED state
        // print.
        shadowOf(Looper.getMainLooper()).idle();
        if (player.getPlayerError() != null) {
            System.out.println("  error: " + player.getPlayerError());
        }
    }
}
