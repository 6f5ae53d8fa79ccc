/*
 * Shows a tab with a list of care dynamics and keeps that list up to date when another screen
 * sends an updated item by broadcast. onActivityCreated first registers a receiver for the refresh
 * action, then initWidget builds the list with an empty adapter. Each matching broadcast goes
 * through onFeedback, which swaps in the updated item by id. autoRefresh asks the list view for a
 * fresh first page, and onDestroyView unregisters the receiver.
 */
package cn.evmeza.ui.growup;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;

import cn.allrun.android.widget.WaitingView;
import cn.allrun.model.BaseModel;
import cn.evmeza.R;
import cn.evmeza.model.CareDynamicInfo;
import cn.evmeza.ui.fragment.BaseTabFragment;

import java.util.ArrayList;
import java.util.List;

public class GrowUpDynamicFragment extends BaseTabFragment {

    private GrowUpDynamicListView lvGrowUpDynamic;

    private GrowUpDynamicAdapter adapter;

    protected BroadcastReceiver receiver;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Every broadcast that passes the filter is handed to onFeedback on the main thread.
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                onFeedback(intent);
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction("evmeza.action.refresh.carelist");
        // From API 33 the RECEIVER_NOT_EXPORTED flag limits delivery to broadcasts sent from this
        // app. Older versions use the two-argument overload, which has no such flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getAct().registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            getAct().registerReceiver(receiver, filter);
        }
        initWidget();
    }

    private void initWidget() {
        waitingView = (WaitingView) findViewById(R.id.waiting_view);
        lvGrowUpDynamic = (GrowUpDynamicListView) findViewById(R.id.lv_growup_dynamic);
        List<BaseModel> weibos_last = new ArrayList<BaseModel>();
        adapter = new GrowUpDynamicAdapter(weibos_last, this);
        // Both cursors start at 0. GrowUpDynamicListView.doRefreshNew treats a max_id of 0 as a
        // cue to clear any rows before fetching.
        lvGrowUpDynamic.setSince_id(0);
        lvGrowUpDynamic.setMax_id(0);
        lvGrowUpDynamic.setAdapter(adapter);
        lvGrowUpDynamic.setWaitingView(waitingView);
    }



    @Override
    public void autoRefresh() {
        lvGrowUpDynamic.refreshNew();
    }

    @Override
    public void onDestroyView() {
        // The null check plus resetting the field means unregisterReceiver runs at most once per
        // registration. Calling it again for the same receiver would throw
        // IllegalArgumentException.
        if (receiver != null) {
            getAct().unregisterReceiver(receiver);
            receiver = null;
        }
        super.onDestroyView();
    }

    @Override
    protected int getContentViewID() {
        return R.layout.growup_fragment_dynamic;
    }

    @Override
    public void onFeedback(Intent intent) {
        super.onFeedback(intent);
        if (intent.getAction().equals("evmeza.action.refresh.carelist")) {
            CareDynamicInfo tempCareDynamic = intent.getParcelableExtra("careDynamicInfo");

            // Replace the matching item in the list with the updated one
            List<BaseModel> tempRD = lvGrowUpDynamic.getListData();
            // -1 means no match. The loop stops at the first item whose id matches.
            int remeber_position = -1;
            for(int i = 0; i < tempRD.size(); i++) {
                // Example: list ids [30, 25, 20] and incoming id 25 give position 1. That item is
                // removed and the new one is inserted at 1, so the order stays the same.
                if(tempCareDynamic.getId() == ((CareDynamicInfo) tempRD.get(i)).getId()) {
                    remeber_position = i;
                    break;
                }
            }

            // A broadcast whose id matches no loaded item is ignored, and the list is left
            // unchanged.
            if(remeber_position >= 0) {
                tempRD.remove(remeber_position);
                tempRD.add(remeber_position, tempCareDynamic);
                lvGrowUpDynamic.setListData(tempRD);
                adapter.notifyDataSetChanged();
            }
        }
    }
}
