/*
 * Shows a four-page swipeable introduction. It exits to MainAct when the button on the last page
 * is tapped, or when the user drags past the last page. Both exits mark the guide as read in
 * AppLocalCache, start MainAct and finish this activity. The back key is ignored.
 */
package cn.evmeza.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import cn.allrun.android.utils.ActivityUtil;
import cn.allrun.android.widget.HackyViewPager;
import cn.evmeza.R;
import cn.evmeza.local.AppLocalCache;
import cn.evmeza.local.data.UserSqlHelper;
import cn.evmeza.model.User;

/**
 * 用户引导页
 */
public class GuideAct extends BaseAct {

	private PagerAdapter adapter = new PagerAdapter() {

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// This works because instantiateItem returns the page view itself as the key object.
			return view == object;
		}

		@Override
		public int getCount() {
			// This count must match the switch cases 0 to 3 and the index 3 checked in jump.
			return 4;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View page = View
					.inflate(container.getContext(), R.layout.guide_item, null);
			ImageView ivPic = (ImageView) page
					.findViewById(R.id.iv_guide_item);
			Button btnStart = (Button) page.findViewById(R.id.btn_start);
			ImageView ivProg = (ImageView) page.findViewById(R.id.iv_prog);
			switch (position) {
			case 0:
				ivPic.setImageResource(R.drawable.guide1_new);
				ivProg.setImageResource(R.drawable.guide_prog_1);
				break;
			case 1:
				ivPic.setImageResource(R.drawable.guide2_new);
				ivProg.setImageResource(R.drawable.guide_prog_2);
				break;
			case 2:
				ivPic.setImageResource(R.drawable.guide3_new);
				ivProg.setImageResource(R.drawable.guide_prog_3);
				break;
			case 3:
				ivPic.setImageResource(R.drawable.guide4_new);
				ivProg.setImageResource(R.drawable.guide_prog_4);
				// Only the fourth page makes the start button visible here.
				btnStart.setVisibility(View.VISIBLE);
				btnStart.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						AppLocalCache.setGuideReaded(true);
						ActivityUtil.startActivity(
								GuideAct.this,
								new Intent(GuideAct.this, MainAct.class));
						// Finishing removes the guide from the back stack, so pressing back in
						// MainAct does not return here.
						finish();
					}
				});
				break;
			default:
				break;
			}
			container.addView(page);
			return page;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.guide);
		HackyViewPager vp = (HackyViewPager) findViewById(R.id.hvp_guide);
		vp.setAdapter(adapter);
		vp.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			// x holds the previous scroll state, z the current one, and y the last position from
			// onPageScrolled.
			int x, y, z;

			@Override
			public void onPageSelected(int position) {
				jump();
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				y = position;
				jump();
			}

			@Override
			public void onPageScrollStateChanged(int state) {
				x = z;
				z = state;
				jump();
			}

			// Leave the guide when the user drags past the last page
			private void jump() {
				// ViewPager states are IDLE 0, DRAGGING 1 and SETTLING 2. On page 3, a drag that
				// moves the page settles through 2 before idling. A drag past the end has nothing
				// to settle, so it goes straight from 1 to 0 and matches here.
				if (y == 3 && z == 0 && x == 1) {
					AppLocalCache.setGuideReaded(true);
					ActivityUtil.startActivity(GuideAct.this,
							new Intent(GuideAct.this, MainAct.class));
					finish();
				}
			}
		});
	}

	protected boolean needLogin() {
		UserSqlHelper uh = UserSqlHelper.getInstance(this);
		User user = uh.getLoginedUser();
		// Returns true when no user is logged in, or when that user's usercode is null or empty.
		return user == null || user.getUsercode() == null
				|| "".equals(user.getUsercode());
	}

	@Override
	public void onBackPressed() {
		//阻止物理键返回
	}
}
