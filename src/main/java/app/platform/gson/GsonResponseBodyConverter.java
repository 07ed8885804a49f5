/*
 * Parses a response body as JSON through the Gson TypeAdapter and closes the body whether parsing
 * succeeds or throws.
 */
package app.platform.gson;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;

import okhttp3.ResponseBody;

import java.io.IOException;
import java.io.Reader;

import retrofit2.Converter;

public final class GsonResponseBodyConverter<T> implements Converter<ResponseBody, T> {
  public final Gson gson;
  public final com.google.gson.TypeAdapter<T> adapter;

  public GsonResponseBodyConverter(Gson gson, com.google.gson.TypeAdapter<T> adapter) {
    this.gson = gson;
    this.adapter = adapter;
  }

  @Override public T convert(ResponseBody value) throws IOException {
    // Lazily creates and caches the body's character stream
    Reader reader = value.charStream();
    // The reader takes the Gson instance's settings, including its leniency.
    com.google.gson.stream.JsonReader jsonReader = gson.newJsonReader(reader);

    try {
      return adapter.read(jsonReader);
    } finally {
      // Closing in finally frees the body's resources even when read throws.
      value.close();
    }
  }
}
