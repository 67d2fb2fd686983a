/*
 * Static helpers shared by request handlers. They send error responses or forward to status pages,
 * recover the request path as it was before any forward, build redirect and base URLs, and read
 * typed request parameters. The ORIG_* request attributes, when set, take precedence over the
 * container's own URI, context path and query string; each getOriginal* method falls back to the
 * live request only when its attribute is absent. The path helpers decode URLs as UTF-8 and,
 * through slashBefore, make results start with "/". sendXsrfError links to getClosestGETUrl: a
 * request carrying the _redir parameter is redirected there instead of getting a 403.
 */
package com.evbevex.fisheye.web;

import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.rep.RepositoryHandle;
import com.evbevex.fisheye.web.filters.ReviewPermaIdRewrite;
import com.google.common.base.Objects;
import com.google.common.base.Strings;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.eclipse.jetty.util.UrlEncoded;

public class ServletUtils {

    /**
     * Request attribute names holding the URI, context path and query string from before a
     * forward. The getOriginal* methods read them.
     */
    public static final String ORIG_REQUEST_URI = "fisheye.forward.request_uri";
    public static final String ORIG_CONTEXT_PATH = "fisheye.forward.context_path";
    public static final String ORIG_QUERY_STRING = "fisheye.forward.query_string";
    private static final String GLOBAL_REALM = "fecru";
    /**
     * Query parameter added by sendRedirectFrom and tested by sendXsrfError.
     */
    private static final String REDIRECT_FROM = "_redir";

    /**
     * The message is HTML-escaped for the error page but logged as given, together with the
     * Referer header, which is null when the client sent none.
     */
    public static void send404(HttpServletRequest request, HttpServletResponse response, String msg) throws IOException {
        Logs.APP_LOG.info("404: " + msg + " referer=" + request.getHeader("Referer"));
        response.sendError(HttpServletResponse.SC_NOT_FOUND, StringEscapeUtils.escapeHtml(msg));
    }

    public static void send403(HttpServletRequest request, HttpServletResponse response, String msg) throws IOException {
        Logs.APP_LOG.info("403: " + msg + " referer=" + request.getHeader("Referer"));
        response.sendError(HttpServletResponse.SC_FORBIDDEN, StringEscapeUtils.escapeHtml(msg));
    }

    public static void send401(HttpServletResponse response) throws IOException {
        // A Basic challenge with a fixed realm name, so browsers prompt for credentials before the
        // 401 body is shown.
        response.addHeader("WWW-Authenticate", "Basic realm=\"" + GLOBAL_REALM + "\"");
        response.sendError(HttpServletResponse.SC_UNAUTHORIZED, "Auth required");
    }

    public static void sendXsrfError(HttpServletRequest request, HttpServletResponse response) throws IOException {



        // A request carrying the redirect marker is sent on to a page reachable by GET; any other
        // request gets a plain 403.
        if (request.getParameter(REDIRECT_FROM) != null) {


            response.sendRedirect(getClosestGETUrl(request));

        } else {
            send403(request, response, "XSRF Error");
        }
    }

    public static void sendRepositoryNotRunning(HttpServletRequest request, HttpServletResponse response, RepositoryHandle handle) throws IOException, ServletException {


        // Sets attributes for the JSP. "status" is set only for a non-blank message, so the page
        // can test whether it is present. Forwarding requires that the response is not yet
        // committed.
        request.setAttribute("state", handle.getStateDescription());

        String msg = handle.getStatus().getMessage();
        if (StringUtils.isNotBlank(msg)) {
            request.setAttribute("status", msg);
        }

        request.getRequestDispatcher("/WEB-INF/jsp/common/repositoryNotRunning.jsp").forward(request, response);
    }

    public static void sendRepositoryNotEnabled(HttpServletRequest request, HttpServletResponse response, RepositoryHandle handle) throws IOException, ServletException {


        // Same attribute setup as sendRepositoryNotRunning, but forwards to the
        // disabled-repository page.
        request.setAttribute("state", handle.getStateDescription());

        String msg = handle.getStatus().getMessage();
        if (StringUtils.isNotBlank(msg)) {
            request.setAttribute("status", msg);
        }

        request.getRequestDispatcher("/WEB-INF/jsp/common/repositoryDisabled.jsp").forward(request, response);
    }

