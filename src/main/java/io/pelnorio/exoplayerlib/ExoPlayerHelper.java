/*
 * Wraps one SimpleExoPlayer at a time and chooses between a plain player and one whose audio goes
 * to an Audio360 spatial engine, based on the track's channel count, label and sample rate.
 * createInstance() builds or reuses the player, stores the audio layout it was built for, and
 * lazily creates the data source factories. The prepare methods need those factories and the
 * player, so createInstance() must run first. They turn a URL into a progressive, OBB, DASH,
 * SmoothStreaming or HLS media source and pass it to the player. setSpatialOrientation() sends
 * listener rotation to the engine, and destroyInstance() tears down the player, sink, queue and
 * engine in that order.
 */
package io.pelnorio.exoplayerlib;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.support.annotation.Keep;
import android.util.Log;

import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Renderer;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.audio.AudioRendererEventListener;
import com.google.android.exoplayer2.audio.AudioSink;
import com.google.android.exoplayer2.audio.MediaCodecAudioRenderer;
import com.google.android.exoplayer2.mediacodec.MediaCodecSelector;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.dash.DefaultDashChunkSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.source.smoothstreaming.DefaultSsChunkSource;
import com.google.android.exoplayer2.source.smoothstreaming.SsMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.twobigears.audio360.AudioEngine;
import com.twobigears.audio360.ChannelMap;
import com.twobigears.audio360.SpatDecoderQueue;
import com.twobigears.audio360.TBQuat;
import com.twobigears.audio360exo2.Audio360Sink;

import java.util.ArrayList;

