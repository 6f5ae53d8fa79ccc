/*
 * Shows the servings for the main context with a keyword search. ServingListView loads data into
 * servingModels, which the adapter shares, and holds the applied key that the text watcher reads
 * through getCurKey. Subscription broadcasts reach onFeedback and patch entries in place.
 * Returning from FindTabMoreService reloads the list. The list view calls onSearchCanceled to
 * bring the search icon back.
 */
package cn.evmeza.ui.find.tab;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.allrun.android.utils.SoftInputUtil;
import cn.allrun.android.widget.WaitingView;
import cn.allrun.model.BaseModel;
import cn.evmeza.R;
import cn.evmeza.model.Serving;
import cn.evmeza.ui.BaseReceiverFragmentAct;
import cn.evmeza.ui.find.ServingAdapter;
import cn.evmeza.ui.find.ServingListView;
import cn.evmeza.util.OnSearchCanceledListener;

import java.util.ArrayList;
import java.util.List;

public class FindTabServiceAct extends BaseReceiverFragmentAct implements
        View.OnClickListener, OnSearchCanceledListener {

    private EditText edtSearch;
    private TextView tvSearch;
    private ServingListView lvServing;
    private Button btnMoreService;
    private Button btnBack;
    private ServingAdapter servingAdapter;
    private List<BaseModel> servingModels;
    
    private WaitingView waitingView;
    private ImageView ivClear;
    private ImageView ivSearch;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.find_tab_service);
        init();
    }

    private final void init() {
        btnBack = (Button) findViewById(R.id.btn_back);
        btnBack.setOnClickListener(this);
        waitingView = (WaitingView) findViewById(WaitingView.WAITING_VIEW_ID);
        lvServing = (ServingListView) findViewById(R.id.mlv_serving);
        tvSearch = (TextView) findViewById(R.id.tv_search);
        edtSearch = (EditText) findViewById(R.id.edt_search);
        ivClear = (ImageView) findViewById(R.id.iv_clear);
        ivSearch = (ImageView) findViewById(R.id.iv_search);
        btnMoreService = (Button) findViewById(R.id.btn_more_service);
        btnMoreService.setOnClickListener(this);
        // fromMain is true on both the list view and the adapter; FindTabMoreService sets both to
        // false.
        lvServing.setFromMain(true);
        servingModels = new ArrayList<BaseModel>();
        servingAdapter = new ServingAdapter(servingModels, this);
        servingAdapter.setFromMain(true);
        servingAdapter.setWaitingView(waitingView);
        lvServing.setAdapter(servingAdapter);
        
        edtSearch.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {
                // Same label rule as the group search, but the applied key comes from the list
                // view. With an empty field, "cancel" shows only while a filter is still in
                // effect.
                if (s.length() == 0) {
                    tvSearch.setText(R.string.cancel);
                    ivClear.setVisibility(View.INVISIBLE);
                    if (lvServing.getCurKey().equals("")) {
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

            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {
            }

            public void afterTextChanged(Editable s) {
            }
        });

        ivClear.setOnClickListener(this);
        tvSearch.setOnClickListener(this);
        lvServing.setOnSearchCanceledListener(this);
    }

    @Override
    protected void onFeedback(Intent intent) {
        super.onFeedback(intent);
        String action = intent.getAction();
        if (action.equals("evmeza.action.subscribe.one.serving")
                || action
                        .equals("evmeza.action.unsubscribe.one.serving")) {
            Serving backServing = intent.getParcelableExtra("serving");
            // The match uses Serving.equals, and only an entry already listed is replaced.
            int i = servingModels.indexOf(backServing);
            if (i != -1) {
                servingModels.set(i, backServing);
                servingAdapter.notifyDataSetChanged();
            }
        } else if (action
                .equals("evmeza.action.updateItemSize.one.serving")) {
            if (servingAdapter != null)
                servingAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.btn_back:// 返回
            // Uses the base class's animated finish instead of plain finish.
            this.finishWithAnim();
            break;
        case R.id.iv_clear:// 清除edtSearch内容
            edtSearch.setText("");
            break;
        case R.id.tv_search:
            SoftInputUtil.hideSoftKeyboard(edtSearch);
            // The key is set even when empty, so tapping "cancel" reloads without a filter.
            lvServing.setKey(edtSearch.getText().toString());
            if (edtSearch.getText().length() != 0) {

            }
            lvServing.refreshNew();
            break;
        case R.id.btn_more_service:
            // Request code 0 is not checked later; any return from that screen triggers a reload.
            startActivityForResult(
                    new Intent(this, FindTabMoreService.class), 0);
            break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Reloads on every result, including a cancelled one, so subscriptions changed on the
        // other screen are shown.
        lvServing.refreshNew();
    }

    @Override
    public void onSearchCanceled() {
        // Called by the list view after a search is cancelled; it swaps the label back to the
        // search icon.
        ivSearch.setVisibility(View.VISIBLE);
        tvSearch.setVisibility(View.GONE);

    }
}
