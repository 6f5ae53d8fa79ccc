package cn.evmeza.ui.home;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cn.evmeza.App;
import cn.evmeza.R;
import cn.evmeza.model.Organization;
import cn.evmeza.model.User;
import cn.evmeza.ui.BaseReceiverAct;

/**
 * 班级应用入口。KEY_CURRENT_USER 为各处传递当前用户（User）时使用的 extra 名。
 * 显示当前班级名称；应用列表接口（AppApi/getAllWebApp）所在的 AppBiz 不在构建内，此处不调用。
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
		Organization org = null == user ? null : user.getDefaultOrganization();
		TextView tvTitle = (TextView) findViewById(R.id.tv_title);
		if (null != org) {
			tvTitle.setText(org.getName());
		}
		findViewById(R.id.btn_back).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_back) {
			finishWithAnim();
		}
	}
}
