/*
 * Shows a modal alert with a message and a single OK button; back or an outside touch can't close
 * it, and onOk, which may be null, runs when OK is pressed.
 */
package bridelio.framework.controls;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

public class MessageBox {
	public static void prompt(Activity activity, String message) {
		prompt(activity, message, null);
	}

	/** 只有一个确定按钮，不能取消；点确定后执行onOk */
	public static void prompt(Activity activity, String message, DialogInterface.OnClickListener onOk) {
		new AlertDialog.Builder(activity)
				.setMessage(message)
				.setCancelable(false)
				.setPositiveButton("确定", onOk)
				.show();
	}
}