@Keep
    public class ExoPlayerHelper
    {
        /**
         * Null until createInstance() runs and again after destroyInstance(). A non-null value is
         * what createInstance() checks to decide between reusing and rebuilding.
         */
        private SimpleExoPlayer player;
        /**
         * Created once on the first createInstance() and kept across destroyInstance(). Its HTTP
         * transfers are reported to the shared bandwidth meter, so media downloads feed the
         * adaptive estimate.
         */
        private DataSource.Factory dataSourceFactory;
        /**
         * Same kind of factory, but built with a null meter so its transfers are not counted. DASH
         * and SmoothStreaming use it for manifest loading.
         */
        private DataSource.Factory noBandwidthDataSourceFactory;
        /**
         * Built once in the constructor and handed to every player this helper creates, so the
         * bandwidth estimate carries over when the player is rebuilt.
         */
        private DefaultBandwidthMeter defaultBandwidthMeter;

        // Audio
        private Audio360Sink audio360Sink;
        /**
         * Non-null only while a player built on the Audio360 path exists. setSpatialOrientation()
         * and destroyInstance() use that to tell whether there is an engine to drive or tear down.
         */
        private AudioEngine audioEngine;

        /**
         * Created by audioEngine and fed to the sink. It must be destroyed through the same engine
         * before that engine is deleted.
         */
        private SpatDecoderQueue spatQueue;
        /**
         * The channel map and sample rate the current player was built for. createInstance()
         * compares new requests against them to decide whether to rebuild.
         */
        private ChannelMap currentAudioMap;
        private int currentAudioSampleRate;
        /**
         * One quaternion mutated in place on every orientation update. It holds the latest value
         * even when no engine exists.
         */
        private TBQuat spatialOrientation = new TBQuat();

        public ExoPlayerHelper()
        {
            //Bandwidth meter to measure and estimate bandwidth
            DefaultBandwidthMeter.Builder bandwidthMeterBuilder = new DefaultBandwidthMeter.Builder(null);
            // The initial estimate is in bits per second: 19 * 1000 * 1000 = 19,000,000, or 19
            // Mbit/s, used until real transfers have been measured.
            bandwidthMeterBuilder.setInitialBitrateEstimate(19 * 1000 * 1000);
            defaultBandwidthMeter = bandwidthMeterBuilder.build();
        }

        /**
         * Maps a track's channel count and optional label to an Audio360 ChannelMap. INVALID means
         * the track gets the plain, non-spatial player. For example, (4, null) gives AMBIX_4, (2,
         * "STEREO") gives INVALID, (1, "TBE_CHANNEL3") gives TBE_CHANNEL3, and (-1, anything)
         * gives INVALID.
         */
        public static ChannelMap audioDetailsToChannelMap(int inputChannelCount, String audioTrackLabel) {
            ChannelMap map;

            // a missing label falls through to the per-channel-count defaults
            if (audioTrackLabel == null) {
                // A switch on a null String throws NullPointerException, so null is replaced with
                // the empty string, which matches no case label.
                audioTrackLabel = "";
            }

            // For 1 or 2 channels an unknown label gives INVALID, so the audio plays normally. For
            // 4, 6 or 8 channels an unknown label falls back to a spatial layout (AMBIX_4, TBE_6,
            // TBE_8).
            switch (inputChannelCount) {
                case 1:
                    switch (audioTrackLabel) {
                        case "TBE_CHANNEL0":
                            map = ChannelMap.TBE_CHANNEL0;
                            break;
                        case "TBE_CHANNEL1":
                            map = ChannelMap.TBE_CHANNEL1;
                            break;
                        case "TBE_CHANNEL2":
                            map = ChannelMap.TBE_CHANNEL2;
                            break;
                        case "TBE_CHANNEL3":
                            map = ChannelMap.TBE_CHANNEL3;
                            break;
                        case "TBE_CHANNEL4":
                            map = ChannelMap.TBE_CHANNEL4;
                            break;
                        case "TBE_CHANNEL5":
                            map = ChannelMap.TBE_CHANNEL5;
                            break;
                        case "TBE_CHANNEL6":
                            map = ChannelMap.TBE_CHANNEL6;
                            break;
                        case "TBE_CHANNEL7":
                            map = ChannelMap.TBE_CHANNEL7;
                            break;
                        case "HEADLOCKED_CHANNEL0":
                            map = ChannelMap.HEADLOCKED_CHANNEL0;
                            break;
                        case "HEADLOCKED_CHANNEL1":
                            map = ChannelMap.HEADLOCKED_CHANNEL1;
                            break;
                        // Plain mono and plain stereo labels are deliberately mapped to INVALID,
                        // so such tracks skip the spatial engine.
                        case "MONO":
                            map = ChannelMap.INVALID;
                            break;
                        default:
                            map = ChannelMap.INVALID;
                            break;
                    }
                    break;
                case 2:
                    switch (audioTrackLabel) {
                        case "STEREO":
                            map = ChannelMap.INVALID;
                            break;
                        case "HEADLOCKED_STEREO":
                            map = ChannelMap.HEADLOCKED_STEREO;
                            break;
                        case "TBE_8_PAIR0":
                            map = ChannelMap.TBE_8_PAIR0;
                            break;
                        case "TBE_8_PAIR1":
                            map = ChannelMap.TBE_8_PAIR1;
                            break;
                        case "TBE_8_PAIR2":
                            map = ChannelMap.TBE_8_PAIR2;
                            break;
                        case "TBE_8_PAIR3":
                            map = ChannelMap.TBE_8_PAIR3;
                            break;
                        default:
                            map = ChannelMap.INVALID;
                            break;
                    }
                    break;
                case 4:
                    switch (audioTrackLabel) {
                        case "TBE_4":
                            map = ChannelMap.TBE_4;
                            break;
                        case "AMBIX_4":
                        default:
                            map = ChannelMap.AMBIX_4;
                            break;
                    }
                    break;
                case 6:
                    switch (audioTrackLabel) {
                        case "TBE_4_2":
                            map = ChannelMap.TBE_4_2;
                            break;
                        case "TBE_6":
                        default:
                            map = ChannelMap.TBE_6;
                            break;
                    }
                    break;
                case 8:
                    switch (audioTrackLabel) {
                        case "TBE_6_2":
                            map = ChannelMap.TBE_6_2;
                            break;
                        case "TBE_8":
                        default:
                            map = ChannelMap.TBE_8;
                            break;
                    }
                    break;
                // Nine, ten and eleven channels each have a single layout, so the label is not
                // consulted for them.
                case 9:
                    map = ChannelMap.AMBIX_9;
                    break;
                case 10:
                    map = ChannelMap.TBE_8_2;
                    break;
                case 11:
                    map = ChannelMap.AMBIX_9_2;
                    break;
                default:
                    map = ChannelMap.INVALID;
                    break;
            }

            return map;
        }

        /**
         * Passes -1 channels and -1 Hz. That always yields INVALID and a non-positive rate, so the
         * plain player is built.
         */
        public SimpleExoPlayer createInstance(Context context, Player.EventListener listener)
        {
            return createInstance(context, listener, -1, -1, null);
        }

        public SimpleExoPlayer createInstance(Context context, Player.EventListener listener, int numChannels, int sampleRate){
            return createInstance(context, listener, numChannels, sampleRate, null);
        }
        /**
         * Returns the existing player when its audio configuration still matches, otherwise builds
         * a new one. A reused player is returned as is, without adding the new listener.
         */
        public SimpleExoPlayer createInstance(Context context, Player.EventListener listener, int numChannels, int sampleRate, String audioTrackLabel)
        {

            ChannelMap audioMap = audioDetailsToChannelMap(numChannels, audioTrackLabel);
            Log.w("Unity","player: "+ (player == null) + " - "+"currentAudioMap: " + currentAudioMap +" - "+"audioMap: " + audioMap +" - "+"currentAudioSampleRate: " + currentAudioSampleRate + " - "+"audioSampleRate: " + sampleRate);

            // Rebuilds when the map changed, or when the rate changed and the map is spatial. With
            // INVALID the rate is irrelevant. Example: a player built with AMBIX_4 at 48000 and a
            // request for (4, null, 44100) gives a rebuild. A player built with INVALID at -1 and
            // a request for (2, "STEREO", 48000) still maps to INVALID, so the existing player is
            // returned.
            if (player != null &&
                    (audioMap != currentAudioMap ||
                            (sampleRate != currentAudioSampleRate && audioMap != ChannelMap.INVALID)))
            {
                Log.w("Unity", "destroying existing player");

                destroyInstance();
            }
            else if (player != null) {
                Log.w("Unity", "returning existing player");

                return player;
            }

            // Recorded before building so the next createInstance() call compares against this
            // configuration.
            currentAudioMap = audioMap;
            currentAudioSampleRate = sampleRate;

            //Adaptive bitrate streaming
            AdaptiveTrackSelection.Factory adaptiveTrackSelectionFactory = new AdaptiveTrackSelection.Factory(
                    3500,
                    5500,
                    5500,
                    0.85f);

            //Using track selector with adaptive track selection factory
            // The adaptive factory above takes the meter's estimate and uses 85% of it as the
            // usable bandwidth. Its three durations are in milliseconds.
            DefaultTrackSelector trackSelector = new DefaultTrackSelector(adaptiveTrackSelectionFactory);

            //Creating player
            // create audio360 sink
            if (this.currentAudioMap != ChannelMap.INVALID && this.currentAudioSampleRate > 0)
            {
                // Spatial path, taken only when the map is valid and the rate is positive. The
                // engine is created at the track's sample rate, its decoder queue is created and
                // the engine started. The sink then gets the queue, the map and the engine's
                // output latency in milliseconds, and SpatialRenderersFactory routes the player's
                // audio into that sink.
                Log.w("Unity", "Using Audio360");
                // construct AudioEngine
                audioEngine = AudioEngine.create(currentAudioSampleRate, context);
                Log.w("Unity", "AudioEngine created with sample rate: " + currentAudioSampleRate);
                // create a queue and send to sink
                spatQueue = audioEngine.createSpatDecoderQueue();
                Log.w("Unity", "spatqueue created");
                // start audio engine
                audioEngine.start();
                Log.w("Unity", "AudioEngine started");
                // create sink.
                audio360Sink = new Audio360Sink(spatQueue, currentAudioMap, audioEngine.getOutputLatencyMs());
                Log.w("Unity", "AudioSink created");
                // player instance with audio 360 sink for spatial audio
                player = new SimpleExoPlayer.Builder(context, new SpatialRenderersFactory(context, audio360Sink))
                        .setTrackSelector(trackSelector).setBandwidthMeter(defaultBandwidthMeter).build();
                Log.w("Unity", "SimpleExoPlayer created");
            }
            else
                player = new SimpleExoPlayer.Builder(context)
                        .setTrackSelector(trackSelector).setBandwidthMeter(defaultBandwidthMeter).build();
            //Adding listener
            player.addListener(listener);
            Log.w("Unity", "SimpleExoPlayer Listener added");
            //Producing DataSource instances through which media data is loaded
            if(dataSourceFactory==null)
            {
                // Created only if no earlier call made it, then reused by every later player. Both
                // the outer factory and its HTTP factory report to the shared meter.
                dataSourceFactory = new DefaultDataSourceFactory(context, defaultBandwidthMeter,
                        new DefaultHttpDataSourceFactory(Util.getUserAgent(context, "headjack"), defaultBandwidthMeter));
            }

            if(noBandwidthDataSourceFactory==null)
            {

                // Passing null as the meter to both factories keeps this factory's traffic out of
                // the bandwidth estimate.
                noBandwidthDataSourceFactory = new DefaultDataSourceFactory(context, null,
                        new DefaultHttpDataSourceFactory(Util.getUserAgent(context, "headjack"), null));
            }
            return player;
        }
        /**
         * Wraps the URL in a progressive (single-file) source over dataSourceFactory. The URL is
         * parsed with Uri.parse and can use any scheme the default data source handles, not only
         * local files.
         */
        public void prepareLocalMedia(String url){
            if(player==null){
                throw new IllegalStateException("Exoplayer instance not created yet. Call createInstance(Context) to create instance");
            }
            //This is the MediaSource representing the file to play
            ProgressiveMediaSource.Factory extractorMediaSourceFactory = new ProgressiveMediaSource.Factory(dataSourceFactory);
            MediaSource videoSource = extractorMediaSourceFactory.createMediaSource(Uri.parse(url));
            //Prepare the player with the source
            player.prepare(videoSource);

        }
        /**
         * Plays a file through OBBDataSource instead of the default factories. The player must
         * already exist, because player.prepare() is called on it directly. The media location
         * comes from the uri argument.
         */
        public void prepareOBB(String url, String uri, int versionCode, Context context)
        {
            Log.w("Unity", "Preparing OBB");
            Log.w("Unity", uri);
            Log.w("Unity", "Context: "+context);

            // Every createDataSource() call builds a fresh OBBDataSource and sets its versionCode.
            // Context and versionCode are captured from the enclosing call.
            DataSource.Factory dsFactory = new DataSource.Factory( ) {
                @Override
                public DataSource createDataSource() {
                    Log.w("Unity", "Context: "+context);
                    OBBDataSource ds = new OBBDataSource(context);
                    Log.w("Unity", "Setting bundle version code: "+versionCode);
                    ds.versionCode = versionCode;
                    return ds;
                }
            };
            Log.w("Unity", "dsFactory: "+dsFactory);
            //This is the MediaSource representing the file to play
            ProgressiveMediaSource.Factory extractorMediaSourceFactory = new ProgressiveMediaSource.Factory(dsFactory);
            Log.w("Unity", "dataSource: "+extractorMediaSourceFactory);
            Log.w("Unity", "videoPath: "+uri);
            MediaSource videoSource = extractorMediaSourceFactory.createMediaSource(Uri.parse(uri));
            Log.w("Unity", "mediaSource: "+videoSource);

            //Prepare the player with the source
            player.prepare(videoSource);
        }
        /**
         * DASH segments are loaded through the meter-reporting factory, so segment downloads drive
         * adaptive bitrate selection. The manifest is loaded through noBandwidthDataSourceFactory.
         */
        public void prepareDashStream(String url){
            //Represents the MPEG DASH media to play
            if(player==null){
                throw new IllegalStateException("Exoplayer instance not created yet. Call createInstance(Context) to create instance");
            }
            DashMediaSource.Factory mediaSourceFactory = new DashMediaSource.Factory(new DefaultDashChunkSource.Factory(dataSourceFactory), noBandwidthDataSourceFactory);
            MediaSource videoSource = mediaSourceFactory.createMediaSource(Uri.parse(url));
            //Prepare the player with the source
            player.prepare(videoSource);
        }

        /**
         * Same split as DASH: chunks go through the meter-reporting factory and the manifest
         * through the uncounted one.
         */
        public void prepareSsStream(String url){
            //Represents the Smoothstream media to play
            if(player==null){
                throw new IllegalStateException("Exoplayer instance not created yet. Call createInstance(Context) to create instance");
            }
            SsMediaSource.Factory mediaSourceFactory = new SsMediaSource.Factory(new DefaultSsChunkSource.Factory(dataSourceFactory), noBandwidthDataSourceFactory);
            MediaSource videoSource = mediaSourceFactory.createMediaSource(Uri.parse(url));

            //Prepare the player with the source
            player.prepare(videoSource);
        }
        /**
         * HLS uses one factory for playlists and segments. Chunkless preparation lets the player
         * prepare from playlist information without first downloading media chunks.
         */
        public void prepareHlsStream(String url){
            //Represents the HLS media to play
            if(player==null){
                throw new IllegalStateException("Exoplayer instance not created yet. Call createInstance(Context) to create instance");
            }
            HlsMediaSource.Factory mediaSourceFactory = new HlsMediaSource.Factory(dataSourceFactory)
                    .setAllowChunklessPreparation(true);
            MediaSource videoSource = mediaSourceFactory.createMediaSource(Uri.parse(url));

            //Prepare the player with the source
            player.prepare(videoSource);
        }

        /**
         * Components are copied into the shared quaternion and applied as the listener rotation
         * only when an engine exists. Without an engine the value is just stored.
         */
        public void setSpatialOrientation(float x, float y, float z, float w) {
            spatialOrientation.setX(x);
            spatialOrientation.setY(y);
            spatialOrientation.setZ(z);
            spatialOrientation.setW(w);
            if (audioEngine != null)
                audioEngine.setListenerRotation(spatialOrientation);
        }

        /**
         * Requires a created player, since player.stop() is called without a null check. The
         * player is stopped and released before the sink and engine it feeds are torn down. The
         * fields are then cleared so the next createInstance() builds a new player.
         */
        public void destroyInstance() {
            Log.w("Unity", "Player stop");
            player.stop();
            player.release();
            Log.w("Unity", "player release");

            if(audio360Sink != null) {
                audio360Sink.release();
                Log.w("Unity", "audio360Sink release");
            }

            if (audioEngine != null) {
                Log.w("Unity", "audioEngine suspend & delete");
                audioEngine.suspend();
                {
                    // The queue belongs to the engine that created it, so it is destroyed through
                    // that engine and cleared before delete().
                    if(spatQueue != null) {
                        Log.w("Unity", "destroySpatDecoderQueue");
                        audioEngine.destroySpatDecoderQueue(spatQueue);
                        spatQueue = null;
                    }
                }
                audioEngine.delete();
            }
            audioEngine = null;
            audio360Sink = null;
            player = null;
        }

        /**
         * Overrides only audio renderer construction. Every other renderer comes from
         * DefaultRenderersFactory.
         */
        private class SpatialRenderersFactory extends DefaultRenderersFactory {
            private AudioSink audioSink;

            public SpatialRenderersFactory(Context context, AudioSink audioSink) {
                super(context);
                this.audioSink = audioSink;
            }

            @Override
            protected void buildAudioRenderers(
                    Context context, int extensionRendererMode, MediaCodecSelector mediaCodecSelector,
                    boolean enableDecoderFallback, AudioSink audioSink, Handler eventHandler,
                    AudioRendererEventListener eventListener, ArrayList<Renderer> out) {
                // Adds exactly one renderer, which uses the default codec selector and the
                // Audio360 sink from the constructor. The sink, selector and decoder-fallback
                // arguments passed in are not used.
                out.add(new MediaCodecAudioRenderer(context, MediaCodecSelector.DEFAULT,
                        eventHandler, eventListener, this.audioSink));
            }
        }
    }
