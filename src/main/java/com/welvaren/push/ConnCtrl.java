/*
 * Keeps one framed TCP connection to the push server, and each open runs its own reader thread.
 * connId works as a generation counter: every open and ctrlClose bumps it, and a thread whose id
 * is stale closes its socket and reports nothing. Frames sent before the socket is up wait in
 * pending and are written in order once it connects. Listeners hear ESTABLISH after a connect and
 * RECONNECTION when a live connection ends, both on the reader thread.
 */
package com.welvaren.push;

import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

/**
 * The TCP connection to the push server. Each frame, either way, is a
 * 4-byte big-endian length followed by that many bytes.
 */
public class ConnCtrl {

	public static final int STATE_RECONNECTION = 2;
	public static final int STATE_ESTABLISH = 3;

	public interface OnStatusChangedListener {
		boolean onStatusChange(int connId, int state);
	}

	public interface OnReceiveListener {
		void onReceive(int connId, byte[] data, int len);
	}

	private final List<byte[]> pending = new ArrayList<byte[]>();
	private Socket socket;
	private DataOutputStream out;
	private int connId = 0;
	private boolean closed = false;

	/** Connects on a thread of its own, replacing any connection there is. */
	public void open(final String host, final int port,
			final OnStatusChangedListener statusListener,
			final OnReceiveListener receiveListener) {
		final int id;
		synchronized (this) {
			if (closed) {
				return;
			}
			ctrlClose();
			// ctrlClose has already bumped connId, so this second bump gives the new thread an id
			// that no earlier thread holds; for example, 4 becomes 5 and then 6.
			id = ++connId;
		}
		new Thread("push-conn-" + id) {
			public void run() {
				connect(id, host, port, statusListener, receiveListener);
			}
		}.start();
	}

	private void connect(int id, String host, int port,
			OnStatusChangedListener statusListener,
			OnReceiveListener receiveListener) {
		Socket s = null;
		try {
			s = new Socket(host, port);
			DataInputStream in = new DataInputStream(s.getInputStream());
			synchronized (this) {
				// A newer open or a ctrlClose came while this socket was connecting: drop the
				// socket without telling the listener.
				if (id != connId) {
					s.close();
					return;
				}
				socket = s;
				out = new DataOutputStream(s.getOutputStream());
				// Flushing under the lock keeps a concurrent send from writing ahead of the frames
				// queued earlier.
				for (byte[] frame : pending) {
					write(frame);
				}
				pending.clear();
			}
			statusListener.onStatusChange(id, STATE_ESTABLISH);
			while (true) {
				// readInt blocks until four bytes arrive, and end of stream throws EOFException,
				// so this loop only ends through the catch.
				int len = in.readInt();
				byte[] data = new byte[len];
				in.readFully(data);
				receiveListener.onReceive(id, data, len);
			}
		} catch (IOException e) {
			Log.i("PUSH SDK", "connection " + id + " ended : " + e);
			try {
				if (s != null) {
					s.close();
				}
			} catch (IOException ignored) {
			}
			synchronized (this) {
				// A connection that was replaced or closed on purpose ends silently, so ctrlClose
				// and close never produce a RECONNECTION callback.
				if (id != connId) {
					return;
				}
				socket = null;
				out = null;
			}
			statusListener.onStatusChange(id, STATE_RECONNECTION);
		}
	}

	/** Writes one frame, or keeps it until the connection is up. */
	public synchronized void send(byte[] data) {
		if (closed) {
			return;
		}
		if (out == null) {
			pending.add(data);
			return;
		}
		try {
			// A failed write is only logged; the frame is not queued again.
			write(data);
		} catch (IOException e) {
			Log.i("PUSH SDK", "send failed : " + e);
		}
	}

	private void write(byte[] data) throws IOException {
		out.writeInt(data.length);
		out.write(data);
		out.flush();
	}

	/** Closes the socket as the server asked; a later open connects again. */
	public synchronized void ctrlClose() {
		++connId;
		if (socket != null) {
			try {
				socket.close();
			} catch (IOException e) {
				Log.i("PUSH SDK", "close failed : " + e);
			}
		}
		socket = null;
		out = null;
	}

	/** Closes for good: nothing is opened or sent after it. */
	public synchronized void close() {
		closed = true;
		// Frames still queued when close is called are never sent.
		pending.clear();
		ctrlClose();
	}
}
