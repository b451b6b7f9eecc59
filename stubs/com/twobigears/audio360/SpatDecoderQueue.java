// Stand-in for Audio360's SpatDecoderQueue, the engine's input queue; see AudioEngine.
package com.twobigears.audio360;

public class SpatDecoderQueue {
}
