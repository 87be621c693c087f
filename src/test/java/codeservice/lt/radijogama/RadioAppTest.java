/*
 * Each test launches MainActivity through Host and works it with the main button, the
 * notification's buttons, broadcasts and the connectivity and telephony shadows. It then checks
 * the button icons, the spinner, whether Host's service is alive, and the station's counts.
 * listening() counts open connections, while listeners() counts all connections ever made, which
 * shows whether a resume opened a new stream.
 */
package codeservice.lt.radijogama;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ImageView;

import codeservice.lt.radijogama.activities.MainActivity;
import codeservice.lt.radijogama.services.RadioService;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RadioAppTest {
	@Rule
	public final Host host = new Host();
	/**
	 * Reassigned whenever a test reopens the app; the helpers always read the current activity.
	 */
	private MainActivity activity;

	private int buttonIcon() {
		return Host.icon(activity.findViewById(R.id.play_pause_button));
	}

	private int notificationIcon() {
		return Host.icon(host.notificationView().findViewById(R.id.not_pause_play_imageButton));
	}

	private boolean spinnerShown() {
		return activity.findViewById(R.id.loading_progressBar).getVisibility() == View.VISIBLE;
	}

	/** Waits until the station streams to one listener and the spinner is gone. */
	private boolean flowing() throws InterruptedException {
		// Taken before waiting, so only bytes sent after this call count as flowing.
		long sent = host.station.bytesSent();
		// Requiring exactly one open connection also rules out a paused or old stream still being
		// connected.
		return host.await(() -> host.station.listening() == 1 && host.station.bytesSent() > sent && !spinnerShown());
	}

	private void launchAndPlay() throws InterruptedException {
		activity = host.launch();
		assertTrue(flowing());
	}

	private void cutNetwork() {
		// Clears the active network that ConnectivityManager reports.
		shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
	}

	@Test
	public void launchShowsPauseAndStartsTheService() {
		activity = host.launch();
		// Checked right after launch with no waiting, so the pause icon shows before any audio
		// arrives.
		assertEquals(R.drawable.ic_pause, buttonIcon());
		assertNotNull(host.service);
	}

	@Test
	public void reopenedAppShowsWhetherThePlayerIsPaused() throws Exception {
		launchAndPlay();
		// Built without host.launch(), so the same service keeps running and the new activity must
		// take its icon from the service's state.
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals(R.drawable.ic_pause, buttonIcon());
		host.press(R.id.not_pause_play_imageButton);
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals(R.drawable.ic_play, buttonIcon());
	}

	@Test
	public void playbackGoesForegroundWithItsNotificationAndStreams() throws Exception {
		launchAndPlay();
		// Robolectric records the notification passed to startForeground; it is non-null only if
		// the service went foreground.
		Notification foreground = shadowOf(host.service.get()).getLastForegroundNotification();
		assertNotNull(foreground);
		assertEquals(R.layout.radio_notification, host.notification().contentView.getLayoutId());
	}

	@Test
	public void spinnerShowsWhileBufferingAndHidesOnceTheStreamFlows() throws Exception {
		// The connection stays open but no bytes are sent, so the player has to buffer and show
		// the spinner.
		host.station.holdBack(true);
		activity = host.launch();
		assertTrue(host.await(this::spinnerShown));
		host.station.holdBack(false);
		assertTrue(flowing());
	}

	@Test
	public void networkLostWhileBufferingStopsTheService() throws Exception {
		launchAndPlay();
		cutNetwork();
		// With no network and no bytes arriving, the service stops on its own. await's calls to
		// serve() then set host.service to null.
		host.station.holdBack(true);
		assertTrue(host.await(() -> host.service == null));
		assertEquals("Patikrinkite interneto ryšį", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void mainButtonStopsStartsAndRestarts() throws Exception {
		launchAndPlay();
		ImageView button = activity.findViewById(R.id.play_pause_button);
		button.performClick();
		// No await is needed here: stopping happens within serve() itself.
		host.serve();
		assertNull(host.service);
		assertEquals(R.drawable.ic_play, buttonIcon());

		button.performClick();
		host.serve();
		assertEquals(R.drawable.ic_pause, buttonIcon());
		assertTrue(flowing());

		host.press(R.id.not_pause_play_imageButton);
		// After the notification pauses playback, the service is still alive. The main button then
		// replaces it with a new instance rather than resuming this one, which the identity check
		// below proves.
		RadioService paused = host.service.get();
		button.performClick();
		host.serve();
		assertTrue(host.service.get() != paused);
		assertEquals(R.drawable.ic_pause, buttonIcon());
		assertTrue(flowing());
	}

	@Test
	public void notificationPausePlayStopsAndPlaysAgain() throws Exception {
		launchAndPlay();
		host.press(R.id.not_pause_play_imageButton);
		// Pausing from the notification closes the station connection.
		assertTrue(host.await(() -> host.station.listening() == 0));
		assertTrue(RadioService.isPaused());
		assertEquals(R.drawable.ic_play, buttonIcon());
		assertEquals(R.drawable.ic_notification_play, notificationIcon());

		host.press(R.id.not_pause_play_imageButton);
		assertTrue(flowing());
		// Resuming opens a second connection rather than reusing the first: one at launch and one
		// now.
		assertEquals(2, host.station.listeners());
		assertEquals(R.drawable.ic_pause, buttonIcon());
		assertEquals(R.drawable.ic_notification_pause, notificationIcon());
	}

	@Test
	public void notificationExitStopsTheService() throws Exception {
		launchAndPlay();
		// Exit is handled within serve(), so the service is gone and its notification removed
		// without waiting.
		host.press(R.id.exit_imageButton);
		assertNull(host.service);
		NotificationManager manager = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(0, manager.getActiveNotifications().length);
		assertTrue(host.await(() -> host.station.listening() == 0));
		assertEquals(R.drawable.ic_play, buttonIcon());
		assertFalse(spinnerShown());
	}

	@Test
	public void noNetworkAtAStartStopsTheService() throws Exception {
		launchAndPlay();
		cutNetwork();
		host.press(R.id.not_pause_play_imageButton);
		assertNull(host.service);
		assertEquals("Patikrinkite interneto ryšį", ShadowToast.getTextOfLatestToast());

		// Relaunching with no network shows a second toast and starts no service. The station
		// therefore still counts only the listener from the first launch.
		activity = host.launch();
		assertNull(host.service);
		assertEquals(2, ShadowToast.shownToastCount());
		assertEquals(1, host.station.listeners());
	}

	@Test
	public void noisyOutputAndRingingCallPause() throws Exception {
		launchAndPlay();
		// The noisy-output broadcast must pause playback, as checked below.
		host.app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
		assertTrue(host.await(RadioService::isPaused));

		host.press(R.id.not_pause_play_imageButton);
		assertTrue(flowing());
		TelephonyManager telephony = (TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
		assertTrue(host.await(RadioService::isPaused));
		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
		// Going back to idle after the call does not resume playback: the connection is closed,
		// the player stays paused, and only the launch and the earlier resume ever connected.
		assertTrue(host.await(() -> host.station.listening() == 0));
		assertTrue(RadioService.isPaused());
		assertEquals(2, host.station.listeners());
	}

	@Test
	public void notificationOpensTheApp() throws Exception {
		launchAndPlay();
		// Sending the notification's content intent is recorded as a started activity, which must
		// be MainActivity.
		host.notification().contentIntent.send();
		Intent opened = shadowOf(host.app).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
	}
}
