package app.json;

import java.io.IOException;
import java.lang.reflect.Type;

import com.alibaba.fastjson.serializer.JSONSerializer;
import com.alibaba.fastjson.serializer.ObjectSerializer;

import springfox.documentation.spring.web.json.Json;

public class JsonValueSerializer implements ObjectSerializer {

    /**
     * Stateless, so this one shared instance can serve every call.
     */
    public static final JsonValueSerializer INSTANCE = new JsonValueSerializer();


    // Writes the already-serialized JSON text directly to the output.
    @Override
    public void write(JSONSerializer serializer, Object object, Object fieldName, Type fieldType, int features) throws IOException {
        // The object must be a Json; any other type throws ClassCastException here.
        serializer.getWriter().write(((Json) object).value());
    }
}
