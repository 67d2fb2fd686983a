/*
 * Presents several Jetty resources as one layered resource, in which a path is looked up under
 * each root and the first existing match wins. The roots sit in an ordered search list with the
 * primary at the end and later-added roots in front of it. addPath resolves a path against every
 * existing root and returns a new instance whose primary is the chosen match and whose list holds
 * all the per-root matches, so further addPath calls keep searching across all roots. All other
 * queries, I/O, equality and hashing go to the primary alone.
 */
package com.evbevex.fisheye.web.jetty;

import com.evbevex.fisheye.logging.Logs;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.NotImplementedException;
import org.eclipse.jetty.util.resource.Resource;

public class MultiPathResource extends Resource
{
    /**
     * Search order used by addPath; index 0 is tried first.
     */
    private final List<Resource> others;
    private final Resource primary;

    public MultiPathResource(Resource primary)
    {
        this.primary = primary;
        others = new ArrayList<Resource>();
        others.add(primary);
        
    }

   /**
    * Used by addPath; the given list becomes this instance's search list as it stands, and there
    * the primary is always one of its entries.
    */
   private MultiPathResource(Resource primary, List others)
    {
        this.primary = primary;
        this.others = others;
    }

    public void addOther(Resource other)
    {
        // Inserting at index 0 gives the newest root priority over all earlier ones, including the
        // primary: new(A), addOther(B), addOther(C) searches C, then B, then A.
        others.add(0, other);
    }

    /**
     * Roots that don't exist are skipped entirely. last takes the result of each existing root in
     * turn, null included, so when no match exists the answer is the lookup from the final
     * existing root, or null if that lookup returned null.
     */
    public Resource addPath(String path) throws IOException, MalformedURLException
    {
        // prefer the first resolved path that exists, otherwise fall back to the last one tried
        Resource best = null;
        Resource last = null;
        List<Resource> children = new ArrayList<Resource>();
        for (int i = 0; i < others.size(); i++)
        {
            Resource other = others.get(i);
            if (other.exists())
            {
                Resource r = other.addPath(path);
                if (r != null)
                {
                    children.add(r);
                }
                last = r;
                // With roots [B, A], if B/x is missing and A/x exists, A/x wins; if neither
                // exists, A/x is still returned as the primary of the new instance.
                if (best == null && r != null && r.exists())
                {
                    best = r;
                }
            }
        }
        Resource result = best != null ? best : last;
        // The child gets every non-null match as its search list, so its own addPath continues the
        // layered search beneath each root.
        return result == null ? null : new MultiPathResource(result, children);
    }

    public String encode(String uri)
    {
        return primary.encode(uri);
    }

    public URL getAlias()
    {
        return primary.getAlias();
    }

    public boolean isContainedIn(Resource r) throws MalformedURLException
    {
        Logs.APP_LOG.error("MultiPathResource.isContainedIn() called, not implemented currently", new NotImplementedException());
        return false;
    }

    public void release()
    {
        primary.release();
    }

    public boolean exists()
    {
        return primary.exists();
    }

    public boolean isDirectory()
    {
        return primary.isDirectory();
    }

    public long lastModified()
    {
        return primary.lastModified();
    }

    public long length()
    {
        return primary.length();
    }

    public URL getURL()
    {
        return primary.getURL();
    }

    public File getFile() throws IOException
    {
        return primary.getFile();
    }

    public String getName()
    {
        return primary.getName();
    }

    public InputStream getInputStream() throws IOException
    {
        return primary.getInputStream();
    }

    public OutputStream getOutputStream() throws IOException, SecurityException
    {
        return primary.getOutputStream();
    }

    public boolean delete() throws SecurityException
    {
        return primary.delete();
    }

    public boolean renameTo(Resource dest) throws SecurityException
    {
        return primary.renameTo(dest);
    }

    public String[] list()
    {
        return primary.list();
    }


    /**
     * Only the primary is compared, so two instances with the same primary but different search
     * lists are equal and hash alike.
     */
    public boolean equals(Object o)
    {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        MultiPathResource that = (MultiPathResource) o;

        if (!primary.equals(that.primary)) return false;

        return true;
    }

    public int hashCode()
    {
        return primary.hashCode();
    }

    public String toString()
    {
        return "Multi[" + primary.toString() + "]";
    }
}
