/*
 * Builds a protobuf Type.Parameter from a key and a value, each stored as UTF-8 bytes.
 */
package com.welvaren.push;

import com.google.protobuf.ByteString;

public class Common {

	public static Type.Parameter makeParameter(String key, String val) {
		return Type.Parameter.newBuilder().setKey(ByteString.copyFromUtf8(key))
				.setVal(ByteString.copyFromUtf8(val)).build();
	}
}
