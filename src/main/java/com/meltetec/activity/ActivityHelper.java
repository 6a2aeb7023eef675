/*
 * Two static helpers for opening another screen with a bundle of extras. startActivity first asks
 * the application object whether a user is logged in; if so it launches the destination directly,
 * otherwise it shows a dialog that cannot be cancelled and offers to log in, and the destination
 * is not opened on that path. startActivityForResult launches without any login check and passes
 * the caller's request code through.
 */
package com.meltetec.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.meltetec.MyApplication;

public class ActivityHelper {
    /**
     * 启动Activity，同时检测用户登录状态，未登录自动提示登录
     * @param activity 当前Activity
     * @param destActivity 目标Activity
     * @param bundle 参数
     */
    public static void startActivity(final Activity activity, Class<?> destActivity, Bundle bundle) {
        MyApplication app = MyApplication.getCurrent();
        // The login state is read once per call; a logged-out user never reaches the destination
        // from here, even after logging in, so reopening it is left to the caller.
        if(app.isLogged()) {
            Intent intent = new Intent();
            intent.setClass(activity, destActivity);
            intent.putExtras(bundle);
            activity.startActivity(intent);
        } else {
            AlertDialog alertDialog = new AlertDialog.Builder(activity)
                    .setMessage("登录后才能查看。")
                    .setCancelable(false)
                    .setPositiveButton("马上登录", new DialogInterface.OnClickListener() {
                        @SuppressWarnings("deprecation")
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                            Intent intent = new Intent();
                            intent.setClass(activity, LoginActivity.class);
                            // The login screen is started for a result with request code 1, so its
                            // result arrives in the calling activity's onActivityResult.
                            activity.startActivityForResult(intent, 1);
                        }
                    })
                    .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    }).create();
            alertDialog.show();
        }
    }

    /**
     * 启动Activity并等待返回结果
     * @param activity 当前Activity
     * @param destActivity 目标Activity
     * @param requestCode 请求码
     * @param bundle 参数
     */
    public static void startActivityForResult(final Activity activity, Class<?> destActivity,int requestCode, Bundle bundle) {
        Intent intent = new Intent();
        intent.setClass(activity, destActivity);
        intent.putExtras(bundle);
        activity.startActivityForResult(intent, requestCode);
    }
}
