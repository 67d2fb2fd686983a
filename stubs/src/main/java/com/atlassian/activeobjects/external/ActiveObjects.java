// Stand-in for the maker's Active Objects (the plugins' tables). Each entity type is a properties file in the folder
// given, a row per primary key (the first field given to create); an entity is a proxy whose getX/isX and setX read and
// write column X (camel case to upper snake case: ModuleKey is MODULE_KEY) and whose save() writes the file.
// Transactions are not isolated: the callback just runs, one at a time.
package com.atlassian.activeobjects.external;

import com.atlassian.sal.api.transaction.TransactionCallback;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Properties;

import net.java.ao.DBParam;
import net.java.ao.RawEntity;

public class ActiveObjects {
    private final File dir;

    public ActiveObjects(File dir) {
        this.dir = dir;
    }

    public synchronized <T> T executeInTransaction(TransactionCallback<T> callback) {
        return callback.doInTransaction();
    }

    /** The entity of that primary key, or null. */
    public synchronized <T extends RawEntity<K>, K> T get(Class<T> type, K key) {
        Properties table = load(type);
        return table.containsKey(key + ".") ? entity(type, key.toString(), table) : null;
    }

    public synchronized <T extends RawEntity<K>, K> T create(Class<T> type, DBParam... params) {
        Properties table = load(type);
        String key = String.valueOf(params[0].getValue());
        table.setProperty(key + ".", "");
        for (DBParam p : params) {
            if (p.getValue() != null) {
                table.setProperty(key + "." + p.getField(), String.valueOf(p.getValue()));
            }
        }
        store(type, table);
        return entity(type, key, table);
    }

    private <T> T entity(Class<T> type, String key, Properties table) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            String name = method.getName();
            if (name.equals("save")) {
                synchronized (this) {
                    Properties current = load(type);
                    table.stringPropertyNames().stream().filter(p -> p.startsWith(key + "."))
                            .forEach(p -> current.setProperty(p, table.getProperty(p)));
                    store(type, current);
                }
                return null;
            }
            if (name.equals("toString")) {
                return type.getSimpleName() + "[" + key + "]";
            }
            String column = key + "." + column(name.replaceFirst("^(get|set|is)", ""));
            if (name.startsWith("set")) {
                if (args[0] == null) {
                    table.remove(column);
                } else {
                    table.setProperty(column, String.valueOf(args[0]));
                }
                return null;
            }
            return value(method, table.getProperty(column));
        }));
    }

    /**
     * Only boolean and int getters are converted from the stored text, and any other getter gets
     * the raw string, where Active Objects converts further column types such as long and Date.
     */
    private static Object value(Method getter, String stored) {
        Class<?> t = getter.getReturnType();
        if (stored == null) {
            return null;
        }
        if (t == boolean.class || t == Boolean.class) {
            return Boolean.valueOf(stored);
        }
        if (t == int.class || t == Integer.class) {
            return Integer.valueOf(stored);
        }
        return stored;
    }

    private static String column(String camel) {
        return camel.replaceAll("([a-z0-9])([A-Z])", "$1_$2").toUpperCase();
    }

    private File file(Class<?> type) {
        return new File(dir, type.getName() + ".properties");
    }

    private Properties load(Class<?> type) {
        Properties p = new Properties();
        File f = file(type);
        if (f.exists()) {
            try (InputStream in = new FileInputStream(f)) {
                p.load(in);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return p;
    }

    private void store(Class<?> type, Properties table) {
        dir.mkdirs();
        try (OutputStream out = new FileOutputStream(file(type))) {
            table.store(out, null);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