    public static String getPostContextPath(HttpServletRequest req) {

        String uri = decodeString(req.getRequestURI());

        String cp = decodeString(req.getContextPath());

        // Both parts are decoded before cutting so their lengths line up. Example: URI
        // "/ctx/a%20b" with context "/ctx" decodes to "/ctx/a b", and dropping 4 chars leaves "/a
        // b". An empty remainder becomes "/".
        return slashBefore(uri.substring(cp.length()));
    }

    public static String getOriginalPostContextPath(HttpServletRequest req) {

        String uri = decodeString(getOriginalRequestURI(req));

        String cp = decodeString(getOriginalContextPath(req));

        // Same computation as getPostContextPath, but reads the pre-forward values from the ORIG_*
        // attributes when they are present.
        return slashBefore(uri.substring(cp.length()));
    }

    public static String getOriginalContextPath(HttpServletRequest req) {

        String cp = (String) req.getAttribute(ORIG_CONTEXT_PATH);
        return (cp == null) ? req.getContextPath() : cp;
    }

    public static String getOriginalRequestURIAndQueryString(HttpServletRequest req) {

        String qs = getOriginalQueryString(req);
        // "?" is added only for a non-null query string. An empty string still yields a trailing
        // "?".
        return getOriginalRequestURI(req) + (qs == null ? "" : "?" + qs);

    }

    /**
     * Works out the URL "closest" to the original request that can be fetched with a GET,
     * e.g. for sending the user somewhere sensible after an XSRF error on a POST.
     */
    public static String getClosestGETUrl(HttpServletRequest req) {
        String requestUrl = getOriginalRequestURI(req);

        // Unlike getPostContextPath, nothing is decoded here. The prefix length comes from the
        // live context path, with null treated as empty. Example: "/ctx/admin/users" with context
        // "/ctx" gives "/admin/users".
        String contextUrl = slashBefore(requestUrl.substring(Strings.nullToEmpty(req.getContextPath()).length()));

        // A null result means that helper found no GET equivalent.
        String closestUrl = ReviewPermaIdRewrite.getClosestGETUrl(contextUrl);

        // for admin pages fall back to the top level admin page
        if (closestUrl == null) {

            if (contextUrl.startsWith("/admin/")) {

                closestUrl = "/admin/";
            }
        }

        closestUrl = Objects.firstNonNull(closestUrl, "");
        // Example: context "/ctx" plus "/admin/" gives "/ctx/admin/". With no match and an empty
        // context the result is "/".
        return slashBefore(Objects.firstNonNull(req.getContextPath(), "") + closestUrl);
    }

    protected static String slashBefore(String uri) {
        // A null uri throws NullPointerException.
        if (!uri.startsWith("/"))
            uri = "/" + uri;
        return uri;
    }


    public static void sendRedirectFrom(HttpServletResponse response, String url, String from) throws IOException {
        UrlHelper helper = new UrlHelper();
        helper.putParam(REDIRECT_FROM, from);


        // The helper's output may begin with "?". That is stripped so the separator can be chosen
        // below.
        String query = helper.getParamString();
        if (query.startsWith("?"))
            query = query.substring(1);
        String redirectUrl;
        // The marker parameter goes before the fragment. Example: "/a?x=1#top" becomes "/a?x=1&" +
        // query + "#top", and "/a" becomes "/a?" + query.
        if (url.contains("#")) {
            int hashIndex = url.indexOf('#');
            String pathAndQs = url.substring(0, hashIndex);
            String sep = pathAndQs.contains("?") ? "&" : "?";
            redirectUrl = pathAndQs + sep + query + url.substring(hashIndex);
        } else {
            String sep = url.contains("?") ? "&" : "?";
            redirectUrl = url + sep + query;
        }
        response.sendRedirect(redirectUrl);
    }

    public static String getOriginalRequestURI(HttpServletRequest req) {
        String uri = (String) req.getAttribute(ORIG_REQUEST_URI);
        return uri == null ? req.getRequestURI() : uri;
    }

