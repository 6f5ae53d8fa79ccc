/*
 * Static helpers for opening user profiles and sharing app records. showUserInfo compares the
 * given id with the logged-in user's id to choose between the own-profile screen and the
 * other-user screen, and passes the id and name as extras. AppProcessor.showShareDialog offers
 * three share targets; each opens a selection screen carrying the app model under
 * KEY_APP_BASE_MODEL plus an action code. Both helpers cast the Context to Activity, so callers
 * must pass an Activity.
 */
package cn.evmeza.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import cn.allrun.android.utils.ActivityUtil;
import cn.evmeza.App;
import cn.evmeza.AppConfig;
import cn.evmeza.R;
import cn.evmeza.model.AppBaseModel;
import cn.evmeza.model.User;
import cn.evmeza.ui.find.GroupSelectAct;
import cn.evmeza.ui.find.OrganizationSelectAct;
import cn.evmeza.ui.my.MyDetailInfoAct;
import cn.evmeza.ui.my.UserDetailInfoAct;
import cn.evmeza.ui.privateletter.ChooseMemberCanChangeOrgAct;

public class CommonOperation {
	
	/**
	 * 显示用户个人信息
	 * @param userId
	 * @param userName
	 */
	public static void showUserInfo(int userId, String userName,Context context) {
		Intent intent =null;
		// isLoginUser reads App.getCurrentUser(), so a logged-in user must exist or the call
		// fails.
		if(isLoginUser(userId)){
			intent = new Intent(context, MyDetailInfoAct.class);
		}else{
			intent = new Intent(context, UserDetailInfoAct.class);
		}
		// Both target screens receive the same two extras, key_user_id and key_user_name.
		intent.putExtra("key_user_id", userId);
		intent.putExtra("key_user_name", userName);
		// The cast throws ClassCastException if the context is not an Activity, such as an
		// application context.
		ActivityUtil.startActivity((Activity)context, intent);
	}
	
	private static boolean isLoginUser(int userId){
		User loginUser = App.getCurrentUser();
		return userId == loginUser.getId();
	}
	
	public static void showAppDetail(){
		
	}
	
	public static void setAttachPicsView(){
		
	}
	
	public static void setAttachFilesView(){
		
	}
	
	public static void browseAttachPics(){
		
	}
	
	/**
	 * app的相关处理类<br/>
	 * 评论/回复/删除/分享 等相关操作<br/>.
	 */
	public static class AppProcessor{

		
		/**
		 * The share screens started below receive the model under this key and must read it back
		 * with the same key.
		 */
		public static final String KEY_APP_BASE_MODEL="key_app_base_model";
		
		
		public static void comment(){
			
		}
		
		public static void replyComment(){
			
		}
		
		public static void deleteComment(){
			
		}
		
		/**
		 * 分享应用
		 * @param context
		 * @param appModel 待分享的应用信息model
		 */
		public static void showShareDialog(final Context context,final AppBaseModel appModel){
			// The dialog has no title; its entries come from R.array.shares, and the position of
			// the tapped entry picks the target below.
			AlertDialog.Builder b = new AlertDialog.Builder(context);
			DialogInterface.OnClickListener lis = new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					Intent intent= null;
					switch (which) {
					// Position 0 opens organization selection and position 1 opens group
					// selection, both with code 12 under share_action_key; position 2 opens the
					// member chooser with code 59 under AppConfig.ActionCode.ACTION_KEY.
					case 0:
						intent = new Intent(context, OrganizationSelectAct.class);
						intent.putExtra("share_action_key", 12);
						intent.putExtra(KEY_APP_BASE_MODEL, appModel);
						ActivityUtil.startActivity((Activity)context, intent);
						break;
					case 1:
						intent = new Intent(context, GroupSelectAct.class);
						intent.putExtra("share_action_key", 12);
						intent.putExtra(KEY_APP_BASE_MODEL, appModel);
						ActivityUtil.startActivity((Activity)context, intent);
						break;
					case 2:
						intent = new Intent(context, ChooseMemberCanChangeOrgAct.class);
						intent.putExtra(AppConfig.ActionCode.ACTION_KEY, 59);
						intent.putExtra(KEY_APP_BASE_MODEL, appModel);
						ActivityUtil.startActivity((Activity)context, intent);
						break;
					}
				}
			};
			b.setItems(R.array.shares, lis);
			b.create().show();
		}
		
	}
	
	/**
	 * 公共的weibo处理类<br/>
	 * 包含 分享/收藏/取消收藏/评论/回复/删除/转发/点赞/取消点赞<br/>
	 */
	public static class WeiboProcessor{
		
		public static void comment(){
			
		}
		
		public static void replyComment(){
			
		}
		
		public static void deleteComment(){
			
		}
		
		public static void favoriteWeibo(){
			
		}
		
		public static void unfavoriteWeibo(){
			
		}
		
		public static void deleteWeibo(){
			
		}
		
		public static void copyWeibo(){
			
		}
		
		public static void likeWeibo(){
			
		}
		
		public static void unlikeWeibo(){
			
		}

	}
}
