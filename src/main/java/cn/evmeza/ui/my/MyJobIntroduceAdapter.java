/*
 * A list adapter that shows the organizations a user belongs to, with logo, short name, role text,
 * a spokesman badge and an attestation tag. Rows are recycled through a Holder kept in the view
 * tag, and every field is set on each bind in both branches, so a reused row never keeps values
 * from the organization it showed before.
 */
package cn.evmeza.ui.my;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.allrun.android.utils.DensityUtil;
import cn.allrun.java.utils.StringUtil;
import cn.evmeza.R;
import cn.evmeza.model.Organization;
import cn.evmeza.util.ui.image.ImageHolder;
import cn.evmeza.widget.RoundImageView;

import java.util.List;

public class MyJobIntroduceAdapter extends BaseAdapter {
	
	private Context mContext;
	private List<Organization> mOrgList;
	
	public MyJobIntroduceAdapter(Context context , List<Organization> list){
		super();
		this.mContext = context;
		this.mOrgList = list;
	}

	@Override
	public int getCount() {
		// The list is held by reference, so the caller's later edits appear once the adapter is
		// notified.
		return mOrgList.size();
	}

	@Override
	public Object getItem(int position) {
		return mOrgList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder;
		if(convertView == null){
			holder = new Holder();
			convertView = View.inflate(mContext, R.layout.my_fragment_job_item, null);
			holder.ivLogo = (RoundImageView)convertView.findViewById(R.id.my_fragment_job_org_logo);
			// The logo size is fixed at inflate time to 48dp converted to pixels.
			holder.ivLogo.setImageSize(DensityUtil.dip2px(mContext, 48));
			holder.tvOrgName = (TextView)convertView.findViewById(R.id.my_fragment_job_org_name);
			holder.tvHeaderShip = (TextView)convertView.findViewById(R.id.my_fragment_job_item_name);
			holder.ivSpokesman = (ImageView)convertView.findViewById(R.id.my_fragment_job_item_spokesman);
			holder.ivAttestationTag = (ImageView)convertView.findViewById(R.id.iv_attestation_tag);
			convertView.setTag(holder);
		}else{
			holder = (Holder)convertView.getTag();
		}
		Organization org = mOrgList.get(position);
		holder.tvOrgName.setText(org.getShortName());
		if(!StringUtil.isEmpty(org.getLogUrl())){
			ImageHolder.setAvatar(holder.ivLogo,
					org.getLogUrl(), R.drawable.default_org_logo);
		}else{
			// The call with null is kept so a recycled row shows the default org logo rather than
			// the previous organization's logo.
			ImageHolder.setAvatar(holder.ivLogo, null, R.drawable.default_org_logo);
		}
		if(!StringUtil.isEmpty(org.getHeadership())){
			holder.tvHeaderShip.setText(org.getHeadership());
		}else{
			// An empty headership falls back to the generic member label.
			holder.tvHeaderShip.setText(R.string.org_member);
		}
		
		// The badge is shown only when the spokesman level is exactly 1; any other level, such as
		// 0 or 2, hides it.
		if(org.getSpokesmanLevel() == 1){
			holder.ivSpokesman.setVisibility(View.VISIBLE);
		}else{
			holder.ivSpokesman.setVisibility(View.GONE);
		}
		
		// The tag is shown only when the attestation value is exactly 2; every other value hides
		// it.
		if(org.getIsAttestation() != 2){
			holder.ivAttestationTag.setVisibility(View.GONE);
		}else{
			holder.ivAttestationTag.setVisibility(View.VISIBLE);
		}		
		return convertView;
	}
	
	private class  Holder{
		RoundImageView ivLogo;
		TextView tvOrgName;
		TextView tvHeaderShip;
		ImageView ivSpokesman;
		ImageView ivAttestationTag;
		
	}

}
