/*
 * Shows the school news list in a paging list view and opens a tapped item in WebAct, passing its
 * url and its subject as the page title. onCreate wires the layout, the waiting view, the back
 * button and an adapter over the news list. The list view loads and pages the data, and
 * NewsAdapter draws each row. Tapping a row that is not a SchoolNews does nothing.
 */
package cn.evmeza.ui.schoolnews;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import cn.allrun.android.utils.ActivityUtil;
import cn.allrun.android.widget.WaitingView;
import cn.allrun.java.utils.DatetimeUtil;
import cn.allrun.model.BaseModel;
import cn.evmeza.R;
import cn.evmeza.adapter.ZYAdapter;
import cn.evmeza.model.SchoolNews;
import cn.evmeza.ui.BaseReceiverAct;
import cn.evmeza.util.ui.WebAct;

import java.util.ArrayList;
import java.util.List;

/**
 * 校园新闻（school_news_fragment）：默认班级所在学校的新闻，分页加载（SchoolNewsListView）。
 * 点一条用 WebAct 打开它的页面（extra url、title）。
 */
public class SchoolNewsFragmentAct extends BaseReceiverAct implements View.OnClickListener, AdapterView.OnItemClickListener {

	private SchoolNewsListView lvNews;
	/**
	 * Handed to NewsAdapter in onCreate. The adapter casts every row to SchoolNews, so only
	 * SchoolNews entries belong here.
	 */
	private List<BaseModel> news = new ArrayList<BaseModel>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.school_news_fragment);
		waitingView = (WaitingView) findViewById(R.id.waiting_view);
		lvNews = (SchoolNewsListView) findViewById(R.id.lv_schoolnews);
		lvNews.setOnItemClickListener(this);
		findViewById(R.id.btn_back).setOnClickListener(this);
		lvNews.setAdapter(new NewsAdapter(news));
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The item is read through the parent rather than by indexing news, so the position still
		// maps correctly if the list view puts rows ahead of the data.
		Object item = parent.getItemAtPosition(position);
		if (!(item instanceof SchoolNews)) {
			return;
		}
		SchoolNews n = (SchoolNews) item;
		Intent intent = new Intent(this, WebAct.class);
		intent.putExtra("url", n.getUrl());
		intent.putExtra("title", n.getSubject());
		ActivityUtil.startActivity(this, intent);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_back) {
			finishWithAnim();
		}
	}

	private class NewsAdapter extends ZYAdapter {

		NewsAdapter(List<BaseModel> list) {
			super(list, SchoolNewsFragmentAct.this);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are recycled: a view is inflated only when there is none to reuse, and all
			// three text fields are overwritten below so no stale values remain.
			if (null == convertView) {
				convertView = View.inflate(context, R.layout.school_news_list_item, null);
			}
			// Every entry must be a SchoolNews, because this cast is unchecked.
			SchoolNews n = (SchoolNews) baseModelList.get(position);
			((TextView) convertView.findViewById(R.id.tv_title)).setText(n.getSubject());
			((TextView) convertView.findViewById(R.id.tv_weibo_content)).setText(n.getContent());
			((TextView) convertView.findViewById(R.id.tv_time)).setText(DatetimeUtil.convertDateTime(n.getTimestamp()));
			return convertView;
		}
	}
}
