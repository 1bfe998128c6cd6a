/*
 * Shows a full-screen tutorial as swipeable image pages with a dot indicator and logs when it
 * starts and when it is completed. The pager has four positions: the first three show help images
 * and the last is empty. Reaching the last position logs completion and closes the activity.
 */
package jp.vellevio.thumbnailbookmark.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import jp.vellevio.thumbnailbookmark.R;
import jp.vellevio.thumbnailbookmark.analytics.AnalyticsReporter;
import jp.vellevio.thumbnailbookmark.analytics.AnalyticsTypes;
import jp.vellevio.thumbnailbookmark.analytics.MeasurementLogger;
import jp.vellevio.thumbnailbookmark.analytics.MeasurementNames;

import me.relex.circleindicator.CircleIndicator;

public class HelpActivity extends FragmentActivity implements ViewPager.OnPageChangeListener {
	private ViewPager pager;
	private PagerAdapter pagerAdapter;
	private CircleIndicator indicator;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// requestWindowFeature must be called before setContentView, so this order cannot change.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.help);

		pager = (ViewPager)findViewById(R.id.pager);
		indicator = (CircleIndicator)findViewById(R.id.indicator);

		pagerAdapter = new HelpPagerAdapter(getSupportFragmentManager());
		pager.setAdapter(pagerAdapter);
		pager.addOnPageChangeListener(this);
		// The indicator reads its dot count from the pager's adapter, so the adapter has to be set
		// first.
		indicator.setViewPager(pager);

		AnalyticsReporter.sendScreenView(this, AnalyticsTypes.Screen.HelpScreen);
		MeasurementLogger.logEvent(this, MeasurementNames.Event.BookmarkTutorialBegin);
	}

	@Override
	public void onPageScrollStateChanged(int position) {
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {
		// the last page is blank and closes the tutorial
		if (position >= 3) {
			MeasurementLogger.logEvent(this, MeasurementNames.Event.BookmarkTutorialComplete);
			finish();
		}
	}

	private final class HelpPagerAdapter extends FragmentStatePagerAdapter {

		public HelpPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public final Fragment getItem(int position) {
			return HelpPageFragment.newInstance(position);
		}

		@Override
		public final int getCount() {
			// Four positions: index 3 is the empty page, which onPageSelected treats as the end.
			// This count, the threshold of 3 and the switch in onCreateView must change together.
			return 4;
		}

	}

	public static final class HelpPageFragment extends Fragment {
		public static HelpPageFragment newInstance(int position) {
			HelpPageFragment f = new HelpPageFragment();

			Bundle args = new Bundle();
			// The position is kept in the arguments Bundle so the fragment can read it again when
			// the state adapter recreates it.
			args.putInt("position", position);
			f.setArguments(args);

			return f;
		}

		@Override
		public final View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
			// Defaults to 0, so a fragment without arguments shows the first image.
			int position = getArguments().getInt("position", 0);

			ViewGroup layout = (ViewGroup)inflater.inflate(R.layout.help_fragment, container, false);
			ImageView imageView = (ImageView)layout.findViewById(R.id.imageView);
			int imageResource = 0;
			switch (position) {
				case 0:
					imageResource = R.drawable.help_000;
					break;
				case 1:
					imageResource = R.drawable.help_001;
					break;
				case 2:
					imageResource = R.drawable.help_002;
					break;
				default:
					// For position 3 or above, the layout is returned with no image set, which
					// gives the blank last page.
					return layout;
			}
			imageView.setImageResource(imageResource);
			return layout;
		}
	}
}
