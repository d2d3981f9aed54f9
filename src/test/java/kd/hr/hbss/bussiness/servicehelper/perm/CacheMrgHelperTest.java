/*
 * Tests CacheMrgHelper's typed caches: a type string is built per account and purpose, and values
 * are stored, read, matched by key prefix and cleared within a type. A key can hold a loaded
 * marker that is not data, a type can be given an expiry, and clearing all caches acts only on the
 * current request's account.
 */
package kd.hr.hbss.bussiness.servicehelper.perm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;

class CacheMrgHelperTest {

    @Test
    void storesFindsAndClearsByKeyPrefixAndType() {
        // Type names are built per account, so types of different accounts hold separate data.
        String type = CacheMrgHelper.getType4UserRole("acct1");
        CacheMrgHelper.putCache(type, "u1_a", "v1");
        CacheMrgHelper.putCache(type, Map.of("u1_b", "v2", "u2_a", "v3", "u3_a", "v4"));
        // Stores a marker under u4: isLoaded accepts it and isData rejects it, while a key never
        // set reads as not loaded.
        CacheMrgHelper.loaded(type, "u4");
        assertEquals("v1", CacheMrgHelper.getCache(type, "u1_a"));
        assertEquals(List.of("u1_a", "u1_b"), CacheMrgHelper.getCacheKeyListByPrefixKey(type, "u1_").stream().sorted().toList());
        String marker = CacheMrgHelper.getCache(type, "u4");
        assertTrue(CacheMrgHelper.isLoaded(marker));
        assertFalse(CacheMrgHelper.isData(marker));
        assertTrue(CacheMrgHelper.isNotLoaded(CacheMrgHelper.getCache(type, "u5")));

        // "u1_" removes u1_a and u1_b, "u2" removes u2_a and clearCache removes u4, which leaves
        // only u3_a.
        CacheMrgHelper.clearCacheByPrekey(type, "u1_");
        CacheMrgHelper.clearCacheWithPrefix(type, "u2");
        CacheMrgHelper.clearCache(type, "u4");
        assertEquals(Map.of("u3_a", "v4"), CacheMrgHelper.getCache(type));
        CacheMrgHelper.clearCache(type);
        assertEquals(Map.of(), CacheMrgHelper.getCache(type));
    }

    @Test
    void valuesExpireWithTheirType() throws InterruptedException {
        String type = CacheMrgHelper.getType4Role("acct2");
        CacheMrgHelper.putCache(type, "k", "v");
        // The one-second expiry is set for the whole type; the sleep of 1100 ms outlasts it.
        CacheMrgHelper.expireAfter(type, 1);
        assertEquals("v", CacheMrgHelper.getCache(type, "k"));
        Thread.sleep(1100);
        assertNull(CacheMrgHelper.getCache(type, "k"));
    }

    @Test
    void clearAllDropsTheCurrentAccountsTypesOnlyAndNeedsAnAccount() {
        // clearAllCache takes the account from the request context, so only acct3's type is
        // cleared.
        RequestContext.get().setAccountId("acct3");
        String mine = CacheMrgHelper.getType4DataPerm("acct3");
        String other = CacheMrgHelper.getType4DataPerm("acct4");
        CacheMrgHelper.putCache(mine, "k", "v");
        CacheMrgHelper.putCache(other, "k", "v");
        CacheMrgHelper.clearAllCache();
        assertNull(CacheMrgHelper.getCache(mine, "k"));
        assertEquals("v", CacheMrgHelper.getCache(other, "k"));

        RequestContext.get().setAccountId("");
        CacheMrgHelper.putCache(other, "k2", "v");
        // With an empty account id, clearAllCache throws and acct4's data stays.
        assertThrows(RuntimeException.class, CacheMrgHelper::clearAllCache);
        assertEquals("v", CacheMrgHelper.getCache(other, "k2"));
    }
}
