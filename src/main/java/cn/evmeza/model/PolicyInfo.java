/*
 * Pairs one Policy with an AppCommentInfo so both can be passed around as a single model; it adds
 * no logic beyond accessors.
 */
package cn.evmeza.model;

import cn.allrun.model.BaseModel;

public class PolicyInfo extends BaseModel {

	public Policy getPolicy() {
		return mPolicy;
	}
	
	public void setPolicy(Policy policy) {
		mPolicy = policy;
	}
	
	public AppCommentInfo getPolicyComment() {
		return mPolicyComment;
	}
	
	public void setPolicyComment(AppCommentInfo policyComment) {
		mPolicyComment = policyComment;
	}
	
	private Policy mPolicy;
	private AppCommentInfo mPolicyComment;
}