    public static String getOriginalQueryString(HttpServletRequest req) {
        String qs = (String) req.getAttribute(ORIG_QUERY_STRING);
        return qs == null ? req.getQueryString() : qs;
    }

    public static long parseLongFromRequest(String paramName, long defaultVal, HttpServletRequest request) {
        // A missing or unparseable parameter yields defaultVal.
        Long l = parseLongFromRequest(paramName, request);
        if (l == null) {
            return defaultVal;
        }

        return l;
    }

    public static boolean parseBooleanFromRequest(String name, boolean defaultValue, HttpServletRequest request) {
        String val = request.getParameter(name);
        // A missing or empty value gives the default. Any other value except "true"
        // (case-insensitive) is false, e.g. "yes" yields false.
        return Strings.isNullOrEmpty(val) ? defaultValue : "true".equalsIgnoreCase(val);
    }

    public static Long parseLongFromRequest(String paramName, HttpServletRequest request) {
        String str = request.getParameter(paramName);
        if (str != null) {
            try {
                // Values with surrounding spaces, a decimal point or out of long range throw
                // NumberFormatException and give null.
                return Long.valueOf(str);
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }

    public static String decodeString(String s) {
        // Null maps to "" so callers can take its length without a check.
        return s == null ? "" : UrlEncoded.decodeString(s, 0, s.length(), "UTF-8");
    }

    public static void forward(String jspFile, HttpServletRequest req, HttpServletResponse resp) throws IOException, ServletException {
        req.getRequestDispatcher(jspFile).forward(req, resp);
    }

    public static Map<String, String[]> copyParameterMap(Map<String, String[]> parameterMap) {
        Map<String, String[]> copy = new HashMap<String, String[]>();
        for (Map.Entry<String, String[]> e : parameterMap.entrySet()) {
            // Each value array is cloned, so writing into the copy's arrays leaves the source map
            // unchanged. The strings themselves are shared.
            copy.put(e.getKey(), e.getValue().clone());
        }
        return copy;
    }

    public static String toQueryString(Map<String, String[]> params) {
        UrlHelper helper = new UrlHelper();
        for (Map.Entry<String, String[]> e : params.entrySet()) {
            // Every value of a multi-valued parameter is added as its own entry under the same
            // name.
            for (String s : e.getValue()) {
                helper.putMulti(e.getKey(), s);
            }
        }
        return helper.toString();
    }

    public static String getBaseUrl(HttpServletRequest req) {
        StringBuilder url = new StringBuilder(48);
        String scheme = req.getScheme();
        url.append(scheme);
        url.append("://");
        url.append(req.getServerName());
        int port = req.getServerPort();
        if (port > 0
                && ((scheme.equalsIgnoreCase("http") && port != 80)
                || (scheme.equalsIgnoreCase("https") && port != 443))) {
            url.append(':');
            url.append(port);
        }
        String ctx = req.getContextPath();
        // The root context is "", so the base URL then has no trailing slash.
        if (StringUtils.isNotEmpty(ctx) && !ctx.startsWith("/")) {
            url.append("/");
        }
        url.append(ctx);
        return url.toString();
    }

    public static List<Object> asList(Object o) {
        // The argument has static type Object, so the varargs call wraps it in a one-element
        // array. The result is a fixed-size list of exactly that object, even when it is an array.
        return Arrays.asList(o);
    }

    public static String getSanitisedURL(HttpServletRequest req) {
        return getSanitisedURL(req.getRequestURI());
    }

    public static String getSanitisedReferer(HttpServletRequest req) {
        return getSanitisedURL(req.getHeader("Referer"));
    }

    public static String getSanitisedURL(String url) {
        if (url == null)
            return null;
        // The query is cut before decoding so an encoded "%3F" in the path is not taken as the
        // query start. Example: "/a%20b?x=1" gives "/a b".
        int queryStart = url.indexOf('?');
        if (queryStart != -1) {
            url = url.substring(0, queryStart);
        }

        url = decodeString(url);

        return url;
    }
}
