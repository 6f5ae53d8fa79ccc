/*
 * Lists the web apps of one class. The user comes from the KEY_CURRENT_USER extra or else the
 * logged-in user, and its default organization supplies the title and the id for a background
 * AppBiz call. Each returned app becomes an inflated app_item row whose click opens WebAct with
 * the app's url and name. Without an organization nothing is loaded and the title keeps its layout
 * text.
 */
package cn.evmeza.ui.home;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import cn.allrun.android.widget.WaitingView;
import cn.allrun.exception.BizFailure;
import cn.allrun.exception.ZYException;
import cn.evmeza.App;
import cn.evmeza.R;
import cn.evmeza.api.biz.AppBiz;
import cn.evmeza.api.biz.task.BizDataAsyncTask;
import cn.evmeza.model.OrgApp;
import cn.evmeza.model.Organization;
import cn.evmeza.model.User;
import cn.evmeza.ui.BaseReceiverAct;
import cn.evmeza.util.ui.WebAct;
import cn.evmeza.util.ui.image.ImageHolder;

/**
 * 班级应用入口。KEY_CURRENT_USER 为各处传递当前用户（User）时使用的 extra 名。
 * 显示当前班级名称和班级开通的网页应用（AppApi/getAllWebApp，app_item），点击用 WebAct 打开。
 */
public class OrgAppsAct extends BaseReceiverAct implements View.OnClickListener {

	public static final String KEY_CURRENT_USER = "key_current_user";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.org_apps);
		User user = getIntent().getParcelableExtra(KEY_CURRENT_USER);
		if (null == user) {
			user = App.getCurrentUser();
		}
		// user can still be null here when neither the extra nor App supplies one.
		Organization org = null == user ? null : user.getDefaultOrganization();
		TextView tvTitle = (TextView) findViewById(R.id.tv_title);
		if (null != org) {
			tvTitle.setText(org.getName());
		}
		findViewById(R.id.btn_back).setOnClickListener(this);
		if (null != org) {
			loadApps(org.getId());
		}
	}

	private void loadApps(final int orgId) {
		// Assigned before the task is built, because the task takes it in its constructor.
		waitingView = (WaitingView) findViewById(R.id.waiting_view);
		new BizDataAsyncTask<List<OrgApp>>(waitingView) {
			@Override
			protected List<OrgApp> doExecute() throws ZYException, BizFailure {
				return AppBiz.retrieveAllApps(orgId);
			}

			@Override
			protected void onExecuteSucceeded(List<OrgApp> result) {
				LinearLayout llApps = (LinearLayout) findViewById(R.id.ll_org_apps);
				// Old rows are removed first; a null result leaves the list empty.
				llApps.removeAllViews();
				if (null == result) {
					return;
				}
				for (final OrgApp app : result) {
					View item = View.inflate(OrgAppsAct.this, R.layout.app_item, null);
					ImageHolder.setAvatar((ImageView) item.findViewById(R.id.iv_app_logo), app.getLogo());
					((TextView) item.findViewById(R.id.tv_name)).setText(app.getName());
					// The final loop variable lets each row's listener keep its own app.
					item.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(OrgAppsAct.this, WebAct.class);
							intent.putExtra("url", app.getUrl());
							intent.putExtra("title", app.getName());
							startActivity(intent);
						}
					});
					llApps.addView(item);
				}
			}
		}.execute();
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_back) {
			finishWithAnim();
		}
	}
}
