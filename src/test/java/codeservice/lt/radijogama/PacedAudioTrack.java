/*
 * Makes AudioTrack play in time. While the track is playing, the head position advances by at most
 * elapsed uptime × sample rate and never past what the base shadow reports, so playback takes real
 * time and stalls when it runs dry.
 */
package codeservice.lt.radijogama;

import android.media.AudioTrack;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * The device's audio output, registered in robolectric.properties: a playing track plays its
 * samples at their rate, by the host's clock, and stalls when it has none left.
 */
@Implements(AudioTrack.class)
public class PacedAudioTrack extends ShadowAudioTrack {
	@RealObject
	private AudioTrack track;
	private long played;
	private long lastAsked;

	@Implementation
	@Override
	protected int getPlaybackHeadPosition() {
		long now = SystemClock.uptimeMillis();
		if (track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING)
			played = Math.min(super.getPlaybackHeadPosition(), played + (now - lastAsked) * track.getSampleRate() / 1000);
		// Updated on every call, even when not playing, so time spent paused is never credited.
		lastAsked = now;
		return (int) played;
	}
}
