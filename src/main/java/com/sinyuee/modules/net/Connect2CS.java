/*
 * Collects form fields with addParam into one URL-encoded body and sends it with post2, which
 * returns the reply text or "" on any failure. The fields live in one builder that nothing clears,
 * so a second post2 on the same object sends the same fields again.
 */
package com.sinyuee.modules.net;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** 向服务器提交表单，返回服务器的回答 */
public class Connect2CS {
	/**
	 * Group 1 is the text of the first string element, which must contain no '<'; e.g. a reply
	 * <string xmlns="...">0</string> yields 0.
	 */
	private static final Pattern ASMX_STRING = Pattern.compile("<string[^>]*>([^<]*)</string>");
	private final StringBuilder params = new StringBuilder();

	public void addParam(String name, Object value) {
		try {
			// '&' goes only between pairs, and a null value becomes empty: addParam(a, null) then
			// addParam(b, 2) builds a=&b=2.
			if (params.length() > 0)
				params.append('&');
			params.append(URLEncoder.encode(name, "UTF-8")).append('=')
					.append(URLEncoder.encode(value == null ? "" : value.toString(), "UTF-8"));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** POST 参数，返回回答的文本（ASMX 的 XML 包装已去掉）；失败返回 "" */
	public String post2(String url) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			OutputStream out = conn.getOutputStream();
			out.write(params.toString().getBytes("UTF-8"));
			out.close();
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
				return "";
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			for (int n; (n = in.read(buf)) > 0;)
				body.write(buf, 0, n);
			in.close();
			String text = body.toString("UTF-8").trim();
			Matcher m = ASMX_STRING.matcher(text);
			return m.find() ? m.group(1) : text;
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}
}
