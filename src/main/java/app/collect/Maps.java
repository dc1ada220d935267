package app.collect;

import app.tuple.Pair;

import java.util.LinkedHashMap;
import java.util.Map;

public final class Maps {
    private Maps() {
    }

    /** The pairs as a map that keeps their order; a null value stays as a null entry. */
    public static Map of(Pair... pairs) {
        Map map = new LinkedHashMap(pairs.length * 2);
        for (Pair pair : pairs) {
            map.put(pair.first, pair.second);
        }
        return map;
    }
}
