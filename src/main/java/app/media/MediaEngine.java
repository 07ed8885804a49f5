package app.media;

/**
 * The media engine the SIP stack configures when it starts. MediaDeviceListeners implements it and
 * hands out the audio and video listeners.
 */
public interface MediaEngine {
}
