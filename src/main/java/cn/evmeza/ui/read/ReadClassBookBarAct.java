/*
 * Shows a class book bar as a pull-to-refresh grid of books, filtered by one category picked from
 * a drop-down popup. Every load goes through getBookList, which fetches one page in the background
 * from ReadBiz for the current category and page. A refresh then replaces the contents of the
 * shared bookList, while a load more appends only the books whose ids are not already shown. The
 * grid adapter holds this same bookList object, so after each change it only needs
 * notifyDataSetChanged. A refresh from page 1 is started by the refresh-booklist broadcast, a pull
 * down, a category choice and the end of init.
 */
package cn.evmeza.ui.read;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.allrun.android.utils.ActivityUtil;
import cn.allrun.android.widget.WaitingView;
import cn.allrun.exception.BizFailure;
import cn.allrun.exception.ZYException;
import cn.allrun.model.BaseModel;
import cn.evmeza.App;
import cn.evmeza.R;
import cn.evmeza.api.biz.ReadBiz;
import cn.evmeza.api.biz.task.BizDataAsyncTask;
import cn.evmeza.model.BookInfo;
import cn.evmeza.ui.BaseReceiverAct;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

/**
 * 阅读管理班级书吧Act
 */
public class ReadClassBookBarAct extends BaseReceiverAct implements View.OnClickListener {
	private Button btnBack;
	private TextView tvBookCategory;
	private PullToRefreshGridView pullToRefreshGridViewBooks;
	private ReadClassBookBarAdapter adapter;
	private List<BaseModel> bookList;
	private List<String> categoryList;
	/**
	 * Operation flags passed to getBookList; their values only need to differ from each other.
	 */
	private static final int OPERATE_UPDATE = 9292;
	private static final int OPERATE_LOADMORE = 9393;

	/**
	 * page is the last page requested, counted from 1; category is the App.bookCa key of the
	 * chosen category and starts at 1 to match the first list entry.
	 */
	private int page = 1;
	private int category = 1;
	protected BroadcastReceiver receiver;
	private int clickPosition = 0;			//标记点击分类下的索引

