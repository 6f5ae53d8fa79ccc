/*
 * Shows a paged list of wallet records for one account. It fetches each page through
 * BillingBiz.GetInExpense and turns the JSON reply into WalletInfo models. The base list view
 * calls doRefreshNew for a full reload and doRefreshFooter to load more, then reports back through
 * onRefreshSucceed or onRefreshFailed. The fields page and allCount are shared across these calls
 * and decide whether another page exists. Set accountCode before any refresh runs, because every
 * request sends it.
 */
package cn.evmeza.ui.my;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Toast;

import cn.allrun.exception.BizFailure;
import cn.allrun.exception.ZYException;
import cn.allrun.model.BaseModel;
import cn.evmeza.R;
import cn.evmeza.api.biz.BillingBiz;
import cn.evmeza.model.WalletInfo;
import cn.evmeza.ui.listview.BaseListView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyWalletDetailListView extends BaseListView{
	/**
	 * Total record count from the last successful reply; doRefreshFooter compares it with the rows
	 * already loaded to decide whether to fetch more.
	 */
	private int	allCount;
	/**
	 * Zero-based index of the last page requested; doRefreshFooter moves it forward, and the two
	 * callbacks reset it or step it back.
	 */
	private int page;
	//用户账号
	private String accountCode;
	
	public MyWalletDetailListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	
		// A transparent drawable as the divider, so no visible line appears between rows.
		setDivider(context.getResources().getDrawable(R.drawable.transparent_image));
	}
	
	@Override
	protected void onRefreshSucceed(List<BaseModel> baseModels, int operateType) {
		// Only a full reload resets page, so a later load-more starts again from page 1.
		if (operateType == OPERATE_REFRESH_NEW) {
			page = 0;
		}
		super.onRefreshSucceed(baseModels, operateType);
	}
	
	@Override
	protected List<BaseModel> doRefreshNew() throws BizFailure, ZYException {
		// A full refresh asks for page 0; page goes back to 0 only once it has succeeded.
		List<BaseModel> dateList = new ArrayList<BaseModel>();
		String tempResult = "";
		JSONObject tempJO;
		try {
			// Asks for page 0; the five zeros before the page argument and the zero after it are
			// passed unchanged in both fetch methods.
			tempResult = BillingBiz.GetInExpense(
					accountCode,
					0,0,0,0,0,
					0,
					0);
			if (tempResult != null) {
				tempJO = new JSONObject(tempResult);
				if (tempJO.has("errcode")) {
					int tempEC = tempJO.getInt("errcode");
					if (tempEC == 0) {
						if (tempJO.has("allcount")) {
							// An allcount of zero or less sets allCount to 0 and returns an empty
							// list. A positive count with an empty or "null" list keeps the count
							// but still returns an empty list.
							if (tempJO.getInt("allcount") > 0) {
								setAllCount(tempJO.getInt("allcount"));
								if (tempJO.has("list") &&
										tempJO.getString("list") != null &&
										!"".equals(tempJO.getString("list")) &&
										!"[]".equals(tempJO.getString("list")) &&
										!"null".equals(tempJO.getString("list"))) {
									JSONArray tempJA = new JSONArray(tempJO.getString("list"));
									for(int i = 0 ;i < tempJA.length();i ++){
										JSONObject jo = (JSONObject)tempJA.getJSONObject(i);
											// An entry that WalletInfo cannot parse is dropped
											// silently, so the list can be shorter than the reply.
											try{
												dateList.add(new WalletInfo(jo));
											}catch(JSONException e){
											}
										}
									return dateList;
								}
							} else {
								setAllCount(0);
							}
						} else {
							setAllCount(0);
						}
					} else if (tempEC == 100) {
						toast("系统繁忙！");
					} else if (tempEC == 101) {
						toast("账户代码已存在,注册失败！");
					} else if (tempEC == 102) {
						toast("查询失败！");
					} else if (tempEC == 200) {
						toast("错误的支付模式！");
					} else if (tempEC == 201) {
						toast("错误的支付类型！");
					} else if (tempEC == 202) {
						toast("交易说明为空！");
					} else if (tempEC == 203) {
						toast("交易说明超长！");
					} else if (tempEC == 204) {
						toast("错误的金额！");
					} else if (tempEC == 205) {
						toast("错误的买方账号！");
					} else if (tempEC == 206) {
						toast("卖方账号为空！");
					} else if (tempEC == 207) {
						toast("卖方账号超长！");
					} else if (tempEC == 208) {
						toast("买卖双方相同！");
					} else if (tempEC == 209) {
						toast("错误的超时时间！");
					} else if (tempEC == 210) {
						toast("错误的支付返回url！");
					} else if (tempEC == 211) {
						toast("支付通知url为空！");
					} else if (tempEC == 212) {
						toast("支付通知url超长！");
					} else if (tempEC == 213) {
						toast("账号为空！");
					} else if (tempEC == 214) {
						toast("账号超长！");
					} else if (tempEC == 215) {
						toast("账号不存在！");
					} else if (tempEC == 216) {
						toast("错误的充值方式！");
					} else if (tempEC == 217) {
						toast("错误的参数！");
					}
				} else {
					toast("获取数据失败！");
				}
			} else {
				toast("获取数据失败！");
			}
		} catch (JSONException e) {
			// A reply that is not valid JSON is only logged, and the method returns whatever was
			// collected so far.
			e.printStackTrace();
		}
		return dateList;
	}
	
	@Override
	protected List<BaseModel> doRefreshFooter() throws BizFailure, ZYException {
		// 20 records per page
		int flag = (page + 1) * 20;
		List<BaseModel> dateList ;
		if (allCount > flag) {
			String tempResult = "";
			JSONObject tempJO;
			// page is raised before the request, so onRefreshFailed can undo it if the load fails.
			page++;
			 dateList = new ArrayList<BaseModel>();
			try {
				tempResult = BillingBiz.GetInExpense(
						accountCode,
						0,0,0,0,0,
						page,
						0);
				if (tempResult != null) {
					tempJO = new JSONObject(tempResult);
					if (tempJO.has("errcode")) {
						int tempEC = tempJO.getInt("errcode");
						if (tempEC == 0) {
							if (tempJO.has("allcount")) {
								if (tempJO.getInt("allcount") > 0) {
									setAllCount(tempJO.getInt("allcount"));
									if (tempJO.has("list") &&
											tempJO.getString("list") != null &&
											!"".equals(tempJO.getString("list")) &&
											!"[]".equals(tempJO.getString("list")) &&
											!"null".equals(tempJO.getString("list"))) {
										JSONArray tempJA = new JSONArray(tempJO.getString("list"));
										for(int i = 0 ;i < tempJA.length();i ++){
											JSONObject jo = (JSONObject)tempJA.getJSONObject(i);
											try{
												dateList.add(new WalletInfo(jo));
											}catch(JSONException e){
											}
										}
										return dateList;
									}
								} else {
									setAllCount(0);
								}
							} else {
								setAllCount(0);
							}
						} else if (tempEC == 100) {
							toast("连接失败！");
						} else if (tempEC == 101) {
							toast("创建失败！");
						} else if (tempEC == 102) {
							toast("查询失败！");
						} else if (tempEC == 200) {
							toast("错误的支付模式！");
						} else if (tempEC == 201) {
							toast("错误的支付类型！");
						} else if (tempEC == 202) {
							toast("交易说明为空！");
						} else if (tempEC == 203) {
							toast("交易说明超长！");
						} else if (tempEC == 204) {
							toast("错误的金额！");
						} else if (tempEC == 205) {
							toast("错误的买方账号！");
						} else if (tempEC == 206) {
							toast("卖方账号为空！");
						} else if (tempEC == 207) {
							toast("卖方账号超长！");
						} else if (tempEC == 208) {
							toast("买卖双方相同！");
						} else if (tempEC == 209) {
							toast("错误的超时时间！");
						} else if (tempEC == 210) {
							toast("错误的支付返回url！");
						} else if (tempEC == 211) {
							toast("支付通知url为空！");
						} else if (tempEC == 212) {
							toast("支付通知url超长！");
						} else if (tempEC == 213) {
							toast("账号为空！");
						} else if (tempEC == 214) {
							toast("账号超长！");
						} else if (tempEC == 215) {
							toast("账号不存在！");
						} else if (tempEC == 216) {
							toast("错误的充值方式！");
						} else if (tempEC == 217) {
							toast("错误的参数！");
						}
					} else {
						toast("获取数据失败！");
					}
				} else {
					toast("获取数据失败！");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
        // Every page is already loaded, so an empty list goes back without contacting the server.
        dateList = new ArrayList<BaseModel>();
		}
		return dateList;
	}
	
	@Override
	protected void onRefreshFailed(int operateType) {
		super.onRefreshFailed(operateType);
		// 加载更多失败时退回上一页，下次仍加载这一页
		if (operateType == OPERATE_REFRESH_FOOTER && page > 0) {
			page--;
		}
	}
	
	/** 后台线程里的提示交给主线程显示 */
	private void toast(final String text) {
		// The Handler is bound to the main looper, so the Toast is shown on the UI thread
		// whichever thread calls this.
		new android.os.Handler(android.os.Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(getContext(), text, Toast.LENGTH_SHORT).show();
			}
		});
	}

	public void cancelRefreshTask() {
		// Does nothing when no inherited refreshTask exists; otherwise it calls cancel with true.
		if (refreshTask != null) {
			refreshTask.cancel(true);
		}
	}

	public int getAllCount() {
		return allCount;
	}

	public void setAllCount(int allCount) {
		this.allCount = allCount;
	}

	public int getPage() {
		return page;
	}

	public void setPage(int page) {
		this.page = page;
	}
	
	public String getAccountCode() {
		return accountCode;
	}

	public void setAccountCode(String accountCode) {
		this.accountCode = accountCode;
	}

}
