/*
 * Supplies the rows of the category drop-down, one for each name in the given list. The row at
 * clickPosition is marked as selected so the current category stands out. Rows are reused through
 * a view holder kept in each view's tag.
 */
package cn.evmeza.ui.read;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.evmeza.R;

import java.util.List;

/**
*  书吧分类下拉框Adapter
*
*/
public class ReadClassBookBarListAdapter extends BaseAdapter{

	private List<String> categoryList;
	private Context context;
	/**
	 * Index of the selected row, fixed when the adapter is built; the activity builds a new
	 * adapter each time the popup opens.
	 */
	private int clickPosition;

	public ReadClassBookBarListAdapter(List<String> categoryList,Context context,int clickPosition) {
		this.categoryList = categoryList;
		this.context = context;
		this.clickPosition = clickPosition;
    }
	
	@Override
	public int getCount() {
		return categoryList.size();
	}

	@Override
	public Object getItem(int position) {
		return categoryList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		CategoryViewHolder categoryViewHolder;
		// A new row is inflated only when no recycled view is given, and its child views are
		// looked up once and stored in the tag.
		if (convertView == null) {
			categoryViewHolder = new CategoryViewHolder();
			convertView = View.inflate(context,R.layout.book_category_list_item, null);
			categoryViewHolder.tvCategoryName = (TextView)convertView.findViewById(R.id.tv_category_name);
			categoryViewHolder.layoutDivider = (LinearLayout)convertView.findViewById(R.id.ll_other_category_divider);
			categoryViewHolder.tvCategoryName.setSelected(true);
			convertView.setTag(categoryViewHolder);
		} else {
			categoryViewHolder = (CategoryViewHolder)convertView.getTag();	
		}
		// Selection is set on every bind because a recycled row may still carry the state of
		// another position.
		if(position == clickPosition){
			categoryViewHolder.tvCategoryName.setSelected(true);
		}else{
			categoryViewHolder.tvCategoryName.setSelected(false);
		}

		categoryViewHolder.tvCategoryName.setText(categoryList.get(position));
		return convertView;
	}
	
	/**
	 * Holds a row's views so they are not looked up again when the row is reused.
	 */
	private class CategoryViewHolder{
		private TextView tvCategoryName;
		private LinearLayout layoutDivider;
	}

}
