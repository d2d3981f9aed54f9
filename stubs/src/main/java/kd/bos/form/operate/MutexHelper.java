package kd.bos.form.operate;

/**
 * Stand-in for the host platform: the mutex group of an operation. Operations of one entity that
 * must not run together share a group; here each operation key of an entity is its own group.
 */
public class MutexHelper {

    public static String getMutexGroupId(String entityNumber, String operateKey) {
        return entityNumber + "#" + operateKey;
    }
}
