/*
 * Checks the view's network features against the local HTTP server on port 80: fetching the score
 * table, failing when the server is down, sending a score from the lose dialog, and opening a
 * weekly game. State is read and set by reflection, and each wait advances the game frame by
 * frame.
 */
package com.teltedex.plox_lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;

import org.junit.Test;

/** The jobs that talk to the game's server, here the stand-in in stubs/. */
public class GameServerJobsTest extends PloxTestCase {

	@Test
	public void highScoresAreFetchedFromTheServer() {
		launch(PloxView.HOME_SCREEN);
		tap(17, 7);
		// Fetching runs outside the test thread, so the test polls while frames are drawn, for at
		// most 5 s.
		waitFor(() -> get(mView, "mHighScores") != null, 5000);
		Object[] scores = (Object[]) get(mView, "mHighScores");
		assertEquals("1 ada 412 0", row(scores[0]));
		assertEquals("2 grace 305 4", row(scores[1]));
	}

	@Test
	public void unreachableServerFailsScoresAndKeepsLevelSelect() throws Exception {
		// Stopping inside the try lets finally bring the server back for the other tests in the
		// class, which share it.
		stopServer();
		try {
			launch(PloxView.HOME_SCREEN);
			tap(17, 7);
			waitFor(() -> (Boolean) get(mView, "mScoresFailed"), 5000);
			assertNull(get(mView, "mHighScores"));

			tap(17, 1);
			tap(5, 8);
			// With the server gone the weekly list can't arrive, so once loading clears and 100 ms
			// more pass, the mode must still be LEVEL_SELECT, not WEEKLY_GAME.
			waitFor(() -> !(Boolean) get(mView, "mGameLoading"), 5000);
			frames(100);
			assertEquals(PloxView.LEVEL_SELECT, mode());
		} finally {
			startServer();
		}
	}

	@Test
	public void scoreIsSubmittedFromTheLoseDialog() {
		launch(PloxView.HOME_SCREEN);
		startLevel0();
		set(mView, "mLives", 1);
		setWaves(1, 100, 1000, 40);
		build(0, 14, 10);
		waitFor(() -> mode() == PloxView.LOSE, 10000);

		// On submit an empty field is filled with Username, and submitting Username again gives
		// PleaseEnter; neither leaves LOSE.
		username().setText("");
		tap(10, 7);
		assertEquals("Username", username().getText().toString());
		tap(10, 7);
		assertEquals("PleaseEnter", username().getText().toString());
		assertEquals(PloxView.LOSE, mode());

		username().setText("Zed Test!");
		tap(10, 7);
		waitFor(() -> mode() == PloxView.HIGH_SCORES, 5000);
		waitFor(() -> get(mView, "mHighScores") != null, 5000);
		boolean found = false;
		for (Object score : (Object[]) get(mView, "mHighScores")) {
			// The name comes back as ZedTest, so the space and the mark are dropped before
			// sending; rank varies, so only the end of the row is matched.
			found |= row(score).endsWith(" ZedTest 0 0");
		}
		assertTrue(found);
	}

	@Test
	public void weeklyGameIsChosenFetchedAndPlayed() {
		launch(PloxView.HOME_SCREEN);
		tap(17, 1);
		tap(5, 8);
		waitFor(() -> mode() == PloxView.WEEKLY_GAME, 5000);
		Object[] list = (Object[]) get(mView, "mWeeklyList");
		assertEquals(2, list.length);

		tap(13, 4);
		assertEquals(1, get(mView, "mWeeklyGameNum"));
		waitFor(() -> get(list[1], "miniMap") != null && !"".equals(get(list[1], "data")), 5000);

		tap(11, 8);
		waitFor(() -> mode() == PloxView.RUNNING, 10000);
		assertEquals(4, get(mView, "mLevel"));
		assertEquals(15, get(mView, "mMoney"));
		assertEquals(7, get(mView, "mLives"));
		frame();
		assertEquals(0xd8, Color.red(mScreen.getPixel(100, 150)), 12);

		setWaves(3, 100, 5, 40);
		build(0, 1, 4);
		int score = (Integer) get(mView, "mScore");
		waitFor(() -> (Integer) get(mView, "mScore") > score, 10000);
		assertEquals(score + 9, get(mView, "mScore"));
	}

	private static String row(Object score) {
		return get(score, "rank") + " " + get(score, "name") + " " + get(score, "score") + " " + get(score, "level");
	}
}
