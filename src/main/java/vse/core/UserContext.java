package vse.core;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * What the caller tells of the user (age, gender and the like), sent as userInfo with every
 * analysis request.
 */
public class UserContext {
    private final Map<String, Object> info;

    public UserContext(Map<String, Object> info) {
        this.info = new HashMap<>(info);
    }

    public JSONObject toJson() {
        return new JSONObject(info);
    }
}
