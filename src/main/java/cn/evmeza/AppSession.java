/*
 * Keeps the logged-in user and the access token in memory, backed by the user table and the local
 * cache. restore must run once at startup. login replaces the stored user and saves the token. The
 * updateCacheUser variants change the current user and write it back, and logout clears only the
 * in-memory fields.
 */
package cn.evmeza;

import android.content.Context;

import java.util.List;

import cn.evmeza.local.AppLocalCache;
import cn.evmeza.local.data.UserSqlHelper;
import cn.evmeza.model.Organization;
import cn.evmeza.model.User;
import cn.evmeza.model.WeiboCategory;

/** 当前登录用户和token，启动时从 t_user 和用户缓存恢复 */
public class AppSession {

	private final Context context;

	private User currentUser;

	private String token;

	public AppSession(Context context) {
		this.context = context;
	}

	/** 启动时恢复登录用户和token */
	void restore() {
		currentUser = UserSqlHelper.getInstance(context).getLoginedUser();
		if (currentUser != null) {
			// The token is loaded only when a user row exists, so with no user both fields stay
			// null.
			token = AppLocalCache.getToken();
		}
	}

	public User getCurrentUser() {
		return currentUser;
	}

	public String getToken() {
		return token;
	}

	/** 登录成功：保存用户和token */
	public void login(User user, String token) {
		UserSqlHelper uh = UserSqlHelper.getInstance(context);
		// The table is cleared first so that it holds a single user.
		uh.clearUser();
		uh.addUser(user);
		currentUser = user;
		this.token = token;
		AppLocalCache.saveToken(token);
	}

	/** 退出登录 */
	public void logout() {
		currentUser = null;
		token = null;
	}

	public void updateCacheUser(User user) {
		currentUser = user;
		UserSqlHelper.getInstance(context).updateUser(user);
	}

	public void updateCacheUser(List<Organization> orgs) {
		// Needs a current user; every overload ends in updateCacheUser(User), which persists the
		// whole user object.
		currentUser.setOrganizations(orgs);
		updateCacheUser(currentUser);
	}

	public void updateCacheUser(List<Organization> orgs, int orgId) {
		currentUser.setDefaultOrgId(orgId);
		updateCacheUser(orgs);
	}

	public void updateCateUser(List<WeiboCategory> categorys, int cateId) {
		currentUser.setCategorys(categorys);
		AppLocalCache.saveCurrentCategoryId(cateId);
		updateCacheUser(currentUser);
	}
}
