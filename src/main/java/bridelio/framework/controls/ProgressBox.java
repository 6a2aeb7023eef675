/*
 * Keeps at most one ProgressDialog per activity. Each show dismisses the previous dialog before
 * creating a new one. Both show and dismiss do nothing while the activity is finishing.
 */
package bridelio.framework.controls;

import android.app.Activity;
import android.app.ProgressDialog;

public class ProgressBox {
	private Activity activity;
	private ProgressDialog dialog;
	
	public ProgressBox(Activity activity) {
		this.activity = activity;
	}
	
	public void dismiss() {
		if (!activity.isFinishing() && dialog != null) {
			if (dialog.isShowing())
				dialog.dismiss();
			
			// Cleared so that a later setMessage or dismiss does nothing until show creates a new
			// dialog.
			dialog = null;
		}
	}
	
	public void show(String tips) {
		show(tips, true, true);
	}
	
	public void show(String tips, boolean indeterminate, boolean cancelable) {
		if (!activity.isFinishing()) {
			dismiss();
			dialog = new ProgressDialog(activity);
			dialog.setMessage(tips);
			dialog.setIndeterminate(indeterminate);
			dialog.setCancelable(cancelable);
			dialog.show();
		}
	}
	
	public void setMessage(String tips) {
		if (dialog != null)
			dialog.setMessage(tips);
	}
}
