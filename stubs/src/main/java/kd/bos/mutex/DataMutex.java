package kd.bos.mutex;

import java.io.Closeable;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.context.RequestContext;
import kd.bos.form.operate.MutexHelper;

/**
 * Stand-in for the host platform: the network mutex of data. A lock is held per entity, record and
 * mutex group, with its owner (the request's user) and the operation that took it; locks are shared
 * by every handle in this JVM and stay until released (closing a handle keeps them).
 */
public class DataMutex implements Closeable {

    private static final Map<String, Map<String, String>> LOCKS = new ConcurrentHashMap<>();

    /** Handles not closed yet: on the host each holds a connection until it is closed. */
    public static final AtomicInteger OPEN = new AtomicInteger();

    private boolean closed;

    public static DataMutex create() {
        OPEN.incrementAndGet();
        return new DataMutex();
    }

    private static String lockKey(String entityId, String pkId, String groupId) {
        return entityId + "|" + pkId + "|" + groupId;
    }

    /** The lock on a record in a group (userid, opkey, groupid, entitykey, dataobjid), or an empty map. */
    public Map<String, String> getLockInfo(String pkId, String groupId, String entityId) {
        Map<String, String> lock = LOCKS.get(lockKey(entityId, pkId, groupId));
        return lock == null ? new LinkedHashMap<>() : new LinkedHashMap<>(lock);
    }

    /** Takes the lock for the current user; false when another user holds it. */
    public synchronized boolean require(String pkId, String groupId, String entityId, String operateKey) {
        String userId = RequestContext.get().getUserId();
        Map<String, String> lock = new LinkedHashMap<>();
        lock.put("userid", userId);
        lock.put("opkey", operateKey);
        lock.put("groupid", groupId);
        lock.put("entitykey", entityId);
        lock.put("dataobjid", pkId);
        Map<String, String> held = LOCKS.putIfAbsent(lockKey(entityId, pkId, groupId), lock);
        return held == null || String.valueOf(userId).equals(held.get("userid"));
    }

    /** Releases the lock the operation took on the record; false when there was none. */
    public boolean release(String pkId, String entityId, String operateKey) {
        return LOCKS.remove(lockKey(entityId, pkId, MutexHelper.getMutexGroupId(entityId, operateKey))) != null;
    }

    @Override
    public synchronized void close() throws IOException {
        if (!closed) {
            closed = true;
            OPEN.decrementAndGet();
        }
    }
}
