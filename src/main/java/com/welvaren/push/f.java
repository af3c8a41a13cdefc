package com.welvaren.push;

/**
 * InfoManager.sendLog's answer (act=log).
 */
class f extends e {

	f() {
		super("log");
	}
}
