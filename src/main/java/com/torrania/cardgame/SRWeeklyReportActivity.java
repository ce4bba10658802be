/*
 * Shows a weekly report screen. Each onStart takes the launching intent's data URI, forces its
 * scheme to http and downloads it on a worker thread while a non-cancelable progress dialog is
 * shown. The body is parsed as a JSON object and drawn by WeeklyChartRenderer into the
 * weekly_report layout and the title bar. A failed download, like the back button, starts
 * SRActivity. progressDialog is shared by onPreExecute and onPostExecute and is null when no
 * download dialog is showing.
 */
package com.torrania.cardgame;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.FacebookSdk;
import com.torrania.cardgame.service.offline.JsonUtil;
import com.torrania.cardgame.view.WeeklyChartRenderer;
import com.torrania.cardgame.view.ViewHelper;
import com.torrania.cardgameplayofflinefree.R;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import org.json.JSONObject;

public class SRWeeklyReportActivity extends android.support.v4.app.FragmentActivity {
	
	private static final String TAG = SRWeeklyReportActivity.class.getSimpleName();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FacebookSdk.sdkInitialize(this);
		this.setContentView(R.layout.weekly_report_activity);
		ImageButton backBtn = (ImageButton) this.findViewById(R.id.navigationBackBtn);
		ViewHelper.setPressFeedback(backBtn);
		backBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Starts a new SRActivity rather than calling finish on this screen.
				startActivity(new Intent(SRWeeklyReportActivity.this, SRActivity.class));
			}

		});
	}

	ProgressDialog progressDialog;

	final class WeeklyReportTask extends AsyncTask {

		WeeklyReportTask() {
		}

		@Override
		protected final void onPreExecute() {
			// Created once and then reused; it is non-cancelable so the user cannot dismiss it
			// mid-download.
			if (SRWeeklyReportActivity.this.progressDialog == null) {
				SRWeeklyReportActivity.this.progressDialog = new ProgressDialog(SRWeeklyReportActivity.this);
				SRWeeklyReportActivity.this.progressDialog.setCancelable(false);
			}
			SRWeeklyReportActivity.this.progressDialog.setMessage("Downloading Weekly Report.");
			SRWeeklyReportActivity.this.progressDialog.show();
		}

		@Override
		protected final Object doInBackground(Object[] paramArrayOfParams) {
			// Any failure (connection, status, body that is not a JSON object) gives null.
			try {
				// params[0] is the URL built in onStart, and the connection uses the default GET.
				HttpURLConnection connection = (HttpURLConnection) new URL((String) paramArrayOfParams[0]).openConnection();
				// try-with-resources closes the scanner and, with it, the response stream.
				try (Scanner body = new Scanner(connection.getInputStream(), "UTF-8")) {
					// "\\A" matches only at the start of input, so next() returns the whole body
					// as one token. An empty body throws, and the catch turns that into null.
					return JsonUtil.parseObject(body.useDelimiter("\\A").next());
				}
			} catch (Exception e) {
				return null;
			}
		}

		@Override
	protected final void onPostExecute(Object paramObject) {
			JSONObject json = (JSONObject)paramObject;
			if (SRWeeklyReportActivity.this.progressDialog != null) {
				SRWeeklyReportActivity.this.progressDialog.dismiss();
				SRWeeklyReportActivity.this.progressDialog = null;
			}
			if (json == null) {
				SRWeeklyReportActivity.this.startActivity(new Intent(SRWeeklyReportActivity.this, SRActivity.class));
			} else {
				WeeklyChartRenderer.populate(SRWeeklyReportActivity.this, (TextView) SRWeeklyReportActivity.this.findViewById(R.id.navigationBarTxt), (LinearLayout)findViewById(R.id.weekly_report), json);
			}
	}
}

	@Override
	protected void onStart() {
		super.onStart();
		Uri data = this.getIntent().getData();
		// Only the scheme changes; the host, path and query of the incoming URI are kept.
		String url = data.buildUpon().scheme("http").build().toString();
		// onStart runs whenever the screen becomes visible, so returning to it downloads the
		// report again.
		new WeeklyReportTask().execute(url);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void attachBaseContext(Context paramContext) {
		super.attachBaseContext(paramContext);
		// Installs the secondary dex files right after the base context is attached, before other
		// app classes are loaded.
		android.support.multidex.MultiDex.install(this);
	}
}
