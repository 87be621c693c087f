// Stand-in for the player library that RadioService uses (no registry serves these names): only the members it calls.
// The player: preparing streams the media item's address over HTTP on a background thread. No audio
// device is reproduced, so the bytes read are dropped. Playback states: 1 idle, 2 buffering (no
// bytes yet, or the stream stalls), 3 ready (bytes flow), 4 ended. Each change reaches the
// listeners on the thread that built the player.
package e.a.a.a;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class j2 implements w1 {
	/** How long the stream may give no bytes before the player is buffering again. */
	private static final int STALL_MILLIS = 500;

	private final Handler handler = new Handler(Looper.myLooper());
	private final List<w1.c_2> listeners = new CopyOnWriteArrayList<>();
	private l1 mediaItem;
	private volatile boolean playWhenReady;
	private volatile int state = 1;
	/** The thread that reads the stream; null once stopped. */
	private volatile Thread reader;
	private volatile HttpURLConnection connection;

	/** Builder. */
	public static final class b {
		public b(Context context) {
		}

		public j2 z() {
			return new j2();
		}
	}

	public void w(l1 mediaItem) {
		this.mediaItem = mediaItem;
	}

	public void t0(boolean playWhenReady) {
		this.playWhenReady = playWhenReady;
	}

	public void e0(w1.c_2 listener) {
		listeners.add(listener);
	}

	public int k0() {
		return state;
	}

	/** Prepares: buffering until the first bytes come. */
	public synchronized void o0() {
		reader = new Thread(this::read, "player");
		update(reader, 2);
		reader.start();
	}

	/** Stops: the stream is closed and the player is idle. */
	public synchronized void y() {
		reader = null;
		if (connection != null)
			connection.disconnect();
		update(null, 1);
	}

	/** Releases: no listener hears from it again. */
	public void p0() {
		listeners.clear();
		y();
	}

	private void read() {
		Thread self = Thread.currentThread();
		HttpURLConnection stream = null;
		try {
			stream = (HttpURLConnection) new URL(mediaItem.uri.toString()).openConnection();
			stream.setReadTimeout(STALL_MILLIS);
			connection = stream;
			InputStream in = stream.getInputStream();
			byte[] buffer = new byte[8192];
			int read = 0;
			while (reader == self && read >= 0) {
				try {
					read = in.read(buffer);
					update(self, read < 0 ? 4 : 3);
				} catch (SocketTimeoutException stalled) {
					update(self, 2);
				}
			}
		} catch (IOException failed) {
			update(self, 1);
		} finally {
			if (stream != null)
				stream.disconnect();
		}
	}

	/** Takes a change from the current reader, or from a stop (null); tells the listeners of it. */
	private synchronized void update(Thread from, int newState) {
		if (from != reader || newState == state)
			return;
		state = newState;
		boolean ready = playWhenReady;
		handler.post(() -> {
			for (w1.c_2 listener : listeners)
				listener.g(ready, newState);
		});
	}
}
