/*
 * Shows a growth screen: a header with the default student's avatar, name, growth value and up to
 * five level dots, above three swipeable tabs for the teacher, all and parent pages. When the
 * activity is created, a broadcast receiver is registered and a background task loads a
 * CareInitInfo. That result fills the header and is passed in a Bundle as arguments to each tab's
 * fragment. Later broadcasts either patch the held careInfo from a parceled CareInfo or trigger a
 * fresh fetch, and both paths end in updateView. The inner TabsAdapter keeps the TabHost and
 * ViewPager on the same position in both directions and caches one fragment per position.
 */
package cn.evmeza.ui.growup;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import cn.allrun.android.utils.ActivityUtil;
import cn.allrun.android.utils.SoftInputUtil;
import cn.allrun.java.utils.StringUtil;
import cn.evmeza.App;
import cn.evmeza.R;
import cn.evmeza.api.biz.CareBiz;
import cn.evmeza.api.biz.task.EasyLocalTask;
import cn.evmeza.local.AppLocalCache;
import cn.evmeza.model.CareInfo;
import cn.evmeza.model.CareInitInfo;
import cn.evmeza.ui.care.CircleImageView;
import cn.evmeza.ui.fragment.BaseTabFragment;
import cn.evmeza.util.ui.image.ImageHolder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Suppresses the lint hint raised by fragmentCache, which is a HashMap keyed by Integer.
 */
@SuppressLint("UseSparseArrays")
public class GrowUpFragment_2015_2Old extends BaseTabFragment {							

	private TabHost mTabHost;
	private ViewPager mViewPager;
	private TabsAdapter mTabsAdapter;
	
    private TextView textViewName;
	private CircleImageView circleImageViewHeadImage;
	private TextView textViewValue;
	private ImageView imageViewLevel1;
	private ImageView imageViewLevel2;
	private ImageView imageViewLevel3;
	private ImageView imageViewLevel4;
	private ImageView imageViewLevel5;

	private ImageView imageViewSend;
	/**
	 * Fragments created by TabsAdapter.getItem, keyed by page position, so each later call for a
	 * position returns the same instance.
	 */
	private Map<Integer, Fragment> fragmentCache = new HashMap<Integer, Fragment>();
	
	/**
	 * Last fetched header data. It is null until loadInitData succeeds and stays null when that
	 * fetch throws. updateView reads it and onFeedback patches it.
	 */
	private CareInitInfo careInfo;
	/**
	 * Created and registered in onActivityCreated, then unregistered and cleared in onDestroyView.
	 */
	protected BroadcastReceiver receiver;
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// Each matching broadcast is handed straight to onFeedback.
		receiver = new BroadcastReceiver() {
			
			@Override
			public void onReceive(Context context, Intent intent) {
				onFeedback(intent);
			}
		};
		IntentFilter filter = new IntentFilter();
		// Only these two actions reach onFeedback through this receiver, so its sending and ng
		// branches are not triggered by it.
		filter.addAction("evmeza.action.create.common.care.ok");//添加成功  关注
        filter.addAction("evmeza.action.create.common.care.del");//删除
        getAct().registerReceiver(receiver, filter);
		
