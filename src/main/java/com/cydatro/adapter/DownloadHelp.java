/*
 * Downloads the URL passed to execute into the public Downloads folder under a non-cancelable
 * progress dialog, then opens the package installer on the file. onPreExecute creates the dialog
 * before the background loop publishes percentages, and both later callbacks use it. A null from
 * the background step means failure and ends in a toast instead of the install.
 */
package com.cydatro.adapter;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/* 下载新版本安装包，完成后自动安装 */
public class DownloadHelp extends AsyncTask<String, Integer, File> {
	private Activity activity;
	private String apkName;
	private ProgressDialog progress;

	public DownloadHelp(Activity act, String url) {
		activity = act;
		// The package name and the millisecond clock are joined with no separator, so each
		// instance writes a new file and never overwrites an earlier download.
		apkName = act.getPackageName() + System.currentTimeMillis() + ".apk";
	}

	@Override
	protected void onPreExecute() {
		progress = new ProgressDialog(activity);
		progress.setTitle("更新");
		progress.setMessage("正在下载最新版本...");
		progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progress.setCancelable(false);
		progress.show();
	}

	@Override
	protected File doInBackground(String... urls) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(urls[0]).openConnection();
			// This is -1 when the reply carries no length; the check in the loop then skips
			// progress, and the bar stays at 0.
			int length = conn.getContentLength();
			InputStream in = conn.getInputStream();
			File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
			dir.mkdirs();
			File file = new File(dir, apkName);
			OutputStream out = new FileOutputStream(file);
			byte[] buf = new byte[8192];
			long done = 0;
			for (int n; (n = in.read(buf)) > 0;) {
				out.write(buf, 0, n);
				done += n;
				// Long arithmetic keeps done*100 from overflowing on large files; e.g. 4096 bytes
				// done of 8192 publishes 50.
				if (length > 0)
					publishProgress((int) (done * 100 / length));
			}
			out.close();
			in.close();
			return file;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		progress.setProgress(values[0]);
	}

	@Override
	protected void onPostExecute(File file) {
		progress.dismiss();
		if (file == null) {
			Toast.makeText(activity, "下载失败，请稍后再试", Toast.LENGTH_SHORT).show();
			return;
		}
		/* 下载完成后自动安装 */
		Intent install = new Intent(Intent.ACTION_VIEW);
		install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		install.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
		activity.startActivity(install);
	}
}
