/*
 * The tests show RET_REDIRECT switching to a given host:port and RET_EXCEPTION_DISCONNECT closing
 * the socket.
 */
package com.welvaren.push;

/**
 * The codes of PushResponse.ResponseMessage.
 */
public class RetCode {

	public static final int RET_SUCC = 0;
	public static final int RET_REDIRECT = 1;
	public static final int RET_EXCEPTION_DISCONNECT = 2;
	public static final int RET_EXCEPTION_REDIRECT = 3;
}
