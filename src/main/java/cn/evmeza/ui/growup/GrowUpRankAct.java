/*
 * Shows the growth-record ranking. onCreate binds the views, and then loadInitData fetches a
 * CareRank through CareBiz on a background task. The task fills three podium rows and the current
 * student's own row. Init has to run before loadInitData, because onPostExecute writes to the
 * views that Init looks up.
 */
package cn.evmeza.ui.growup;

import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.allrun.android.widget.WaitingView;
import cn.evmeza.R;
import cn.evmeza.api.biz.CareBiz;
import cn.evmeza.api.biz.task.EasyLocalTask;
import cn.evmeza.model.CareRank;
import cn.evmeza.model.CareStudentInfo;
import cn.evmeza.ui.BaseReceiverAct;
import cn.evmeza.ui.care.CircleImageView;
import cn.evmeza.util.ui.image.ImageHolder;

public class GrowUpRankAct extends BaseReceiverAct {

	/**
	 * Gap placed between a label or name and its value in the rank texts.
	 */
	private final String SPACE = "     ";
	private CareRank careRank;

	private TextView tvFirstNameAndCompareValue;
	private TextView tvSecondNameAndCompareValue;
	private TextView tvThirdNameAndCompareValue;
	private TextView tvSelfName;
	private TextView tvSelfCompareValue;
	private TextView tvSelfTeacherValue;
	private TextView tvSelfParentValue;

	private CircleImageView ivFirstFace;
	private CircleImageView ivSecondFace;
	private CircleImageView ivThirdFace;
	private CircleImageView ivSelfFace;
	protected WaitingView waitingView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.growup_rank);
		Init();
		loadInitData();
	}

	private void Init() {
		waitingView = getWaitingView();

		Button btnBack = (Button) findViewById(R.id.btn_back);
		btnBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				finishWithAnim();
			}
		});

		LinearLayout llFirstLayout = (LinearLayout) findViewById(R.id.ll_number_first);
		LinearLayout llSecondLayout = (LinearLayout) findViewById(R.id.ll_number_second);
		LinearLayout llThirdLayout = (LinearLayout) findViewById(R.id.ll_number_third);
		// The three podium containers hold views with the same ids, so each search is scoped to
		// one container to reach that container's own views.
		ivFirstFace = (CircleImageView) llFirstLayout.findViewById(R.id.iv_student_face);
		ivSecondFace = (CircleImageView) llSecondLayout.findViewById(R.id.iv_student_face);
		ivThirdFace = (CircleImageView) llThirdLayout.findViewById(R.id.iv_student_face);

		tvFirstNameAndCompareValue = (TextView) llFirstLayout.findViewById(R.id.tv_student_name);
		tvSecondNameAndCompareValue = (TextView) llSecondLayout.findViewById(R.id.tv_student_name);
		tvThirdNameAndCompareValue = (TextView) llThirdLayout.findViewById(R.id.tv_student_name);

		ivSelfFace = (CircleImageView) findViewById(R.id.iv_self_face);
		tvSelfName = (TextView) findViewById(R.id.tv_self_name);
		tvSelfCompareValue = (TextView) findViewById(R.id.tv_compare_value);
		tvSelfTeacherValue = (TextView) findViewById(R.id.tv_teacher_value);
		tvSelfParentValue = (TextView) findViewById(R.id.tv_parent_value);

	}

	private void loadInitData() {
		waitingView.show();
		new EasyLocalTask<Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				try {
					// Any exception becomes a null careRank, in which case only the waiting view
					// is hidden and the views keep their layout defaults.
					careRank = CareBiz.GetCareRank();
				} catch (Exception e) {
					careRank = null;
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				if (careRank == null) {
					waitingView.hide();
				} else {
					CareStudentInfo firstCareStudentInfo = careRank.getFirstCareStudentInfo();
					CareStudentInfo secondCareStudentInfo = careRank.getSecondCareStudentInfo();
					CareStudentInfo thirdCareStudentInfo = careRank.getThirdCareStudentInfo();
					CareStudentInfo selfCareStudentInfo = careRank.getSelfCareStudentInfo();
					// An avatar is loaded only for a non-empty face string; otherwise the image
					// view keeps what the layout set.
					if (firstCareStudentInfo.getStudentFace() != null && firstCareStudentInfo.getStudentFace().length() > 0) {
						ImageHolder.setAvatar(ivFirstFace, firstCareStudentInfo.getStudentFace());
					}
					if (secondCareStudentInfo.getStudentFace() != null && secondCareStudentInfo.getStudentFace().length() > 0) {
						ImageHolder.setAvatar(ivSecondFace, secondCareStudentInfo.getStudentFace());
					}
					if (thirdCareStudentInfo.getStudentFace() != null && thirdCareStudentInfo.getStudentFace().length() > 0) {
						ImageHolder.setAvatar(ivThirdFace, thirdCareStudentInfo.getStudentFace());
					}

					tvFirstNameAndCompareValue.setText(firstCareStudentInfo.getStudentName() + SPACE);
					// A compare value of 0 or below is left off, so a student with value 0 shows
					// only the name and the spacer.
					if (firstCareStudentInfo.getCompareValue() > 0) {
						tvFirstNameAndCompareValue.append(formatTextColor(firstCareStudentInfo.getCompareValue()));
					}
					tvSecondNameAndCompareValue.setText(secondCareStudentInfo.getStudentName() + SPACE);
					if (secondCareStudentInfo.getCompareValue() > 0) {
						tvSecondNameAndCompareValue.append(formatTextColor(secondCareStudentInfo.getCompareValue()));
					}
					tvThirdNameAndCompareValue.setText(thirdCareStudentInfo.getStudentName() + SPACE);
					if (thirdCareStudentInfo.getCompareValue() > 0) {
						tvThirdNameAndCompareValue.append(formatTextColor(thirdCareStudentInfo.getCompareValue()));
					}

					tvSelfName.setText(selfCareStudentInfo.getStudentName());
					if (selfCareStudentInfo.getStudentFace() != null && selfCareStudentInfo.getStudentFace().length() > 0) {
						ImageHolder.setAvatar(ivSelfFace, selfCareStudentInfo.getStudentFace());
					}
					// The self row shows the compare value even when it is zero; for example, a
					// value of 0 still gives the label, the spacer and 0.
					tvSelfCompareValue.setText("综合值" + SPACE + selfCareStudentInfo.getCompareValue());
					tvSelfParentValue.setText("家长值" + SPACE + selfCareStudentInfo.getParentsValue());
					tvSelfTeacherValue.setText("教师值" + SPACE + " " + selfCareStudentInfo.getTeacherValue());
					waitingView.hide();
				}
			}

		}.execute();
	}

	/**
	 * Wraps the number in an HTML font tag with a fixed colour; Html.fromHtml turns it into a
	 * styled Spanned, so append keeps the colour in the TextView.
	 */
	private Spanned formatTextColor(int number) {
		return Html.fromHtml("<font color='" + "#FF8E01" + "'>" + number + "</font>");
	}

}
