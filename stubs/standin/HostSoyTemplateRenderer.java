// Stand-in for the host's Soy template renderer: hands on to Google Soy. It compiles the soy resources of the
// web-resource that the module key names and converts Java beans in the data to maps through their getters.
package standin;

import com.atlassian.soy.renderer.SoyException;
import com.atlassian.soy.renderer.SoyTemplateRenderer;
import com.google.template.soy.SoyFileSet;
import com.google.template.soy.tofu.SoyTofu;

import java.beans.Introspector;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class HostSoyTemplateRenderer implements SoyTemplateRenderer {
    private static final int MAX_DEPTH = 4;
    private static final String[] LIBRARY_PACKAGES = {"java.", "javax.", "jdk.internal.", "sun.", "net.java.ao.", "org.", "com.google."};

    private final Map<String, List<String>> soyResources;
    private final Map<String, SoyTofu> compiled = new ConcurrentHashMap<>();

    /** @param soyResources the class-path locations of the soy resources of each web-resource, by complete module key */
    public HostSoyTemplateRenderer(Map<String, List<String>> soyResources) {
        this.soyResources = soyResources;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void render(Appendable appendable, String completeModuleKey, String templateName, Map<String, Object> data) {
        try {
            SoyTofu tofu = compiled.computeIfAbsent(completeModuleKey, this::compile);
            tofu.newRenderer(templateName).setData((Map<String, ?>) toSoyData(data, 0)).render(appendable);
        } catch (RuntimeException e) {
            throw new SoyException("Failed to render " + templateName + " of " + completeModuleKey, e);
        }
    }

    private SoyTofu compile(String completeModuleKey) {
        List<String> locations = soyResources.get(completeModuleKey);
        if (locations == null) {
            throw new IllegalArgumentException("No web-resource " + completeModuleKey);
        }
        SoyFileSet.Builder builder = SoyFileSet.builder();
        locations.forEach(location -> builder.add(getClass().getClassLoader().getResource(location.replaceFirst("^/", ""))));
        return builder.build().compileToTofu();
    }

    private static Object toSoyData(Object value, int depth) {
        if (value == null || value instanceof String || value instanceof Number || value instanceof Boolean) {
            return value;
        }
        if (value instanceof Enum) {
            return ((Enum<?>) value).name();
        }
        // Values more than four levels deep become null here, and beans then leave them out,
        // whereas the host's renderer converts at any depth. Strings, numbers, booleans and enum
        // names still pass at every depth: in data.a.b.c.d.e, a non-scalar e sits at depth 5 and
        // is lost.
        if (depth > MAX_DEPTH) {
            return null;
        }
        if (value instanceof Map) {
            Map<String, Object> map = new LinkedHashMap<>();
            ((Map<?, ?>) value).forEach((key, item) -> map.put(String.valueOf(key), toSoyData(item, depth + 1)));
            return map;
        }
        List<Object> list = new ArrayList<>();
        if (value instanceof Iterable) {
            ((Iterable<?>) value).forEach(item -> list.add(toSoyData(item, depth + 1)));
            return list;
        }
        if (value.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(value); i++) {
                list.add(toSoyData(Array.get(value, i), depth + 1));
            }
            return list;
        }
        if (isLibraryType(value.getClass())) {
            return null;
        }
        Map<String, Object> bean = new LinkedHashMap<>();
        for (Method method : value.getClass().getMethods()) {
            String name = method.getName();
            int prefix = name.startsWith("get") ? 3 : name.startsWith("is") && method.getReturnType() == boolean.class ? 2 : 0;
            if (prefix == 0 || name.length() == prefix || method.getParameterCount() != 0 || method.getDeclaringClass() == Object.class) {
                continue;
            }
            try {
                Object converted = toSoyData(method.invoke(value), depth + 1);
                if (converted != null) {
                    bean.put(Introspector.decapitalize(name.substring(prefix)), converted);
                }
            } catch (ReflectiveOperationException | RuntimeException e) {
                // not plain data: left out
            }
        }
        return bean;
    }

    private static boolean isLibraryType(Class<?> type) {
        for (String prefix : LIBRARY_PACKAGES) {
            if (type.getName().startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }
}
