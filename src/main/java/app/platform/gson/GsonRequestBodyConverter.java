package app.platform.gson;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonWriter;

import g.b0;
import g.w;

import h.e_2;
import h.f_2;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;

import app.platform.j_2;

public final class GsonRequestBodyConverter<T> implements j_2<T, g.e0> {
    public static final w MEDIA_TYPE = w.b("application/json; charset=UTF-8");
    public static final Charset UTF_8 = Charset.forName("UTF-8");

    public final Gson gson;
    public final com.google.gson.TypeAdapter<T> adapter;

    public GsonRequestBodyConverter(Gson gson,com.google.gson.TypeAdapter<T> adapter) {
        this.gson = gson;
        this.adapter = adapter;
    }

    @Override public g.e0 convert(T value) throws IOException {
        h.f_2 buffer = new h.f_2();
        OutputStreamWriter writer = new OutputStreamWriter(new e_2(buffer), UTF_8);
        JsonWriter jsonWriter = gson.newJsonWriter(writer);
        adapter.write(jsonWriter, value);
        jsonWriter.close();
        return new b0(MEDIA_TYPE, buffer.m());
    }
}
