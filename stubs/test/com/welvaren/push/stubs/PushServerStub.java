// Stand-in for the push server (pushbox.example:4800), which can't be had here:
// it reads ConnCtrl's frames, keeps what it received and answers as told.
package com.welvaren.push.stubs;

import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;
import com.welvaren.push.Common;
import com.welvaren.push.PushRequest.RequestMessage;
import com.welvaren.push.PushResponse.ResponseMessage;
import com.welvaren.push.RetCode;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class PushServerStub implements Closeable {

	/** Every request frame received, in order; an empty frame is a ControlMessage. */
	public final List<RequestMessage> requests = new CopyOnWriteArrayList<>();
	public final AtomicInteger controlFrames = new AtomicInteger();
	/** How many connections the client has ended. */
	public final AtomicInteger endedConnections = new AtomicInteger();
	/** The get_message_interval answered, in seconds. */
	public volatile int interval = 60;

	private final List<String> messages = new CopyOnWriteArrayList<>();
	private final ServerSocket server;
	private volatile int nextCode = RetCode.RET_SUCC;
	private volatile String nextAddr;

	public PushServerStub(int port) throws IOException {
		server = new ServerSocket(port);
		Thread accept = new Thread(() -> {
			try {
				while (true) {
					Socket socket = server.accept();
					new Thread(() -> serve(socket)).start();
				}
			} catch (IOException closed) {
			}
		});
		accept.setDaemon(true);
		accept.start();
	}

	/** Messages (JSON strings) for the next answer to CMD_GET_MESSAGE. */
	public void give(List<String> json) {
		messages.addAll(json);
	}

	/** Answers the next request with this code and address instead ("host:port", or null). */
	public void answerNext(int code, String addr) {
		nextAddr = addr;
		nextCode = code;
	}

	private void serve(Socket socket) {
		try (Socket s = socket) {
			DataInputStream in = new DataInputStream(s.getInputStream());
			DataOutputStream out = new DataOutputStream(s.getOutputStream());
			while (true) {
				byte[] frame = new byte[in.readInt()];
				in.readFully(frame);
				if (frame.length == 0) {
					controlFrames.incrementAndGet();
					continue;
				}
				RequestMessage request = RequestMessage.parseFrom(frame);
				requests.add(request);
				ResponseMessage answer = answer(request);
				if (answer != null) {
					byte[] bytes = answer.toByteArray();
					out.writeInt(bytes.length);
					out.write(bytes);
					out.flush();
				}
			}
		} catch (InvalidProtocolBufferException e) {
			throw new IllegalStateException(e);
		} catch (IOException ended) {
			endedConnections.incrementAndGet();
		}
	}

	private ResponseMessage answer(RequestMessage request) {
		ResponseMessage.Builder answer = ResponseMessage.newBuilder();
		int code = nextCode;
		if (code != RetCode.RET_SUCC) {
			nextCode = RetCode.RET_SUCC;
			answer.setCode(code);
			if (nextAddr != null) {
				answer.setSubServerAddr(nextAddr);
			}
			return answer.build();
		}
		if (request.getCmd() != RequestMessage.RequestCmd.CMD_GET_MESSAGE) {
			return null;
		}
		answer.setCode(RetCode.RET_SUCC);
		answer.addKvPair(Common.makeParameter("get_message_interval", String.valueOf(interval)));
		for (String message : messages) {
			answer.addMsg(ByteString.copyFromUtf8(message));
		}
		messages.clear();
		return answer.build();
	}

	@Override
	public void close() throws IOException {
		server.close();
	}
}
