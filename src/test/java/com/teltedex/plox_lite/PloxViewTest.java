package com.teltedex.plox_lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PloxViewTest extends PloxTestCase {

	@Test
	public void startShowsIntroThenHomeScreen() {
		mController = org.robolectric.Robolectric.buildActivity(PloxActivity.class).setup();
		mView = (PloxView) mController.get().findViewById(R.id.plox);
		assertEquals(PloxView.INTRO, mode());
		waitFor(() -> mode() == PloxView.HOME_SCREEN, 15000);
		assertTrue((Boolean) get(mView, "imagesLoaded"));
		assertNotNull(get(mView, "mSoundPool"));
	}
}
