/*
 * Turns stored versions of the metrics configuration into MetricsConfig objects. getConfig first
 * looks in a per-version cache; on a miss it loads that version's MetricsConfigDef through the
 * current Hibernate session, parses its XML into the review and comment field maps, and caches the
 * result. The single INSTANCE holds that cache for the whole process.
 */
package com.atlassian.crucible.configuration.metrics;

import com.evbevex.crucible.hibernate.HibernateUtil;

import java.io.StringReader;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Reads the versions of the metrics configuration from the database; a stored version never changes, so each is
 * read once.
 */
public class MetricsManager {
    public static final MetricsManager INSTANCE = new MetricsManager();

    /**
     * Keyed by version. Two threads that miss at once may both load and parse; the later put then
     * replaces the earlier one with an equal result.
     */
    private final Map<Integer, MetricsConfig> configs = new ConcurrentHashMap<Integer, MetricsConfig>();

    /**
     * @throws IllegalArgumentException if no such version is stored.
     */
    public MetricsConfig getConfig(int version) {
        MetricsConfig config = configs.get(version);
        if (config == null) {
            MetricsConfigDef def = (MetricsConfigDef) HibernateUtil.currentSession()
                    .createQuery("from MetricsConfigDef d where d.version = :v").setInteger("v", version).uniqueResult();
            // A missing version is not cached, so a later call with the same version queries
            // again.
            if (def == null) {
                throw new IllegalArgumentException("No metrics configuration of version " + version);
            }
            config = parse(version, def.getDefinition());
            configs.put(version, config);
        }
        return config;
    }

    static MetricsConfig parse(int version, String xml) {
        try {
            // Any builder or parse failure, a null definition included, ends in the
            // IllegalStateException below.
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
            return new MetricsConfig(fields(version, doc, "review"), fields(version, doc, "comment"));
        } catch (Exception e) {
            throw new IllegalStateException("Bad metrics configuration of version " + version + ": " + e.getMessage(), e);
        }
    }

    private static Map<String, FieldDefinition> fields(int version, Document doc, String scope) {
        Map<String, FieldDefinition> fields = new LinkedHashMap<String, FieldDefinition>();
        // getElementsByTagName searches the whole document, so every element of that name counts,
        // at any depth; if there is none, the map is empty.
        NodeList scopes = doc.getElementsByTagName(scope);
        for (int i = 0; i < scopes.getLength(); i++) {
            NodeList list = ((Element) scopes.item(i)).getElementsByTagName("field");
            for (int j = 0; j < list.getLength(); j++) {
                Element f = (Element) list.item(j);
                // Keyed by name, in document order: <review><field name="a" label="A"/><field
                // name="b" label="B"/></review> gives a, then b. A repeated name keeps its first
                // position but takes the later label.
                fields.put(f.getAttribute("name"), new FieldDefinition(version, f.getAttribute("name"), f.getAttribute("label")));
            }
        }
        return fields;
    }
}
