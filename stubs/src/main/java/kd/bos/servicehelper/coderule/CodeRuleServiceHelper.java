package kd.bos.servicehelper.coderule;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.dataentity.entity.DynamicObject;

/**
 * Stand-in for the host platform: the code rule service. The rule it keeps for an entity is the upper
 * case of the number's part after the app prefix ("hbss_msgcenter" gives "MSGCENTER") and a running
 * number of six digits, counted per entity in memory.
 */
public class CodeRuleServiceHelper {

    private static final Map<String, AtomicLong> COUNTERS = new ConcurrentHashMap<>();

    public static CodeRuleInfo getCodeRule(String entityNumber, DynamicObject data, String orgId) {
        return new CodeRuleInfo(entityNumber, entityNumber.substring(entityNumber.indexOf('_') + 1).toUpperCase(), 6);
    }

    public static String getNumber(CodeRuleInfo rule, DynamicObject data) {
        long next = COUNTERS.computeIfAbsent(rule.getEntityNumber(), k -> new AtomicLong()).incrementAndGet();
        return rule.getPrefix() + String.format("%0" + rule.getSerialLength() + "d", next);
    }
}
