/*
 * What the engine needs to speak one job: its id, the whole text (empty for a stream, whose text
 * arrives later), the voice settings and the cache key.
 */
package unnamed;

public final class SynthesisParams {
    public final String id;
    public final String text;
    public final String locale;
    /** SpeechRequest.voiceKey of the request: a voice name or a speaker id. */
    public final String voice;
    public final float speed;
    public final float pitch;
    public final boolean interrupt;
    public final String modelPath;

    public SynthesisParams(String id, String text, String locale, String voice, float speed, float pitch,
                           boolean interrupt, String modelPath) {
        this.id = id;
        this.text = text;
        this.locale = locale;
        this.voice = voice;
        this.speed = speed;
        this.pitch = pitch;
        this.interrupt = interrupt;
        this.modelPath = modelPath;
    }
}
