/*
 * Collects an organization's full and short name on a form and creates the organization in a
 * background task. The form is prefilled with the name and email of the user passed in the intent.
 * onClick routes the back, mark-toggle and create buttons, and create runs checkForm before
 * doCreateOrg. On success the returned User replaces the session's cached user, a broadcast
 * announces the creation, and the activity opens the main screen or the guide, depending on
 * whether the guide was read, then finishes. onDestroy cancels a pending create task.
 */
package cn.evmeza.ui.init;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cn.allrun.android.utils.ActivityUtil;
import cn.allrun.android.utils.SoftInputUtil;
import cn.allrun.android.widget.WaitingView;
import cn.allrun.exception.BizFailure;
import cn.allrun.exception.ZYException;
import cn.allrun.java.utils.StringUtil;
import cn.evmeza.App;
import cn.evmeza.R;
import cn.evmeza.api.biz.OrganizationBiz;
import cn.evmeza.api.biz.task.BizDataAsyncTask;
import cn.evmeza.local.AppLocalCache;
import cn.evmeza.model.User;
import cn.evmeza.ui.BaseReceiverAct;
import cn.evmeza.ui.GuideAct;
import cn.evmeza.ui.MainAct;
import cn.evmeza.ui.home.OrgAppsAct;

public class CreateOrgAct extends BaseReceiverAct implements View.OnClickListener {

    /**
     * Taken from the intent user in onCreate and sent as the creator in doExecute; the name
     * field's text is shown but never read back.
     */
    private String userName;
    private EditText edtName;
    private EditText edtEmail;
    private EditText edtOrgName;
    private EditText edtOrgShortName;
    private LinearLayout llMark;
    private ImageView ivMark;
    private WaitingView waitView;
    /**
     * Replaced on each create attempt and kept so onDestroy can cancel the latest one.
     */
    private BizDataAsyncTask<User> createTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.create_org);

        User user = getIntent().getParcelableExtra(
                OrgAppsAct.KEY_CURRENT_USER);
        userName = user.getUserName();

        // When the user's inited flag equals 1, the third step indicator is removed from the
        // layout.
        if (user.getInited() == 1) {
            findViewById(R.id.iv_step_3).setVisibility(View.GONE);
        }

        waitView = (WaitingView) findViewById(R.id.waiting_view);
        edtName = (EditText) findViewById(R.id.edt_name);
        edtEmail = (EditText) findViewById(R.id.edt_email);
        edtOrgName = (EditText) findViewById(R.id.edt_org_name);
        edtOrgShortName = (EditText) findViewById(R.id.edt_org_short_name);

        if (user != null) {
            edtName.setText(user.getUserName());
            edtEmail.setText(user.getEmail());
            // 默认光标在全名上
            edtOrgName.requestFocus();
        }

        ivMark = (ImageView) findViewById(R.id.iv_mark);
        llMark = (LinearLayout) findViewById(R.id.ll_mark);
        llMark.setOnClickListener(this);

        Button btnBack = (Button) findViewById(R.id.btn_back);
        Button btnCreate = (Button) findViewById(R.id.btn_create);
        btnBack.setOnClickListener(this);
        btnCreate.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back: {
                finishWithAnim();
                break;
            }

            case R.id.ll_mark: {
                // The mark choice lives only in ivMark's selected state, which doExecute passes as
                // the last argument of createOrganization.
                ivMark.setSelected(!ivMark.isSelected());
                break;
            }

            case R.id.btn_create: {
                // The keyboard is hidden before validation, so it is already down when a
                // validation message appears or the request starts.
                SoftInputUtil.hideSoftKeyboard(edtName);
                createOrg();
                break;
            }
        }
    }

    /**
     * The full name is checked before the short name, each after trimming, so whitespace-only
     * input counts as empty. Only the first empty field gets a message and focus; for example, "
     * " as the full name shows msg_full_org_name_needed and the short name is not checked.
     */
    private boolean checkForm() {
        boolean valid = false;
        String orgName = edtOrgName.getText().toString().trim();
        String orgShortName = edtOrgShortName.getText().toString().trim();

        if (StringUtil.isEmpty(orgName)) {
            App.Logger.t(this, R.string.msg_full_org_name_needed);
            edtOrgName.requestFocus();
        } else if (StringUtil.isEmpty(orgShortName)) {
            App.Logger.t(this, R.string.msg_short_org_name_needed);
            edtOrgShortName.requestFocus();
        } else {
            valid = true;
        }

        return valid;
    }

    private void createOrg() {
        if (checkForm()) {
            doCreateOrg();
        }
    }

    private void doCreateOrg() {
        createTask = new BizDataAsyncTask<User>() {

            @Override
            protected User doExecute() throws ZYException, BizFailure {
                // The names are read and trimmed again here instead of being passed on from
                // checkForm.
                String orgName = edtOrgName.getText().toString().trim();
                String orgShortName = edtOrgShortName.getText().toString().trim();
                return OrganizationBiz.createOrganization(orgName, orgShortName, userName,
                        ivMark.isSelected());
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                waitView.show();
            }

            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);
                // Pairs with show() in onPreExecute so the waiting view is hidden whatever Boolean
                // outcome the base task reports.
                waitView.hide();
            }

            @Override
            protected void onExecuteSucceeded(User result) {
                // The session cache is updated before the broadcast, so a receiver that reads the
                // session finds the returned user.
                getAppSession().updateCacheUser(result);
                sendBroadcast(new Intent("evmeza.action.create.org.ok"));

                if (AppLocalCache.isGuideReaded()) {
                    Intent intent = new Intent(CreateOrgAct.this, MainAct.class);
                    // With CLEAR_TOP, an existing MainAct in the task has the activities above it
                    // cleared instead of a second copy being stacked.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    ActivityUtil.startActivity(CreateOrgAct.this, intent);
                } else {
                    Intent intent = new Intent(CreateOrgAct.this, GuideAct.class);
                    ActivityUtil.startActivity(CreateOrgAct.this, intent);
                }
                // Called after either branch so the form is not left in the back stack.
                finish();
            }
        };
        createTask.execute();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Still null if create was never pressed.
        if (createTask != null) {
            createTask.cancel(true);
        }
    }
}
