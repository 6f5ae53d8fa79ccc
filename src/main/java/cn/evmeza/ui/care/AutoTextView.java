/*
 * A TextSwitcher whose two child TextViews come from makeView as single-line grey 14sp text. After
 * next() is called, each setText slides the new line up from below while fading it in, and the old
 * line slides up out of view and fades out. Both animations are built once in the constructor and
 * last 500 ms.
 */
package cn.evmeza.ui.care;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.TextSwitcher;
import android.widget.TextView;

/**
 * 跑马灯组件：每次 next() 后 setText 的文本从下方滑入，旧文本向上滑出
 */
public class AutoTextView extends TextSwitcher implements TextSwitcher.ViewFactory {

	/** 切换动画时长（毫秒） */
	private static final long DURATION = 500;

	private Context context;
	private Animation inAnimation;
	private Animation outAnimation;

	public AutoTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		setFactory(this);
		// The values are fractions of the view's own height. Incoming text moves from one height
		// below to its place, with alpha 0 to 1. Outgoing text moves from its place to one height
		// above, with alpha 1 to 0.
		inAnimation = createAnimation(1.0f, 0.0f, 0.0f, 1.0f);
		outAnimation = createAnimation(0.0f, -1.0f, 1.0f, 0.0f);
	}

	private Animation createAnimation(float fromY, float toY, float fromAlpha, float toAlpha) {
		AnimationSet set = new AnimationSet(true);
		set.addAnimation(new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
				Animation.RELATIVE_TO_SELF, fromY, Animation.RELATIVE_TO_SELF, toY));
		set.addAnimation(new AlphaAnimation(fromAlpha, toAlpha));
		set.setDuration(DURATION);
		return set;
	}

	@Override
	public View makeView() {
		// TextSwitcher asks the factory for each of its child views, so every line uses this style
		// and is cut with an ellipsis at the end.
		TextView t = new TextView(context);
		t.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
		t.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		t.setSingleLine(true);
		t.setEllipsize(TextUtils.TruncateAt.END);
		t.setTextColor(0xff666666);
		return t;
	}

	/**
	 * 下一条：设置切换动画，之后的 setText 以动画显示
	 */
	public void next() {
		// Animations are installed only by the first next() call. Text set before that changes
		// without animation, and the identity checks keep later calls from resetting them.
		if (getInAnimation() != inAnimation) {
			setInAnimation(inAnimation);
		}
		if (getOutAnimation() != outAnimation) {
			setOutAnimation(outAnimation);
		}
	}
}
