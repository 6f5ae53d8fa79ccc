/*
 * Holds the constants for the Sina Weibo OAuth2 authorize request: the endpoint, the redirect
 * address, the app key and the requested permission scope.
 */
package cn.evmeza.ui.auth;

public class AuthConfig
{
	public static class Sina
	{
		public final static String AUTH_URL = "https://open.weibo.cn/oauth2/authorize?";
		public final static String REDIRECT_URL = "http://callback.example";

		public final static String APP_KEY = "YOUR_WEIBO_APP_KEY";
		/**
		 * Concatenated into one comma-separated list, so every piece except the last must end in a
		 * comma.
		 */
		public final static String SCOPE = "email,"
				+ "direct_messages_read,direct_messages_write,"
				+ "friendships_groups_read,friendships_groups_write,"
				+ "statuses_to_me_read," + "follow_app_official_microblog,"
				+ "invitation_write";
	}
}
