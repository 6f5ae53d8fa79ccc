/*
 * Shows the current user's growth albums in a pull-to-refresh grid and offers play, edit and share
 * actions on a tapped album through a popup menu. Albums load on a background task into albumList,
 * and a blank CareAlbum appended at the end acts as the cell that opens the create-album screen.
 * mCareAlbum holds the last tapped album, and every popup action reads it. Sharing first asks the
 * server whether the album's template may be shared. A result of 0 leads into a pay flow: PayUtil
 * checks the account, getPayUrl fetches a pay address and a pay screen opens, while
 * onActivityResult hands a bound account back to PayUtil.
 */
package cn.evmeza.ui.growup;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.PopupWindow;

import cn.allrun.android.utils.ActivityUtil;
import cn.allrun.android.utils.DensityUtil;
import cn.allrun.android.widget.WaitingView;
import cn.allrun.exception.BizFailure;
import cn.allrun.exception.ZYException;
import cn.allrun.model.BaseModel;
import cn.evmeza.App;
import cn.evmeza.R;
import cn.evmeza.api.biz.BehaviorLogBiz;
import cn.evmeza.api.biz.CareBiz;
import cn.evmeza.api.biz.task.EasyLocalTask;
import cn.evmeza.model.BehaviorLogKey;
import cn.evmeza.model.CareAlbum;
import cn.evmeza.model.UmengEventKey;
import cn.evmeza.ui.BaseReceiverFragmentAct;
import cn.evmeza.ui.home.action.QiNiuUpload;
import cn.evmeza.ui.share.ShareUtil;
import cn.evmeza.util.PayUtil;
import cn.evmeza.util.ui.PromptOkCancel;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class GrowUpAlbumFragmentAct extends BaseReceiverFragmentAct {
    private WaitingView waitingView;
    private PullToRefreshGridView pullToRefreshGridView;
    /**
     * Replaced as a whole on each load rather than edited in place; the background task assigns it
     * and onPostExecute reads it on the UI thread.
     */
    private List<BaseModel> albumList = new ArrayList<BaseModel>();
    private GrowUpAlbumAdapter albumAdapter;
    private Button btnBack;
    protected BroadcastReceiver receiver;
    /**
     * Album taken from the tag of the last tapped grid cell; null or unnamed means the create cell
     * was tapped. The play, edit and share buttons all act on this value.
     */
    private CareAlbum mCareAlbum;
    private PopupWindow mMenuPopup;
    private View mPopupView;
    private ImageButton imageButtonPlay;
    private ImageButton imageButtonEdit;
    private ImageButton imageButtonShare;
    /**
     * Full album details fetched by getAlbumById for the edit screen; null after a failed fetch.
     */
    private CareAlbum sendCareAlbum;
    /**
     * Created anew on each pay() call; the PayUtil callbacks, getPayUrl and onActivityResult all
     * use it, so they depend on pay() having run first.
     */
    private PayUtil payUtil;
    private String payUrl;
    /**
     * Pay account code, from PayUtil's check or from the activity result, later sent with the
     * template id to get the pay address.
     */
    private String accountCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.growup_album_fragment);
        initWidget();
    }

    private void initWidget() {
        btnBack = (Button) this.findViewById(R.id.btn_back);
        btnBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                GrowUpAlbumFragmentAct.this.finishWithAnim();
            }
        });
        waitingView = (WaitingView) findViewById(R.id.waiting_view);
        pullToRefreshGridView = (PullToRefreshGridView) findViewById(R.id.pullToRefreshGridView);

        // Pull-down reloads the whole list; there is no paging, so pull-up only ends the refresh
        // animation.
        pullToRefreshGridView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<GridView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase refreshView) {
                getAlbum();
            }
            @Override
            public void onPullUpToRefresh(PullToRefreshBase refreshView) {
                pullToRefreshGridView.onRefreshComplete();
            }
        });

        pullToRefreshGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Keeps the previously tapped album so its id can be compared with the new one
                // below.
                CareAlbum tempCA = mCareAlbum;
                mCareAlbum = (CareAlbum) view.getTag();
                // The trailing blank album that getAlbum adds has no name, so it falls here. It
                // sets an upload token, logs an analytics event and a behavior log for the user's
                // default org, and opens the create screen without extras.
                if (mCareAlbum == null || mCareAlbum.getName() == null) {
                    QiNiuUpload niuUpload = new QiNiuUpload();
                    niuUpload.setToken();
                    MobclickAgent.onEvent(GrowUpAlbumFragmentAct.this,
                            UmengEventKey.CREATE_ALBUM);
                    BehaviorLogBiz behaviorLogBiz = new BehaviorLogBiz();
                    behaviorLogBiz.behavi(
                            GrowUpAlbumFragmentAct.this,
                            App.getCurrentUser().getDefaultOrgId(),
                            BehaviorLogKey.GROWUP_ALBUM);
                    Intent gotoAct = new Intent(GrowUpAlbumFragmentAct.this, GrowUpCreateAlbumAct.class);
                    ActivityUtil.startActivity(GrowUpAlbumFragmentAct.this, gotoAct);
                } else {
                    if (mMenuPopup != null && mPopupView != null) {
                        // The popup is dismissed only when a different album is tapped, and then
                        // shown again below at the new cell.
                        if (tempCA != null
                                && tempCA.getId() != mCareAlbum.getId()) {
                            if (mMenuPopup.isShowing()) {
                                mMenuPopup.dismiss();
                            }
                        }
                        // Position is the tapped cell's left and top plus offsets of 5 and 65 dp,
                        // converted to pixels so they scale with screen density.
                        int x = view.getLeft()
                                + DensityUtil.dip2px(GrowUpAlbumFragmentAct.this, 5);
                        int y = view.getTop()
                                + DensityUtil.dip2px(GrowUpAlbumFragmentAct.this, 65);
                        mMenuPopup.showAtLocation(view, Gravity.NO_GRAVITY, x,
                                y);
                    }
                }
            }
        });

        // initPopup must run before any tap, since the item listener shows the popup only once
        // mMenuPopup and mPopupView exist.
        initPopup();
        getAlbum();
    }

    private void getAlbum() {
        // Hidden again in onPostExecute, whether or not the fetch succeeded.
        waitingView.show();
        new EasyLocalTask<Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                try {
                    // A new empty list before the fetch (the grid still shows the old one). If the
                    // fetch throws, the list stays empty and the grid shows only the create cell.
                    albumList = new ArrayList<BaseModel>();
                    albumList = CareBiz.getCareAlbumByUid();
                } catch (BizFailure e) {
                    e.printStackTrace();
                } catch (ZYException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                waitingView.hide();

                // getCareAlbumByUid may yield null; an empty list is used so the create cell is
                // still added. For example, 3 albums from the server become 4 cells, the last one
                // for creating.
                if (albumList == null) {
                    albumList = new ArrayList<BaseModel>();
                }
                // Trailing empty album serves as the "create album" cell
                albumList.add(new CareAlbum());
                // A new adapter is built on each load instead of notifying the old one, so the
                // grid always reflects the list just fetched.
                albumAdapter = new GrowUpAlbumAdapter(albumList,
                        GrowUpAlbumFragmentAct.this);
                pullToRefreshGridView.setAdapter(albumAdapter);
                // Ends the pull-down animation; on the first load, when no pull is in progress,
                // this does nothing visible.
                pullToRefreshGridView.onRefreshComplete();
            }

        }.execute();
    }

    private void getAlbumById() {
        waitingView.show();
        new EasyLocalTask<Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                try {
                    // Cleared first so a failed fetch leaves null, which shows the error toast
                    // instead of opening the editor with an album from an earlier fetch.
                    sendCareAlbum = null;
                    sendCareAlbum = CareBiz.getAlbumInfoById(mCareAlbum.getId());
                } catch (BizFailure e) {
                    e.printStackTrace();
                } catch (ZYException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                waitingView.hide();
                if (sendCareAlbum == null){
                    App.Logger.t(GrowUpAlbumFragmentAct.this,"获取相册信息失败！");
                }else{
                    // The create screen is reused for editing by passing it the fetched album as
                    // the "sendCareAlbum" extra.
                    Intent gotoAct = new Intent(GrowUpAlbumFragmentAct.this, GrowUpCreateAlbumAct.class);
                    gotoAct.putExtra("sendCareAlbum",sendCareAlbum);
                    ActivityUtil.startActivity(GrowUpAlbumFragmentAct.this, gotoAct);
                }
            }

        }.execute();
    }

    @Override
    public void onFeedback(Intent intent) {
        // Broadcast delivered through the base receiver class. getAlbum runs asynchronously, so
        // this notify acts on the current adapter; the reloaded list arrives later in a new
        // adapter.
        if (intent.getAction().equals("evmeza.action.refresh.album.list")) {
                getAlbum();
                albumAdapter.notifyDataSetChanged();
        }
    }

    protected void initPopup() {
        mPopupView = LayoutInflater.from(this).inflate(
                R.layout.grow_up_album_popup_layout, null);
        imageButtonPlay = (ImageButton) mPopupView
                .findViewById(R.id.imageButtonPlay);
        imageButtonEdit = (ImageButton) mPopupView
                .findViewById(R.id.imageButtonEdit);
        imageButtonShare = (ImageButton) mPopupView
                .findViewById(R.id.imageButtonShare);

        imageButtonPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Passes the tapped album to the preview screen under the "album" key; setFlags(0)
                // clears any intent flags.
                Intent play = new Intent(GrowUpAlbumFragmentAct.this,
                        GrowUpAlbumPreviewAct.class);
                play.putExtra("album", mCareAlbum);
                play.setFlags(0);
                startActivity(play);
            }
        });

        imageButtonEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Edit does not use the cached grid album directly; it first fetches the album's
                // full details by id.
                getAlbumById();
            }
        });

        imageButtonShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                checkAlbumIfCanShare(mCareAlbum.getTemplateId());
            }
        });

        // A focusable popup sized to its content. The transparent background drawable together
        // with outside-touchable lets a touch outside the menu dismiss it.
        mMenuPopup = new PopupWindow(mPopupView, LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT, true);
        ColorDrawable dw = new ColorDrawable(0x00000000);
        mMenuPopup.setBackgroundDrawable(dw);
        mMenuPopup.setOutsideTouchable(true);
        mMenuPopup.setFocusable(true);
    }

    /**
     * The server answer decides the branch: 0 means the album uses a paid template that is not yet
     * active, so the user is asked to pay; 1 means sharing goes ahead; null, which is returned
     * after an exception, or any other value shows a retry toast.
     */
    private void checkAlbumIfCanShare(final int templateId) {
        waitingView.show();
        new EasyLocalTask<Void, Integer>() {

            @Override
            protected Integer doInBackground(Void... params) {
                try {
                    return CareBiz.CheckIsCanShare(templateId);
                } catch (BizFailure e) {
                    e.printStackTrace();
                } catch (ZYException e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Integer result) {
                super.onPostExecute(result);
                waitingView.hide();
                if (result != null && result == 0) {
                    new PromptOkCancel(GrowUpAlbumFragmentAct.this) {
                        @Override
                        protected void onOk() {
                            pay(0);
                        }
                    }.show("提示", "您相册使用的模板为付费模板，如果您已付费，请等待生效，未付费请您付费！", R.string.pay, R.string.cancel);
                }else if (result != null && result == 1){
                    ShareUtil.ShareAlbum(GrowUpAlbumFragmentAct.this,mCareAlbum);
                }else{
                    App.Logger.t(GrowUpAlbumFragmentAct.this,"请求数据出错，请重试！");
                }
            }

        }.execute();
    }

    /**
     * The amount is handed to PayUtil, and the only caller passes 0. startCheck looks up the pay
     * account. onChechFinish receives the account code in msg: an empty code shows an error,
     * otherwise it is stored and the pay address is requested. Both callbacks end with finishPay.
     */
    private void pay(int money) {
        payUtil = new PayUtil(this,money) {
            @Override
            public void onFailure(String msg, int error) {
                payUtil.finishPay(null,null,null);
                App.Logger.t(GrowUpAlbumFragmentAct.this, msg);
            }

            @Override
            public void onChechFinish(String msg, int error) {
                if (msg == null || msg.equals("")){
                    App.Logger.t(GrowUpAlbumFragmentAct.this, "获取账号出错！");
                }else{
                    accountCode = msg;
                    getPayUrl();
                }
                payUtil.finishPay(null,null,null);
            }
        };
        payUtil.startCheck(waitingView);
    }

    /**
     * The response is JSON. errcode 0 with a non-empty "result" opens the pay screen with request
     * code 105, and 2001 to 2003 show matching retry toasts. A null response, a missing errcode,
     * any other code or a parse error ends with no message. finishPay is called before any of
     * these checks.
     */
    private void getPayUrl() {
        waitingView.show();
        new EasyLocalTask<Void, String>() {

            @Override
            protected String doInBackground(Void... params) {
                try {
                    return CareBiz.GetPayUrl(mCareAlbum.getTemplateId(),accountCode);
                } catch (BizFailure e) {
                    e.printStackTrace();
                } catch (ZYException e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                waitingView.hide();
                payUtil.finishPay(null,null,null);
                if (result == null) {
                    return;
                }
                try {
                    JSONObject resultJson = new JSONObject(result);
                    if (resultJson.has("errcode")){
                        int errcode = resultJson.getInt("errcode");
                        switch (errcode){
                            case 0:
                                if (resultJson.has("result")){
                                    payUrl = resultJson.getString("result");
                                    if (payUrl == null || payUrl.equals("")){
                                        App.Logger.t(GrowUpAlbumFragmentAct.this, "获取支付地址出错，请点击购买重试！");
                                    }else{
                                        Intent intent = new Intent(GrowUpAlbumFragmentAct.this,GrowUpAlbumTemplatePayAct.class);
                                        intent.putExtra("url",payUrl);
                                        startActivityForResult(intent,105);
                                    }
                                }
                                break;
                            case 2001:
                                App.Logger.t(GrowUpAlbumFragmentAct.this, "获取模板价格失败,请点击购买重试！");
                                break;
                            case 2002:
                                App.Logger.t(GrowUpAlbumFragmentAct.this, "保存购买信息失败,请点击购买重试！");
                                break;
                            case 2003:
                                App.Logger.t(GrowUpAlbumFragmentAct.this, "交易请求失败,请点击购买重试！");
                                break;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        }.execute();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 绑定的支付账号交给 PayUtil，等待中的付费线程继续
        if (resultCode == 1001) {
            accountCode = data.getStringExtra("mPayAccount");
            payUtil.setmPayAccount(accountCode);
        }
    }
}
