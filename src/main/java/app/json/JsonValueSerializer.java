package app.json;

import java.io.IOException;
import java.lang.reflect.Type;

import n2.g0_2;
import n2.q0_2;

import springfox.documentation.spring.web.json.Json;

public class JsonValueSerializer implements q0_2 {

    /**
     * Stateless, so this one shared instance can serve every call.
     */
    public static final JsonValueSerializer INSTANCE = new JsonValueSerializer();


    // Writes the already-serialized JSON text directly to the output.
    @Override
    public void b(g0_2 generator, Object value, Object format, Type type, int annotations) throws IOException {
        // The value must be a Json; any other type throws ClassCastException here.
        generator.w().write(((Json) value).value());
    }
}
