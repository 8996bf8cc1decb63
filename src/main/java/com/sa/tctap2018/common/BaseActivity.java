/*
 * Shared base for the app's screens: it wraps a screen's layout inside the common activity_base
 * frame, closes screens with a fixed exit animation, and offers static helpers that jump to
 * MainActivity or open a PDF file. It implements the request-state listener with empty bodies, so
 * a subclass such as IntroActivity overrides only what it needs. openPDF asks isPDFSupported
 * whether any installed app views PDFs and otherwise falls back to the in-app PdfActivity.
 */
package com.sa.tctap2018.common;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.FrameLayout;

import androidx.core.content.FileProvider;

import com.sa.tctap2018.MainActivity;
import com.sa.tctap2018.PdfActivity;
import com.sa.tctap2018.R;
import com.sa.tctap2018.network.action.ActionException;
import com.sa.tctap2018.network.action.RequestStateAction;
import com.sa.tctap2018.util.CLog;

import java.io.File;
import java.util.List;

public class BaseActivity extends Activity implements View.OnClickListener, RequestStateAction.OnChangeStateListener {
	/**
	 * Used both to probe for a PDF viewer and as the fallback type when the file extension maps to
	 * none.
	 */
	private static final String PDF_MIME_TYPE = "application/pdf";
	/***** Result Code *****/
	public static final int RESULT_OK = Activity.RESULT_OK;
	public static final int RESULT_CANCELED = Activity.RESULT_CANCELED;
	/**
	 * Replaced by the tag passed to setContentViewWithoutMenu.
	 */
	protected String TAG = "BaseActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Sets the layout directly on the window, bypassing the activity_base wrapper that the
	 * overridden setContentView adds.
	 */
	public void setContentViewWithoutMenu(int layoutResId, String tag) {
		TAG = tag;
		super.setContentView(layoutResId);
	}

	public FrameLayout mContentView;

	@Override
	public void setContentView(int layoutResId) {
		// Inflates the common frame first, then places the requested layout inside its content
		// area; inflating with a null root leaves the child's root layout_ attributes unapplied.
		super.setContentView(R.layout.activity_base);
		mContentView = (FrameLayout) findViewById(R.id.content);
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = inflater.inflate(layoutResId, null, false);
		mContentView.addView(v);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
	}

	@Override
	public void onClick(View v) {
		v.getId();
	}

	@Override
	public void onBackPressed() {
		// Back returns RESULT_CANCELED to the caller and plays the finish animation.
		finishActivity(RESULT_CANCELED, null);
	}

	/**
	 * Both gotoMainActivity variants need an Activity context, because they cast it to finish it.
	 * CLEAR_TOP with SINGLE_TOP reuses a running MainActivity through onNewIntent instead of
	 * stacking a new one. Here the extra is keyed by fragment_tag with mode as its value.
	 */
	public static void gotoMainActivity(Context context, String fragment_tag, String mode) {
		Intent i = new Intent(context, MainActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		i.putExtra(fragment_tag, mode);
		context.startActivity(i);
		((Activity) context).setResult(Activity.RESULT_OK);
		((Activity) context).finish();
	}

	public static void gotoMainActivity(Context context, Intent intent) {
		CLog.i("gotoMainActivity");
		if (intent == null) {
			// Reusing the caller's intent carries its extras to MainActivity; setClass changes
			// only the target.
			intent = new Intent();
		}
		intent.setClass(context, MainActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		context.startActivity(intent);
		((Activity) context).setResult(Activity.RESULT_OK);
		((Activity) context).finish();
	}

	protected void finishActivity(int resultCode, Intent data) {
		setResult(resultCode, data);
		finish();
		// overridePendingTransition has to come right after finish() to apply to this exit.
		overridePendingTransition(R.anim.activity_finish_in, R.anim.activity_finish_out);
	}

	public void finishWithAnim() {
		CLog.i("BaseActivity:finishWithAnim");
		finish();
		overridePendingTransition(R.anim.activity_finish_in, R.anim.activity_finish_out);
	}

	@Override
	public void onErrorActivity(RequestStateAction act, final ActionException e) {
	}

	@Override
	public void onChangeState(RequestStateAction act, int state) {

	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
	}

	/**
	 * True when at least one activity can handle ACTION_VIEW on a file URI with the PDF type.
	 */
	public static boolean isPDFSupported(Context context, String outputPath) {
		Intent pdfIntent = new Intent(Intent.ACTION_VIEW);
		pdfIntent.setDataAndType(Uri.fromFile(new File(outputPath)), PDF_MIME_TYPE);
		PackageManager packageManager = context.getPackageManager();
		List<ResolveInfo> list = packageManager.queryIntentActivities(pdfIntent, PackageManager.MATCH_DEFAULT_ONLY);
		if (list.size() > 0) {
			return true;
		} else {
			return false;
		}
	}

	public static void openPDF(Context context, String strFullPath) {
		if (isPDFSupported(context, strFullPath)) {
			String extension;

			// Get the extension of the file.
			MimeTypeMap mime = MimeTypeMap.getSingleton();
			File targetFile = new File(strFullPath);
			// Example: "report.pdf" gives index 7 and extension "pdf"; a name with no dot gives
			// lastIndexOf -1, index 0, and the whole name as the extension.
			int index = targetFile.getName().lastIndexOf(".") + 1;
			extension = targetFile.getName().substring(index);

			try {
				// Create an intent based on the extension.
				String type = mime.getMimeTypeFromExtension(extension);
				// An upper-case or missing extension has no type; the file is still a PDF.
				if (type == null) {
					type = PDF_MIME_TYPE;
				}
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_VIEW);
				Uri uri = null;
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
					intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", targetFile);
					intent.setDataAndType(uri, type);
				} else {
					uri = Uri.fromFile(targetFile);
					intent.setDataAndType(uri, type);
				}
				context.startActivity(intent);
			} catch (ActivityNotFoundException e) {
			}
		} else {
			// With no PDF viewer installed, the in-app PdfActivity gets the path through
			// EXTRA_PDF_FILENAME.
			Intent intent = new Intent(context, PdfActivity.class);
			intent.putExtra(PdfActivity.EXTRA_PDF_FILENAME, strFullPath);
			context.startActivity(intent);
		}
	}

}
