/*
 * Bottom-anchored dialog with one button per other title, in order, followed by a cancel button.
 * Builder fills the fields of a fresh sheet and shows it under the tag "ActionSheet". Clicking an
 * other button reports its zero-based index through onOtherButtonClick, and every close, whether
 * by button, back key or an allowed outside touch, reports onDismiss with isCancel true unless an
 * other button was chosen.
 */
package bridelio.framework.controls;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

/** 底部弹出的选项面板：其他按钮依次排列，最后是取消按钮；点一项报告onOtherButtonClick后关闭 */
public class ActionSheet extends DialogFragment {
	private String cancelButtonTitle = "取消";
	private String[] otherButtonTitles = new String[0];
	private boolean cancelableOnTouchOutside;
	private ActionSheetListener listener;
	/**
	 * Starts true so that any close not caused by an other button counts as a cancel.
	 */
	private boolean isCancel = true;

	public static Builder createBuilder(Context context, FragmentManager fragmentManager) {
		return new Builder(fragmentManager);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The style has to be set before super.onCreateDialog so the dialog it creates has no
		// title.
		setStyle(STYLE_NO_TITLE, 0);
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		dialog.setCanceledOnTouchOutside(cancelableOnTouchOutside);
		dialog.getWindow().setGravity(Gravity.BOTTOM);
		return dialog;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		LinearLayout layout = new LinearLayout(getActivity());
		layout.setOrientation(LinearLayout.VERTICAL);
		for (int i = 0; i < otherButtonTitles.length; i++)
			layout.addView(createButton(otherButtonTitles[i], i, Color.rgb(0, 110, 220)));
		// The cancel button gets index -1, which the click handler treats as a cancel.
		layout.addView(createButton(cancelButtonTitle, -1, Color.rgb(200, 40, 40)));
		return layout;
	}

	private Button createButton(String title, final int index, int textColor) {
		Button button = new Button(getActivity());
		button.setText(title);
		button.setTextColor(textColor);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// isCancel is set before dismiss so that onDismiss reports how the sheet was
				// closed.
				isCancel = index < 0;
				dismiss();
				// Only other buttons reach the listener here, with their position in
				// otherButtonTitles, e.g. the second title gives 1.
				if (index >= 0 && listener != null)
					listener.onOtherButtonClick(ActionSheet.this, index);
			}
		});
		return button;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		// Runs for every close, including back key and outside touch, where isCancel is still
		// true.
		if (listener != null)
			listener.onDismiss(this, isCancel);
	}

	public static class Builder {
		private FragmentManager fragmentManager;
		/**
		 * Each builder configures one sheet; show returns it so the caller can dismiss it later.
		 */
		private ActionSheet sheet = new ActionSheet();

		public Builder(FragmentManager fragmentManager) {
			this.fragmentManager = fragmentManager;
		}

		public Builder setCancelButtonTitle(String title) {
			sheet.cancelButtonTitle = title;
			return this;
		}

		public Builder setOtherButtonTitles(String... titles) {
			sheet.otherButtonTitles = titles;
			return this;
		}

		public Builder setCancelableOnTouchOutside(boolean cancelable) {
			sheet.cancelableOnTouchOutside = cancelable;
			return this;
		}

		public Builder setListener(ActionSheetListener listener) {
			sheet.listener = listener;
			return this;
		}

		public ActionSheet show() {
			sheet.show(fragmentManager, "ActionSheet");
			return sheet;
		}
	}

	public interface ActionSheetListener {
		void onOtherButtonClick(ActionSheet sheet, int index);

		void onDismiss(ActionSheet sheet, boolean isCancel);
	}
}
