/*
 * Drives HxIm as the uni-app host would, both for run's calls file and for HxImTest. start must
 * come first, because it hands a Robolectric Activity to the module through a UniSDKInstance. call
 * then finds the @UniJSMethod named at the start of the line, fills its parameters, and sends
 * callback answers and any return value to one sink.
 */
package uni.dcloud.io.uniplugin_hxim;

import android.app.Activity;

import com.alibaba.fastjson.JSON;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniSDKInstance;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.function.Consumer;

/**
 * Plays the uni-app host's part: gives HxIm an Activity and turns each line of a calls file,
 * "method {options}", into a call of that @UniJSMethod, printing the line and each answer as "method -> JSON".
 * Start: mvn -B test -Dtest=HostExample [-Dcalls=FILE]
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {
    final HxIm module = new HxIm();

    void start() {
        module.mUniSDKInstance = new UniSDKInstance(Robolectric.buildActivity(Activity.class).setup().get());
    }

    /** Calls the method a JS line names; its callback's answers and its return value go to answer. */
    void call(String line, Consumer<Object> answer) throws Exception {
        // Splits only at the first whitespace, so "login {user:'a', password:'b'}" gives the name
        // and the whole option text, spaces included.
        String[] parts = line.trim().split("\\s+", 2);
        for (Method method : HxIm.class.getMethods()) {
            if (method.getName().equals(parts[0]) && method.isAnnotationPresent(UniJSMethod.class)) {
                Class<?>[] types = method.getParameterTypes();
                Object[] args = new Object[types.length];
                for (int i = 0; i < types.length; i++) {
                    // Callback parameters pass one-shot and keep-alive answers alike to the sink.
                    // Every other parameter gets its own JSONObject parsed from the options, or
                    // from "{}" when the line has none.
                    args[i] = types[i] == UniJSCallback.class ? new UniJSCallback() {
                        public void invoke(Object data) {
                            answer.accept(data);
                        }

                        public void invokeAndKeepAlive(Object data) {
                            answer.accept(data);
                        }
                    } : JSON.parseObject(parts.length > 1 ? parts[1] : "{}");
                }
                Object returned = method.invoke(module, args);
                // Answers the method gives synchronously come before its return value; answers
                // given later on another thread reach the sink after call has returned.
                if (method.getReturnType() != void.class) {
                    answer.accept(returned);
                }
                return;
            }
        }
        throw new IllegalArgumentException("no JS method " + parts[0]);
    }

    @Test
    public void run() throws Exception {
        start();
        // The calls property overrides the default path, which is relative to the working
        // directory.
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls", "example/calls.txt")))) {
            if (!line.isBlank() && !line.startsWith("#")) {
                System.out.println("> " + line);
                String method = line.trim().split("\\s+", 2)[0];
                call(line, answer -> System.out.println(method + " -> " + JSON.toJSONString(answer)));
            }
        }
    }
}
