package com.evbevex.fisheye.svn;

import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.config.ConfigException;
import com.evbevex.fisheye.config1.SvnSymbolicRuleType;
import com.evbevex.fisheye.config1.SvnType;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * The symbolic rules of an SVN repository: which paths are trunk, a branch or a tag, and their names.
 * A rule's regex is matched against the start of "/" + the path (relative to the repository's base) and
 * must end at a path boundary; its name may use the regex's groups as ${n}.
 */
public class SvnLogicalPathMatcher {
    private final List<Rule> trunks = new ArrayList<Rule>();
    private final List<Rule> branches = new ArrayList<Rule>();
    private final List<Rule> tags = new ArrayList<Rule>();

    /**
     * A null symbolic element gives no rules, so every path lies outside them. Within each kind,
     * rules are tried in configuration order and the first match wins.
     */
    public SvnLogicalPathMatcher(SvnType.Symbolic symbolic) throws ConfigException {
        if (symbolic != null) {
            add(trunks, symbolic.getTrunkArray());
            add(branches, symbolic.getBranchArray());
            add(tags, symbolic.getTagArray());
        }
    }

    public String getTrunk(Path path) {
        Match m = match(trunks, path);
        return m == null ? null : m.name;
    }

    public String getBranch(Path path) {
        Match m = match(branches, path);
        return m == null ? null : m.name;
    }

    public String getTag(Path path) {
        Match m = match(tags, path);
        return m == null ? null : m.name;
    }

    public boolean isTag(Path path) {
        return match(tags, path) != null;
    }

    public boolean isBranch(Path path) {
        return match(branches, path) != null;
    }

    /** The branch a path is on: its trunk or branch name (its tag for a tag path); "trunk" outside the rules. */
    public String getEffectiveBranch(Path path) {
        // Trunk rules win over branch rules, which win over tag rules.
        Match m = match(path);
        return m == null ? "trunk" : m.name;
    }

    /** The root of the tag a path lies in (e.g. tags/1.0), or null. */
    public Path getTagRoot(Path path) {
        Match m = match(tags, path);
        return m == null ? null : m.root;
    }

    /** The path below its trunk, branch or tag root (the path itself outside the rules). */
    public Path getLogicalTail(Path path) {
        Match m = match(path);
        return m == null ? path : tail(path, m.root);
    }

    /** The path within its trunk, branch or tag (after the rule's logical-path-prefix), or null outside them. */
    public Path getLogicalPath(Path path) {
        Match m = match(path);
        if (m == null) {
            return null;
        }
        Path tail = tail(path, m.root);
        return m.rule.prefix == null ? tail : new Path(m.rule.prefix + "/" + tail.getPath());
    }

    /** Names what a path lies in: "trunk:NAME", "branch:NAME", "tag:NAME" or "path:" outside the rules. */
    public String getContainerId(Path path) {
        // Same precedence as match(Path): trunk, then branch, then tag.
        Match m = match(trunks, path);
        if (m != null) {
            return "trunk:" + m.name;
        }
        m = match(branches, path);
        if (m != null) {
            return "branch:" + m.name;
        }
        m = match(tags, path);
        return m != null ? "tag:" + m.name : "path:";
    }

    private Match match(Path path) {
        Match m = match(trunks, path);
        if (m == null) {
            m = match(branches, path);
        }
        return m != null ? m : match(tags, path);
    }

    private static Path tail(Path path, Path root) {
        // Math.min keeps substring in range when the root string is longer than the path's, giving
        // an empty tail instead of an exception.
        return new Path(path.getPath().substring(Math.min(path.getPath().length(), root.getPath().length())));
    }

    private static void add(List<Rule> rules, SvnSymbolicRuleType[] types) throws ConfigException {
        for (SvnSymbolicRuleType type : types) {
            try {
                rules.add(new Rule(Pattern.compile(type.getRegex()), type.getName(),
                        type.isSetLogicalPathPrefix() ? type.getLogicalPathPrefix() : null));
            } catch (PatternSyntaxException e) {
                // A bad regex fails construction, naming the regex, rather than failing when paths
                // are matched.
                throw new ConfigException("Invalid symbolic rule regex " + type.getRegex() + ": " + e.getMessage(), e);
            }
        }
    }

    private static Match match(List<Rule> rules, Path path) {
        if (path == null) {
            return null;
        }
        // Rules see the path with a leading "/", so a regex /trunk matches the path trunk/x.
        String absolute = "/" + path.getPath();
        for (Rule rule : rules) {
            Matcher m = rule.regex.matcher(absolute);
            // lookingAt anchors only the start. The match must be non-empty and end at a path
            // boundary: the end of the path, before a "/", or just after one. E.g.
            // /branches/([^/]+) matches /branches/b1/x with root /branches/b1, but /trunk does not
            // match /trunkx.
            if (m.lookingAt() && m.end() > 0 && (m.end() == absolute.length() || absolute.charAt(m.end()) == '/'
                    || absolute.charAt(m.end() - 1) == '/')) {
                return new Match(rule, name(rule.name, m), new Path(absolute.substring(0, m.end())));
            }
        }
        return null;
    }

    private static String name(String template, Matcher m) {
        StringBuffer sb = new StringBuffer();
        // Each ${n} becomes group n; a group past the regex's count, or one that took no part in
        // the match, becomes "". E.g. name "b-${1}" with group 1 "b1" gives "b-b1".
        Matcher g = Pattern.compile("\\$\\{(\\d+)\\}").matcher(template);
        while (g.find()) {
            int group = Integer.parseInt(g.group(1));
            String value = group <= m.groupCount() && m.group(group) != null ? m.group(group) : "";
            // quoteReplacement keeps any "$" or "\" in the group text literal.
            g.appendReplacement(sb, Matcher.quoteReplacement(value));
        }
        g.appendTail(sb);
        return sb.toString();
    }

    private static final class Rule {
        final Pattern regex;
        final String name;
        final String prefix;

        Rule(Pattern regex, String name, String prefix) {
            this.regex = regex;
            this.name = name;
            this.prefix = prefix;
        }
    }

    private static final class Match {
        final Rule rule;
        final String name;
        final Path root;

        Match(Rule rule, String name, Path root) {
            this.rule = rule;
            this.name = name;
            this.root = root;
        }
    }
}
