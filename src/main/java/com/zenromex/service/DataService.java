/*
 * Provides one shared service that downloads images into a cache directory and sends request
 * messages over HTTP or SOAP. Image lookups go through a URL-to-file mapping that is loaded once
 * from cache_mapping.properties. On a miss the image is fetched into a UUID-named file, and the
 * new entry is added and the mapping file rewritten. The background variants run on ThreadPool and
 * report through BitmapCompleteListener, either directly on the pool thread or through a Handler.
 * Each sendMessage overload routes on the MessageUnit type: WEBSERVICE becomes a SOAP 1.1 call
 * whose reply is flattened into a map, and anything else goes through searchData as GET or form
 * POST, optionally parsed by Gson.
 */
package com.zenromex.service;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.zenromex.download.ThreadPool;
import com.zenromex.listener.BitmapCompleteListener;
import com.zenromex.tool.AppDirConstants;
import com.zenromex.tool.FileUtils;
import com.zenromex.tool.unit.LogUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.xmlpull.v1.XmlPullParserException;

public class DataService {
	// 单例模式
	private static DataService dataService;
	/**
	 * URL-to-local-path cache index; it stays null until loadCacheMappingFile runs, and the
	 * private getHttpFile writes to it without loading it, so it must be loaded first, as
	 * getHttpBitmap does through loadCacheFile.
	 */
	private Properties fileMapping;

	/**
	 * Download job that fills path and bitmap on a pool thread. Without a handler it then calls
	 * the listener on that same thread; with one it posts itself as msg.obj with what 0, so the
	 * handler delivers the result on its own thread.
	 */
	private class BitmapThread implements Runnable {
		private String url;
		private String path = "";
		/**
		 * Stays null when the download or decode fails, and the listener is still called with that
		 * null.
		 */
		private Bitmap bitmap = null;
		private BitmapCompleteListener listener;
		private Handler handler;

		public BitmapThread(String url, BitmapCompleteListener listener) {
			this.listener = listener;
			this.url = url;
		}

		public BitmapThread(String url, BitmapCompleteListener listener,
				Handler handler) {
			this.listener = listener;
			this.url = url;
			this.handler = handler;
		}

		@Override
		public void run() {
			// getHttpBitmap serves the cached file when the mapping points to an existing file and
			// downloads otherwise; decodeFile returns null for content it cannot decode, and an
			// out-of-memory error is caught so reporting below still happens.
			try {
				path = getHttpBitmap(url);
				bitmap = BitmapFactory.decodeFile(path);
			} catch (OutOfMemoryError e) {
				LogUtil.i("DataService", e.getMessage());
			} catch (Exception e) {
				LogUtil.i("DataService", e.getMessage());
			}

			// Runs whether or not the try block succeeded, so a failed job still reports, with a
			// null bitmap.
			if (handler == null) {
				listener.complete(bitmap);
			} else {
				// The message carries the whole job, so handleMessage can read both the listener
				// and the bitmap from it.
				handler.obtainMessage(0, BitmapThread.this).sendToTarget();
			}
		}

		public String getPath() {
			return path;
		}

		public BitmapCompleteListener getListener() {
			return listener;
		}

		public Bitmap getBitmap() {
			return bitmap;
		}

		public void setBitmap(Bitmap bitmap) {
			this.bitmap = bitmap;
		}

	}

	private DataService() {
	}

	public static DataService getInstance() {
		// Creates the instance on the first call and returns that same instance on later calls.
		if (dataService == null) {
			dataService = new DataService();
		}
		return dataService;
	}

	/**
	 * Downloads path into exactly localPath, replacing any existing file, and returns that file's
	 * path; unlike getHttpBitmap it neither consults nor updates the cache mapping. A connection
	 * failure is thrown from getInputStream before the local file is touched.
	 */
	public String getHttpFile(String path, String localPath) throws Exception {
		URL myFileURL;
		myFileURL = new URL(path);
		// 获得连接
		HttpURLConnection conn = (HttpURLConnection) myFileURL
				.openConnection();
		// 设置超时时间为20000毫秒，conn.setConnectionTiem(0);表示没有时间限制
		conn.setConnectTimeout(20000);
		conn.setDoInput(true);
		conn.setUseCaches(false);
		InputStream is = conn.getInputStream();
		File file = new File(localPath);
		try {
			if (file.exists()) {
				file.delete();
			}
			file.createNewFile();
			OutputStream os = new FileOutputStream(file);
			byte[] buffer = new byte[4 * 1024];// 每次存4K
			int len = -1;
			while ((len = is.read(buffer)) != -1)// 将文件内容缓存到os里
			{
				os.write(buffer, 0, len);
			}
			os.flush();
			os.close();
			is.close();
		} catch (Exception e) {
			throw e;
		}
		return file.getPath();
	}

