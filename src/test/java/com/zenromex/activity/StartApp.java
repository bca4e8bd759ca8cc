package com.zenromex.activity;

import android.app.Activity;
import android.support.v4.view.ViewPager;

import org.junit.Test;

/**
 * The start command (README: mvn -B test -Dtest=StartApp): the replacement server, then the
 * launcher under Robolectric, following the screens it opens and printing each one's class and
 * visible texts. Its name keeps it out of the plain test run.
 */
public class StartApp extends AppTest {

	@Test
	public void start() {
		Activity screen = launch();
		show(screen);
		if (screen instanceof LoadingActivity) {
			final ViewPager pager = (ViewPager) screen.findViewById(R.id.viewpager);
			pager.setCurrentItem(pager.getAdapter().getCount() - 1);
			until("the intro's last page", () -> visibleStart(pager) != null);
			show(screen);
			click(visibleStart(pager));
			screen = next(MainMenuActivity.class);
			final Activity menu = screen;
			until("the home tab's categories", () -> menu.findViewById(R.id.home_car_layout) != null);
			show(screen);
		}
	}

	private static void show(Activity screen) {
		System.out.println("=== " + screen.getClass().getName());
		System.out.print(texts(screen.getWindow().getDecorView()));
	}
}
