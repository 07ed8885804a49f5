/*
 * Reads and writes whole text files in the app's private storage, logging failures instead of
 * throwing them.
 */
package app.preferences.cert;

import android.content.Context;

import common.util.log.Logger;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

public class FileStorage {
	public final void writeFile(Context context, String data, String file) {
		// MODE_PRIVATE replaces any existing content, and try-with-resources closes the writer
		// even when the write fails.
		try (OutputStreamWriter outputStreamWriter = new OutputStreamWriter(context.openFileOutput(file, Context.MODE_PRIVATE))) {
			outputStreamWriter.write(data);
		}
		catch (IOException e) {
			Logger.ErrorLogger.error("File write failed: ", e);
		}
	}
	
	public String readFile(Context context, String file) {
		try {
			return readStream(context.openFileInput(file));
		} catch (FileNotFoundException e) {
			Logger.ErrorLogger.verbose("Dtls file not found " + file);
		}
		// A missing file reads as an empty string.
		return "";
	}
	
	/**
	 * Returns the stream's text line by line with a newline after each line, so "a\r\nb" comes
	 * back as "a\nb\n". A null stream or a read error yields an empty string, and a non-null
	 * stream is closed in the finally block even after an error.
	 */
	public String readStream(InputStream inputStream) {
		
		String ret = "";
		
		try {
			if ( inputStream != null ) {
				InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
				BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
				String receiveString = "";
				StringBuilder stringBuilder = new StringBuilder();
				
				while ( (receiveString = bufferedReader.readLine()) != null ) {
					stringBuilder.append(receiveString);
					stringBuilder.append("\n");
				}
				
				inputStream.close();
				ret = stringBuilder.toString();
			}
		}
		catch (FileNotFoundException e) {
			Logger.ErrorLogger.verbose("Dtls file not found ");
		} catch (IOException e) {
			Logger.ErrorLogger.error("Can not read file: " + e.toString());
		} finally {
			if ( inputStream != null ) {
				try {
					inputStream.close();
				} catch (IOException e) {
					Logger.ErrorLogger.error("Can not close file: " + e.toString());
				}
			}
		}

		return ret;
	}
}
