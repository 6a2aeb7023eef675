/*
 * Bottom dialog inflated from sharesheet_view with three share targets, each bound to a kind
 * string, "wechat", "wxfriend" or "qqfriend". Builder sets the fields of a fresh sheet and shows
 * it under the tag "ShareSheet". A target click marks the sheet as not cancelled, dismisses it and
 * reports onShareClick with the kind; every close then reports onDismiss, with isCancel true when
 * no target was chosen.
 */
package bridelio.framework.controls;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import bridelio.framework.R;

/** 底部弹出的分享面板：微信好友、朋友圈、QQ好友，点一项报告onShareClick后关闭 */
public class ShareSheet extends DialogFragment {
	private ShareSheetListener listener;
	private boolean cancelableOnTouchOutside;
	/**
	 * Starts true so that closing by back key or an outside touch counts as a cancel.
	 */
	private boolean isCancel = true;

	public static Builder createBuilder(Context context, FragmentManager fragmentManager) {
		return new Builder(fragmentManager);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The style has to be set before super.onCreateDialog so the dialog is made without a
		// title.
		setStyle(STYLE_NO_TITLE, 0);
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		dialog.setCanceledOnTouchOutside(cancelableOnTouchOutside);
		dialog.getWindow().setGravity(Gravity.BOTTOM);
		return dialog;
	}

	@Override
	public void onStart() {
		super.onStart();
		// full width at the bottom, so the three targets and their labels have room
		getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.sharesheet_view, container, false);
		// These kind strings are what listeners receive, so changing one changes what callers must
		// match.
		bind(view, R.id.wechatGroup, "wechat");
		bind(view, R.id.wxFriendGroup, "wxfriend");
		bind(view, R.id.qqFriendGroup, "qqfriend");
		return view;
	}

	private void bind(View view, int id, final String kind) {
		view.findViewById(id).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cleared before dismiss so that onDismiss reports the close as a choice rather
				// than a cancel.
				isCancel = false;
				dismiss();
				if (listener != null)
					listener.onShareClick(ShareSheet.this, kind);
			}
		});
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		if (listener != null)
			listener.onDismiss(this, isCancel);
	}

	public static class Builder {
		private FragmentManager fragmentManager;
		/**
		 * Each builder configures one sheet; show returns it so the caller can dismiss it later.
		 */
		private ShareSheet sheet = new ShareSheet();

		public Builder(FragmentManager fragmentManager) {
			this.fragmentManager = fragmentManager;
		}

		public Builder setCancelableOnTouchOutside(boolean cancelable) {
			sheet.cancelableOnTouchOutside = cancelable;
			return this;
		}

		public Builder setListener(ShareSheetListener listener) {
			sheet.listener = listener;
			return this;
		}

		public ShareSheet show() {
			sheet.show(fragmentManager, "ShareSheet");
			return sheet;
		}
	}

	public interface ShareSheetListener {
		void onShareClick(ShareSheet sheet, String kind);

		void onDismiss(ShareSheet sheet, boolean isCancel);
	}
}
