/*
 * Stand-in for the Facebook SDK (sign-in service): the web dialog (e.g. "apprequests") is a plain
 * Dialog that shows the action and its parameters as text. "Send" completes it with a request id;
 * cancelling completes it with a FacebookException. Runs read getAction()/getParams().
 */
package com.facebook.widget;

import java.util.TreeSet;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.FacebookException;
import com.facebook.Session;

public class WebDialog extends Dialog {

	public interface OnCompleteListener {
		void onComplete(Bundle values, FacebookException error);
	}

	public static class Builder {
		private final Context context;
		private final String action;
		private final Bundle params;
		private OnCompleteListener listener;

		/**
		 * The session is not used in this stub, while the Facebook SDK's builder reads the app id
		 * and access token from it.
		 */
		public Builder(Context context, Session session, String action, Bundle params) {
			this.context = context;
			this.action = action;
			this.params = params != null ? params : new Bundle();
		}

		public Builder setOnCompleteListener(OnCompleteListener listener) {
			this.listener = listener;
			return this;
		}

		public WebDialog build() {
			return new WebDialog(context, action, params, listener);
		}
	}

	private final String action;
	private final Bundle params;
	private final OnCompleteListener listener;
	private boolean completed;

	WebDialog(Context context, String action, Bundle params, OnCompleteListener listener) {
		super(context);
		this.action = action;
		this.params = params;
		this.listener = listener;
		setTitle(action);

		// The action and its sorted parameters are shown as plain text, where the SDK's dialog
		// loads the dialog page in a WebView.
		StringBuilder text = new StringBuilder(action);
		for (String key : new TreeSet<String>(params.keySet())) {
			text.append('\n').append(key).append(": ").append(params.get(key));
		}
		TextView textView = new TextView(context);
		textView.setText(text);
		Button send = new Button(context);
		send.setText("Send");
		send.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Bundle values = new Bundle();
				values.putString("request", "stand-in-request-" + System.currentTimeMillis());
				complete(values, null);
				dismiss();
			}
		});
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.addView(textView);
		layout.addView(send);
		setContentView(layout);
		setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				complete(null, new FacebookException("canceled"));
			}
		});
	}

	private void complete(Bundle values, FacebookException error) {
		if (!completed && listener != null) {
			completed = true;
			listener.onComplete(values, error);
		}
	}

	public String getAction() {
		return action;
	}

	public Bundle getParams() {
		return params;
	}
}
