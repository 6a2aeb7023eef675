/*
 * Application subclass that stores itself in a static field for global access. It keeps the
 * signed-in user's token and profile in the private SharedPreferences file user, and holds the
 * selected brand and the set of paid models ids in memory only. On start it installs a crash
 * handler that reports the error before deferring to the previous handler, and it fetches server
 * settings in the background into Settings.
 */
package com.meltetec;

import android.app.Application;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

public class MyApplication extends Application {
	private static MyApplication current;
	private SharedPreferences prefs;
	private int brand;
	private Set<Integer> sellInfoPays = new HashSet<Integer>();

	public static MyApplication getCurrent() {
		return current;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		current = this;
		prefs = getSharedPreferences("user", MODE_PRIVATE);

		// 未捕获的异常报告给服务器，再交给系统处理
		final Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread thread, final Throwable ex) {
				Thread reporter = new Thread(new Runnable() {
					@Override
					public void run() {
						DataClient.getInstance().reportError(ex);
					}
				});
				reporter.start();
				try {
					// Waits at most five seconds for the report, so a stalled request cannot hold
					// up the crash, then passes the error on to the previous handler.
					reporter.join(5000);
				} catch (InterruptedException e) {
				}
				if (defaultHandler != null)
					defaultHandler.uncaughtException(thread, ex);
			}
		});

		new Thread(new Runnable() {
			@Override
			public void run() {
				String settings = DataClient.getInstance().getSettings();
				if (settings != null)
					Settings.getInstance().load(settings);
			}
		}).start();
	}

	public boolean isLogged() {
		// Signed in means only that a token is stored; the other profile keys are not checked.
		return getToken() != null;
	}

	public String getToken() {
		return prefs.getString("token", null);
	}

	public void signIn(String token, int userId, String realname, int authType, String mobile) {
		prefs.edit().putString("token", token).putInt("userId", userId).putString("realname", realname)
				.putInt("authType", authType).putString("lastLogin", mobile).commit();
	}

	public void signOut() {
		// lastLogin is not removed, so getLastLogin still returns the last mobile after sign-out;
		// the paid models ids live only in memory and are cleared here.
		prefs.edit().remove("token").remove("userId").remove("realname").remove("authType").commit();
		sellInfoPays.clear();
	}

	public int getUserId() {
		return prefs.getInt("userId", 0);
	}

	public String getRealname() {
		return prefs.getString("realname", "");
	}

	public int getAuthType() {
		return prefs.getInt("authType", 0);
	}

	public void setAuthType(int authType) {
		prefs.edit().putInt("authType", authType).commit();
	}

	/** 上次登录的手机号，退出后仍保留 */
	public String getLastLogin() {
		return prefs.getString("lastLogin", "");
	}

	public int getBrand() {
		return brand;
	}

	public void setBrand(int brand) {
		this.brand = brand;
	}

	public boolean hasSellInfoPay(int modelsId) {
		return sellInfoPays.contains(modelsId);
	}

	public void addSellInfoPay(int modelsId) {
		sellInfoPays.add(modelsId);
	}
}
