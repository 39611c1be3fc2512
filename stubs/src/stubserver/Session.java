package stubserver;

import java.util.LinkedHashSet;
import java.util.Set;

/** One API session (Session-Token): who is logged in and what is active. */
final class Session {
    final String token;
    final int userId;
    int profileId;
    int entityId;
    boolean recursive;
    /** The entities searches and reads are restricted to: the active one, or its subtree when recursive. */
    Set<Integer> activeEntities = new LinkedHashSet<>();

    Session(String token, int userId) {
        this.token = token;
        this.userId = userId;
    }
}
