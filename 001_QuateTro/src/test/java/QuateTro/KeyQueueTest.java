package QuateTro;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Method;

import org.junit.Test;

/** G2 keys: Scene's key queue turns presses and releases into the keys held in each frame. */
public class KeyQueueTest {
	static void call(String name, Class<?>[] types, Object... args) throws Exception {
		Method m = Scene.class.getDeclaredMethod(name, types);
		m.setAccessible(true);
		m.invoke(null, args);
	}

	static void queue(int key, int status) throws Exception {
		call("pushEvent", new Class<?>[] { int.class, int.class }, key, status);
	}

	static int frame() throws Exception {
		call("updateKeys", new Class<?>[] { boolean.class }, false);
		return Scene.keysDown;
	}

	/** A press and its release queued before one frame: the key is held for that frame, then let go. */
	@Test
	public void tapWithinOneFrameIsHeldForOneFrame() throws Exception {
		final int right = 524288;
		queue(right, 1);
		queue(right, 0);
		assertEquals(right, frame());
		assertEquals(0, frame());
		queue(right, 1);
		assertEquals(right, frame());
		assertEquals(right, frame());
		queue(right, 0);
		assertEquals(0, frame());
	}
}
