/*
 * Plays the game through its screens with taps, keys and frames, and checks the results in the
 * view's private fields: loading at start, menus and mute, instructions, level choice, building,
 * waves, upgrades, pausing and quitting, and restoring a left game. Inner Enemy and Tower objects
 * are also built and updated directly by reflection to measure damage and reload without a running
 * level.
 */
package com.teltedex.plox_lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class PloxViewTest extends PloxTestCase {

	@Test
	public void startShowsIntroThenHomeScreen() throws Exception {
		// Each sound waits until the home screen shows, so the loader is still at work then.
		CountDownLatch homeShown = new CountDownLatch(1);
		// Only create runs here, so the sound map can be swapped before start and resume begin
		// loading.
		mController = Robolectric.buildActivity(PloxActivity.class).create();
		set(mController.get().findViewById(R.id.plox), "mSoundMap", new HashMap<Integer, Integer>() {
			@Override
			public Integer put(Integer key, Integer value) {
				try {
					homeShown.await(20, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
					throw new RuntimeException(e);
				}
				return super.put(key, value);
			}
		});
		mController.start().postCreate(null).resume().visible();
		launch(PloxView.INTRO);
		waitFor(() -> mode() == PloxView.HOME_SCREEN, 15000);
		assertTrue((Boolean) get(mView, "imagesLoaded"));
		frame();
		homeShown.countDown();
		((Thread) get(mView, "imageLoader")).join(5000);
		assertNotNull(get(mView, "mSoundPool"));
		assertEquals(4, ((Map<?, ?>) get(mView, "mSoundMap")).size());
	}

	@Test
	public void sideButtonsOpenScreensAndMuteIsKept() {
		launch(PloxView.HOME_SCREEN);
		tap(17, 1);
		assertEquals(PloxView.LEVEL_SELECT, mode());
		tap(17, 4);
		assertEquals(PloxView.INSTRUCTIONS, mode());
		tap(17, 7);
		assertEquals(PloxView.HIGH_SCORES, mode());
		tap(16, 10);
		assertEquals(PloxView.HOME_SCREEN, mode());

		// Tile (18,11) toggles mute, which survives destroying the activity; the final check reads
		// with default true, so false must really have been written.
		tap(18, 11);
		assertTrue((Boolean) get(mView, "mMuted"));
		mController.pause().stop().destroy();
		launch(PloxView.HOME_SCREEN);
		assertTrue((Boolean) get(mView, "mMuted"));
		tap(18, 11);
		assertFalse(mView.prefs.getBoolean("mMuted", true));
	}

	@Test
	public void instructionsPageThroughFiveFrames() {
		launch(PloxView.HOME_SCREEN);
		tap(17, 4);
		// Paging back from page 0 stays at 0, and six forward taps stop at the fifth page, index
		// 4.
		tap(2, 10);
		assertEquals(0, get(mView, "mInstructionsPage"));
		for (int i = 0; i < 6; i++) {
			tap(14, 10);
			frame();
		}
		assertEquals(4, get(mView, "mInstructionsPage"));
		tap(2, 10);
		assertEquals(3, get(mView, "mInstructionsPage"));
	}

	@Test
	public void levelSelectStartsOnlyLevelZero() {
		launch(PloxView.HOME_SCREEN);
		tap(17, 1);
		// Level 1 can be chosen but not started: 300 ms after the start tap the mode is still
		// LEVEL_SELECT.
		tap(5, 2);
		assertEquals(1, get(mView, "mLevel"));
		tap(11, 8);
		frames(300);
		assertEquals(PloxView.LEVEL_SELECT, mode());

		tap(2, 2);
		tap(11, 8);
		waitFor(() -> mode() == PloxView.TRANSITION, 5000);
		waitFor(() -> (Integer) get(mView, "transition_slide") > 10, 5000);
		waitFor(() -> mode() == PloxView.RUNNING, 5000);
		assertEquals(10, get(mView, "mMoney"));
		assertEquals(10, get(mView, "mLives"));
		assertEquals(0, get(mView, "mWave"));
	}

	@Test
	public void towerIsBuiltMovedAndConfirmed() {
		launch(PloxView.HOME_SCREEN);
		startLevel0();
		List<?> towers = (List<?>) get(mView, "mTowerList");

		// A drop on tile (3,5) builds nothing and spends nothing.
		build(0, 3, 5);
		assertTrue(towers.isEmpty());
		assertEquals(10, get(mView, "mMoney"));
		assertEquals(PloxView.WAVE_DONE, mode());

		touch(MotionEvent.ACTION_DOWN, 16, 1);
		// Dropped on (1,3) then moved right and down, the pending tower is confirmed at (2,4),
		// costs 4 money (10 to 6) and takes [2,4] out of mCoordList.
		touch(MotionEvent.ACTION_UP, 1, 3);
		key(KeyEvent.KEYCODE_DPAD_RIGHT);
		key(KeyEvent.KEYCODE_DPAD_DOWN);
		key(KeyEvent.KEYCODE_DPAD_CENTER);
		assertEquals(1, towers.size());
		assertEquals("0,2,4,1,1,1", towers.get(0).toString());
		assertEquals(6, get(mView, "mMoney"));
		assertFalse(((List<?>) get(mView, "mCoordList")).toString().contains("[2,4]"));

		tap(16, 10);
		assertFalse((Boolean) get(mView, "mPlacing"));
	}

	@Test
	public void wavesAreFoughtUntilWinThenHome() {
		launch(PloxView.HOME_SCREEN);
		startLevel0();
		List<?> waves = (List<?>) get(get(mView, "mLevelType"), "waves");
		// Only two waves remain: three enemies, then one.
		waves.subList(2, waves.size()).clear();
		setWaves(3, 100, 5, 40);
		set(waves.get(1), "count", 1);
		build(0, 2, 4);

		waitFor(() -> (Integer) get(mView, "mWave") == 1, 15000);
		assertEquals(PloxView.WAVE_DONE, mode());
		// The tower is ready for the first enemy; the next two follow too fast for it to reload.
		int kills = (Integer) get(mView, "mMoney") - 6;
		assertTrue(kills >= 1 && kills < 3);
		// Worked through: one kill gives money 7, lives 10 - 2 = 8 and score 1.
		assertEquals(10 - (3 - kills), get(mView, "mLives"));
		assertEquals(kills, get(mView, "mScore"));

		waitFor(() -> mode() == PloxView.WIN, 10000);
		// The last wave's single enemy is killed too, adding one more money before WIN.
		assertEquals(6 + kills + 1, get(mView, "mMoney"));
		assertEquals(View.VISIBLE, username().getVisibility());
		tap(12, 2);
		waitFor(() -> mode() == PloxView.HOME_SCREEN, 5000);
	}

	@Test
	public void upgradesCostMoreAndStopAtLevelFour() {
		launch(PloxView.HOME_SCREEN);
		startLevel0();
		build(0, 2, 4);
		Object tower = ((List<?>) get(mView, "mTowerList")).get(0);
		tap(3, 3);
		assertTrue((Boolean) get(mView, "mUpgradeMode"));
		assertEquals(tower, get(mView, "mTowerInfo"));

		set(mView, "mMoney", 100);
		// Each round taps (17,7) and (17,10); from level 1 only three of each go through, six
		// upgrades costing 24 together, and the fourth taps are refused at level 4.
		for (int i = 0; i < 4; i++) {
			tap(17, 7);
			tap(17, 10);
		}
		assertEquals(4, get(tower, "rangeLevel"));
		assertEquals(4, get(tower, "delayLevel"));
		assertEquals(100 - 6 * 4, get(mView, "mMoney"));

		set(mView, "mMoney", 3);
		// With 3 money the (17,4) upgrade is refused and damageLevel stays 1; (10,10) then closes
		// the panel.
		tap(17, 4);
		assertEquals(1, get(tower, "damageLevel"));
		tap(10, 10);
		assertFalse((Boolean) get(mView, "mUpgradeMode"));
	}

	@Test
	public void damageUpgradeHitsHarderAndSpeedUpgradeOnlyFiresSooner() throws Exception {
		launch(PloxView.HOME_SCREEN);
		startLevel0();
		// Against 24 life, damage level 4 kills in one shot where level 1 needs two, and delay
		// level 2 adds no damage.
		assertEquals(2, shotsToKill(1, 1));
		assertEquals(1, shotsToKill(4, 1));
		assertEquals(2, shotsToKill(1, 2));

		Object enemy = newInner("Enemy", 0, 100);
		enemies().add(enemy);
		Object slow = newInner("Tower", 0, 2, 4);
		Object fast = newInner("Tower", 0, 2, 4);
		set(fast, "delayLevel", 2);
		set(slow, "lastAttack", System.currentTimeMillis() - 900);
		set(fast, "lastAttack", System.currentTimeMillis() - 900);
		// Both towers last fired 900 ms ago: only the level 2 delay is short enough to fire again,
		// taking 12 of the enemy's 100 life.
		update(slow);
		assertEquals(100, get(enemy, "mLife"));
		update(fast);
		assertEquals(88, get(enemy, "mLife"));
	}

	private int shotsToKill(int damageLevel, int delayLevel) throws Exception {
		Object tower = newInner("Tower", 0, 2, 4);
		set(tower, "damageLevel", damageLevel);
		set(tower, "delayLevel", delayLevel);
		Object enemy = newInner("Enemy", 0, 24);
		enemies().clear();
		enemies().add(enemy);
		int shots = 0;
		while (!(Boolean) get(enemy, "dead")) {
			set(tower, "lastAttack", 0L);
			update(tower);
			shots++;
		}
		return shots;
	}

	@SuppressWarnings("unchecked")
	private List<Object> enemies() {
		return (List<Object>) get(mView, "mEnemyList");
	}

	private void update(Object tower) throws Exception {
		Method m = tower.getClass().getDeclaredMethod("update", boolean.class);
		m.setAccessible(true);
		m.invoke(tower, false);
	}

	/**
	 * Inner classes take the PloxView as a hidden first argument, so the constructor needs one
	 * more parameter than args and an int second; Enemy 0, 100 becomes Enemy(mView, 0, 100).
	 */
	private Object newInner(String name, int... args) throws Exception {
		for (Constructor<?> c : Class.forName(PloxView.class.getName() + "$" + name).getDeclaredConstructors()) {
			if (c.getParameterCount() == args.length + 1 && c.getParameterTypes()[1] == int.class) {
				c.setAccessible(true);
				Object[] all = new Object[args.length + 1];
				all[0] = mView;
				for (int i = 0; i < args.length; i++) {
					all[i + 1] = args[i];
				}
				return c.newInstance(all);
			}
		}
		throw new AssertionError(name);
	}

	@Test
	public void menuPausesAndQuitGoesHomeClearingTheSave() {
		launch(PloxView.HOME_SCREEN);
		startLevel0();
		key(KeyEvent.KEYCODE_MENU);
		assertEquals(PloxView.PAUSE, mode());
		key(KeyEvent.KEYCODE_MENU);
		assertEquals(PloxView.RUNNING, mode());
		key(KeyEvent.KEYCODE_MENU);
		// A saved mode is planted so the quit at (7,7) can be seen to remove it.
		mView.prefs.edit().putInt("mMode", PloxView.PAUSE).commit();
		tap(7, 7);
		waitFor(() -> mode() == PloxView.HOME_SCREEN, 5000);
		assertFalse(mView.prefs.contains("mMode"));
	}

	@Test
	public void leftGameIsRestoredPaused() {
		launch(PloxView.HOME_SCREEN);
		startLevel0();
		// Enemies with 1000 life moving 3000 ms a tile stay on the field, so two are alive when
		// the game is saved.
		setWaves(3, 300, 1000, 3000);
		build(0, 2, 4);
		waitFor(() -> enemies().size() == 2, 10000);
		key(KeyEvent.KEYCODE_MENU);
		// These counters and the tower and enemy strings must read the same after the activity is
		// rebuilt.
		String[] names = { "mMoney", "mScore", "mWave", "mLives", "mNumEnemiesSent" };
		List<Object> before = new ArrayList<Object>();
		for (String n : names) {
			before.add(get(mView, n));
		}
		String towers = get(mView, "mTowerList").toString();
		String enemies = enemies().toString();
		mController.pause().stop().destroy();

		// Holding the assets keeps the loader thread from reading resources until onResume ends.
		synchronized (RuntimeEnvironment.getApplication().getAssets()) {
			mController = Robolectric.buildActivity(PloxActivity.class).setup();
		}
		launch(PloxView.PAUSE);
		for (int i = 0; i < names.length; i++) {
			assertEquals(names[i], before.get(i), get(mView, names[i]));
		}
		assertEquals(towers, get(mView, "mTowerList").toString());
		assertEquals(enemies, enemies().toString());
		// The built tower's tile stays out of mCoordList after the restore.
		assertFalse(((List<?>) get(mView, "mCoordList")).toString().contains("[2,4]"));
		key(KeyEvent.KEYCODE_MENU);
		assertEquals(PloxView.RUNNING, mode());

		// Quit, leave and come back: the intro ends on the home screen, not the restored game.
		key(KeyEvent.KEYCODE_MENU);
		tap(7, 7);
		waitFor(() -> mode() == PloxView.HOME_SCREEN, 5000);
		// After a quit, pausing and resuming restarts the intro.
		mController.pause().resume();
		assertEquals(PloxView.INTRO, mode());
		waitFor(() -> mode() != PloxView.INTRO, 15000);
		assertEquals(PloxView.HOME_SCREEN, mode());
	}
}
