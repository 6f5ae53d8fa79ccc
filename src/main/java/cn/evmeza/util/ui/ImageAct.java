/*
 * Full-screen pager of attachment pictures, each page an ImageView loaded from the picture's large
 * address. onCreate takes the list from the intent, or builds a one-item list from a single
 * address. It finishes at once when there is nothing to show and clamps the starting index.
 * Tapping any page closes the screen.
 */
package cn.evmeza.util.ui;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import cn.evmeza.R;
import cn.evmeza.model.AttachPic;
import cn.evmeza.ui.BaseAct;
import cn.evmeza.util.ui.image.ImageHolder;

import java.util.ArrayList;

/**
 * 浏览附件大图：extra "pics"（ArrayList<AttachPic>），"index" 为首先显示的一张；没有 "pics" 时显示 "url" 这一张。点图片关闭。
 */
public class ImageAct extends BaseAct {

	private ArrayList<AttachPic> pics;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.image_show);

		// Null when the extra is missing, which leads to the single-address fallback below.
		pics = getIntent().getParcelableArrayListExtra("pics");
		if (pics == null && getIntent().hasExtra("url")) {
			pics = new ArrayList<AttachPic>();
			pics.add(new AttachPic(null, null, getIntent().getStringExtra("url")));
		}
		if (pics == null || pics.isEmpty()) {
			finish();
			return;
		}
		int index = getIntent().getIntExtra("index", 0);
		// An out-of-range index, such as 5 for three pictures, falls back to the first page.
		if (index < 0 || index >= pics.size()) {
			index = 0;
		}

		ViewPager pager = (ViewPager) findViewById(R.id.pager);
		pager.setAdapter(new PicPagerAdapter());
		pager.setCurrentItem(index);
	}

	/**
	 * 大图地址，没有时用中等缩略图
	 */
	private static String largeUrl(AttachPic pic) {
		String url = pic.getPicUrl();
		if (url == null || url.length() == 0) {
			// An empty or missing large address falls back to the medium thumbnail, which may
			// itself be null.
			url = pic.getThumbMiddleUrl();
		}
		return url;
	}

	private class PicPagerAdapter extends PagerAdapter {

		/**
		 * One listener shared by all pages.
		 */
		private View.OnClickListener closeListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finishWithAnim();
			}
		};

		@Override
		public int getCount() {
			return pics.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Each page is identified by its own view, which is what instantiateItem returns.
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			ImageView iv = new ImageView(ImageAct.this);
			iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
			iv.setOnClickListener(closeListener);
			// The view must be in the container before it is returned; destroyItem removes it when
			// the pager discards the page.
			container.addView(iv, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			ImageHolder.setOriginalImage(iv, largeUrl(pics.get(position)));
			return iv;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}
	}
}
