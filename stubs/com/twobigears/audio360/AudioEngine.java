// Stand-in for Audio360's AudioEngine, a spatial-audio renderer that no registry serves. It renders
// nothing: it keeps the listener rotation and logs each call, so the player helper's calls can be
// followed. Only the members that ExoPlayerHelper calls are here.
package com.twobigears.audio360;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.util.Log;

public class AudioEngine {
    static final String TAG = "Audio360";
    private final int sampleRate;
    private final TBQuat listenerRotation = new TBQuat();

    private AudioEngine(int sampleRate) {
        this.sampleRate = sampleRate;
    }

    public static AudioEngine create(int sampleRate, Context context) {
        Log.i(TAG, "AudioEngine.create(" + sampleRate + ")");
        return new AudioEngine(sampleRate);
    }

    public SpatDecoderQueue createSpatDecoderQueue() {
        Log.i(TAG, "AudioEngine.createSpatDecoderQueue");
        return new SpatDecoderQueue();
    }

    /**
     * Only logs here, while Audio360's start begins the engine's audio output.
     */
    public void start() {
        Log.i(TAG, "AudioEngine.start");
    }

    /** The latency of a minimal stereo 16-bit output buffer at the engine's rate. */
    public double getOutputLatencyMs() {
        int bytes = AudioTrack.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT);
        return Math.max(bytes, 0) / 4 * 1000.0 / sampleRate;
    }

    public void setListenerRotation(TBQuat rotation) {
        listenerRotation.setX(rotation.x);
        listenerRotation.setY(rotation.y);
        listenerRotation.setZ(rotation.z);
        listenerRotation.setW(rotation.w);
        Log.i(TAG, "AudioEngine.setListenerRotation" + listenerRotation);
    }

    public void suspend() {
        Log.i(TAG, "AudioEngine.suspend");
    }

    /**
     * The queue is ignored here, while Audio360 destroys it.
     */
    public void destroySpatDecoderQueue(SpatDecoderQueue queue) {
        Log.i(TAG, "AudioEngine.destroySpatDecoderQueue");
    }

    /**
     * Only logs here, while Audio360 frees the native engine.
     */
    public void delete() {
        Log.i(TAG, "AudioEngine.delete");
    }
}
