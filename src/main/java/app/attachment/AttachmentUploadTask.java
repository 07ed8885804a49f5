package app.attachment;

import app.util.AppUtils;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;
import android.util.Pair;

import com.google.gson.Gson;

import app.preferences.SettingsProvider;

import g.HttpUrl;
import g.Interceptor;
import g.MediaType;
import g.MultipartBody;
import g.OkHttpClient;
import g.RequestBody;
import g.ResponseBody;
import g.a0;
import g.k0.Util;
import g.k0.f.f_2;

import h.BufferedSink;
import h.BufferedSource;
import h.ByteString;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import app.platform.c0;
import app.platform.d0;
import app.platform.e0;
import app.platform.i0;
import k.k0.l_2;
import k.k0.n;
import app.platform.z;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.DefaultHttpClient;

import unique.packagename.VippieApplication;
import unique.packagename.attachement.AttachmentDownloader;
import unique.packagename.attachement.Progress;
import unique.packagename.events.data.EventData;
import unique.packagename.settings.SettingsManagerImpl;

/**
 * Uploads one file, with an optional thumbnail and a recipient list, as a multipart request. It
 * runs either as an AsyncTask or synchronously through upload(). Results become events only when
 * eventData is set.
 */
public class AttachmentUploadTask extends AsyncTask<Void, Pair<Long, Long>, AttachmentUploadTask.UploadResult> {
	public static final String		attachmentBaseUrl	= VippieApplication.getAppState().getUrl("/attachment") + "/";
	public final String				filePath;
	public final String				recipients;
	public final String				mimeType;
	public final EventData			eventData;
	public String					thumbnailPath;
	@SuppressLint("StaticFieldLeak")
	public final Context			context;

	/**
	 * Runs the task's steps directly on the calling thread and returns the result, which is also
	 * reported through notifyResult.
	 */
	public static UploadResult upload(String filePath, String recipients, String mimeType, String thumbnailPath, EventData eventData, Context context) {
		AttachmentUploadTask task = new AttachmentUploadTask(filePath, recipients, mimeType, thumbnailPath, eventData, context);
		task.onPreExecute();
		UploadResult value = task.uploadFile();
		task.notifyResult(value);
		return value;
	}

	public AttachmentUploadTask(String filePath, String recipients, String mimeType, String thumbnailPath, EventData eventData, Context context) {
		this.filePath = filePath;
		this.recipients = recipients;
		this.mimeType = mimeType;
		this.thumbnailPath = thumbnailPath;
		this.eventData = eventData;
		this.context = context;
	}

	@Override
	public UploadResult doInBackground(Void... params) {
		return uploadFile();
	}

	@Override
	public void onPostExecute(UploadResult result) {
		notifyResult(result);
	}

	/**
	 * Only the first pair is reported. Its first value is bytes sent and its second the total.
	 */
	@Override
	public void onProgressUpdate(Pair<Long, Long>... progress) {
		if (eventData != null) {
			Progress.create(null, eventData, progress[0].first, progress[0].second).postEvent();
		}
	}

	/**
	 * Returns the HTTP status of the PUT, or 998 when executing it throws IOException. Credentials
	 * are user name and password joined by a colon. NO_WRAP keeps the header value on one line.
	 */
	public static int uploadRecipients(String recipients, String fileTransferID) {
		DefaultHttpClient httpClient = new DefaultHttpClient();
		SettingsProvider settings = VippieApplication.getSettingsManager();
		String baseUrl = VippieApplication.getAppState().getUrl("/attachment") + "/" + fileTransferID;
		HttpPut httpPut = new HttpPut(baseUrl);

		SettingsManagerImpl settingsImpl = (SettingsManagerImpl) settings;
		String cred = String.format("%s:%s", settingsImpl.getUserName(), settingsImpl.getPassword());

		httpPut.setHeader("Authorization",
				"Basic " + Base64.encodeToString(cred.getBytes(), Base64.NO_WRAP));
		httpPut.setHeader("User-Agent", AppUtils.getUserAgentInfo());
		MultipartEntityBuilder builder = MultipartEntityBuilder.create();
		builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);

		// Add Recipients to Request
		builder.addTextBody("r", recipients);

		// Build and execute Request
		HttpEntity entity = builder.build();
		httpPut.setEntity(entity);

		try {
			HttpResponse response = httpClient.execute(httpPut);
			return response.getStatusLine().getStatusCode();
		} catch (IOException e) {
			Log.e("AttachmentUploader", "UploadRecipientsToServer", e);
		}

