// Stand-in radio station for runs and tests: an HTTP server on this machine that sends each listener
// an endless MP3 stream of silence until it hangs up. It can hold its bytes back, so that players
// buffer.
package station;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public final class RadioStation implements Closeable {
	private final ServerSocket server;
	private final AtomicLong bytesSent = new AtomicLong();
	private final AtomicInteger listeners = new AtomicInteger();
	private final AtomicInteger listening = new AtomicInteger();
	private volatile boolean holding;

	/** Goes on air at the port of the given address, on this machine. */
	public RadioStation(String address) throws IOException {
		server = new ServerSocket(URI.create(address).getPort(), 50, InetAddress.getLoopbackAddress());
		Thread accepting = new Thread(this::accept, "station");
		accepting.setDaemon(true);
		accepting.start();
	}

	public long bytesSent() {
		return bytesSent.get();
	}

	/** How many listeners have tuned in so far. */
	public int listeners() {
		return listeners.get();
	}

	/** How many listeners are tuned in now. */
	public int listening() {
		return listening.get();
	}

	public void holdBack(boolean holding) {
		this.holding = holding;
	}

	@Override
	public void close() throws IOException {
		server.close();
	}

	private void accept() {
		try {
			while (true) {
				Socket socket = server.accept();
				Thread serving = new Thread(() -> serve(socket), "station listener");
				serving.setDaemon(true);
				serving.start();
			}
		} catch (IOException closed) {
		}
	}

	private void serve(Socket socket) {
		listeners.incrementAndGet();
		listening.incrementAndGet();
		try (socket) {
			BufferedReader request = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
			for (String line = request.readLine(); line != null && !line.isEmpty(); line = request.readLine()) {
			}
			OutputStream out = socket.getOutputStream();
			out.write("HTTP/1.0 200 OK\r\nContent-Type: audio/mpeg\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
			out.flush();
			// One silent MP3 frame (MPEG-1 Layer III, 128 kbit/s, 44.1 kHz): a frame header and no
			// audio data.
			byte[] chunk = new byte[417];
			chunk[0] = (byte) 0xFF;
			chunk[1] = (byte) 0xFB;
			chunk[2] = (byte) 0x90;
			while (!server.isClosed()) {
				if (!holding) {
					out.write(chunk);
					out.flush();
					bytesSent.addAndGet(chunk.length);
				}
				Thread.sleep(10);
			}
		} catch (IOException | InterruptedException hungUp) {
		} finally {
			listening.decrementAndGet();
		}
	}
}
