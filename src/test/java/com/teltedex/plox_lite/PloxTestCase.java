/*
 * Drives the game view by hand: touches go to tile centres, keys are single down events, and
 * private fields are read and written by reflection. The server process is held in a static field
 * and restarted only when dead; launch reuses a live activity or builds one, and every wait calls
 * frame(), which steps any view animation, draws into a 480x320 bitmap and moves the main looper
 * on 50 ms.
 */
package com.teltedex.plox_lite;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import android.widget.EditText;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Starts PloxActivity under Robolectric and plays the display's part: each frame draws the view
 * (running its fade as its parent would) and idles the main looper 50 ms. The stand-in game
 * server runs while the tests do.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PloxTestCase {
	private static Process sServer;

	protected ActivityController<PloxActivity> mController;
	protected PloxView mView;
	protected final Bitmap mScreen = Bitmap.createBitmap(480, 320, Bitmap.Config.ARGB_8888);
	private final Canvas mCanvas = new Canvas(mScreen);

	@BeforeClass
	public static void startServer() throws Exception {
		if (sServer == null || !sServer.isAlive()) {
			sServer = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/GameServer.java")
					.redirectErrorStream(true).redirectOutput(new File("target/server.log")).start();
			// The hook ends the server process when the test JVM exits, so it does not outlive the
			// tests.
			Runtime.getRuntime().addShutdownHook(new Thread(sServer::destroy));
		}
		// Polls up to 200 times 50 ms apart, about 10 s, before the assertion fails.
		for (int i = 0; i < 200 && !serverUp(); i++) {
			Thread.sleep(50);
		}
		assertTrue("stand-in server did not start, see target/server.log", serverUp());
	}

	protected static void stopServer() throws Exception {
		sServer.destroy();
		sServer.waitFor();
	}

	private static boolean serverUp() {
		try (Socket s = new Socket()) {
			// Any failure to connect within 200 ms, refused or timed out, counts as down.
			s.connect(new InetSocketAddress("127.0.0.1", 80), 200);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	@Before
	public void setUpMedia() {
		// Every media source reports a 1000 ms duration and no preparation delay, so players in
		// the view can prepare under Robolectric.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
	}

	@After
	public void tearDown() {
		if (mController != null) {
			mController.pause().stop().destroy();
		}
	}

	/** Starts the activity and plays the intro until the given mode shows. */
	protected void launch(int mode) {
		// A live controller is kept, so a test can create and drive the activity itself before
		// calling launch; one left destroyed by tearDown is replaced.
		if (mController == null || mController.get().isDestroyed()) {
			mController = Robolectric.buildActivity(PloxActivity.class).setup();
		}
		mView = mController.get().findViewById(R.id.plox);
		waitFor(() -> mode() == mode, 15000);
	}

	protected void frame() {
		Animation a = mView.getAnimation();
		if (a != null) {
			// The view has no drawing parent here, so its animation is stepped to the current
			// animation time by hand.
			a.getTransformation(AnimationUtils.currentAnimationTimeMillis(), new Transformation());
		}
		mView.draw(mCanvas);
		// idleFor runs main-thread work due within 50 ms of looper time; the short real sleep lets
		// background threads progress.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		try {
			Thread.sleep(15);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	protected void waitFor(BooleanSupplier done, long millis) {
		long end = System.currentTimeMillis() + millis;
		while (!done.getAsBoolean()) {
			// The condition is checked before each frame, so one already true costs no frame;
			// overrunning the limit fails the test.
			assertTrue("timed out", System.currentTimeMillis() < end);
			frame();
		}
	}

	protected void frames(long millis) {
		long end = System.currentTimeMillis() + millis;
		// The extra second keeps waitFor's own limit from firing before the end time is reached.
		waitFor(() -> System.currentTimeMillis() >= end, millis + 1000);
	}

	protected void touch(int action, int tileX, int tileY) {
		// Tiles are 24 px, so tile (17,7) lands at pixel (420,180), the tile centre.
		MotionEvent e = MotionEvent.obtain(0, 0, action, tileX * 24 + 12, tileY * 24 + 12, 0);
		mView.dispatchTouchEvent(e);
		e.recycle();
	}

	protected void tap(int tileX, int tileY) {
		touch(MotionEvent.ACTION_DOWN, tileX, tileY);
		touch(MotionEvent.ACTION_UP, tileX, tileY);
	}

	protected void key(int keyCode) {
		mView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
	}

	protected int mode() {
		return (Integer) get(mView, "mMode");
	}

	protected EditText username() {
		return mView.mUsernameText;
	}

	/** From the home screen: selects level 0, starts it and waits until it runs. */
	protected void startLevel0() {
		tap(17, 1);
		tap(2, 2);
		tap(11, 8);
		waitFor(() -> mode() == PloxView.RUNNING, 10000);
	}

	/** Picks the tower bay of the given type, drops it on a tile and confirms it. */
	protected void build(int type, int tileX, int tileY) {
		// The bay for type t sits at tile (16, 3t+1), so type 0 is (16,1); the drag ends on the
		// target tile and DPAD_CENTER confirms.
		touch(MotionEvent.ACTION_DOWN, 16, type * 3 + 1);
		touch(MotionEvent.ACTION_UP, tileX, tileY);
		key(KeyEvent.KEYCODE_DPAD_CENTER);
	}

	/** Sets every wave of the loaded level to the given values (speed in ms a tile). */
	protected void setWaves(int count, int delay, int life, int speed) {
		// Edits the loaded level's wave objects in place, so it only works after a level has been
		// loaded.
		for (Object w : (List<?>) get(get(mView, "mLevelType"), "waves")) {
			set(w, "count", count);
			set(w, "delay", delay);
			set(w, "life", life);
			set(w, "speed", speed);
		}
	}

	protected static Object get(Object o, String name) {
		try {
			return field(o, name).get(o);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	protected static void set(Object o, String name, Object value) {
		try {
			field(o, name).set(o, value);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	private static Field field(Object o, String name) throws NoSuchFieldException {
		// getDeclaredField ignores superclasses, so the field must be declared on the object's own
		// runtime class.
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}
}
