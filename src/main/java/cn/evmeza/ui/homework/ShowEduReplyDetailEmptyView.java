/*
 * Empty-state view: a vertical, centered layout with a prompt icon above prompt text. It is padded
 * 70dp at the top and bottom and created hidden, so the code that places it must make it visible.
 */
package cn.evmeza.ui.homework;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.allrun.android.utils.DensityUtil;
import cn.evmeza.App;
import cn.evmeza.R;

@SuppressLint("ResourceAsColor")
public class ShowEduReplyDetailEmptyView extends LinearLayout {
    /**
     * A vertical, centered layout: a prompt icon above a prompt text.
     * It starts hidden.
     */
	public static final int COMMON_TEXT_SIZE = 14;
	/**
	 * Computed once when the class loads, using the application context, so App's context must
	 * already exist by then.
	 */
	public static final int COMMON_PADDING_SIZE = DensityUtil.dip2px(App.getAppContext(), 70);

	/**
	 * The XML constructor adds no icon or text; only the string and id constructors build the
	 * contents.
	 */
	public ShowEduReplyDetailEmptyView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public ShowEduReplyDetailEmptyView(Context context, String promptString, int promptIconId) {
		// Create contents
		super(context);
		ImageView image = new ImageView(context);
		image.setImageResource(promptIconId);
		
		TextView text = new TextView(context);
		text.setText(promptString);
		text.setTextSize(COMMON_TEXT_SIZE);
		text.setTextColor(context.getResources().getColor(R.color.weibo_detail_action_tab_common_color));
		text.setGravity(Gravity.CENTER);

		// Set parent
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		setLayoutParams(lp);
		setPadding(0, COMMON_PADDING_SIZE, 0, COMMON_PADDING_SIZE);
		setGravity(Gravity.CENTER);
		setOrientation(LinearLayout.VERTICAL);
		
        // Add contents
		LinearLayout.LayoutParams imageLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		// The bottom margin on the icon sets the gap between icon and text.
		imageLp.setMargins(0, 0, 0, context.getResources().getDimensionPixelSize(R.dimen.double_common_margin));
		addView(image, imageLp);
		addView(text);
		// The view starts GONE, whichever content constructor is used.
		setVisibility(GONE);;
	}
	
	/**
	 * Resolves the string resource, then delegates to the string constructor.
	 */
	public ShowEduReplyDetailEmptyView(Context context, int promptStringId, int promptIconId) {
		this(context, context.getString(promptStringId), promptIconId);
	}
}
