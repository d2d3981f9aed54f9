package kd.bos.servicehelper;

import java.util.concurrent.atomic.AtomicLong;

/** Stand-in for the host platform: the id generator. Ids are unique in one run. */
public class DBServiceHelper {

    private static final AtomicLong NEXT = new AtomicLong(1_000_000_000_000L);

    public static long genGlobalLongId() {
        return NEXT.incrementAndGet();
    }

    public static long[] genLongIds(String tableName, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = genGlobalLongId();
        }
        return ids;
    }
}
