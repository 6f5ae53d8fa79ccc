/*
 * Shows the current user's homework list and keeps it in step with background send results.
 * onActivityCreated looks up the views, starts the first load through UpdateList and then
 * registers a receiver that hands its broadcasts to onFeedback, which edits homeWorkList in place
 * and refreshes the shared adapter. Picking a category in the popup stores the new id in App and
 * reloads through retrieveHomeWorkList, which swaps in a new list and adapter. homeWorkList,
 * adapter and App's category id are shared by all these paths, and HomeWorkListView reads the same
 * category id for its own refreshes.
 */
package cn.evmeza.ui.homework;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.allrun.android.utils.ActivityUtil;
import cn.allrun.android.utils.DensityUtil;
import cn.allrun.exception.BizFailure;
import cn.allrun.exception.ZYException;
import cn.allrun.model.BaseModel;
import cn.evmeza.App;
import cn.evmeza.R;
import cn.evmeza.api.biz.HomeWorkBiz;
import cn.evmeza.api.biz.task.BizDataAsyncTask;
import cn.evmeza.api.biz.task.EasyLocalTask;
import cn.evmeza.local.AppLocalCache;
import cn.evmeza.model.Answer;
import cn.evmeza.model.HomeWork;
import cn.evmeza.ui.fragment.BaseTabFragment;

import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Homework tab for the current user, filtered by the module category id held in App. The header
 * text opens a category picker and the ask button opens CreateHomeWorkAct; both respond once the
 * first load has ended, even when it failed.
 */
public class HomeWorkFragment extends BaseTabFragment implements View.OnClickListener {

    /**
     * Computed once when the class loads, from App.screenHeight as it is at that moment; a popup
     * estimated taller than this is clamped to it.
     */
    private static final int windowMaxHeight = App.screenHeight / 2 + DensityUtil
            .dip2px(App.getAppContext(), 100);

    private Button btnAsk;

    /**
     * Starts empty so onFeedback and onActivityResult have a list to edit; UpdateList and
     * retrieveHomeWorkList replace the reference rather than filling this list.
     */
    private List<BaseModel> homeWorkList = new ArrayList<BaseModel>();
    private HomeWorkAdapter adapter;
    private TextView tvHeaderCenter;

    private HomeWorkListView lvHomeWork;
    private BizDataAsyncTask<List<BaseModel>> updateContactsTask;
    /**
     * Category entries as maps with "id" and "name" keys, read by setModuleCategory and the popup
     * and refilled by updateModuleListSliently.
     */
    private List<Map<String, String>> mModuleCategoryList;
    private BroadcastReceiver receiver;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // init runs before the receiver is registered, since onFeedback uses the views and list it
        // sets up.
        init();

