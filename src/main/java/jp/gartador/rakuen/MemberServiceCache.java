/*
 * Stores reply strings by key in a HashMap. get returns null for a key never put, or for any key
 * after clearCache, and a second put with the same key replaces the first.
 */
package jp.gartador.rakuen;

import java.util.HashMap;
import java.util.Map;

/**
 * 会員サービスの応答の控え。RootActivityImpl.memberServiceData。
 */
public class MemberServiceCache {

    private final Map<String, String> responses = new HashMap<>();

    public String get(String key) {
        return responses.get(key);
    }

    public void put(String key, String response) {
        responses.put(key, response);
    }

    /** 控えを捨て、次の表示で取り直させる */
    public void clearCache() {
        responses.clear();
    }
}
