/*
 * Uploads a file attachment to the attachment endpoint as a multipart POST and turns the outcome
 * into progress events for the message's EventData. It runs either as an AsyncTask or
 * synchronously through upload(). In both cases uploadFile calls performUpload, which wraps the
 * file in ProgressRequestBody so that writing each chunk posts a progress event, and returns the
 * server's reply text with a byte count. notifyResult then posts a success or failure report based
 * on that text. uploadRecipients separately PUTs a recipient list to an existing transfer id.
 */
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

import okhttp3.Credentials;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import okio.BufferedSink;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.concurrent.TimeUnit;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;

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

public class AttachmentUploadTask extends AsyncTask<Void, Pair<Long, Long>, AttachmentUploadTask.UploadResult> {
	/**
	 * Computed once at class load. The trailing slash is appended because Retrofit rejects base
	 * URLs that do not end in '/'.
	 */
	public static final String		attachmentBaseUrl	= VippieApplication.getAppState().buildUrl("/attachment") + "/";
	public final String				filePath;
	public final String				recipients;
	public final String				mimeType;
	public final EventData			eventData;
	public String					thumbnailPath;
	/**
	 * Held strongly for the task's lifetime, while ProgressRequestBody keeps only a weak reference
	 * to it.
	 */
	@SuppressLint("StaticFieldLeak")
	public final Context			context;

	/**
	 * Calls the task's hooks in AsyncTask order but on the calling thread, so it blocks until the
	 * upload ends and returns the same result it posted.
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

	@Override
	public void onProgressUpdate(Pair<Long, Long>... progress) {
		if (eventData != null) {
			Progress.create(null, eventData, progress[0].first, progress[0].second).postEvent();
		}
	}

	/**
	 * Sends the recipients as text field r in a multipart PUT to the attachment URL plus the
	 * transfer id, with Basic credentials from settings, and returns the HTTP status. An
	 * IOException is logged and gives 998, and the connection manager is shut down in every case.
	 */
	public static int uploadRecipients(String recipients, String fileTransferID) {
		DefaultHttpClient httpClient = new DefaultHttpClient();
		SettingsProvider settings = VippieApplication.getSettingsProvider();
		String baseUrl = VippieApplication.getAppState().buildUrl("/attachment") + "/" + fileTransferID;
		HttpPut httpPut = new HttpPut(baseUrl);

		SettingsManagerImpl settingsImpl = (SettingsManagerImpl) settings;
		// Joined as user:password and Base64-encoded without line breaks, as a Basic header
		// requires.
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
		} finally {
			httpClient.getConnectionManager().shutdown();
		}

		return 998; // Unexpected Error
	}

	/**
	 * Only IOExceptions escaping performUpload are caught here. They give response "-1" with 0
	 * bytes, which notifyResult treats as a failure.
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
	 * A reply longer than three characters counts as success. So "500" and "-1" from this class
	 * are failures, while a ten-character reply is a success carrying uploadResult.bytes. Both
	 * reports pass a null size type.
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

	/**
	 * Builds a fresh client on each call. The interceptor sets the multipart content type, user
	 * agent and Basic credentials read from settings at request time, then replays the original
	 * method and body. The file goes in part datafile and the recipients in part r; when a
	 * thumbnail path is given, a JPEG part named thumbnail is added and the matching UploadApi
	 * method is chosen.
	 */
	public final UploadResult performUpload(String filePath, String recipients, String mimeType, String thumbnailPath, EventData data) throws IOException {
		OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
		Interceptor interceptor = chain -> {
			Request originalRequest = chain.request();
			SettingsProvider settings = VippieApplication.getSettingsProvider();
			Request.Builder requestBuilder = originalRequest.newBuilder();
			requestBuilder.header("content-type", "multipart/form-data; boundary=xxBOUNDARYxx");
			requestBuilder.header("User-Agent", AppUtils.getUserAgentInfo());
			SettingsManagerImpl settingsImpl = (SettingsManagerImpl) settings;
			requestBuilder.header("Authorization", Credentials.basic(settingsImpl.getUserName(), settingsImpl.getPassword()));
			requestBuilder.method(originalRequest.method(), originalRequest.body());
			return chain.proceed(requestBuilder.build());
		};
		clientBuilder.addInterceptor(interceptor);
		// The connect, read and write limits are each six minutes, expressed in two units.
		clientBuilder.connectTimeout(6, TimeUnit.MINUTES);
		clientBuilder.readTimeout(360, TimeUnit.SECONDS);
		clientBuilder.writeTimeout(360, TimeUnit.SECONDS);

		OkHttpClient client = clientBuilder.build();

		UploadApi client2 = new Retrofit.Builder().baseUrl(attachmentBaseUrl).client(client)
				.addConverterFactory(GsonConverterFactory.create(new Gson())).build().create(UploadApi.class);
		File file = new File(filePath);
		File thumbnail = null;
		if (thumbnailPath != null) {
			thumbnail = new File(thumbnailPath);
		}
		MultipartBody.Part recipientsBody = MultipartBody.Part.createFormData("r", recipients);
		ProgressRequestBody.UploadSource uploadSource = new ProgressRequestBody.UploadSource();
		// Read before the upload starts. It becomes the body's contentLength and the byte count
		// returned on success.
		uploadSource.length = file.length();
		uploadSource.uri = Uri.fromFile(file);
		ProgressRequestBody fileBody = new ProgressRequestBody(context, uploadSource, data, AttachmentDownloader.Type.ORIG, mimeType);
		MultipartBody.Part dataFile = MultipartBody.Part.createFormData("datafile", file.getName(), fileBody);

		Call<ResponseBody> call;
		if (thumbnail != null) {
			RequestBody thumbnailBody = RequestBody.create(MediaType.parse("image/jpeg"), thumbnail);
			MultipartBody.Part thumb = MultipartBody.Part.createFormData("thumbnail", thumbnail.getName(), thumbnailBody);
			call = client2.postAttachmentWithThumbnail(recipientsBody, dataFile, thumb);
		} else {
			call = client2.postAttachment(recipientsBody, dataFile);
		}

		try {
			Response<ResponseBody> result = call.execute();
			// Retrofit gives a null body for non-2xx replies. That case returns "500" with the
			// full file length, while a network failure during the call returns "500" with 0
			// bytes.
			if (result.body() == null) {
				return new UploadResult("500", fileBody.source.length);
			} else {
				// string() closes the body even when reading it throws.
				String response = result.body().string();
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
		@Multipart
		@POST("/attachment")
		Call<ResponseBody> postAttachment(@Part MultipartBody.Part recipients, @Part MultipartBody.Part file);

		@Multipart
		@POST("/attachment")
		Call<ResponseBody> postAttachmentWithThumbnail(@Part MultipartBody.Part recipients, @Part MultipartBody.Part file,
                                                        @Part MultipartBody.Part thumbnail);
	}

	/**
	 * Streams the attachment from a content URI into the request and calls progressListener before
	 * each chunk. The listener posts FULL progress for ORIG and THUMBNAIL for any other or null
	 * size type; performUpload always passes ORIG.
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
			return MediaType.parse(mimeType);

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
				// an unreadable file fails this upload (IOException) instead of the sending thread
				throw new IOException("Error getting input stream for upload", e);
			}

			try {
				long numBytes = 0;
				for (int readBytes; (readBytes = fileIS.read(buffer)) != -1;) {
					// Reports the bytes written before this chunk. For a 100000-byte file whose
					// reads fill the buffer, the events are 0, 48192 and 96384, never 100000;
					// completion comes from notifyResult.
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