	/**
	 * The Handler is built without a Looper argument, so it binds to the calling thread's Looper:
	 * this overload must be called on a Looper thread, such as the main thread, and the listener
	 * then runs there.
	 */
	@SuppressLint("HandlerLeak")
	public void getHttpBitmapByThread(String url,
			BitmapCompleteListener listener, Boolean tiem) {
		Handler myHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// msg.obj is the BitmapThread that posted itself from run.
				final BitmapThread task = (BitmapThread) msg.obj;
				// Errors thrown by the listener, including out-of-memory, are logged rather than
				// propagated into the Looper.
				try {
					task.getListener().complete(task.getBitmap());
				} catch (OutOfMemoryError e) {
					LogUtil.i("DataService", e.getMessage());
				} catch (Exception e) {
					LogUtil.i("DataService", e.getMessage());
				}

			}
		};
		BitmapThread thread = new BitmapThread(url, listener, myHandler);
		ThreadPool.getInstance().execute(thread);
	}

	/**
	 * Without a handler the listener is invoked on the pool thread, so it must not touch views
	 * directly.
	 */
	public void getHttpBitmapByThread(String url, BitmapCompleteListener listener) {
		BitmapThread thread = new BitmapThread(url, listener);
		ThreadPool.getInstance().execute(thread);
	}
	
	/**
	 * 动态访问网络图片，使用内部存储
	 * @param path
	 * @return
	 * @throws Exception
	 */
	public String getHttpBitmap(String path) throws Exception {

		String localPath = loadCacheFile(path);
		// A null result means there is no usable cache entry, which triggers a fresh download that
		// also registers the URL.
		if (localPath == null) {
			localPath = getHttpFile(path);
		}

		return localPath;

	}

	/**
	 * Saves the download under a new random UUID name in the picture cache directory, so each
	 * download of the same URL creates a new file and repoints the mapping to it.
	 */
	private String getHttpFile(String path) throws Exception {
		URL myFileURL;
		myFileURL = new URL(path);
		// 获得连接
		HttpURLConnection conn = (HttpURLConnection) myFileURL
				.openConnection();
		// 设置超时时间为20000毫秒，conn.setConnectionTiem(0);表示没有时间限制
		conn.setConnectTimeout(20000);
		conn.setDoInput(true);
		conn.setUseCaches(false);
		InputStream is = conn.getInputStream();
		String key = UUID.randomUUID().toString();
		// The directory is created first because createNewFile needs the parent directory to
		// exist.
		FileUtils.createDir(AppDirConstants.CACHE_APP_PIC_DIR);
		File file = new File(AppDirConstants.CACHE_APP_PIC_DIR + key);

		try {
			if (file.exists()) {
				file.delete();
			}
			file.createNewFile();
			OutputStream os = new FileOutputStream(file);
			byte[] buffer = new byte[4 * 1024];// 每次存4K
			int len = -1;
			while ((len = is.read(buffer)) != -1)// 将文件内容缓存到os里
			{
				os.write(buffer, 0, len);
			}
			os.flush();
			os.close();
			is.close();
		} catch (Exception e) {
			throw e;
		}
		// The mapping is updated only after the copy completes, so a failed download adds no entry
		// for the URL.
		fileMapping.put(path, AppDirConstants.CACHE_APP_PIC_DIR + key);
		// Properties.save rewrites the whole mapping file from memory on each download, keeping
		// the disk copy in step with fileMapping.
		OutputStream mapping = new FileOutputStream(AppDirConstants.CACHE_APP_PIC_DIR
						+ "cache_mapping.properties");
		try {
			fileMapping.save(mapping, null);
		} finally {
			mapping.close();
		}
		return AppDirConstants.CACHE_APP_PIC_DIR + key;
	}

	/**
	 * Returns the cached local path for url, or null when there is no entry, the entry is empty,
	 * the file has been removed, or loading the mapping threw.
	 */
	public String loadCacheFile(String url) {
		String fileName = null;
		try {
			loadCacheMappingFile();
			fileName = fileMapping.getProperty(url);
			if (fileName != null && !fileName.equals("")) {
				File file = new File(fileName);
				if (!file.exists()) {
					fileName = null;
				}
			} else {
				fileName = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
			fileName = null;
		}
		return fileName;
	}

	/**
	 * 获取缓存的映射文件
	 * 
	 * @throws Exception
	 */
	private synchronized void loadCacheMappingFile() throws Exception {
		// Loads only once per instance; fileMapping is assigned before reading, so if the first
		// read throws, it stays an empty, non-null map and later calls do not retry.
		if (fileMapping == null) {
			fileMapping = new Properties();
			String baseDir = AppDirConstants.CACHE_APP_PIC_DIR;
			File file = new File(baseDir + "cache_mapping.properties");
			// A missing mapping file is created empty, so the first run loads an empty map.
			if (!file.exists()) {
				file.createNewFile();
			}
			InputStream is = new FileInputStream(file);
			fileMapping.load(is);
			is.close();
		}
	}

	/**
	 * Returns the shared mapping object itself, so changes made by callers affect later lookups; a
	 * load failure is only logged, and the possibly empty map is still returned.
	 */
	public Properties getCacheMapping() {
		try {
			loadCacheMappingFile();
		} catch (Exception e) {
			LogUtil.i("DataService", e.getMessage());
		}
		return fileMapping;
	}

	/**
	 * Decodes straight from the connection stream with a 6 second connect timeout, bypassing the
	 * file cache.
	 */
	private Bitmap getHttpBitmap(String url, boolean isThumb) throws Exception {
		URL myFileURL;
		Bitmap bitmap = null;
		myFileURL = new URL(url);
		// 获得连接
		HttpURLConnection conn = (HttpURLConnection) myFileURL
				.openConnection();
		// 设置超时时间为6000毫秒，conn.setConnectionTiem(0);表示没有时间限制
		conn.setConnectTimeout(6000);
		conn.setDoInput(true);
		conn.setUseCaches(false);
		InputStream is = conn.getInputStream();
		try {
			bitmap = BitmapFactory.decodeStream(is);
		} catch (OutOfMemoryError e) {
			System.gc();
			getHttpBitmap(url, isThumb);
		}
		is.close();
		return bitmap;

	}

	/**
	 * 发送消息，按消息类型使用WebService或HTTP GET请求
	 * 
	 * @param message
	 * @return
	 * @throws IOException
	 * @throws XmlPullParserException
	 */
	public Object sendMessage(MessageUnit message) throws IOException,
			XmlPullParserException {
		Object data = null;
		// Any type other than WEBSERVICE, including null, takes the HTTP GET path, because equals
		// is called on the constant.
		if (MessageType.WEBSERVICE.equals(message.getType())) {

			// webService returns a Map<String,String>, or null after a SOAP fault.
			data = webService(message);

		} else {
			data = searchData(message);
		}
		return data;
	}

	/**
	 * 此方法可应用于GSON转换数据使用
	 * 
	 * @param message
	 *            消息内容
	 * @param cls
	 *            对象类型
	 * @param type
	 *            数据类型转换
	 * @return
	 * @throws IOException
	 * @throws XmlPullParserException
	 */
	@SuppressWarnings("static-access")
	public Object sendMessage(MessageUnit message, Type cls, GsonBuilder type)
			throws IOException, XmlPullParserException {
		Object data = null;
		if (MessageType.WEBSERVICE.equals(message.getType())) {

			data = webService(message);

		} else {
			// Building from the caller's GsonBuilder applies its registered adapters and settings;
			// the WEBSERVICE branch returns the raw map, not an instance of cls.
			Gson gson = type.create();
			// Gson returns null for an empty response body.
			data = gson.fromJson(searchData(message), cls);
		}
		return data;
	}

	/**
	 * 此方法可应用于GSON转换数据使用
	 * 
	 * @param message
	 *            消息内容
	 * @param cls
	 *            对象类型
	 * @return
	 * @throws ClientProtocolException
	 * @throws IOException
	 * @throws JsonSyntaxException
	 * @throws XmlPullParserException
	 */
	@SuppressWarnings("static-access")
	public Object sendMessage(MessageUnit message, Type cls)
			throws JsonSyntaxException, ClientProtocolException, IOException,
			XmlPullParserException {
		Object data = null;
		if (MessageType.WEBSERVICE.equals(message.getType())) {

			data = webService(message);

		} else {
			// Uses default Gson settings, with no custom naming or adapters.
			Gson gson = new GsonBuilder().create();
			data = gson.fromJson(searchData(message), cls);
		}
		return data;
	}

	/**
	 * 此方法可应用于GSON转换数据使用
	 * 
	 * @param message
	 *            消息内容
	 * @param cls
	 *            对象类型
	 * @param isPost
	 *            是否以POST方式提交
	 * @return
	 * @throws IOException
	 * @throws XmlPullParserException
	 */
	@SuppressWarnings("static-access")
	public Object sendMessage(MessageUnit message, Type cls, boolean isPost)
			throws IOException, XmlPullParserException {
		Object data = null;
		if (MessageType.WEBSERVICE.equals(message.getType())) {

			data = webService(message);

		} else {
			Gson gson = new GsonBuilder().create();
			// isPost true sends a form POST and false sends a GET. For WEBSERVICE, isPost and cls
			// are ignored.
			if (isPost) {
				data = gson.fromJson(searchData(message, true), cls);
			} else {
				data = gson.fromJson(searchData(message), cls);
			}
		}
		return data;
	}

	/**
	 * 发送消息，按消息类型使用WebService或HTTP请求
	 * 
	 * @param message
	 *            消息
	 * @param isPost
	 *            是否以POST方式提交
	 * @return
	 * @throws IOException
	 * @throws XmlPullParserException
	 */
	public Object sendMessage(MessageUnit message, boolean isPost)
			throws IOException, XmlPullParserException {
		Object data = null;
		if (MessageType.WEBSERVICE.equals(message.getType())) {

			data = webService(message);

		} else {
			// isPost true sends a form POST and false sends a GET. isPost is ignored for WEBSERVICE.
			if (isPost) {
				data = searchData(message, true);
			} else {
				data = searchData(message);
			}
		}
		return data;
	}

	/**
	 * 通过HTTP发送查询请求 （同步查询，返回格式与发送请求的URL一起确定） GET 以GET方式提交表单数据
	 * 
	 * @param message
	 * @return
	 * @throws ClientProtocolException
	 * @throws IOException
	 */
	public String searchData(MessageUnit message)
			throws ClientProtocolException, IOException {
		Map<String, String> map = message.getHttpParams(); // 获得请求参数
		// A new client is made for each call and shut down in finally, so no connections are kept
		// between requests.
		DefaultHttpClient hc = new DefaultHttpClient(); // 获取Client对象
		String url = message.getUrl(); // 获取请求地址
		// 加上请求参数
		boolean isFirst = true;
		// Each parameter is appended as key=value, the first after '?' and the rest after '&', and
		// only values are URL-encoded: params {a: "x y"} on base u give u?a=x+y, and an empty map
		// leaves the URL unchanged.
		for (Map.Entry<String, String> entry : map.entrySet()) {
			if (isFirst) {
				url += "?";
			} else {
				url += "&";
			}
			isFirst = false;
			url += entry.getKey() + "=" + URLEncoder.encode(entry.getValue(), "UTF-8");
		}
		LogUtil.i("DataService", "url======" + url);
		HttpGet hg = new HttpGet(url);
		try {
			// 执行HTTP GET请求
			HttpResponse hr = hc.execute(hg);
			HttpEntity hEntity = hr.getEntity();
			InputStream is = hEntity.getContent();
			StringBuffer sb = new StringBuffer();
			BufferedReader br = new BufferedReader(new InputStreamReader(is));
			String s = null;
			// readLine drops line terminators, so a multi-line body comes back as one joined line;
			// the reader decodes with the platform default charset.
			while ((s = br.readLine()) != null) {
				sb.append(s);
			}
			return sb.toString();
		} finally {
			// 关闭连接，释放响应流
			hc.getConnectionManager().shutdown();
		}
	}

	/**
	 * post请求
	 * 
	 * @param message
	 * @return
	 * @throws ClientProtocolException
	 * @throws IOException
	 */
	private String searchData(MessageUnit message, boolean isPost)
			throws ClientProtocolException, IOException {
		Map<String, String> map = message.getHttpParams(); // 获得请求参数
		DefaultHttpClient hc = new DefaultHttpClient(); // 获取Client对象
		// Unlike the GET variant, parameters go into a UTF-8 form-encoded body with both keys and
		// values encoded, and the URL is sent unchanged.
		HttpPost hg = new HttpPost(message.getUrl());
		// 1 POST请求，加上请求参数

		List<BasicNameValuePair> list = new ArrayList<BasicNameValuePair>();
		for (Map.Entry<String, String> entry : map.entrySet()) {

			list.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
		}
		// 2 执行HTTP POST请求
		UrlEncodedFormEntity entity = new UrlEncodedFormEntity(list, "UTF-8");
		hg.setEntity(entity);
		try {
			HttpResponse hr = hc.execute(hg);
			HttpEntity hEntity = hr.getEntity();
			InputStream is = hEntity.getContent();
			StringBuffer sb = new StringBuffer();
			BufferedReader br = new BufferedReader(new InputStreamReader(is));
			String s = null;
			while ((s = br.readLine()) != null) {
				sb.append(s);
			}
			return sb.toString();
		} finally {
			// 关闭连接，释放响应流
			hc.getConnectionManager().shutdown();
		}
	}

	/**
	 * 通过WebService发送查询请求
	 * 
	 * @param message
	 * @return
	 * @throws IOException
	 * @throws XmlPullParserException
	 */
	@SuppressWarnings("static-access")
	private Object webService(MessageUnit message) throws IOException,
			XmlPullParserException {
		SoapObject soapObject = new SoapObject(message.getNameSpace(),
				message.getMethodName());
		// Each PropertyInfo from the message becomes a named property of the request object, in
		// list order.
		for (PropertyInfo param : message.getParams())
			soapObject.addProperty(param.getName(), param.getValue());

		HttpTransportSE ht = new HttpTransportSE(message.getUrl());
		// debug keeps the request and response dumps on the transport.
		ht.debug = true;

		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
				SoapEnvelope.VER11);
		envelope.bodyOut = soapObject;
		// dotNet switches ksoap2 serialization to the style expected by .NET services.
		envelope.dotNet = true;
		envelope.setOutputSoapObject(soapObject);

		// SOAP action 为命名空间（以"/"结尾）加方法名
		String nameSpace = "";
		// Adds '/' only when it is missing: namespace ns with method Login gives ns/Login, and
		// namespace ns/ gives the same; an empty namespace makes substring(-1, 0) throw
		// StringIndexOutOfBoundsException.
		if (message
				.getNameSpace()
				.substring(message.getNameSpace().length() - 1,
						message.getNameSpace().length()).equals("/")) {
			nameSpace = message.getNameSpace();
		} else {
			nameSpace = message.getNameSpace() + "/";
		}

		ht.call(nameSpace + message.getMethodName(), envelope);
		Map<String, String> data = null;
		// On a fault only faultstring is logged and null is returned, so callers must check for
		// null rather than catch an exception.
		if (envelope.bodyIn instanceof SoapFault) {
			LogUtil.i("shortcut", "webservice SoapFault ===" + ((SoapFault) envelope.bodyIn).faultstring);
		} else {
			SoapObject resultsRequestSOAP = (SoapObject) envelope.bodyIn;
			LogUtil.i("DataService", "webservice == " + resultsRequestSOAP);
			data = getPropertiesMap(resultsRequestSOAP);
		}
		return data;
	}

	/**
	 * 将属性放入map中
	 * 
	 * @param resultObjects
	 * @return
	 */
	public Map<String, String> getPropertiesMap(SoapObject resultObjects) {
		Map<String, String> map = new HashMap<String, String>();
		// Flattens only top-level properties: each name maps to its value's toString, so nested
		// objects become their string form and a repeated name keeps the last value.
		for (int propertysIndex = 0; propertysIndex < resultObjects
				.getPropertyCount(); propertysIndex++) {
			PropertyInfo propertyInfo = new PropertyInfo();
			resultObjects.getPropertyInfo(propertysIndex, propertyInfo);
			String keys = propertyInfo.getName();
			String values = resultObjects.getProperty(propertysIndex)
					.toString();
			map.put(keys, values);
		}
		return map;
	}
}
