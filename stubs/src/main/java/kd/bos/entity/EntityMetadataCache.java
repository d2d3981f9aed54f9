package kd.bos.entity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.exception.KDBizException;

/**
 * Stand-in for the host platform: entity metadata, read from the class path file
 * metadata/NUMBER.ent. One line a field, "name kind [target] [COLUMN]":
 * <pre>
 * table t_hjms_jobscm        (optional; default t_ + number)
 * route hbss                 (optional; default hbss)
 * number text
 * createorg ref bos_org      (column FCREATEORGID)
 * entryentity entry t_hbss_empstrentry
 *   seq int                  (indented lines belong to the entry above)
 *   entryhrbu ref bos_org FHRBUID
 * </pre>
 * Kinds: text, mlang, long, int, decimal, bool, date, ref, entry. Every entity has "id" (column FID;
 * "id text" makes it a text key); an entry row has "id" (FENTRYID) and "seq" (FSEQ) and points at its
 * parent through FID (a fourth word on the entry line names another parent column, e.g.
 * "entryentity entry t_hbss_empstrentryhis FVID"). A line "query NUMBER" makes a QueryEntityType that
 * reads the rows of entity NUMBER.
 */
public class EntityMetadataCache {

    private static final Map<String, MainEntityType> CACHE = new ConcurrentHashMap<>();

    public static MainEntityType getDataEntityType(String number) {
        MainEntityType type = CACHE.get(number);
        if (type == null) {
            type = read(number);
            CACHE.put(number, type);
        }
        return type;
    }

    /** True when the entity has a metadata file. */
    public static boolean exists(String number) {
        return CACHE.containsKey(number) || resource(number) != null;
    }

    private static InputStream resource(String number) {
        return EntityMetadataCache.class.getClassLoader().getResourceAsStream("metadata/" + number + ".ent");
    }

    private static MainEntityType read(String number) {
        List<String> lines = new ArrayList<>();
        try (InputStream in = resource(number)) {
            if (in == null) {
                throw new KDBizException(String.format("Entity metadata %s does not exist.", number));
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                lines.add(line);
            }
        } catch (IOException e) {
            throw new KDBizException(e.getMessage());
        }
        String query = lines.stream().filter(l -> l.startsWith("query ")).map(l -> l.trim().split("\\s+")[1]).findFirst().orElse(null);
        MainEntityType main = query != null ? new QueryEntityType(number, query) : new MainEntityType(number);
        main.setAlias("t_" + number);
        main.addProperty(new DynamicProperty("id", "long", "FID", null));
        DynamicObjectType entry = null;
        for (String line : lines) {
            int hash = line.indexOf('#');
            String text = (hash >= 0 ? line.substring(0, hash) : line);
            if (text.trim().isEmpty()) {
                continue;
            }
            String[] t = text.trim().split("\\s+");
            boolean indented = Character.isWhitespace(text.charAt(0));
            if (!indented) {
                entry = null;
            }
            if (!indented && "query".equals(t[0])) {
                continue; // read above: a query entity reads the rows of the entity named
            } else if (!indented && "table".equals(t[0])) {
                main.setAlias(t[1]);
            } else if (!indented && "route".equals(t[0])) {
                main.setDBRouteKey(t[1]);
            } else if ("entry".equals(t[1])) {
                entry = new EntityType(t[0]);
                entry.setAlias(t[2]);
                entry.setParentColumn(t.length > 3 ? t[3] : "FID");
                entry.addProperty(new DynamicProperty("id", "long", "FENTRYID", null));
                entry.addProperty(new DynamicProperty("seq", "int", "FSEQ", null));
                DynamicProperty p = new DynamicProperty(t[0], "entry", null, t[2]);
                p.setEntryType(entry);
                main.addProperty(p);
            } else {
                (indented && entry != null ? entry : main).addProperty(property(t));
            }
        }
        for (DynamicProperty p : main.getProperties()) {
            if (p.isEntry()) {
                p.getEntryType().setDBRouteKey(main.getDBRouteKey());
            }
        }
        return main;
    }

    private static DynamicProperty property(String[] t) {
        String name = t[0];
        String kind = t[1];
        String target = null;
        String column = null;
        for (int i = 2; i < t.length; i++) {
            if (t[i].equals(t[i].toUpperCase()) && Character.isLetter(t[i].charAt(0))) {
                column = t[i];
            } else {
                target = t[i];
            }
        }
        if (column == null) {
            column = "id".equals(name) ? "FID" : "F" + name.toUpperCase() + ("ref".equals(kind) ? "ID" : "");
        }
        return new DynamicProperty(name, kind, column, target);
    }
}
