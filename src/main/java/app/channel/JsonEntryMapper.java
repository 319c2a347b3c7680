package app.channel;

import functional.ElementMapper;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Kind 0 reads keys from a JSONObject source, and any other kind reads indexes from a JSONArray
 * source. A mismatched source fails on the cast.
 */
public final class JsonEntryMapper implements ElementMapper {
    public final int kind;

    public final Object source;

    public JsonEntryMapper(int kind, Object source) {
        this.kind = kind;
        this.source = source;
    }

    /**
     * Renders one entry in canonical JSON form: a quoted key and its value for a JSONObject,
     * or the element at the given index for a JSONArray.
     */
    @Override public final Object map(Object object) {
        switch (kind) {
            case 0: {
                String key = (String) object;
                JSONObject json = (JSONObject) source;
                // For key a, this yields "a": followed by the canonical form of the value. quote
                // also escapes special characters in the key.
                return JSONObject.quote(key) + ":" + PairingProtocol.toCanonicalJson(json.opt(key));
            }
            default: {
                int index = (Integer) object;
                JSONArray array = (JSONArray) source;
                // An out-of-range index gives null, which is passed on to be rendered.
                return PairingProtocol.toCanonicalJson(array.opt(index));
            }
        }
    }
}
