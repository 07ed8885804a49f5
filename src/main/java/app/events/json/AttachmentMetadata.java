/*
 * Gson mapping for attachment metadata JSON with keys du, size, contentType, filename and
 * REPLY_TO. The fields are boxed, so keys missing from the JSON leave them null.
 */
package app.events.json;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import unique.packagename.events.json.MetadataReplay;

public class AttachmentMetadata
{
	@SerializedName("du")
	@Expose
	public Integer duration;

	@SerializedName("size")
	@Expose
	public Long size;

	@SerializedName("contentType")
	@Expose
	public String contentType;

	@SerializedName("filename")
	@Expose
	public String fileName;

	@SerializedName("REPLY_TO")
	@Expose
	public MetadataReplay replyTo;
}
