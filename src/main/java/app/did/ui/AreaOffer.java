/*
 * Builds one area entry from a JSON object and renders it as a space-separated line; the area
 * spinner and the order dialog read its public fields.
 */
package app.did.ui;

import org.json.JSONObject;

import common.util.log.Logger;

public class AreaOffer
{
	public String name;
	public int areaCode;
	public int lineCount;
	public int volumeGroup;
	
	/*
	 * Parse AreaOffer object from the given json
	 */
	public AreaOffer(JSONObject jsonAreaOffer)
	{
		// These defaults stay in place if any key is missing or has the wrong type, because the
		// parsed values are assigned only after all four reads succeed.
		this.name 		= "";
		this.areaCode 	= -999;
		this.lineCount 	= -999;
		this.volumeGroup = -999;

		try {
			String parsedName     	= jsonAreaOffer.getString("an");
			int parsedAreaCode 		= jsonAreaOffer.getInt("ac");
			int parsedLineCount 	= jsonAreaOffer.getInt("la");
			int parsedVolumeGroup 	= jsonAreaOffer.getInt("vg");
			name     	= parsedName;
			areaCode 	= parsedAreaCode;
			lineCount 	= parsedLineCount;
			volumeGroup = parsedVolumeGroup;
		} catch (Exception e) {
			Logger.ErrorLogger.error("Error parsing areaOffer json: " + jsonAreaOffer, e);
		}
	}
	
	@Override
	public String toString(){
		String areaOffer="";
		areaOffer += name + " ";
		areaOffer += areaCode + " ";
		areaOffer += lineCount + " ";
		areaOffer += volumeGroup + "\n";
		return areaOffer;
	}
	
}
