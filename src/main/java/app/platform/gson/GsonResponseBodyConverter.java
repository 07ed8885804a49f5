package app.platform.gson;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;

import g.h0;

import java.io.IOException;
import java.io.Reader;

import app.platform.j_2;

public final class GsonResponseBodyConverter<T> implements j_2<h0, T> {
  public final Gson gson;
  public final com.google.gson.TypeAdapter<T> adapter;

  public GsonResponseBodyConverter(Gson gson, com.google.gson.TypeAdapter<T> adapter) {
    this.gson = gson;
    this.adapter = adapter;
  }

  @Override public T convert(h0 value) throws IOException {
    // Lazily creates and caches the body's character stream
    Reader reader = value.b;
    if (reader == null) {
      reader = new h0.a_2(value.m(), value.j());
      value.b = reader;
    }
    com.google.gson.stream.JsonReader jsonReader = gson.newJsonReader(reader);
    try {
      return adapter.read(jsonReader);
    } finally {
      value.close();
    }
  }
}
