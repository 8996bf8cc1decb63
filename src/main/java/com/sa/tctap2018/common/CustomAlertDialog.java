/*
 * Builds the app's pop-up dialogs from the popup and popup_list layouts on a transparent theme
 * instead of AlertDialog's own views. Every makeAlertDialog overload funnels into one of the two
 * createDialog methods: a one-button message box, or a yes/no box whose title and labels come from
 * strings or resource ids. Buttons and lists carry their Dialog in the view tag, so a shared click
 * listener can get the right dialog from the clicked view and dismiss it. The static builders need
 * an Activity context because they use its layout inflater.
 */
package com.sa.tctap2018.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Html;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.sa.tctap2018.R;

public class CustomAlertDialog extends AlertDialog {
	public static final int TYPE_PHOTO = 0;
	public static final int TYPE_MM = 1;
	public static final int TYPE_TO_TIME = 2;
	public static final int TYPE_DURING_TIME = 3;

	Context context;
	protected static View.OnClickListener okClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
		}
	};
	/**
	 * Layout set by init(); the static builders inflate the same popup layout themselves.
	 */
	int LAYOUT_RES_ID = R.layout.popup;

	public CustomAlertDialog(Context context) {
		super(context);
		init();
	}

	protected CustomAlertDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
		this.context = context;
		init();
	}

	private void init() {
		setContentView(LAYOUT_RES_ID);
	}

	/**
	 * One-button dialog that Back or an outside tap cannot cancel, with the app name as its title.
	 * With no okListener the button just dismisses; with one, the listener must dismiss the dialog
	 * it reads from the button's tag.
	 */
	protected static Dialog createDialog(final Context context, String message, View.OnClickListener okListener) {
		final Dialog dialog = new Dialog(context, R.style.Theme_Transparent);
		View view = ((Activity) context).getLayoutInflater().inflate(R.layout.popup, null);
		if (view != null) {
			dialog.setContentView(view);
			dialog.setCancelable(false);

			((TextView) view.findViewById(R.id.txt_title)).setText(context.getString(R.string.app_name));
			((TextView) view.findViewById(R.id.txt_message)).setText(message);

			if (okListener != null) {
				view.findViewById(R.id.btn_ok).setOnClickListener(okListener);
				view.findViewById(R.id.btn_ok).setTag(dialog);
			} else {
				view.findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
			}
		}
		return dialog;
	}

	/**
	 * Two-button dialog: btn_ok is hidden and btn_yes and btn_no are shown, each tagged with the
	 * dialog, and neither dismisses on its own. Unlike the one-button form it stays cancelable,
	 * and message is parsed as HTML, so "<b>Done</b>" shows in bold and a literal '<' must be
	 * escaped.
	 */
	protected static Dialog createDialog(final Context context, String title, String message, String strPositiveBtn, View.OnClickListener positiveListener,
			String strNegative, View.OnClickListener negativeListener) {
		Dialog dialog = new Dialog(context, R.style.Theme_Transparent);
		View view = ((Activity) context).getLayoutInflater().inflate(R.layout.popup, null);
		if (view != null) {
			dialog.setContentView(view);

			((TextView) view.findViewById(R.id.txt_title)).setText(title);
			((TextView) view.findViewById(R.id.txt_message)).setText(Html.fromHtml(message));
			view.findViewById(R.id.btn_ok).setVisibility(View.GONE);

			view.findViewById(R.id.btn_yes).setVisibility(View.VISIBLE);
			view.findViewById(R.id.btn_yes).setOnClickListener(positiveListener);
			view.findViewById(R.id.btn_yes).setTag(dialog);
			((TextView) view.findViewById(R.id.txt_yes)).setText(strPositiveBtn);

			view.findViewById(R.id.btn_no).setVisibility(View.VISIBLE);
			view.findViewById(R.id.btn_no).setOnClickListener(negativeListener);
			view.findViewById(R.id.btn_no).setTag(dialog);
			((TextView) view.findViewById(R.id.txt_no)).setText(strNegative);
		}
		return dialog;
	}

	public static Dialog makeAlertDialog(Context context, String message) {
		return createDialog(context, message, null);
	}

	public static Dialog makeAlertDialog(Context context, String message, View.OnClickListener okListener) {
		return createDialog(context, message, okListener);
	}

	public static Dialog makeAlertDialog(Context context, String title, String message, String strPositiveBtn, String strNeutralBtn,
			View.OnClickListener positiveListener, View.OnClickListener negativeListener) {
		// A null or empty title falls back to the app name.
		return createDialog(context, title == null || title.length() == 0 ? context.getString(R.string.app_name) : title, message, strPositiveBtn,
				positiveListener, strNeutralBtn, negativeListener);
	}

	public static Dialog makeAlertDialog(Context context, String message, String strPositiveBtn, String strNeutralBtn, View.OnClickListener positiveListener,
			View.OnClickListener negativeListener) {
		// strNeutralBtn becomes the label of btn_no.
		return createDialog(context, context.getResources().getString(R.string.app_name), message, strPositiveBtn, positiveListener, strNeutralBtn,
				negativeListener);
	}

	public static Dialog makeAlertDialog(Context context, int titleId, int messageId, int positiveId, int negativeId, View.OnClickListener positiveListener,
			View.OnClickListener negativeListener) {
		// All four ids are resolved before building; an unknown id throws
		// Resources.NotFoundException.
		String title = context.getResources().getString(titleId);
		String message = context.getResources().getString(messageId);
		String strPositiveBtn = context.getResources().getString(positiveId);
		String strNegativeBtn = context.getResources().getString(negativeId);
		return createDialog(context, title, message, strPositiveBtn, positiveListener, strNegativeBtn, negativeListener);
	}

	public static Dialog makeCustomListDialog(Context context, String titleName, String[] items, AdapterView.OnItemClickListener onItemClickListener) {
		Dialog dialog = new Dialog(context, R.style.Theme_Transparent);
		View view = ((Activity) context).getLayoutInflater().inflate(R.layout.popup_list, null);
		if (view != null) {
			dialog.setContentView(view);
			((TextView) view.findViewById(R.id.txt_title)).setText(titleName);

			ListView item_list = (ListView) view.findViewById(R.id.list_items);
			item_list.setAdapter(getStringArrayAdapter(context, items));
			item_list.setOnItemClickListener(onItemClickListener);
			// The dialog rides in the list's tag, so the item listener can reach it through
			// parent.getTag() to dismiss it.
			item_list.setTag(dialog);
		}

		return dialog;
	}

	/**
	 * Returns a builder that has not been shown, so the caller must create or show it; a null or
	 * empty title is left off.
	 */
	public static AlertDialog.Builder makeCustomListDialog(Context context, String titleName, String[] items, DialogInterface.OnClickListener onItemClickListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		if (titleName != null && titleName.length() > 0) {
			builder.setTitle(titleName);
		}
		builder.setAdapter(getStringArrayAdapter(context, items), onItemClickListener);

		return builder;
	}

	private static ArrayAdapter<String> getStringArrayAdapter(Context context, String[] items) {
		// Each row uses popup_list_item, whose root must be a TextView because no text view id is
		// given.
		return new ArrayAdapter<String>(context, R.layout.popup_list_item, items);
	}
}
