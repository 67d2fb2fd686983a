package com.evbevex.fisheye;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;

/**
 * Class loader for jars that are added at run time, such as the user's JDBC drivers.
 */
public class FishEyeClassLoader extends URLClassLoader {

    public FishEyeClassLoader(ClassLoader parent) {
        super(new URL[0], parent);
    }

    public void addJarsFromDir(File dir) throws MalformedURLException {
        File[] jars = dir.listFiles((d, name) -> name.endsWith(".jar"));
        if (jars != null) {
            for (File jar : jars) {
                addURL(jar.toURI().toURL());
            }
        }
    }
}
