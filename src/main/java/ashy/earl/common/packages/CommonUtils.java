/*
 * Static helpers that hex-encode digests, look up and cache the current process name from /proc,
 * and check whether a call runs on the main thread. The main thread is captured once at class load
 * from the main Looper, and both thread checks compare the current thread to that reference.
 */
package ashy.earl.common.packages;

import android.os.Looper;
import android.os.Process;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class CommonUtils {

	private static String cachedProcessName;
	private static final Thread mainThread;

	private CommonUtils() {
	}

	static { // static context
		Looper looper = Looper.getMainLooper();
		mainThread = looper.getThread();
	}

	/**
	 * Each byte is masked to 0-255 and padded to two lowercase hex digits, e.g. 0x0A gives 0a and
	 * -1 gives ff.
	 */
	public static final String toHex(byte[] digest) {
		StringBuilder sb = new StringBuilder();
		for (byte b : digest) {
			int value = b & 0xFF;
			String hex = Integer.toHexString(value);
			if (hex.length() == 1) {
				sb.append('0');
			}
			sb.append(hex);
		}
		return sb.toString();
	}

	/**
	 * 从 /proc/pid/cmdline 读取当前进程名，读取失败时返回不缓存的默认名
	 */
	public static final String getProcessName() {
		if (cachedProcessName != null) {
			return cachedProcessName;
		}

		synchronized (CommonUtils.class) {
			if (cachedProcessName != null) {
				return cachedProcessName;
			}

			int pid = Process.myPid();
			FileInputStream input = null;
			try {
				byte[] buffer = new byte[200];
				input = new FileInputStream("/proc/" + pid + "/cmdline");

				// At most 200 bytes are read, and the name ends at the first NUL byte; an empty
				// file (read returns -1) leaves len at 0 and caches an empty name.
				int readBytes = input.read(buffer);
				int len = 0;
				for (; len < readBytes; len++) {
					if (buffer[len] == 0) {
						break;
					}
				}

				cachedProcessName = new String(buffer, 0, len, kotlin.text.Charsets.UTF_8);
				return cachedProcessName;
			} catch (IOException e) {
				// 读取失败时返回默认名
			} finally {
				StreamCloser.close(input);
			}
			// This fallback is not cached, so the next call reads the file again.
			return "unknow-" + pid;
		}
	}

	public static final String digest(String message, String algorithm) {
		try {
			MessageDigest digest = MessageDigest.getInstance(algorithm);
			byte[] hashedBytes = digest.digest(message.getBytes("UTF-8"));
			return toHex(hashedBytes);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			// An unknown algorithm name becomes an unchecked exception.
			throw new RuntimeException(e);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}

	public static final String md5(String message) {
		return digest(message, "MD5");
	}

	/**
	 * 断言没有在主线程调用
	 */
	public static final void assertNotMainThread() {
		if (Thread.currentThread() == mainThread) {
			throw new IllegalAccessError("This method must be invoked not in main thread!");
		}
	}

	/**
	 * 断言是主线程调用
	 */
	public static final void assertMainThread() {
		if (mainThread != Thread.currentThread()) {
			throw new IllegalAccessError(
					"This method must be access in Main thread, current is :"
							+ Thread.currentThread());
		}
	}

}
