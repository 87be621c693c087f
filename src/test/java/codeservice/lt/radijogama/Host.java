/*
 * A JUnit rule that each test holds. before() registers the MP3 decoder and puts the station on
 * air, and after() destroys any live service and closes the station. In between, tests call
 * launch(), press() or await(), and each of these ends in serve(). serve() drains the service
 * intents that Robolectric only records. The service field is the shared state: it is null exactly
 * when no RadioService is alive, and serve() keeps ActivityManager's running-service list in step
 * with it.
 */
package codeservice.lt.radijogama;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.MediaFormat;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import codeservice.lt.radijogama.activities.MainActivity;
import codeservice.lt.radijogama.services.RadioService;

import java.time.Duration;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

import station.RadioStation;

/**
 * Does the host's part that Robolectric leaves out, as Android does it: hands the intents that the
 * app sends for RadioService to the service (create, start command, destroy once stopped) and lists
 * it as running for ActivityManager, and gives the device an MP3 decoder (its audio output is
 * PacedAudioTrack). Around each test the stand-in station is on air.
 */
public class Host extends ExternalResource {
	public final Application app = RuntimeEnvironment.getApplication();
	public RadioStation station;
	public ServiceController<RadioService> service;
	/**
	 * Grows by one for each start command handed on, so the first start gets id 1 and later ones
	 * 2, 3 and so on, as Android numbers them.
	 */
	private int startId;

	@Override
	protected void before() throws Exception {
		// The device's MP3 decoder: each frame that the station sends is silent, 1152 stereo samples.
		MediaFormat mp3 = new MediaFormat();
		mp3.setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_AUDIO_MPEG);
		ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("mp3 decoder")
				.setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(mp3).build()).build());
		// The input buffers hold 4096 bytes and the output buffers 4608. That is 1152 samples × 2
		// channels × 2 bytes, so each frame decodes to 4608 zero bytes.
		ShadowMediaCodec.addDecoder("mp3 decoder", new ShadowMediaCodec.CodecConfig(4096, 4608, (in, out) -> {
			// Marks the whole input as consumed, so the codec treats each queued frame as fully
			// read.
			in.position(in.limit());
			out.put(new byte[4608]);
		}));
		// The station listens on the port of the app's radio_hq_url, so the app's stream connects
		// to it.
		station = new RadioStation(app.getString(R.string.radio_hq_url));
	}

	@Override
	protected void after() {
		// A service still alive at the end of a test is destroyed so that it does not outlive the
		// test. Closing the station then ends its accept and stream loops.
		if (service != null)
			service.destroy();
		try {
			station.close();
		} catch (java.io.IOException ignored) {
		}
	}

	/** Opens MainActivity as the launcher does. */
	public MainActivity launch() {
		// setup() runs the activity through create, start and resume. Any startService it makes is
		// only recorded, so serve() runs it afterwards.
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		serve();
		return activity;
	}

	/** Hands on the starts and stops of RadioService that the app asked for. */
	public void serve() {
		ShadowApplication shadowApp = shadowOf(app);
		// Repeats while a pass did something, because a destroy or a start command may queue
		// further starts or stops. The loop ends only after a pass that finds no stop to act on
		// and no start.
		for (boolean busy = true; busy; ) {
			Intent stopped = shadowApp.getNextStoppedService();
			// A stop counts if stopService was called or the service called stopSelf, and only
			// while a service exists. A stopped intent taken while service is null is dropped.
			busy = service != null && (stopped != null || shadowOf(service.get()).isStoppedBySelf());
			if (busy) {
				service.destroy();
				service = null;
			}
			Intent started = shadowApp.getNextStartedService();
			if (started != null) {
				// Only the first start creates the service with its intent. Later starts go to the
				// same instance as further start commands, as Android does with a running service.
				if (service == null)
					service = Robolectric.buildService(RadioService.class, started).create();
				service.withIntent(started).startCommand(0, ++startId);
				// Forces another pass, so that stops or starts caused by this start command are
				// handled too.
				busy = true;
			}
		}
		// The running-service list is empty or holds RadioService alone, matching whether service
		// is null.
		ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
		running.service = new ComponentName(app, RadioService.class);
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
				.setServices(service == null ? Collections.emptyList() : Collections.singletonList(running));
	}

	/**
	 * Runs the main looper, with the host's clock keeping pace, and serves the service until the
	 * condition holds, ten seconds at most.
	 */
	public boolean await(BooleanSupplier condition) throws InterruptedException {
		// Each round sleeps 20 ms of wall time and advances the main looper by 20 ms. This keeps
		// the app's clock roughly in step with the station's threads, which run in real time.
		// There are at most about 500 rounds.
		for (long end = System.currentTimeMillis() + 10_000; System.currentTimeMillis() < end; Thread.sleep(20)) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			serve();
			if (condition.getAsBoolean())
				return true;
		}
		return false;
	}

	/** The notification that RadioService posted last. */
	public Notification notification() {
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Takes the first active notification. If none has been posted, the array is empty and
		// this throws.
		return manager.getActiveNotifications()[0].getNotification();
	}

	/** The notification's own view, as the notification shade shows it. */
	public View notificationView() {
		// Each call inflates a fresh view from the RemoteViews into a new FrameLayout, so it
		// always reflects the notification's latest state.
		return notification().contentView.apply(app, new FrameLayout(app));
	}

	/** Presses a button of the notification's view. */
	public void press(int button) {
		notificationView().findViewById(button).performClick();
		// Hands on any service starts or stops that the click asked for before the test checks the
		// result.
		serve();
	}

	/** The drawable resource that an image view shows. */
	public static int icon(ImageView view) {
		return shadowOf(view.getDrawable()).getCreatedFromResId();
	}
}