		return 998; // Unexpected Error
	}

	/**
	 * An IOException is mapped to response "-1" with 0 bytes. notifyResult treats that as failure
	 * because its length is not above 3.
	 */
	public UploadResult uploadFile() {
		try {
			return performUpload(filePath, recipients, mimeType, thumbnailPath, eventData);
		} catch (IOException e) {
			Log.e("AttachmentUploader", "", e);
			return new UploadResult("-1", 0);
		}
	}

	/**
	 * Success is judged by response length alone. A body longer than 3 characters counts as
	 * success, so short codes such as "500" or "-1" report failure. Nothing is posted when
	 * eventData is null.
	 */
	public void notifyResult(UploadResult uploadResult) {
		if (eventData != null) {
			if (uploadResult.response.length() > 3) {
				AttachmentProgressReport.successReport(null, eventData, uploadResult.bytes).postEvent();
			} else {
				AttachmentProgressReport.failureReport(null, eventData, uploadResult.response).postEvent();
			}
		}
	}

	public final UploadResult performUpload(String filePath, String recipients, String mimeType, String thumbnailPath, EventData data) throws IOException {
		OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
		// Every request through this client gets content-type with a fixed boundary, User-Agent
		// and Basic Authorization headers. The credentials are read from settings at request time,
		// not when the client is built.
		Interceptor interceptor = chain -> {
			a0 originalRequest = ((f_2) chain).f;
			SettingsProvider settings = VippieApplication.getSettingsManager();
			a0.a_2 requestBuilder = originalRequest.c();
			requestBuilder.c.c("content-type", "multipart/form-data; boundary=xxBOUNDARYxx");
			requestBuilder.c.c("User-Agent", AppUtils.getUserAgentInfo());
			SettingsManagerImpl settingsImpl = (SettingsManagerImpl) settings;
			requestBuilder.c.c("Authorization", "Basic " + ByteString.a(settingsImpl.getUserName() + ":" + settingsImpl.getPassword(), Util.j).a());
			requestBuilder.a(originalRequest.b_5, originalRequest.d);
			a0 newRequest = requestBuilder.a();
			f_2 realChain = (f_2) chain;
			return realChain.a(newRequest, realChain.b_5, realChain.c, realChain.d);
		};
		if (interceptor == null) {
			throw new IllegalArgumentException("interceptor == null");
		}
		clientBuilder.e.add(interceptor);
		// 6 minutes and 360 seconds are the same span, so all three timeouts are six minutes.
		clientBuilder.y_2 = Util.a("timeout", 6, TimeUnit.MINUTES);
		clientBuilder.z = Util.a("timeout", 360, TimeUnit.SECONDS);
		clientBuilder.A = Util.a("timeout", 360, TimeUnit.SECONDS);

		OkHttpClient client = clientBuilder.a();

		z platform = z.a;

		List callAdapterFactories = new ArrayList<>();
		List converterFactories = new ArrayList<>();

		String baseUrlString = attachmentBaseUrl;

		i0.a(baseUrlString, "baseUrl == null");
		HttpUrl baseUrl = HttpUrl.d(baseUrlString);
		i0.a(baseUrl, "baseUrl == null");

		List<String> pathSegments = baseUrl.f;
		// The base URL must end in "/" so that endpoint paths resolve beneath it.
		if (!"".equals(pathSegments.get(pathSegments.size() - 1))) {
			throw new IllegalArgumentException("baseUrl must end in /: " + baseUrl);
		}

		i0.a(client, "client == null");
		i0.a(client, "factory == null");

		Gson gson = new Gson();
		k.j0.a.a_2 factory = new k.j0.a.a_2(gson);
		i0.a(factory, "factory == null");
		converterFactories.add(factory);

		Executor callbackExecutor = platform.a();

		// Copy the call adapter factories and add the platform defaults.
		List adapterFactories = new ArrayList<>(callAdapterFactories);
		adapterFactories.addAll(platform.a(callbackExecutor));

		// Capacity covers the built-in converter and the Gson one, plus platform.c() more: 2 +
		// platform.c() with a single Gson factory.
		int index = converterFactories.size() + 1;
		int index1 = platform.c() + index;
		List converterFactories2 = new ArrayList<>(index1);

		// Add the built-in converter factory first.
		converterFactories2.add(new k.a_2());

		converterFactories2.addAll(converterFactories);
		converterFactories2.addAll(platform.b());

		e0 serviceMethodCache = new e0(client,
				baseUrl,
				Collections.unmodifiableList(converterFactories2),
				Collections.unmodifiableList(adapterFactories),
				callbackExecutor,
				false);

		final Class<UploadApi> service = UploadApi.class;

		final e0 loader = serviceMethodCache;

		i0.a(service);

		if (loader.f) {
			for (Method method : service.getDeclaredMethods()) {
				if (!platform.a(method)
						&& !Modifier.isStatic(method.getModifiers())) {
					loader.a(method);
				}
			}
		}

		// UploadApi calls are dispatched through a dynamic proxy backed by loader.
		UploadApi client2 = (UploadApi) Proxy.newProxyInstance(service.getClassLoader(),
				new Class<?>[] { service },
				new d0(loader, service));
		File file = new File(filePath);
		File thumbnail = null;
		if (thumbnailPath != null) {
			thumbnail = new File(thumbnailPath);
		}
		// Part names the request sends: recipients as "r", the file as "datafile" under its own
		// name, and the thumbnail as "thumbnail". The thumbnail is always labelled image/jpeg.
		MultipartBody.Part recipientsBody = MultipartBody.Part.a("r", recipients);
		ProgressRequestBody.UploadSource uploadSource = new ProgressRequestBody.UploadSource();
		// File.length() is 0 for a missing file, so no error is raised at this point. This value
		// is also what contentLength() declares.
		uploadSource.length = file.length();
		uploadSource.uri = Uri.fromFile(file);
		ProgressRequestBody fileBody = new ProgressRequestBody(context, uploadSource, data, AttachmentDownloader.Type.ORIG, mimeType);
		MultipartBody.Part dataFile = MultipartBody.Part.a("datafile", file.getName(), fileBody);

		k.b_2<ResponseBody> call;
		if (thumbnail != null) {
			RequestBody thumbnailBody = new g.d0(MediaType.b("image/jpeg"), thumbnail);
			MultipartBody.Part thumb = MultipartBody.Part.a("thumbnail", thumbnail.getName(), thumbnailBody);
			call = client2.postAttachmentWithThumbnail(recipientsBody, dataFile, thumb);
		} else {
			call = client2.postAttachment(recipientsBody, dataFile);
		}

		try {
			c0 result = call.execute();
			// A call that yields no body is reported as "500", which notifyResult treats as
			// failure.
			if (result.b == null) {
				return new UploadResult("500", fileBody.source.length);
			} else {
				String response;
				ResponseBody body = (ResponseBody) result.b;
				BufferedSource source = body.m();
				// The source is closed in finally even when reading the body throws.
				try {
					response = source.a(Util.a(source, body.j()));
				} finally {
					Util.a(source);
				}
				return new UploadResult(response, fileBody.source.length);
			}
		} catch (IOException e) {
			Log.e("AttachmentUploader", "", e);
			return new UploadResult("500", 0);
		}
	}

	public static class UploadResult {
		public final String	response;
		public final long	bytes;

		public UploadResult(String response, long bytes) {
			this.response = response;
			this.bytes = bytes;
		}
	}

	public interface UploadApi {
		@k.k0.i_2
		@l_2("/attachment")
		k.b_2<ResponseBody> postAttachment(@n MultipartBody.Part recipients, @n MultipartBody.Part file);

		@k.k0.i_2
		@l_2("/attachment")
		k.b_2<ResponseBody> postAttachmentWithThumbnail(@n MultipartBody.Part recipients, @n MultipartBody.Part file,
                                                        @n MultipartBody.Part thumbnail);
	}

	/**
	 * Streams the upload through the content resolver and posts progress events while writing. The
	 * context is held weakly so the body does not keep it alive. A sizeType of ORIG reports as
	 * FULL, and anything else reports as THUMBNAIL.
	 */
	public static class ProgressRequestBody extends RequestBody {
		public WeakReference<Context>				contextRef;
		public UploadSource							source;
		public ProgressListener						progressListener;
		public final AttachmentDownloader.Type		sizeType;
		public final String							mimeType;

		public interface ProgressListener {
			void onProgress(long numBytes, long totalBytes);
		}

		public ProgressRequestBody(Context context, UploadSource source, EventData eventData, AttachmentDownloader.Type sizeType, String mimeType) {
			this.contextRef = new WeakReference<>(context);
			this.source = source;
			this.sizeType = sizeType;
			this.mimeType = mimeType;
			this.progressListener = (numBytes, totalBytes) -> {
				if (eventData != null) {
					Progress.AttachmentSizeType attachmentSizeType = this.sizeType != null && this.sizeType.equals(AttachmentDownloader.Type.ORIG) ? Progress.AttachmentSizeType.FULL : Progress.AttachmentSizeType.THUMBNAIL;
					Progress.create(attachmentSizeType, eventData, numBytes, totalBytes).postEvent();
				}
			};
		}

		@Override
		public MediaType contentType() {
			return MediaType.b(mimeType);
		}

		@Override
		public void writeTo(BufferedSink sink) throws IOException {
			long totalBytes = contentLength();
			InputStream fileIS = null;
			byte[] buffer = new byte[48192];
			// Try/catch for opening the input stream
			try {
				ContentResolver content = null;
				if (contextRef.get() != null) {
					content = contextRef.get().getContentResolver();
				}
				fileIS = content.openInputStream(source.uri);
			} catch (Exception e) {
				Log.e("l.a.q.c$a", "Error getting input stream for upload", e);
			}

			try {
				long numBytes = 0;
				// Progress is reported before each chunk is counted, so the last report falls one
				// chunk short of the total. For example, 100000 bytes in 48192-byte reads reports
				// 0, 48192 and 96384.
				for (int readBytes; (readBytes = fileIS.read(buffer)) != -1;) {
					progressListener.onProgress(numBytes, totalBytes);
					numBytes += readBytes;
					sink.write(buffer, 0, readBytes);
				}
			} catch (Throwable e) {
				if (fileIS != null)
					try {
						fileIS.close();
					} catch (Throwable ignored) {
					}
				throw e;
			}
			fileIS.close();
		}

		@Override
		public long contentLength() {
			return source.length;
		}

		public static class UploadSource {
			public long	length;
			public Uri	uri;
		}
	}
}
