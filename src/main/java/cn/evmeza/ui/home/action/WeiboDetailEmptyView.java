/*
 * A vertical LinearLayout with an icon above a gray, centered prompt, built in code and starting
 * hidden. XXListView puts it in its footer and switches it to VISIBLE when the list has no rows.
 */
package cn.evmeza.ui.home.action;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.allrun.android.utils.DensityUtil;
/**
 * 详情页评论、赞列表为空时的提示：图标在上，文字居中在下。初始为 GONE，由列表决定何时显示。
 */
public class WeiboDetailEmptyView extends LinearLayout {
	/**
	 * Applied with TextView.setTextSize(float), which reads the value in sp.
	 */
	public static final int COMMON_TEXT_SIZE = 14;

	/**
	 * Inflation from XML uses this constructor, which builds no icon or text.
	 */
	public WeiboDetailEmptyView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public WeiboDetailEmptyView(Context context, String promptString, int promptIconId) {
		super(context);
		// 70 dp above and below, converted to pixels for setPadding.
		int padding = DensityUtil.dip2px(context, 70.0F);

		ImageView image = new ImageView(context);
		image.setImageResource(promptIconId);
		TextView text = new TextView(context);
		text.setText(promptString);
		text.setTextSize(COMMON_TEXT_SIZE);
		text.setTextColor(0xFF999999);
		text.setGravity(Gravity.CENTER);
		// Match-parent width lets the centered text span the whole footer of the list.
		this.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		this.setPadding(0, padding, 0, padding);
		this.setGravity(Gravity.CENTER);
		this.setOrientation(LinearLayout.VERTICAL);

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		// 图标与文字之间的间距
		params.setMargins(0, 0, 0, DensityUtil.dip2px(context, 10));
		addView(image, params);
		addView(text);

		this.setVisibility(View.GONE);
	}

	/**
	 * Resolves the string resource and delegates, so both forms build the same view.
	 */
	public WeiboDetailEmptyView(Context context, int promptStringId, int promptIconId) {
		this(context, context.getString(promptStringId), promptIconId);
	}
}
