package unique.packagename.events.json;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * The replied-to message inside AttachmentMetadata's REPLY_TO object: the confId of the original
 * message, which the receiver looks up by conf_id.
 */
public class MetadataReplay
{
	@SerializedName("confId")
	@Expose
	public String confId;
}
