/*
 * A FragmentActivity counterpart of BaseReceiverAct that registers a receiver in onCreate and
 * unregisters it in onDestroy. Its action list differs from the one in BaseReceiverAct: it adds
 * the dynamic, album, personal and message-window refresh actions and omits the payment and habit
 * sign-in ones. Every matching broadcast goes to onFeedback. Page resume and pause are reported to
 * Umeng analytics.
 */
package cn.evmeza.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;

import com.umeng.analytics.MobclickAgent;

/**
 * Unlike BaseReceiverAct, this class is not abstract and can be used directly as an activity.
 */
public class BaseReceiverFragmentAct extends BaseFragmentAct {
	
	protected BroadcastReceiver receiver;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initReceiver();
	}

	private void initReceiver() {
		// The receiver only forwards the intent to onFeedback, so subclasses change behaviour by
		// overriding that method rather than the receiver.
		this.receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				BaseReceiverFragmentAct.this.onFeedback(intent);
			}
		};
		// Senders must use these exact strings. This includes the final one, which has a different
		// prefix from the others.
		IntentFilter filter = new IntentFilter();
		filter.addAction("evmeza.action.create.org.ok");
		filter.addAction("evmeza.action.apply.org.ok");
		filter.addAction("evmeza.action.choose.area.ok");
		filter.addAction("evmeza.action.subscribe.one.serving");
		filter.addAction("evmeza.action.unsubscribe.one.serving");
		filter.addAction("evmeza.action.updateItemSize.one.serving");
		filter.addAction("evmeza.action.plmessage.has.changed");
		filter.addAction("evmeza.action.apply.group");
		filter.addAction("evmeza.action.exit.group");
		filter.addAction("evmeza.action.logout");
		filter.addAction("evmeza.action.detect.version");
		filter.addAction("evmeza.action.token.exception");
		filter.addAction("evmeza.action.sending.common.weibo");
		filter.addAction("evmeza.action.create.common.weibo.ok");
		filter.addAction("evmeza.action.create.common.weibo.ng");
		filter.addAction("evmeza.action.sending.common.homework");
		filter.addAction("evmeza.action.create.common.homework.ok");
		filter.addAction("evmeza.action.create.common.homework.ng");
		filter.addAction("evmeza.action.sending.common.showedu");
		filter.addAction("evmeza.action.create.common.showedu.ok");
		filter.addAction("evmeza.action.create.common.showedu.ng");
		filter.addAction("evmeza.action.create.common.showedureply.ok");
		filter.addAction("evmeza.action.create.common.showedureply.ng");
		filter.addAction("evmeza.action.sending.common.showedureply");
		filter.addAction("evmeza.action.create.group.weibo.ok");
		filter.addAction("evmeza.action.new.message.count.changed");
		filter.addAction("evmeza.action.apply.org.without.approve.ok");
		filter.addAction("evmeza.action.update_current_user");
		filter.addAction("evmeza.action.exit.some.org");
		filter.addAction("evmeza.action.added.member.to.dual.pl.group");
		filter.addAction("evmeza.action.added.member.to.multiple.pl.group");
		filter.addAction("evmeza.action.kicked.member.from.pl.group");
		filter.addAction("evmeza.action.modified.pl.group.title");
		filter.addAction("evmeza.action.clear.pls.in.some.pl.group");
		filter.addAction("evmeza.action.exit.pl.group");
		filter.addAction("evmeza.action.personal_letter_sending");
		filter.addAction("evmeza.action.personal_letter_send_ok");
		filter.addAction("evmeza.action.personal_letter_send_ng");
		filter.addAction("evmeza.action.pushed.one.personal.letter");
		filter.addAction("evmeza.action.pushed.one.group.apply");
		filter.addAction("evmeza.action.pushed.one.org.apply");
		filter.addAction("evmeza.action.pl.group.notify.on.off");
		filter.addAction("evmeza.action.updated.one.weibo");
		filter.addAction("evmeza.action.show.message.window");
		filter.addAction("evmeza.action.sending.common.care");
		filter.addAction("evmeza.action.create.common.care.ok");
		filter.addAction("evmeza.action.create.common.care.ng");
		filter.addAction("evmeza.action.pl.group.update.new.count");
		filter.addAction("evmeza.action.message.count.changed");
		filter.addAction("evmeza.action.refresh.habit.dynamic");
		filter.addAction("evmeza.action.refresh.booklist");
		filter.addAction("evmeza.action.refresh.dynamic");
		filter.addAction("evmeza.action.refresh.dynamicdetail");
		filter.addAction("evmeza.action.refresh.dynamic.sending");
		filter.addAction("evmeza.action.refresh.dynamic.sendok");
		filter.addAction("evmeza.action.refresh.dynamic.sendng");
		filter.addAction("evmeza.action.refresh.personal");
		filter.addAction("evmeza.action.refresh.album.list");
		filter.addAction("action.remove.one.plmem.from.chche");		
		
		// On API 33 and above the receiver is registered as not exported, so only this app's
		// broadcasts reach it. Older versions use the overload without flags.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(this.receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(this.receiver, filter);
		}
	}

	/**
	 * Unlike BaseReceiverAct, only the logout action finishes this activity by default. Org
	 * creation and token exception are left for subclasses to handle. Overrides should call super
	 * to keep the logout behaviour.
	 */
	protected void onFeedback(Intent intent) {
		String action = intent.getAction();
		if (action.equals("evmeza.action.logout")) {
			this.finish();
		}
	}
	
    @Override
    protected void onResume() {
        super.onResume();
        // Umeng's page-time tracking needs this resume report and the onPause report that follows
        // to come in pairs.
        MobclickAgent.onResume(this);
    }
    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
    
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// This balances the registration made in onCreate, so the destroyed activity does not go
		// on receiving broadcasts or stay referenced by the system.
		if (null != this.receiver) {
			this.unregisterReceiver(this.receiver);
		}
	}
	
}
