/*
 * Parses one owned number with its timestamp and description from JSON.
 */
package app.did.ui;

import org.json.JSONException;
import org.json.JSONObject;

import common.util.log.Logger;

public class PhoneNumber
	{
		public String       number;
		public String       timestamp;
		public String 		description;

		
		/*
		 * Parse Phone number  object from the given json
		 */
		public PhoneNumber(JSONObject jsonNumber)
		{
			this.number = "";
			this.timestamp = "";
			this.description = "";

			try {
				// The value is dropped, but the read still throws when "co" is missing, leaving
				// all fields empty; later keys are assigned one at a time, so a missing "ts" keeps
				// number but leaves the rest empty.
				jsonNumber.getString("co");
				number = jsonNumber.getString("pn");
				timestamp = jsonNumber.getString("ts");
				description = jsonNumber.getString("ds");
			} catch (JSONException e) {
				Logger.ErrorLogger.error("Error parsing number from json ", e);
			}        	
		}
	}
