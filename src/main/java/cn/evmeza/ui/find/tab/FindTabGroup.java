/*
 * Shows the current user's groups in a pull-to-refresh grid that can be filtered by a search key.
 * init wires the views and schedules a first refresh from the top 200 ms later. Pulling down calls
 * getGroupList(OPERATE_UPDATE) to replace the list, and pulling up calls it with OPERATE_LOADMORE
 * to append results after the last loaded group. groupList is shared by reference with the
 * adapter, and a broadcast receiver patches it when groups are created, exited or applied to. key
 * holds the search text for the next request and curKey the text of the last finished one; the
 * search label and icons switch between them.
 */
package cn.evmeza.ui.find.tab;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import cn.allrun.android.utils.SoftInputUtil;
import cn.allrun.android.widget.WaitingView;
import cn.allrun.exception.BizFailure;
import cn.allrun.exception.ZYException;
import cn.allrun.model.BaseModel;
import cn.evmeza.App;
import cn.evmeza.R;
import cn.evmeza.api.biz.GroupBiz;
import cn.evmeza.api.biz.task.BizDataAsyncTask;
import cn.evmeza.model.Group;
import cn.evmeza.ui.find.GroupAdapter1;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;

import java.util.ArrayList;
import java.util.List;

public class FindTabGroup extends Fragment implements View.OnClickListener {