		// Runs after registration, so a broadcast that arrives during the fetch is still received.
		// onFeedback checks that careInfo is non-null before using it for the ok action.
		loadInitData();
	}

	@Override
	public void onDestroyView() {
		// The null check and the reset turn a second call into a no-op instead of a second
		// unregister, which Context rejects with IllegalArgumentException.
		if (receiver != null) {
			getAct().unregisterReceiver(receiver);
			receiver = null;
		}
		super.onDestroyView();
	}

	
	/**
	 * 加载数据
	 */
	private void loadInitData(){
		waitingView.show();
		new EasyLocalTask<Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				try {
					// Runs off the main thread, and any exception is treated the same as having no
					// data.
					careInfo = CareBiz.getInitCareInfoList();	
				} catch (Exception e) {
					careInfo = null;
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);		
				// On failure the tabs are still built, but with null arguments and without binding
				// the header views, so textViewValue stays null.
				if(careInfo == null){
					waitingView.hide();
					initTabhost(null);
				} else {
					Bundle data = new Bundle();
					data.putParcelable("careInfo", careInfo);
					// initData reads careInfo through updateView, so it is only called on this
					// branch, where careInfo is non-null, and it runs before the tabs are built.
					initData();
					initTabhost(data);
					waitingView.hide();
				}
			};
		}.execute();
	}
	
	private void initData(){
		textViewName = (TextView) findViewById(R.id.textViewName);
		circleImageViewHeadImage = (CircleImageView) findViewById(R.id.circleImageViewHeadImage);
		textViewValue= (TextView) findViewById(R.id.textViewValue);
		imageViewLevel1 = (ImageView) findViewById(R.id.imageViewLevel1);
		imageViewLevel2 = (ImageView) findViewById(R.id.imageViewLevel2);
		imageViewLevel3 = (ImageView) findViewById(R.id.imageViewLevel3);
		imageViewLevel4 = (ImageView) findViewById(R.id.imageViewLevel4);
		imageViewLevel5 = (ImageView) findViewById(R.id.imageViewLevel5);
		imageViewSend = (ImageView) findViewById(R.id.imageViewSend);
		

		// Avatar and name come from the current user's default student, not from careInfo. Empty
		// values leave the layout's defaults in place.
		String face = App.getCurrentUser().getDefaultStudent().getFace();
		if(!StringUtil.isEmpty(face)) {
			ImageHolder.setAvatar(circleImageViewHeadImage, face, R.drawable.default_avatar);
		}
		String name = App.getCurrentUser().getDefaultStudent().getStudentName();
		if (!StringUtil.isEmpty(name)) {
			textViewName.setText(name);
		}
		updateView();
		// The send button opens CreateCareAct.
		imageViewSend.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(getActivity(), CreateCareAct.class);
				ActivityUtil.startActivity(getActivity(), i);
			}
		});
	}
	
	/**
	 * Requires careInfo and the header views to be set. The growth value is shown as text, and the
	 * teacher and parent scale values are summed to choose how many dots to show, counted back
	 * from imageViewLevel5. For example, teacher 2 plus parent 1 gives 3, so levels 3, 4 and 5 are
	 * visible and levels 1 and 2 are gone. A sum below 0 or above 5 matches no branch and leaves
	 * the dots as they were.
	 */
	private void updateView(){
		//设置成长值
				textViewValue.setText(String.valueOf(careInfo.getCompareValue()));
				//设置等级小圆点
				int i = careInfo.getTeacherScaleValue() + careInfo.getParentsScaleValue();
				if(i == 1){
					imageViewLevel1.setVisibility(View.GONE);
					imageViewLevel2.setVisibility(View.GONE);
					imageViewLevel3.setVisibility(View.GONE);
					imageViewLevel4.setVisibility(View.GONE);
					imageViewLevel5.setVisibility(View.VISIBLE);
				} else if(i == 2){
					imageViewLevel1.setVisibility(View.GONE);
					imageViewLevel2.setVisibility(View.GONE);
					imageViewLevel3.setVisibility(View.GONE);
					imageViewLevel4.setVisibility(View.VISIBLE);
					imageViewLevel5.setVisibility(View.VISIBLE);
				} else if(i == 3){
					imageViewLevel1.setVisibility(View.GONE);
					imageViewLevel2.setVisibility(View.GONE);
					imageViewLevel3.setVisibility(View.VISIBLE);
					imageViewLevel4.setVisibility(View.VISIBLE);
					imageViewLevel5.setVisibility(View.VISIBLE);
				} else if(i == 4){
					imageViewLevel1.setVisibility(View.GONE);
					imageViewLevel2.setVisibility(View.VISIBLE);
					imageViewLevel3.setVisibility(View.VISIBLE);
					imageViewLevel4.setVisibility(View.VISIBLE);
					imageViewLevel5.setVisibility(View.VISIBLE);
				} else if(i == 0){
					imageViewLevel1.setVisibility(View.GONE);
					imageViewLevel2.setVisibility(View.GONE);
					imageViewLevel3.setVisibility(View.GONE);
					imageViewLevel4.setVisibility(View.GONE);
					imageViewLevel5.setVisibility(View.GONE);
				} else if(i == 5){
					imageViewLevel1.setVisibility(View.VISIBLE);
					imageViewLevel2.setVisibility(View.VISIBLE);
					imageViewLevel3.setVisibility(View.VISIBLE);
					imageViewLevel4.setVisibility(View.VISIBLE);
					imageViewLevel5.setVisibility(View.VISIBLE);
				}
	}
	
	/**
	 * The same Bundle is given to all three tabs. Each tab's tag is a localized string that also
	 * becomes its label, and the strings teacher, all and parent are later written into the
	 * arguments as the type.
	 */
	private void initTabhost(Bundle savedInstanceState){
		mTabHost = (TabHost) findViewById(android.R.id.tabhost);
		mTabHost.setup();
		mViewPager = (ViewPager) findViewById(R.id.pager); 
		mTabsAdapter = new TabsAdapter(getActivity(), mTabHost, mViewPager);
		mTabsAdapter.addTab(mTabHost.newTabSpec(getString(R.string.growup_select_teacher)), GrowUpTeacherFragment.class,savedInstanceState,"teacher");
		mTabsAdapter.addTab(mTabHost.newTabSpec(getString(R.string.growup_select_all)), GrowUpAllFragment.class, savedInstanceState,"all");
		mTabsAdapter.addTab(mTabHost.newTabSpec(getString(R.string.growup_select_parent)), GrowUpParentFragment.class,savedInstanceState,"parent");
		// Selects by tag, so the all tab, added second at position 1, is shown first rather than
		// the teacher tab.
		mTabHost.setCurrentTabByTag(getString(R.string.growup_select_all));
	}

	
	/**
	 * Links a TabHost and a ViewPager so that tab changes move the pager and page swipes move the
	 * tab. The TabHost's own content is only a placeholder.
	 */
	public class TabsAdapter extends FragmentPagerAdapter  
        implements TabHost.OnTabChangeListener, ViewPager.OnPageChangeListener {  

        private final ArrayList<TabInfo> mTabs = new ArrayList<TabInfo>();
        private final Context mContext;  
        private final TabHost mTabHost;  
        private final ViewPager mViewPager;  
        @Override
		public void onTabChanged(String tabId) {
			int position = mTabHost.getCurrentTab();
			mViewPager.setCurrentItem(position);
			for (int i = 0; i < mTabHost.getTabWidget().getChildCount(); i++) {  
				TextView tv = (TextView) mTabHost.getTabWidget().getChildAt(i).findViewById(R.id.tab_label);  
				if (position == i) {  
					tv.setTextColor(GrowUpFragment_2015_2Old.this.getResources().getColor(R.color.white));  
					tv.setBackgroundDrawable(getResources().getDrawable(R.drawable.growup_selected_tab));
				} else {  
					tv.setTextColor(GrowUpFragment_2015_2Old.this.getResources().getColor(R.color.black));  
					tv.setBackgroundDrawable(getResources().getDrawable(R.drawable.value_select_bg));
				}
			}  
		}
		/**
		 * Per-tab record of the tag, the fragment class, the shared arguments and the type string
		 * that getItem writes into those arguments.
		 */
		final class TabInfo {  
            protected final String tag;
            private final Class<?> clss;  
            private final Bundle args;
            private final String type;
              
            TabInfo(String _tag, Class<?> _class, Bundle _args, String _type) {  
                tag = _tag;  
                args = _args;
                type = _type;
                clss = _class;
            }  
        }
        
        /**
         * TabHost needs content for each tab, so this returns a zero-size empty View while the
         * ViewPager shows the real pages.
         */
        class DummyTabFactory implements TabHost.TabContentFactory {  
            private final Context mContext;  
  
            public DummyTabFactory(Context context) {  
                mContext = context;  
            }  
  
            @Override  
            public View createTabContent(String tag) {  
                View v = new View(mContext);  
                v.setMinimumWidth(0);  
                v.setMinimumHeight(0);  
                return v;  
            }  
        }  
        
        /**
         * Registers itself as the TabHost's change listener and as the pager's adapter and page
         * listener, so constructing it wires both directions.
         */
        public TabsAdapter(FragmentActivity activity, TabHost tabHost, ViewPager pager) {  
            super(activity.getSupportFragmentManager());  
            mContext = activity;  
            mTabHost = tabHost;  
            mViewPager = pager;  
            mTabHost.setOnTabChangedListener(this);  
            mViewPager.setAdapter(this);
            mViewPager.setOnPageChangeListener(this);
        }  

        /**
         * The tag serves as both the TabInfo key and the visible label in an inflated indicator.
         * notifyDataSetChanged after each add lets the pager pick up the new count.
         */
        public void addTab(TabHost.TabSpec tabSpec, Class<?> clss, Bundle args, String type) {
            String tag = tabSpec.getTag();  
            TabInfo info = new TabInfo(tag, clss, args, type);  
            mTabs.add(info);  
            
            // Tab content is an empty placeholder; pages are shown by the ViewPager
            tabSpec.setContent(new DummyTabFactory(mContext));
            
            // Customize tab view
            View tabIndicator = View.inflate(mContext, R.layout.find_tab_indicator_growup, null);
            
            TextView title = (TextView) tabIndicator.findViewById(R.id.tab_label);
            title.setText(tag);
            tabSpec.setIndicator(tabIndicator); 
            
            mTabHost.addTab(tabSpec);  
            notifyDataSetChanged();  
        }
  
        @Override  
        public int getCount() {  
            return mTabs.size();  
        }  
  
        @Override  
        public Fragment getItem(int position) {  
        	TabInfo info = mTabs.get(position);
        	Fragment fragment = fragmentCache .get(position);
            if (fragment == null) {
                if (info == null) {
            	return null;
                } else {
            	if (info.clss.getName().equals("cn.evmeza.ui.growup.GrowUpTeacherFragment")) {
            		fragment = GrowUpTeacherFragment.create(info.args);
            	} else if (info.clss.getName().equals("cn.evmeza.ui.growup.GrowUpParentFragment")) {
            		fragment = GrowUpParentFragment.create(info.args);
            	} else if (info.clss.getName().equals("cn.evmeza.ui.growup.GrowUpAllFragment")) {
            		fragment = GrowUpAllFragment.create(info.args);
            	}
                fragmentCache.put(position, fragment);
                
			if (info.args != null) {
				info.args.putString("type", info.type);
				fragment.setArguments(info.args);
			}
            }
        }
			return fragment;
        }
  
        /**
         * This override is empty, so the base class never detaches pages that scroll out of range.
         * Each fragment stays attached once created, in line with the position cache.
         */
        @Override  
        public void destroyItem(ViewGroup container, int position, Object object) {  
        }

		@Override
		public void onPageScrollStateChanged(int state) {
			
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			
		}

		@Override
		public void onPageSelected(int position) {
			// Moving to the first page, the teacher tab, hides the soft keyboard.
			if (position == 0) {
				SoftInputUtil.hideSoftKeyboard(mTabHost);
			}

			TabWidget widget = mTabHost.getTabWidget();
			// Descendant focus is blocked while the tab is switched and then restored, so a
			// swipe-driven tab change does not move focus into the tab widget.
			int oldFocusability = widget.getDescendantFocusability();
			widget.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
			// This fires onTabChanged, which sets the pager to the page it is already on and
			// recolors the labels.
			mTabHost.setCurrentTab(position);
			widget.setDescendantFocusability(oldFocusability);
		}
    }  
	@Override
	protected int getContentViewID() {
		return R.layout.growup_fragment_old_2015_2;
	}

	@Override
	public void autoRefresh() {
		
	}

	
	@Override
	public void onFeedback(Intent intent) {
		String action = intent.getAction();
		if (action.equals("evmeza.action.sending.common.care")) {
			
		} else if (action.equals("evmeza.action.create.common.care.ok")) {
			CareInfo model = intent.getParcelableExtra("model");
			if (careInfo != null && textViewValue != null) {
				careInfo.setCompareValue(model.getCompareValue());
				careInfo.setTeacherScaleValue(model.getTeacherScaleValue());
				careInfo.setParentsScaleValue(model.getParentsScaleValue());
				updateView();
			}
			AppLocalCache.saveCareDraft("");
		} else if (action.equals("evmeza.action.create.common.care.ng")) {
		} else if (action.equals("evmeza.action.create.common.care.del")) {
			loadUpdateData();
		}
	}
	
	/**
	 * Refetches without the waiting view. On failure careInfo keeps its previous value, so the
	 * header keeps showing what it had. updateView runs whenever careInfo is non-null.
	 */
	private void loadUpdateData(){
		new EasyLocalTask<Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				try {
					careInfo = CareBiz.getInitCareInfoList();	
				} catch (Exception e) {
					// the values already shown are kept
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);		
				if(careInfo != null){
					updateView();
				}
			};
		}.execute();
	}
}