        // 提问、回答的发送结果由后台任务广播过来
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                onFeedback(intent);
            }
        };
        // Four actions, each handled by a branch of onFeedback.
        IntentFilter filter = new IntentFilter();
        filter.addAction("evmeza.action.sending.common.homework");
        filter.addAction("evmeza.action.create.common.homework.ok");
        filter.addAction("evmeza.action.create.common.homework.ng");
        filter.addAction("evmeza.action.create.common.answer.ok");
        // On API 33 and above the receiver is registered as not exported, so only broadcasts from
        // this app reach it; older releases have no such flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            mainAct.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            mainAct.registerReceiver(receiver, filter);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters from the same activity used for registering; the null check covers a
        // fragment destroyed before onActivityCreated ran.
        if (receiver != null) {
            mainAct.unregisterReceiver(receiver);
        }
    }

    private void init() {
        tvHeaderCenter = (TextView) findViewById(R.id.tv_header_center);
        // setModuleCategory writes to tvHeaderCenter, so that view is looked up first; btnAsk and
        // lvHomeWork are assigned before UpdateList because its onPostExecute uses them.
        setModuleCategory();

        btnAsk = (Button) findViewById(R.id.btn_ask);

        lvHomeWork = (HomeWorkListView) findViewById(R.id.lv_homework);
        UpdateList();

    }

    /**
     * Loads the list in the background. If the call throws, homeWorkList keeps its previous value,
     * which is an empty list before the first successful load.
     */
    private void UpdateList() {
        new EasyLocalTask<Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                try {
                    // Uses App's current user and category id as they are when the background work
                    // runs.
                    homeWorkList = HomeWorkBiz.retrieveHomeWorks(App
                            .getCurrentUser().getId(), App.getModuleCategoryId());
                } catch (BizFailure e) {
                } catch (ZYException e) {
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                // After a failed first load the adapter gets the empty list, so the list view
                // loads it again itself, shows why it failed and can be pulled to retry.
                if (homeWorkList != null) {
                    tvHeaderCenter
                            .setOnClickListener(HomeWorkFragment.this);

                    btnAsk.setOnClickListener(HomeWorkFragment.this);
                    adapter = new HomeWorkAdapter(homeWorkList,
                            HomeWorkFragment.this);
                    lvHomeWork.setAdapter(adapter);
                }
            }

        }.execute();
    }

    @Override
    public void onFeedback(Intent intent) {
        String action = intent.getAction();
        // A question being sent is shown at the top straight away, before the server confirms it;
        // adapter must already exist, which holds once the first load has finished.
        if (action.equals("evmeza.action.sending.common.homework")) {
            HomeWork result = (HomeWork) intent.getParcelableExtra("model");
            homeWorkList.add(0, result);
            adapter.notifyDataSetChanged();
            lvHomeWork.setSelection(0);
        }
        else if (action.equals("evmeza.action.create.common.homework.ok")) {
            
            if (App.getModuleCategoryId() == "3")// cur is myhomework
            {
                App.setModuleCategoryId("1");// change to allhomework
                setModuleCategory();
            }

            // After a confirmed create the saved question draft is emptied and the whole list
            // reloaded, which on a successful load replaces the entry inserted on the sending
            // action.
            AppLocalCache.saveHomeWorkQuestionDraft("");
            UpdateList();
        }
        else if (action.equals("evmeza.action.create.common.homework.ng")) {
            HomeWork result = (HomeWork) intent.getParcelableExtra("model");
            // remove relies on HomeWork equality to find the entry inserted on the sending action;
            // if none matches, the list is unchanged.
            homeWorkList.remove(result);
            adapter.notifyDataSetChanged();
        }
        else if (action.equals("evmeza.action.create.common.answer.ok")) {

            Answer result = (Answer) intent.getParcelableExtra("model");
            if (result != null) {
                HomeWork homeWorkTemp = new HomeWork();
                homeWorkTemp.setHomeWorkId(result.getHomeWorkId());

                // The lookup key is a new HomeWork with only the answer's homework id set, so
                // whether it matches depends on how HomeWork defines equality.
                int index = homeWorkList.indexOf(homeWorkTemp);
                if (index >= 0) {
                    HomeWork homeWorkOld = (HomeWork) homeWorkList.get(index);
                    homeWorkOld.setHomeWorkId(result.getHomeWorkId());
                    homeWorkList.set(index, homeWorkOld);
                }
                // The question screen may be closed before this arrives, so the answer draft is cleared here too.
                AppLocalCache.saveHomeWorkAnswerDraft("");
                // Reloads the whole list for the current category, so the answered question is
                // shown as the server returns it.
                UpdateList();
            }
        }
    }

    @Override
    protected int getContentViewID() {
        return R.layout.homework_fragment;
    }

    public void setHeaderCenter(String orgName, String cateName) {
        tvHeaderCenter.setText(orgName);
    }

    @Override
    public void autoRefresh() {
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_header_center:
                // Stops a running list refresh before the picker opens, so a load begun under the
                // old category does not finish after a new one is chosen.
                lvHomeWork.cancelRefreshTask();
                getModuleCategoryList();
                break;
            case R.id.btn_ask:
                ActivityUtil.startActivity(mainAct, new Intent(mainAct,
                        CreateHomeWorkAct.class));
                break;
        }
    }

    private void getModuleCategoryList() {
        // The popup is built from the list as it is now; the silent update afterwards only affects
        // mModuleCategoryList for later use, while the open popup keeps its own copy.
        showModuleCategoryListWindow(tvHeaderCenter);
        updateModuleListSliently();
    }

    private void setModuleCategory() {

        // An unset or empty id falls back to "1" with the header text "全部问题"; otherwise the header
        // shows the name of the entry whose id matches, and stays unchanged if no entry matches.
        if (App.getModuleCategoryId() == null
                || App.getModuleCategoryId().length() == 0) {
            tvHeaderCenter.setText("全部问题");
            App.setModuleCategoryId("1");

        } else {
            mModuleCategoryList = ModuleCategoryList.GetModuleCategoryList();
            for (Map<String, String> item : mModuleCategoryList) {
                if (item.get("id") == App.getModuleCategoryId()) {
                    tvHeaderCenter.setText(item.get("name"));
                    break;

                }
            }
        }
    }

    private void showModuleCategoryListWindow(View view) {
        mModuleCategoryList = ModuleCategoryList.GetModuleCategoryList();

        final PopupWindow popupOrgsWindow = new PopupWindow(mainAct);
        LinearLayout windowView = (LinearLayout) View.inflate(mainAct,
                R.layout.module_category_list_window, null);
        ListView lvMobuleList = (ListView) windowView
                .findViewById(R.id.lv_module_category_list);

        // A separate copy, so positions passed to the click handler keep matching the rows shown
        // even if updateModuleListSliently clears and refills mModuleCategoryList while the popup
        // is open.
        final List<Map<String, String>> moduleCategoryList = new ArrayList<Map<String, String>>();

        moduleCategoryList.addAll(mModuleCategoryList);

        lvMobuleList.setAdapter(new ModuleCategoryAdapter(moduleCategoryList));
        popupOrgsWindow.setContentView(windowView);

        lvMobuleList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {

                popupOrgsWindow.dismiss();
                Map<String, String> selectedModuleCategory = moduleCategoryList
                        .get(position);
                // Only a category that differs from the current one by the != test stores the new
                // id in App, updates the header and reloads; picking the current one just closes
                // the popup.
                if (App.getModuleCategoryId() != selectedModuleCategory.get("id")) {
                    tvHeaderCenter.setText(selectedModuleCategory.get("name"));
                    App.setModuleCategoryId(selectedModuleCategory.get("id"));
                    retrieveHomeWorkList();
                }
            }

        });

        int windowWidth = App.screenWidth * 9 / 16;
        // Estimated height in dp before conversion to pixels: with 6 categories it is (6 - 2) * 28
        // + 45 + 22 + 56 = 235 dp; with fewer than 2 categories the first term goes negative.
        int windwoHeight = DensityUtil.dip2px(mainAct,
                (mModuleCategoryList.size() - 2) * 28 + 45 + 22 + 56);
        App.Logger.e("window", "height=" + windwoHeight + " maxHeight="
                + windowMaxHeight);
        // Up to the cap the popup wraps its content; beyond it the height is fixed at
        // windowMaxHeight and the list inside scrolls.
        if (windwoHeight <= windowMaxHeight) {
            windwoHeight = ViewGroup.LayoutParams.WRAP_CONTENT;
        }
        else {
            windwoHeight = windowMaxHeight;
        }

        popupOrgsWindow.setHeight(windwoHeight);
        popupOrgsWindow.setWidth(windowWidth);
        // On older Android releases a PopupWindow without a background does not close on outside
        // touches or Back, so a transparent one is set.
        popupOrgsWindow.setBackgroundDrawable(mainAct.getResources()
                .getDrawable(R.drawable.transparent_image));
        popupOrgsWindow.setFocusable(true);

        int arrowHeight = DensityUtil.dip2px(mainAct, 10);

        int[] location = new int[2];
        view.getLocationOnScreen(location);

        // Centred horizontally: on a 1080 px wide screen the width is 1080 * 9 / 16 = 607 px and x
        // is 540 - 303 = 237.
        int xPos = App.screenWidth / 2 - windowWidth / 2;
        // Placed 44 dp below the top of the header text and moved up by arrowHeight, so the
        // popup's arrow overlaps the header.
        int yPos = location[1] + DensityUtil.dip2px(mainAct, 44) - arrowHeight;
        popupOrgsWindow.showAtLocation(view, Gravity.NO_GRAVITY, xPos, yPos);
    }

    private void updateModuleListSliently() {
        // Every failure callback is empty, so a failed update leaves the current category list
        // untouched and shows nothing.
        new BizDataAsyncTask<Object>() {

            @Override
            protected void onNetworkNotAvailable() {

            }

            @Override
            protected void onOperationTimeout() {

            }

            @Override
            protected Object doExecute() throws ZYException, BizFailure {

                return ModuleCategoryList.GetModuleCategoryList();
            }

            @Override
            protected void onExecuteSucceeded(Object result) {
                // An existing list is refilled in place rather than replaced, so holders of that
                // reference see the new entries.
                if (mModuleCategoryList == null) {
                    mModuleCategoryList = (List<Map<String, String>>) result;
                }
                else {
                    mModuleCategoryList.clear();
                    mModuleCategoryList
                            .addAll((List<Map<String, String>>) result);
                }
            }

            @Override
            protected void onExecuteFailure(BizFailure failure) {

            };

            @Override
            protected void onExecuteException(ZYException exception) {

            }
        }.execute();
    }

    /**
     * Shows the waiting view for the duration of the load. doExecute logs both exception types
     * and passes them on to the failure callbacks.
     */
    private void retrieveHomeWorkList() {
        updateContactsTask = new BizDataAsyncTask<List<BaseModel>>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                waitingView.show();
            }

            @Override
            protected List<BaseModel> doExecute() throws ZYException,
                    BizFailure {
                List<BaseModel> result = null;
                try {
                    result = HomeWorkBiz.retrieveHomeWorks(App
                            .getCurrentUser().getId(), App.getModuleCategoryId());
                } catch (BizFailure e) {
                    e.printStackTrace();
                    throw e;
                } catch (ZYException e) {
                    e.printStackTrace();
                    throw e;
                }
                return result;
            }

            @Override
            protected void onExecuteSucceeded(List<BaseModel> result) {
                // Replaces the list and builds a new adapter, so entries added or removed by
                // onFeedback on the old list are dropped.
                homeWorkList = result;
                adapter = new HomeWorkAdapter(homeWorkList, HomeWorkFragment.this);
                lvHomeWork.setAdapter(adapter);

            }

            @Override
            protected void onExecuteException(ZYException exception) {
                super.onExecuteException(exception);
                // On failure the list already shown is kept; the null check covers the case where
                // no adapter has been set yet.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

            @Override
            protected void onExecuteFailure(BizFailure failure) {
                super.onExecuteFailure(failure);
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            };

            @Override
            protected void onPostExecute(Boolean result) {
                // Hides the waiting view shown in onPreExecute before the superclass handles the
                // result.
                waitingView.hide();
                super.onPostExecute(result);
            }
        };
        updateContactsTask.execute();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 33:
                if (resultCode == 49) {
                    // Replaces the entry equal to the returned homework with the returned copy and
                    // rebuilds the adapter so the row shows the changes.
                    HomeWork changedHomeWork = data
                            .getParcelableExtra("homework");
                    homeWorkList
                            .set(homeWorkList.indexOf(changedHomeWork),
                                    changedHomeWork);
                    adapter = new HomeWorkAdapter(homeWorkList,
                            HomeWorkFragment.this);
                    lvHomeWork.setAdapter(adapter);
                }
                break;

        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Page start and end are reported to MobclickAgent under the full class name, paired
        // through onResume and onPause.
        MobclickAgent.onPageStart("cn.evmeza.ui.homework.HomeWorkFragment");
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("cn.evmeza.ui.homework.HomeWorkFragment");
    }

    private class ModuleCategoryAdapter extends BaseAdapter {
        private List<Map<String, String>> mModuleCategoryList;

        public ModuleCategoryAdapter(List<Map<String, String>> moduleCategoryList) {
            this.mModuleCategoryList = moduleCategoryList;
        }

        @Override
        public int getCount() {
            return mModuleCategoryList.size();
        }

        @Override
        public Object getItem(int position) {
            return mModuleCategoryList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ModuleCategoryViewHolder holder;
            // Inflates a row only when no recycled view is given and keeps its TextView in a
            // holder tag, so reused rows skip findViewById.
            if (convertView == null) {

                holder = new ModuleCategoryViewHolder();
                convertView = View.inflate(mainAct,
                        R.layout.module_category_item_in_window, null);
                holder.tvModuleCategoryName = (TextView) convertView
                        .findViewById(R.id.tv_module_category_name);
                convertView.setTag(holder);
            }
            else {
                holder = (ModuleCategoryViewHolder) convertView.getTag();
            }
            Map<String, String> moduleCategory = mModuleCategoryList
                    .get(position);
            holder.tvModuleCategoryName.setText(moduleCategory.get("name"));

            // Selected state is set in both branches because a recycled row may still carry the
            // state from another position.
            if (moduleCategory.get("id") == App.getModuleCategoryId()) {
                holder.tvModuleCategoryName.setSelected(true);
            }
            else {
                holder.tvModuleCategoryName.setSelected(false);
            }
            return convertView;
        }
    }

    private class ModuleCategoryViewHolder {
        private TextView tvModuleCategoryName;
    }
}