    private GroupAdapter1 adapter;
    private EditText edtSearch;
    private TextView tvSearch;
    /**
     * Shared with the adapter, so every change must be followed by notifyDataSetChanged or the
     * grid shows stale rows.
     */
    private List<BaseModel> groupList = new ArrayList<BaseModel>();
    private BroadcastReceiver receiver;
    private ImageView ivClear;
    private ImageView ivSearch;
    private WaitingView waitingView;
    /**
     * The two codes only need to differ; getGroupList uses them to choose between replacing the
     * list and appending to it.
     */
    private static final int OPERATE_UPDATE = 9292;
    private static final int OPERATE_LOADMORE = 9393;
    private PullToRefreshGridView pullToRefreshGridView;
    /**
     * Search text sent with each request; it is changed only when the search label is tapped.
     */
    private String key = "";
    /**
     * Key of the last finished request. The text watcher and onPostExecute compare it with key to
     * decide whether clearing the field should offer "cancel".
     */
    private String curKey = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // With a null parent, layout params from the container are not applied to the inflated
        // root.
        return inflater.inflate(R.layout.find_tab_group, null);
    }

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        init();

        // A receiver still held from an earlier call is unregistered before it is replaced, so
        // only one registration is live.
        if (receiver != null) {
            getActivity().unregisterReceiver(receiver);
        }
        receiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action.equals("evmeza.action.create.group.ok")) {
                    Group group = intent.getParcelableExtra("model");
                    // A newly created group goes in at position 0, so it appears first without a
                    // reload.
                    groupList.add(0, group);
                    adapter.notifyDataSetChanged();
                } else if (action.equals("evmeza.action.exit.group")
                        || action
                                .equals("evmeza.action.apply.group")) {
                    Group group = intent.getParcelableExtra("group");
                    // The match uses Group.equals, and only a group already shown is replaced;
                    // other groups are ignored.
                    int i = groupList.indexOf(group);
                    if (i != -1) {
                        groupList.set(i, group);
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction("evmeza.action.create.group.ok");
        filter.addAction("evmeza.action.exit.group");
        filter.addAction("evmeza.action.apply.group");
        getActivity().registerReceiver(receiver, filter);
    }

    private void init() {
        waitingView = (WaitingView) getView().findViewById(
                WaitingView.WAITING_VIEW_ID);
        tvSearch = (TextView) getView().findViewById(R.id.tv_search);
        edtSearch = (EditText) getView().findViewById(R.id.edt_search);
        ivSearch = (ImageView) getView().findViewById(R.id.iv_search);
        ivClear = (ImageView) getView().findViewById(R.id.iv_clear);
        ivClear.setOnClickListener(this);
        tvSearch.setOnClickListener(this);
        edtSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {
                // Example: after a search for "abc" (curKey "abc"), emptying the field shows a
                // "cancel" label, so the user can reload without a filter. If curKey is empty,
                // only the search icon is shown.
                if (s.length() == 0) {
                    tvSearch.setText(R.string.cancel);
                    ivClear.setVisibility(View.INVISIBLE);
                    if (curKey.equals("")) {
                        tvSearch.setVisibility(View.GONE);
                        ivSearch.setVisibility(View.VISIBLE);
                    } else {
                        tvSearch.setVisibility(View.VISIBLE);
                        ivSearch.setVisibility(View.GONE);
                    }
                } else {
                    tvSearch.setVisibility(View.VISIBLE);
                    ivSearch.setVisibility(View.GONE);
                    tvSearch.setText(R.string.search);
                    ivClear.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        pullToRefreshGridView = (PullToRefreshGridView) getView().findViewById(
                R.id.gv_groups);
        adapter = new GroupAdapter1(groupList, getActivity());
        pullToRefreshGridView
                .setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<GridView>() {

                    @Override
                    public void onPullDownToRefresh(
                            PullToRefreshBase<GridView> refreshView) {
                        getGroupList(OPERATE_UPDATE);
                    }

                    @Override
                    public void onPullUpToRefresh(
                            PullToRefreshBase<GridView> refreshView) {
                        // With nothing loaded there is no last group id to page after, so the
                        // refresh is ended at once and no request is made.
                        if (groupList.size() == 0) {
                            pullToRefreshGridView.onRefreshComplete();
                        } else {
                            getGroupList(OPERATE_LOADMORE);
                        }
                    }
                });
        adapter.setWaitingView(waitingView);
        pullToRefreshGridView.setAdapter(adapter);
        // Posted with a delay so the first refresh starts after the view is laid out. It uses the
        // same refresh entry point as the search label.
        pullToRefreshGridView.postDelayed(new Runnable() {
            @Override
            public void run() {
                pullToRefreshGridView.setRefreshingFromStart();
            }
        }, 200);
    }

    private void getGroupList(final int operate) {
        new BizDataAsyncTask<List<BaseModel>>() {
            @Override
            protected List<BaseModel> doExecute() throws ZYException, BizFailure {
                // An update passes 0 as the paging anchor. Load-more passes the id of the last
                // item, which means every item must be a Group for the cast to hold.
                if (operate == OPERATE_UPDATE) {
                    return GroupBiz.retrieveGroups(App.getCurrentUser()
                            .getId(), true, 0, key);
                } else if (operate == OPERATE_LOADMORE) {
                    return GroupBiz.retrieveGroups(App.getCurrentUser()
                            .getId(), true,
                            ((Group) groupList.get(groupList.size() - 1))
                                    .getId(), key);
                }
                return null;
            }

            // An update clears the list before adding, and load-more only appends, so one page
            // follows the other.
            protected void onExecuteSucceeded(List<BaseModel> groups) {
                if (operate == OPERATE_UPDATE) {
                    groupList.clear();
                }
                groupList.addAll(groups);
                adapter.notifyDataSetChanged();

            }

            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);
                // The refresh indicator is stopped here rather than in onExecuteSucceeded, so it
                // also stops when the request fails.
                pullToRefreshGridView.onRefreshComplete();
                // This branch runs when an update clears a non-empty filter, for example "abc" to
                // "". The label is hidden and the search icon comes back.
                if ((operate == OPERATE_UPDATE) && (!curKey.equals(""))
                        && (key.equals(""))) {
                    ivSearch.setVisibility(View.VISIBLE);
                    tvSearch.setVisibility(View.GONE);
                }
                // Set after every request, including load-more and failed ones, so the watcher
                // sees the last key requested.
                curKey = key;
            }
        }.execute();
    }

    public void onDestroy() {
        if (receiver != null) {
            getActivity().unregisterReceiver(receiver);
        }
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.tv_search:
            SoftInputUtil.hideSoftKeyboard(edtSearch);
            // The key is taken even when the text is empty, so tapping "cancel" reloads the
            // unfiltered list.
            key = edtSearch.getText().toString();
            if (edtSearch.getText().length() != 0) {
            }
            pullToRefreshGridView.setRefreshingFromStart();
            break;

        case R.id.iv_clear:
            // Clearing the text triggers the watcher, which updates the label and icons; the list
            // is not reloaded until the label is tapped.
            edtSearch.setText("");
            break;
        }

    }
}
