/*
 * Lists all servings, filtered by a keyword and an optional province and city. init hides the
 * search bar and the "more" button, sets ServingListView to fetch all servings outside the main
 * context, and shares servingModels with the adapter. The area is chosen in ChooseProvinceAct and
 * arrives through onFeedback. refreshList copies the key and area ids into the list view and
 * reloads it. A runtime receiver replaces a serving in place when it is subscribed or
 * unsubscribed.
 */
package cn.evmeza.ui.find.tab;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.allrun.android.utils.ActivityUtil;
import cn.allrun.android.utils.SoftInputUtil;
import cn.allrun.android.widget.WaitingView;
import cn.allrun.model.BaseModel;
import cn.evmeza.R;
import cn.evmeza.model.Area;
import cn.evmeza.model.Serving;
import cn.evmeza.ui.BaseReceiverAct;
import cn.evmeza.ui.find.ServingAdapter;
import cn.evmeza.ui.find.ServingListView;
import cn.evmeza.ui.home.ChooseProvinceAct;
import cn.evmeza.util.OnSearchCanceledListener;

import java.util.ArrayList;
import java.util.List;

public class FindTabMoreService extends BaseReceiverAct implements
        View.OnClickListener, OnSearchCanceledListener {

    private EditText edtSearch;
    private TextView tvSearch;
    private TextView tvCity;
    private ServingListView lvServing;
    private LinearLayout llSearch;
    private Button btnMoreService;
    private Button btnBack;
    private ServingAdapter servingAdapter;
    private List<BaseModel> servingModels;
    private BroadcastReceiver receiver;
    private WaitingView waitingView;
    private ImageView ivClear;
    /**
     * province and city stay null until an area is chosen, the field is cleared or a search is
     * run. refreshList dereferences both, so one of those paths must set them first.
     */
    private Area province;
    private Area city;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.find_tab_service);
        init();

        receiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();

                if (action
                        .equals("evmeza.action.subscribe.one.serving")
                        || action
                                .equals("evmeza.action.unsubscribe.one.serving")) {
                    Serving backServing = intent.getParcelableExtra("serving");
                    // The match uses Serving.equals, and servings not in the list are ignored.
                    int i = servingModels.indexOf(backServing);
                    if (i != -1) {
                        servingModels.set(i, backServing);
                        servingAdapter.notifyDataSetChanged();
                    }
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction("evmeza.action.subscribe.one.serving");
        filter.addAction("evmeza.action.unsubscribe.one.serving");
        // On API 33 and later the flag form is used, so the receiver is not exported and gets only
        // broadcasts from this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    private final void init() {
        waitingView = (WaitingView) findViewById(WaitingView.WAITING_VIEW_ID);
        lvServing = (ServingListView) findViewById(R.id.mlv_serving);
        tvSearch = (TextView) findViewById(R.id.tv_search);
        edtSearch = (EditText) findViewById(R.id.edt_search);
        ivClear = (ImageView) findViewById(R.id.iv_clear);
        tvCity = (TextView) findViewById(R.id.tv_find_city);
        tvCity.setOnClickListener(this);
        llSearch = (LinearLayout) findViewById(R.id.ll_search);
        btnMoreService = (Button) findViewById(R.id.btn_more_service);
        btnBack = (Button) findViewById(R.id.btn_back);
        btnBack.setVisibility(View.VISIBLE);
        ((RelativeLayout) findViewById(R.id.relativeLayoutTitle))
                .setVisibility(View.VISIBLE);
        llSearch.setVisibility(View.GONE);
        btnMoreService.setVisibility(View.GONE);
        lvServing.setGetAllServing(true);
        lvServing.setFromMain(false);
        servingModels = new ArrayList<BaseModel>();
        servingAdapter = new ServingAdapter(servingModels, this);
        servingAdapter.setFromMain(false);
        servingAdapter.setWaitingView(waitingView);
        lvServing.setAdapter(servingAdapter);
        tvSearch.setText(R.string.search);
        ivClear.setOnClickListener(this);
        tvSearch.setOnClickListener(this);
        btnBack.setOnClickListener(this);
        lvServing.setOnSearchCanceledListener(this);
    }

    public void onDestroy() {
        super.onDestroy();
        if (receiver != null) {
            unregisterReceiver(receiver);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.btn_back:// 返回
            finish();
            break;
        case R.id.iv_clear:// 清除edtSearch内容
            edtSearch.setText("");
            tvCity.setText(R.string.my_location);
            // Clearing also resets the area label and replaces the selection with new Area
            // objects, then reloads with an empty key.
            province = new Area();
            city = new Area();
            refreshList();
            break;
        case R.id.tv_search:
            SoftInputUtil.hideSoftKeyboard(edtSearch);
            // A search before any area is chosen creates Area objects so refreshList has ids to
            // read. An existing selection is kept.
            if (province == null) {
                province = new Area();
                city = new Area();
            }
            refreshList();
            break;
        case R.id.tv_find_city:// 发现更多城市
            // The result comes back as an "evmeza.action.choose.area.ok" broadcast handled in
            // onFeedback, not through onActivityResult.
            ActivityUtil
                    .startActivity(this, new Intent(this,
                            ChooseProvinceAct.class));
            break;
        }
    }

    @Override
    protected void onFeedback(Intent intent) {
        super.onFeedback(intent);
        String action = intent.getAction();
        // Both extras are dereferenced without a check, so the sender must include both province
        // and city.
        if (action.equals("evmeza.action.choose.area.ok")) {
            province = intent.getParcelableExtra("province");
            city = intent.getParcelableExtra("city");
            // The label joins the province and city names with two spaces.
            tvCity.setText(province.getName() + "  " + city.getName());
            refreshList();
        }
    }

    private void refreshList() {
        // All filters are set before refreshNew, which starts the load using them.
        lvServing.setKey(edtSearch.getText().toString());
        lvServing.setStrProvince(province.getId());
        lvServing.setStrCity(city.getId());
        lvServing.refreshNew();
    }

    /**
     * Left empty: the search bar is hidden on this screen, so no icon has to be restored.
     */
    @Override
    public void onSearchCanceled() {

    }
}
