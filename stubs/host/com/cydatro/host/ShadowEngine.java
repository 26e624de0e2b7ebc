/*
 * Stand-in for the game engine's native side: a Robolectric shadow of Manager's native methods,
 * registered for every run in robolectric.properties. It prints and records each callback; the two
 * encode calls return an MD5 hex of their arguments in place of the game's own encoding.
 */
package com.cydatro.host;

import com.cydatro.adapter.Manager;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Manager.class)
public class ShadowEngine {
	public static final List<String> calls = new CopyOnWriteArrayList<>();

	private static void call(String line) {
		System.out.println(line);
		calls.add(line);
	}

	@Implementation
	public static void notifyPayOver(int result, int id) {
		call("notifyPayOver " + result + " " + id);
	}

	@Implementation
	public static void notifyAccount(int type, String id, String name, String device) {
		call("notifyAccount " + type + " [" + id + "] [" + name + "] [" + device + "]");
	}

	@Implementation
	public static void notifyShare(int result) {
		call("notifyShare " + result);
	}

	@Implementation
	public static String encodeAccount(String id, String sign) {
		return md5(id + "|" + sign);
	}

	@Implementation
	public static String encodeNet(String one, String two) {
		return md5(one + "|" + two);
	}

	private static String md5(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
			return String.format("%032x", new BigInteger(1, digest));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