	public static final String BOOK_ID = "book_id";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.read_class_book_bar_act);
		// Reloads the first page whenever the refresh-booklist action is broadcast.
		receiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				getBookList(OPERATE_UPDATE);
			}
		};
		IntentFilter filter = new IntentFilter();
		filter.addAction("evmeza.action.refresh.booklist");
		// From API 33 a runtime-registered receiver must say whether it is exported; not exported
		// means it only receives broadcasts from this app or the system.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter);
		}

		// init also starts the first load.
		init();

	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btn_back:
				finishWithAnim();
				break;
			case R.id.tv_book_category:
				showCategoryWindow(v);
				break;
		}

	}
	
	/**
	 * 初始化数据
	 */
	@SuppressLint("UseSparseArrays")
	public void init() {
		bookList = new ArrayList<BaseModel>();
		categoryList = new ArrayList<String>();

		tvBookCategory = (TextView) findViewById(R.id.tv_book_category);
		waitingView = (WaitingView) findViewById(R.id.waiting_view);
		tvBookCategory.setOnClickListener(this);
		
		// Category names are read from App.bookCa under keys 1 to size, so list index i-1 holds
		// key i, and the label shows the first name. If bookCa is null, the list stays empty and
		// the label keeps its layout text.
		Map<Integer, String> maps = new HashMap<Integer, String>();
		maps = App.bookCa;
		if(maps != null){
			for(int i = 1 ; i < maps.size() + 1 ; i++){
				categoryList.add(maps.get(i));
				tvBookCategory.setText(categoryList.get(0));
			}
		}

		btnBack = (Button) findViewById(R.id.btn_back);
		btnBack.setOnClickListener(this);

		pullToRefreshGridViewBooks = (PullToRefreshGridView) findViewById(R.id.pullToRefreshGridViewBooks);
		pullToRefreshGridViewBooks.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<GridView>() {
			
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<GridView> refreshView) {
				getBookList(OPERATE_UPDATE);
			}
			
			@Override
			public void onPullUpToRefresh(PullToRefreshBase<GridView> refreshView) {
				// Load more only runs once the grid holds at least 10 books; a shorter list is
				// treated as the last page, so the spinner is simply stopped.
				if (bookList == null) {
					pullToRefreshGridViewBooks.onRefreshComplete();
					return;
				} else if (bookList.size() == 0) {
					pullToRefreshGridViewBooks.onRefreshComplete();
					return;
				} else if (bookList.size() < 10) {
					pullToRefreshGridViewBooks.onRefreshComplete();
					return;
				}
				getBookList(OPERATE_LOADMORE);
			}
		});
		pullToRefreshGridViewBooks.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> view, View selectItemView, int position, long id) {
				Intent intent = new Intent(ReadClassBookBarAct.this,ReadBookDetailAct.class);
				// Passes the clicked book's id to the detail screen under BOOK_ID.
				intent.putExtra(BOOK_ID, ((BookInfo) bookList.get(position)).getId());
				ActivityUtil.startActivity(ReadClassBookBarAct.this, intent);
			}
		});
		getBookList(OPERATE_UPDATE);
		
	}

	/**
	 * 更新用户的书吧列表信息
	 * @param operate 操作标志 OPERATE_UPDATE为刷新 OPERATE_LOADMORE为加载更多
	 */
	private void getBookList(final int operate) {
		// The waiting view is hidden again in onPostExecute.
		waitingView.show();

		new BizDataAsyncTask<List<BaseModel>>() {
			@Override
			protected List<BaseModel> doExecute() throws ZYException, BizFailure {
				// Refresh resets page to 1, while load more increments it first, so pages go 1, 2,
				// 3 as the user keeps pulling up. On a JSONException the trace is printed and the
				// task returns null.
				if (operate == OPERATE_UPDATE) {
					try {
						page = 1;
						return ReadBiz.getBookBarList(0, 0, category, page);
					} catch (JSONException e) {
						e.printStackTrace();
					}

				} else if (operate == OPERATE_LOADMORE) {
					try {
						page++;
						return ReadBiz.getBookBarList(0, 0, category, page);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				return null;
			}

			@Override
			protected void onExecuteSucceeded(List<BaseModel> result) {

				// An empty page undoes the increment, so the next pull-up asks for the same page
				// again; for example, an empty page 3 sets page back to 2.
				if (result.size() == 0) {
					if(page > 1){
						page--;
					}
					pullToRefreshGridViewBooks.onRefreshComplete();
					return;
				}
				// For load more, each new book whose id matches a book already shown is collected.
				// If every new book matches, nothing is added; otherwise the matches are removed
				// and the rest are appended in order.
				if(operate != OPERATE_UPDATE){
					List<BaseModel> tempPosition = new ArrayList<BaseModel>();
					for(int i = 0; i < bookList.size(); i++){//遍历原有的数据
						for (int j = 0; j < result.size(); j++) {//遍历新的数据
							if(((BookInfo)bookList.get(i)).getId() == ((BookInfo)result.get(j)).getId()){//新旧数据ID有相同的数据就把该新数据加入到临时数据中
									tempPosition.add(result.get(j));
									break;
								}
							}
					}
					if(tempPosition.size() == result.size()){//如果临时数据的长度与新数据长度相等，则表示新数据与老数据相同，可结束当前请求
						pullToRefreshGridViewBooks.onRefreshComplete();
						return;
					}
						
					for (int i = 0; i < tempPosition.size(); i++) {//遍历临时数据，在新数据中将其删除
						result.remove(tempPosition.get(i));
					}
					bookList.addAll(result);//将删除重复后的新数据添加到老数据中
				}else{
					// Refresh replaces the contents in place rather than assigning a new list,
					// because the adapter keeps a reference to this same list.
					bookList.clear();bookList.addAll(0,result);
				}

				// The adapter is created on the first non-empty result and reused after that.
				if (adapter == null) {
					adapter = new ReadClassBookBarAdapter(bookList,ReadClassBookBarAct.this);
					pullToRefreshGridViewBooks.setAdapter(adapter);
				} else
					adapter.notifyDataSetChanged();
				pullToRefreshGridViewBooks.onRefreshComplete();
			}

			@Override
			protected void onPostExecute(Boolean result) {
				super.onPostExecute(result);
				waitingView.hide();
			}
		}.execute();
	}

	/**
	 * 书籍分类下拉框
	 * @param v
	 */
	private void showCategoryWindow(View v) {
		LinearLayout categoryLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.read_class_book_bar_category_list, null);
		final ListView lvCategoryList = (ListView) categoryLayout.findViewById(R.id.lv_category_list);
		// clickPosition is passed in so the current category shows as selected.
		ReadClassBookBarListAdapter listAdapter = new ReadClassBookBarListAdapter(categoryList , this , clickPosition);
		lvCategoryList.setAdapter(listAdapter);
		final PopupWindow popupCategoryWindow = new PopupWindow(this);
		lvCategoryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				popupCategoryWindow.dismiss();
				// Position p maps to category key p+1, the same key its name was read from; for
				// example, the third entry sets category 3. The grid is cleared before the request
				// so the old books do not show under the new label.
				clickPosition = position;
				tvBookCategory.setText(categoryList.get(position));
				category = position + 1;
				bookList.clear();
				if(adapter != null){
					adapter.notifyDataSetChanged();
				}
				getBookList(OPERATE_UPDATE);
			}
		});
		// The popup is half the screen wide and shifted left from the label by a quarter of the
		// screen width; on a 1080 px display it is 540 px wide and moved 270 px left.
		int windowWidth = this.getWindowManager().getDefaultDisplay().getWidth() / 2;
		popupCategoryWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		popupCategoryWindow.setWidth(windowWidth);
		popupCategoryWindow.setContentView(categoryLayout);
		// The background, outside-touchable and focusable settings let a touch outside the popup
		// dismiss it.
		popupCategoryWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.transparent_image));
		popupCategoryWindow.setOutsideTouchable(true);
		popupCategoryWindow.setFocusable(true);
		int xPos = this.getWindowManager().getDefaultDisplay().getWidth() / 4;
		popupCategoryWindow.showAsDropDown(v, -xPos, 0);
	}

}
