package galnofen.android.impl.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Fills the <code>{token}</code> placeholders of a template with values of JSON
 * sources. A token is a dot path into the JSON (<code>{app.id}</code>); the first
 * source that has a value for it wins. Placeholders without a value stay as they are.
 */
public class StringInterpolation {

    private static final Pattern TOKEN_PATTERN = Pattern.compile("\\{([\\w.:-]+)\\}");

    private final JSONObject[] sources;

    public StringInterpolation(JSONObject... sources) {
        this.sources = sources;
    }

    public String interpolateString(String template) {
        if (template == null) {
            return null;
        }
        Matcher m = TOKEN_PATTERN.matcher(template);
        StringBuffer buffer = new StringBuffer();
        while (m.find()) {
            String value = lookup(m.group(1));
            m.appendReplacement(buffer, Matcher.quoteReplacement(value != null ? value : m.group()));
        }
        m.appendTail(buffer);
        return buffer.toString();
    }

    private String lookup(String token) {
        String[] path = token.split("\\.");
        for (JSONObject source : sources) {
            if (source != null) {
                JsonHelper.JsonValue value = JsonHelper.traverse(source, path);
                if (value.isExist() && !value.isNull()) {
                    return String.valueOf(value.getObj());
                }
            }
        }
        return null;
    }
}
