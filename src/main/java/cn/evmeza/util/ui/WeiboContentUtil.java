/*
 * Formats post and assignment text for a TextView. Web addresses become clickable spans that open
 * WebAct, while #topic# and @name runs are only recoloured. For a forwarded post, a clickable
 * @author prefix opens that user's profile, and offset stops the content rules from marking inside
 * that prefix. setText turns on link movement but keeps the view unfocusable. The static
 * isWordClicked flag lets outer click handlers skip a tap that already hit a link.
 */
package cn.evmeza.util.ui;

import android.content.Context;
import android.content.Intent;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import cn.allrun.android.utils.ActivityUtil;
import cn.evmeza.model.Weibo;
import cn.evmeza.util.CommonOperation;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 微博正文显示：网址、#话题#、@某人 高亮，网址可点击打开
 */
public class WeiboContentUtil {

	private static final Pattern URL = Pattern.compile("https?://[\\w\\-./?%&=:#~+;,]+");
	private static final Pattern TOPIC = Pattern.compile("#[^#\\s]+#");
	/**
	 * Name runs allow word characters, the common CJK range and hyphens.
	 */
	private static final Pattern MENTION = Pattern.compile("@[\\w\\u4e00-\\u9fa5\\-]+");

	private static final int LINK_COLOR = 0xff3b7fc4;

	/**
	 * 可点击的文字。被点中时 isWordClicked 短暂为 true，列表项/正文的点击监听据此跳过本次点击。
	 */
	public static class MyClickableSpan extends ClickableSpan {
		/**
		 * Shared by all spans and views. It is set on a link tap and cleared 500 ms later by a
		 * runnable posted to the tapped view.
		 */
		public static boolean isWordClicked = false;

		private final Runnable action;

		public MyClickableSpan(Runnable action) {
			this.action = action;
		}

		@Override
		public void onClick(View widget) {
			isWordClicked = true;
			// Cleared after a delay so outer click handlers, which fire later for the same tap,
			// still see true.
			widget.postDelayed(new Runnable() {
				@Override
				public void run() {
					isWordClicked = false;
				}
			}, 500);
			if (action != null) {
				action.run();
			}
		}

		@Override
		public void updateDrawState(TextPaint ds) {
			ds.setColor(LINK_COLOR);
			// Link colour without an underline.
			ds.setUnderlineText(false);
		}
	}

	/**
	 * 作业、成长记录等正文
	 */
	public static void setHomeWorkDetailContent(Context context, String content, TextView textView, boolean isTranspond) {
		// Null content is shown as empty text, and marking starts from position 0.
		SpannableStringBuilder ssb = new SpannableStringBuilder(content == null ? "" : content);
		markContent(context, ssb, 0);
		setText(textView, ssb);
	}

	/**
	 * 微博正文；转发的原微博前面加上“@作者：”，点名字查看作者资料
	 */
	public static void setWeiboDetailContent(final Context context, final Weibo weibo, TextView textView, boolean isTranspond) {
		SpannableStringBuilder ssb = new SpannableStringBuilder();
		int offset = 0;
		if (isTranspond && weibo.getUsername() != null) {
			String name = "@" + weibo.getUsername();
			// A full-width colon separates the prefix from the content. Only the @name part is
			// clickable, not the colon.
			ssb.append(name).append("：");
			ssb.setSpan(new MyClickableSpan(new Runnable() {
				@Override
				public void run() {
					CommonOperation.showUserInfo(weibo.getUid(), weibo.getUsername(), context);
				}
			}), 0, name.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			// Prefix length: @abc followed by the colon is 5 characters, so matches starting
			// before index 5 are skipped.
			offset = ssb.length();
		}
		ssb.append(weibo.getContent() == null ? "" : weibo.getContent());
		markContent(context, ssb, offset);
		setText(textView, ssb);
	}

	private static void setText(TextView textView, SpannableStringBuilder ssb) {
		textView.setText(ssb);
		// LinkMovementMethod is what delivers taps to each ClickableSpan's onClick.
		textView.setMovementMethod(LinkMovementMethod.getInstance());
		// 让外层的点击/长按监听仍然生效
		textView.setFocusable(false);
	}

	private static void markContent(final Context context, SpannableStringBuilder ssb, int offset) {
		// Matching runs on a snapshot string. Spans do not change the text, so match positions
		// stay valid for the builder.
		String text = ssb.toString();
		Matcher m = URL.matcher(text);
		while (m.find()) {
			// Skips matches that start inside the forwarded-author prefix.
			if (m.start() < offset) {
				continue;
			}
			// Captured per match for that link's click action.
			final String url = m.group();
			ssb.setSpan(new MyClickableSpan(new Runnable() {
				@Override
				public void run() {
					Intent i = new Intent(context, WebAct.class);
					i.putExtra("url", url);
					ActivityUtil.startActivity(context, i);
				}
			}), m.start(), m.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		// Links are marked first so highlight can skip topic and mention matches that overlap a
		// link, such as a # inside an address.
		highlight(ssb, TOPIC.matcher(text), offset);
		highlight(ssb, MENTION.matcher(text), offset);
	}

	/**
	 * 只改颜色（没有对应的话题页、没有用户 id），不拦截点击
	 */
	private static void highlight(SpannableStringBuilder ssb, Matcher m, int offset) {
		while (m.find()) {
			// A match is coloured only if it starts after the prefix and overlaps no clickable
			// span, so links and the author prefix keep their own spans.
			if (m.start() >= offset && ssb.getSpans(m.start(), m.end(), ClickableSpan.class).length == 0) {
				ssb.setSpan(new android.text.style.ForegroundColorSpan(LINK_COLOR), m.start(), m.end(),
						Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
	}
}
