/*
 * Runs ExoPlayerHelper under Robolectric against real ExoPlayer loading: a generated WAV file, the
 * same WAV inside an expansion zip, and DASH, SmoothStreaming and HLS manifests served over local
 * HTTP. One shared listener collects playback states, the first format of each track group and the
 * last player error. Helper methods advance the main looper until the wanted state or format shows
 * up. Audio360 engine activity is read back from log lines under the "Audio360" tag, so tests can
 * check both the order of engine calls and whether a plain or spatial player was built. A prepare
 * call made before createInstance must throw IllegalStateException.
 */
package io.pelnorio.exoplayerlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.sun.net.httpserver.HttpServer;
import com.twobigears.audio360.ChannelMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class ExoPlayerHelperTest {
    /**
     * JUnit builds a new instance for each test, so the helper, the lists and the error below
     * always start empty.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private final ExoPlayerHelper helper = new ExoPlayerHelper();
    private final List<Integer> states = new ArrayList<>();
    private final List<Format> formats = new ArrayList<>();
    private ExoPlaybackException error;
    /**
     * onPlaybackStateChanged only fires on a change, so the starting IDLE state never reaches the
     * states list.
     */
    private final Player.EventListener listener = new Player.EventListener() {
        @Override
        public void onPlaybackStateChanged(int state) {
            states.add(state);
        }

        @Override
        public void onTracksChanged(TrackGroupArray groups, TrackSelectionArray selections) {
            // Only format 0 of each group is kept, which is all that the assertions read.
            for (int i = 0; i < groups.length; i++) {
                formats.add(groups.get(i).getFormat(0));
            }
        }

        @Override
        public void onPlayerError(ExoPlaybackException e) {
            error = e;
        }
    };

    /** 0.2 s of a 440 Hz tone: 16-bit mono PCM at 44.1 kHz. */
    static byte[] wav() {
        // 0.2 s at 44100 Hz gives 8820 frames. At 2 bytes each, after the 44-byte header, the file
        // is 44 + 17640 = 17684 bytes.
        int frames = 8820;
        ByteBuffer wav = ByteBuffer.allocate(44 + 2 * frames).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size field counts everything after itself: 36 header bytes plus 17640 data
        // bytes, so 17676, which is the file length minus 8.
        wav.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + 2 * frames).put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII));
        // The fmt chunk is 16 bytes long and holds: format 1 (PCM), 1 channel, 44100 Hz, 88200
        // bytes/s (44100 × 2), block align 2 and 16 bits per sample.
        wav.putInt(16).putShort((short) 1).putShort((short) 1).putInt(44100).putInt(88200).putShort((short) 2).putShort((short) 16);
        wav.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(2 * frames);
        for (int i = 0; i < frames; i++) {
            // An amplitude of 8000 keeps every sample well inside the signed 16-bit range.
            wav.putShort((short) (8000 * Math.sin(2 * Math.PI * 440 * i / 44100)));
        }
        return wav.array();
    }

    /**
     * Makes at most 1000 rounds. Each round advances the main looper by 10 ms of fake time and
     * sleeps 5 ms of real time so the player's own threads can load. It stops early on the wanted
     * state or on an error, and it returns quietly on timeout, leaving the assertions that follow
     * to fail.
     */
    private void playUntil(SimpleExoPlayer player, int state) throws InterruptedException {
        player.setPlayWhenReady(true);
        for (int i = 0; i < 1000 && !states.contains(state) && error == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(5);
        }
    }

    private List<String> engineCalls() {
        List<String> calls = new ArrayList<>();
        // The engine classes report their calls as log lines under this tag, in the order they
        // happened.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Audio360")) {
            calls.add(item.msg);
        }
        return calls;
    }

    @Test
    public void channelMapsFollowChannelCountAndLabel() {
        // The label counts only when it names a map for that channel count. Otherwise each count
        // has a default: 4 gives AMBIX_4, 6 gives TBE_6, 8 gives TBE_8, 9 gives AMBIX_9, 10 gives
        // TBE_8_2 and 11 gives AMBIX_9_2. Counts 1, 2 and 3 have no default and give INVALID, as
        // do null and empty labels there.
        assertEquals(ChannelMap.TBE_CHANNEL3, ExoPlayerHelper.audioDetailsToChannelMap(1, "TBE_CHANNEL3"));
        assertEquals(ChannelMap.HEADLOCKED_CHANNEL1, ExoPlayerHelper.audioDetailsToChannelMap(1, "HEADLOCKED_CHANNEL1"));
        assertEquals(ChannelMap.INVALID, ExoPlayerHelper.audioDetailsToChannelMap(1, "MONO"));
        assertEquals(ChannelMap.INVALID, ExoPlayerHelper.audioDetailsToChannelMap(2, "STEREO"));
        assertEquals(ChannelMap.HEADLOCKED_STEREO, ExoPlayerHelper.audioDetailsToChannelMap(2, "HEADLOCKED_STEREO"));
        assertEquals(ChannelMap.TBE_8_PAIR2, ExoPlayerHelper.audioDetailsToChannelMap(2, "TBE_8_PAIR2"));
        assertEquals(ChannelMap.INVALID, ExoPlayerHelper.audioDetailsToChannelMap(2, "TBE_4"));
        assertEquals(ChannelMap.TBE_4, ExoPlayerHelper.audioDetailsToChannelMap(4, "TBE_4"));
        assertEquals(ChannelMap.AMBIX_4, ExoPlayerHelper.audioDetailsToChannelMap(4, "unknown"));
        assertEquals(ChannelMap.TBE_4_2, ExoPlayerHelper.audioDetailsToChannelMap(6, "TBE_4_2"));
        assertEquals(ChannelMap.TBE_6, ExoPlayerHelper.audioDetailsToChannelMap(6, null));
        assertEquals(ChannelMap.TBE_6_2, ExoPlayerHelper.audioDetailsToChannelMap(8, "TBE_6_2"));
        assertEquals(ChannelMap.TBE_8, ExoPlayerHelper.audioDetailsToChannelMap(8, ""));
        assertEquals(ChannelMap.AMBIX_9, ExoPlayerHelper.audioDetailsToChannelMap(9, "TBE_8"));
        assertEquals(ChannelMap.TBE_8_2, ExoPlayerHelper.audioDetailsToChannelMap(10, null));
        assertEquals(ChannelMap.AMBIX_9_2, ExoPlayerHelper.audioDetailsToChannelMap(11, null));
        assertEquals(ChannelMap.INVALID, ExoPlayerHelper.audioDetailsToChannelMap(1, null));
        assertEquals(ChannelMap.INVALID, ExoPlayerHelper.audioDetailsToChannelMap(3, "AMBIX_4"));
    }

    @Test
    public void createInstanceReusesOrRebuildsByMapAndRate() {
        SimpleExoPlayer plain = helper.createInstance(context, listener);
        // Two channels without a label map to INVALID, so the existing plain player comes back and
        // no engine is created.
        assertSame(plain, helper.createInstance(context, listener, 2, 48000));
        assertTrue(engineCalls().isEmpty());

        SimpleExoPlayer spatial = helper.createInstance(context, listener, 4, 44100, "AMBIX_4");
        assertNotSame(plain, spatial);
        // A spatial player creates the engine with the sample rate, then the decoder queue, then
        // starts the engine.
        assertEquals(Arrays.asList("AudioEngine.create(44100)", "AudioEngine.createSpatDecoderQueue", "AudioEngine.start"),
                engineCalls().subList(0, 3));
        assertSame(spatial, helper.createInstance(context, listener, 4, 44100, "AMBIX_4"));
        // The same map with a new rate does not reuse the player: it builds a new one and a new
        // engine at 48000.
        SimpleExoPlayer resampled = helper.createInstance(context, listener, 4, 48000, "AMBIX_4");
        assertNotSame(spatial, resampled);
        assertTrue(engineCalls().contains("AudioEngine.create(48000)"));

        // The log is cleared so that only what the next call logs gets checked.
        ShadowLog.clear();
        // A rate of 0 still rebuilds the player, but the engine is never created with rate 0.
        SimpleExoPlayer noRate = helper.createInstance(context, listener, 4, 0, "AMBIX_4");
        assertNotSame(resampled, noRate);
        assertTrue(!engineCalls().contains("AudioEngine.create(0)"));
        // Moving from AMBIX_4 to another channel count and label also builds a new player.
        assertNotSame(noRate, helper.createInstance(context, listener, 1, 0, "TBE_CHANNEL0"));
    }

    @Test
    public void playsALocalFile() throws Exception {
        try {
            // At this point no player exists yet, so preparing must throw.
            helper.prepareLocalMedia("file:///nothing.wav");
            fail();
        } catch (IllegalStateException expected) {
        }
        File file = new File(context.getCacheDir(), "tone.wav");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(wav());
        }
        SimpleExoPlayer player = helper.createInstance(context, listener);
        helper.prepareLocalMedia(file.toURI().toString());
        playUntil(player, Player.STATE_ENDED);

        // The player goes from buffering to ready and then, after the 0.2 s tone, to ended.
        assertEquals(Arrays.asList(Player.STATE_BUFFERING, Player.STATE_READY, Player.STATE_ENDED), states);
        // The WAV's PCM is exposed as audio/raw, with the rate and channel count taken from the
        // fmt chunk.
        assertEquals("audio/raw", formats.get(0).sampleMimeType);
        assertEquals(44100, formats.get(0).sampleRate);
        assertEquals(1, formats.get(0).channelCount);
    }

    // Through the Audio360 sink
    @Test
    public void playsAnEntryOfTheExpansionFile() throws Exception {
        ShadowEnvironment.addExternalDir("sdcard");
        // The expansion file name carries version 7 and the package name, and the prepareOBB call
        // below passes the same 7 and the zip entry path.
        File obb = new File(context.getObbDir(), "main.7." + context.getPackageName() + ".obb");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(obb))) {
            zip.putNextEntry(new ZipEntry("media/tone.wav"));
            zip.write(wav());
            zip.closeEntry();
        }
        SimpleExoPlayer player = helper.createInstance(context, listener, 4, 44100, "AMBIX_4");
        helper.prepareOBB(null, "media/tone.wav", 7, context);
        playUntil(player, Player.STATE_ENDED);
        assertEquals(Arrays.asList(Player.STATE_BUFFERING, Player.STATE_READY, Player.STATE_ENDED), states);
        assertEquals(44100, formats.get(0).sampleRate);

        // Another version's file does not exist.
        helper.prepareOBB(null, "media/tone.wav", 8, context);
        // No state equals -1, so this waits only until an error arrives or the rounds run out.
        playUntil(player, -1);
        assertNotNull(error);
        // The missing version-8 file comes back as the player's source error, an IOException.
        assertTrue(error.getSourceException() instanceof IOException);
    }

    @Test
    public void streamsGiveTheManifestsDurationAndTracks() throws Exception {
        // Port 0 lets the system pick a free port, which is read back into base.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The expected durations come from these manifests. DASH says PT12S, so 12000 ms.
        // SmoothStreaming gives 150000000 in ticks of 100 ns, so 15000 ms. HLS has two 9 s
        // segments, so 18000 ms.
        String[][] files = {
                {"/audio.mpd", "<MPD xmlns=\"urn:mpeg:dash:schema:mpd:2011\" type=\"static\" mediaPresentationDuration=\"PT12S\""
                        + " minBufferTime=\"PT2S\"><Period><AdaptationSet mimeType=\"audio/mp4\"><Representation id=\"a\""
                        + " codecs=\"mp4a.40.2\" bandwidth=\"128000\" audioSamplingRate=\"44100\"><BaseURL>a.mp4</BaseURL>"
                        + "<SegmentBase indexRange=\"0-99\"/></Representation></AdaptationSet></Period></MPD>"},
                {"/audio.ism/Manifest", "<SmoothStreamingMedia MajorVersion=\"2\" MinorVersion=\"0\" Duration=\"150000000\">"
                        + "<StreamIndex Type=\"audio\" Url=\"QualityLevels({bitrate})/Fragments(audio={start time})\">"
                        + "<QualityLevel Index=\"0\" Bitrate=\"128000\" FourCC=\"AACL\" SamplingRate=\"44100\" Channels=\"2\""
                        + " CodecPrivateData=\"1210\"/><c d=\"150000000\"/></StreamIndex></SmoothStreamingMedia>"},
                {"/main.m3u8", "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=128000,CODECS=\"mp4a.40.2\"\naudio.m3u8\n"},
                {"/audio.m3u8", "#EXTM3U\n#EXT-X-TARGETDURATION:9\n#EXTINF:9.0,\na0.ts\n#EXTINF:9.0,\na1.ts\n#EXT-X-ENDLIST\n"}};
        for (String[] file : files) {
            // Every context answers 200 with its fixed body. Only the manifests are served, and
            // the tests read only duration and tracks.
            server.createContext(file[0], exchange -> {
                byte[] body = file[1].getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            });
        }
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            // Once more, preparing before createInstance must throw.
            helper.prepareDashStream(base + files[0][0]);
            fail();
        } catch (IllegalStateException expected) {
        }
        try {
            SimpleExoPlayer player = helper.createInstance(context, listener);
            helper.prepareDashStream(base + files[0][0]);
            // The AAC codecs in all three manifests are expected to surface as audio/mp4a-latm.
            assertStream(player, 12_000, "audio/mp4a-latm");
            // The server only answers under /audio.ism/Manifest, so passing the bare .ism URL
            // checks that the /Manifest suffix gets added before the request.
            helper.prepareSsStream(base + "/audio.ism");
            assertStream(player, 15_000, "audio/mp4a-latm");
            helper.prepareHlsStream(base + files[2][0]);
            assertStream(player, 18_000, "audio/mp4a-latm");
        } finally {
            server.stop(0);
        }
    }

    /**
     * Clears formats so that only the tracks of the newly prepared source count, then waits at
     * most 1000 rounds for them. If none arrive, formats.get(0) throws.
     */
    private void assertStream(SimpleExoPlayer player, long durationMs, String mimeType) throws InterruptedException {
        formats.clear();
        for (int i = 0; i < 1000 && formats.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(5);
        }
        assertEquals(durationMs, player.getDuration());
        assertEquals(mimeType, formats.get(0).sampleMimeType);
    }

    @Test
    public void orientationReachesOnlyAnEngineAndDestroyReleasesInOrder() throws Exception {
        helper.createInstance(context, listener);
        // With a plain player, orientation reaches no engine, so nothing is logged.
        helper.setSpatialOrientation(0, 0.7f, 0, 0.7f);
        assertTrue(engineCalls().isEmpty());

        helper.createInstance(context, listener, 4, 44100, "AMBIX_4");
        helper.setSpatialOrientation(0, 0.7f, 0, 0.7f);
        assertTrue(engineCalls().contains("AudioEngine.setListenerRotation(0.0, 0.7, 0.0, 0.7)"));

        ShadowLog.clear();
        helper.destroyInstance();
        // Destroy releases in the reverse order of creation: the sink is released, the engine
        // suspended, the decoder queue destroyed and the engine deleted.
        assertEquals(Arrays.asList("Audio360Sink.release", "AudioEngine.suspend", "AudioEngine.destroySpatDecoderQueue",
                "AudioEngine.delete"), engineCalls());
        // After destroyInstance no engine is left, so this call logs nothing and the count stays
        // at 4.
        helper.setSpatialOrientation(1, 0, 0, 0);
        assertEquals(4, engineCalls().size());

        File file = new File(context.getCacheDir(), "tone.wav");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(wav());
        }
        // The helper can build a new spatial player after destroyInstance and play through it up
        // to READY.
        SimpleExoPlayer fresh = helper.createInstance(context, listener, 4, 44100, "AMBIX_4");
        helper.prepareLocalMedia(file.toURI().toString());
        playUntil(fresh, Player.STATE_READY);
        assertTrue(states.contains(Player.STATE_READY));
    }
}
