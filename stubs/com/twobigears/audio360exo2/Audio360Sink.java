// Stand-in for Audio360's ExoPlayer sink. It hands the audio on to ExoPlayer's DefaultAudioSink, so
// the player plays through it, instead of into the spatial engine; see AudioEngine.
package com.twobigears.audio360exo2;

import android.util.Log;

import com.google.android.exoplayer2.audio.AudioCapabilities;
import com.google.android.exoplayer2.audio.AudioProcessor;
import com.google.android.exoplayer2.audio.DefaultAudioSink;
import com.google.android.exoplayer2.audio.ForwardingAudioSink;
import com.twobigears.audio360.ChannelMap;
import com.twobigears.audio360.SpatDecoderQueue;

public class Audio360Sink extends ForwardingAudioSink {
    /**
     * The queue is never used, and the channel map and latency only reach the log.
     */
    public Audio360Sink(SpatDecoderQueue queue, ChannelMap channelMap, double latencyMs) {
        super(new DefaultAudioSink(AudioCapabilities.DEFAULT_AUDIO_CAPABILITIES, new AudioProcessor[0]));
        Log.i("Audio360", "Audio360Sink(" + channelMap + ", " + latencyMs + " ms)");
    }

    public void release() {
        reset();
        Log.i("Audio360", "Audio360Sink.release");
    }
}
