/*
 * Offers logging entry points for strings, int tuples, tagged messages, exceptions, ranges,
 * graphics, actors and byte arrays, but every method body is empty, so no call produces output or
 * changes state. Call sites still evaluate their argument expressions, such as string
 * concatenation, before the call; removing a call changes only that evaluation. The enabled, level
 * and count fields get their values at class load, and no method here reads or changes them.
 */
package QuavoZa;

import javax.microedition.lcdui.Graphics;

public class Log {

	private static boolean enabled = false;

	private static int level = 1;

	private static int count = 0;

	public static final void log(String message) {
	}

	public static final void logArray(int contextId, String prefix, int[] array) {
	}

	public static final void logMessage(int contextId, String message) {
	}

	public static final void logValue(int contextId, String prefix, int value) {
	}

	public static final void logPair(int contextId, String prefix, int a, int b) {
	}

	public static final void logTriple(int contextId, String prefix, int a, int b, int c) {
	}

	public static final void logQuad(int contextId, String prefix, int a, int b, int c, int d) {
	}

	public static final void logQuint(int contextId, String prefix, int a, int b, int c, int d, int e) {
	}

	public static final void logSextet(int contextId, String prefix, int a, int b, int c, int d, int e, int f) {
	}

	public static final void logTagged(int tag, int contextId, String message) {
	}

	public static final void logTaggedValue(int tag, int contextId, String prefix, int value) {
	}

	public static final void logTaggedPair(int tag, int contextId, String prefix, int a, int b) {
	}

	public static final void logTaggedTriple(int tag, int contextId, String prefix, int a, int b, int c) {
	}

	public static final void logTaggedSextet(int tag, int contextId, String prefix, int a, int b, int c, int d, int e, int f) {
	}

	public static final void logException(Exception e, String label) {
	}

	public static final void logExceptionDetail(Exception e, String label, String detail) {
	}

	public static final void logExceptionCode(Exception e, String label, String detail, int code) {
	}

	public static final void logFlag(boolean flag, String message) {
	}

	public static final void logGraphics(Graphics g, int layerId) {
	}

	public static final void logRange(String label, int start, int end) {
	}

	public static final void logNote(String note) {
	}

	public static final void logLayer(Graphics g, Actor actor) {
	}

	public static final void logBytes(byte[] data, int limit) {
	}

}
