/*
 * Launches the app through Host, lets the station stream until over 300,000 bytes have gone out,
 * then prints what the screen, the notification and the station show. It makes no assertions: the
 * printed drawable names, spinner state, notification texts and listener counts are the whole
 * result.
 */
package codeservice.lt.radijogama;

import android.app.Notification;
import android.view.View;
import android.widget.ImageView;

import codeservice.lt.radijogama.activities.MainActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The app's start (see README): launches it, lets the station's stream flow and tells what shows. */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
	@Rule
	public final Host host = new Host();

	@Test
	public void start() throws Exception {
		MainActivity activity = host.launch();
		// await gives false after ten seconds instead of throwing, and the result is ignored here,
		// so the report is printed even if the stream never reached 300,000 bytes.
		host.await(() -> host.station.bytesSent() > 300_000);
		ImageView button = activity.findViewById(R.id.play_pause_button);
		View spinner = activity.findViewById(R.id.loading_progressBar);
		Notification notification = host.notification();
		System.out.println("Screen: button " + name(Host.icon(button)) + ", spinner " + (spinner.getVisibility() == View.VISIBLE ? "shown" : "hidden"));
		System.out.println("Notification: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE) + " / "
				+ notification.extras.getCharSequence(Notification.EXTRA_TEXT) + ", button " + name(Host.icon(host.notificationView().findViewById(R.id.not_pause_play_imageButton))));
		System.out.println("Station: " + host.station.bytesSent() + " bytes sent to " + host.station.listening() + " listener(s)");
	}

	/**
	 * Turns a drawable id into its resource entry name, so R.drawable.ic_pause prints as ic_pause.
	 */
	private String name(int drawable) {
		return host.app.getResources().getResourceEntryName(drawable);
	}
}
