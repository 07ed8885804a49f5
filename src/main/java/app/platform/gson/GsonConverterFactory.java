package app.platform.gson;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.reflect.TypeToken;

import g.h0;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import app.platform.e0;
import app.platform.j_2;

/**
 * A {@link j_2.a_2} which uses Gson for JSON.
 */
public final class GsonConverterFactory extends j_2.a_2 {

    public final Gson gson;

    public GsonConverterFactory(Gson gson) {
        this.gson = gson;
    }

    @Override
    public j_2<h0, ?> a(Type type,
                                                           Annotation[] annotations,
                                                           e0 retrofit) {
        TypeAdapter<?> adapter = gson.getAdapter(TypeToken.get(type));
        return new GsonResponseBodyConverter<>(gson, adapter);
    }

    @Override
    public j_2<?, g.e0> a(Type type,
                                                             Annotation[] parameterAnnotations, Annotation[] methodAnnotations, e0 retrofit) {
        TypeAdapter<?> adapter = gson.getAdapter(TypeToken.get(type));
        return new GsonRequestBodyConverter<>(gson, adapter);
    }
}
