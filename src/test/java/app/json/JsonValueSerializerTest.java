/*
 * Checks that JsonValueSerializer, registered for springfox Json in a fastjson SerializeConfig,
 * writes the Json text into the bean's output as a nested object rather than as a quoted string.
 */
package app.json;

import static org.junit.Assert.assertEquals;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializeConfig;
import org.junit.Test;
import springfox.documentation.spring.web.json.Json;

public class JsonValueSerializerTest {
    public static class Bean {
        public String getName() {
            return "n";
        }

        public Json getSpec() {
            return new Json("{\"a\":[1,\"b\"]}");
        }
    }

    @Test
    public void writesJsonTextRawInsideBean() {
        SerializeConfig config = new SerializeConfig();
        config.put(Json.class, JsonValueSerializer.INSTANCE);
        assertEquals("{\"name\":\"n\",\"spec\":{\"a\":[1,\"b\"]}}", JSON.toJSONString(new Bean(), config));
    }
}
