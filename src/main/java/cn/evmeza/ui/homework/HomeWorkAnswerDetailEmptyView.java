/*
 * Builds the placeholder shown when a homework answer list has nothing to display: a vertical,
 * centred column with a prompt icon above a grey prompt text, padded 70dp top and bottom. The view
 * starts GONE, so the owning list must make it visible when it finds no items.
 */
package cn.evmeza.ui.homework;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.allrun.android.utils.DensityUtil;
import cn.evmeza.App;
import cn.evmeza.R;

@SuppressLint("ResourceAsColor")
public class HomeWorkAnswerDetailEmptyView extends LinearLayout {
	public static final int COMMON_TEXT_SIZE = 14;
	/**
	 * Computed once when the class loads, by converting 70dp to pixels with the application
	 * context's density.
	 */
	public static final int COMMON_PADDING_SIZE = DensityUtil.dip2px(
			App.getAppContext(), 70.0F);

	/**
	 * The layout-inflation constructor adds no icon or text, so only the two prompt constructors
	 * produce a populated view.
	 */
	public HomeWorkAnswerDetailEmptyView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public HomeWorkAnswerDetailEmptyView(Context context, String promptString,
			int promptIconId) {
		super(context);

		ImageView image = new ImageView(context);
		image.setImageResource(promptIconId);
		TextView text = new TextView(context);
		text.setText(promptString);
		text.setTextSize(COMMON_TEXT_SIZE);
		text.setTextColor(context.getResources().getColor(R.color.weibo_detail_action_tab_common_color));
		text.setGravity(Gravity.CENTER);
		LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		this.setLayoutParams(lp);
		this.setPadding(0, COMMON_PADDING_SIZE, 0, COMMON_PADDING_SIZE);
		this.setGravity(Gravity.CENTER);
		this.setOrientation(LinearLayout.VERTICAL);

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		
		// The bottom margin on the icon alone puts the spacing between the icon and the text below
		// it.
		params.setMargins(0, 0, 0, context.getResources().getDimensionPixelSize(R.dimen.double_common_margin));
		addView(image, params);
		addView(text);

		this.setVisibility(View.GONE);
	}

	public HomeWorkAnswerDetailEmptyView(Context context, int promptStringId,
			int promptIconId) {
		// Resolves the string resource and delegates, so both prompt constructors build the same
		// layout.
		this(context, context.getString(promptStringId), promptIconId);
	}
}
