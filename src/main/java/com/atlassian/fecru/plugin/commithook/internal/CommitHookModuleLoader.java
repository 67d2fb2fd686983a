/*
 * Does all its work in the constructor: it lists every atlassian-plugin.xml visible to its class
 * loader, parses each with DOM, and turns each commit-hook element into a registered
 * CommitHookModule. Any failure in parsing, class loading or bean creation escapes the constructor
 * and stops the remaining descriptors from loading.
 */
package com.atlassian.fecru.plugin.commithook.internal;

import com.atlassian.fecru.plugin.commithook.api.CommitHook;
import com.evbevex.fisheye.logging.Logs;

import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;

import javax.xml.parsers.DocumentBuilderFactory;

import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Registers with the commit hook manager the commit-hook modules of the plugin descriptors on the class path
 * (atlassian-plugin.xml): {@code <commit-hook key=… name=… class=… [smart-commit="true"] [help-url=…]/>}, each hook
 * made as a bean with its collaborators.
 */
public class CommitHookModuleLoader {
    public CommitHookModuleLoader(CommitHookManager commitHookManager, AutowireCapableBeanFactory beanFactory) throws Exception {
        Enumeration<URL> descriptors = getClass().getClassLoader().getResources("atlassian-plugin.xml");
        while (descriptors.hasMoreElements()) {
            Element plugin;
            try (InputStream in = descriptors.nextElement().openStream()) {
                // try-with-resources closes the stream once parsed; only the DOM element is kept.
                plugin = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
            }
            NodeList hooks = plugin.getElementsByTagName("commit-hook");
            for (int i = 0; i < hooks.getLength(); i++) {
                Element e = (Element) hooks.item(i);
                // The named class is built by the bean factory with constructor autowiring and no
                // dependency check; a class that is not a CommitHook fails here with
                // ClassCastException.
                CommitHook hook = (CommitHook) beanFactory.createBean(Class.forName(e.getAttribute("class")),
                        AutowireCapableBeanFactory.AUTOWIRE_CONSTRUCTOR, false);
                // The module key joins plugin key and hook key with a colon, e.g. plugin "p" and
                // hook "h" give "p:h". smart-commit is true only for the text "true" in any case;
                // anything else or an absent attribute gives false.
                commitHookManager.register(new CommitHookModule(plugin.getAttribute("key") + ":" + e.getAttribute("key"),
                        e.getAttribute("name"), e.hasAttribute("help-url") ? e.getAttribute("help-url") : null,
                        Boolean.parseBoolean(e.getAttribute("smart-commit")), hook));
                Logs.APP_LOG.info("Commit hook " + e.getAttribute("name") + " registered");
            }
        }
    }
}
