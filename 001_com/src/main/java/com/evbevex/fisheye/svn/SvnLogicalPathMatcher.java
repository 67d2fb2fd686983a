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

    public SvnLogicalPathMatcher(SvnType.Symbolic symbolic) throws ConfigException {
        if (symbolic != null) {
            add(trunks, symbolic.getTrunkArray());
            add(branches, symbolic.getBranchArray());
            add(tags, symbolic.getTagArray());
        }
    }

    public String getTrunk(Path path) {
        return match(trunks, path);
    }

    public String getBranch(Path path) {
        return match(branches, path);
    }

    public String getTag(Path path) {
        return match(tags, path);
    }

    private static void add(List<Rule> rules, SvnSymbolicRuleType[] types) throws ConfigException {
        for (SvnSymbolicRuleType type : types) {
            try {
                rules.add(new Rule(Pattern.compile(type.getRegex()), type.getName()));
            } catch (PatternSyntaxException e) {
                throw new ConfigException("Invalid symbolic rule regex " + type.getRegex() + ": " + e.getMessage(), e);
            }
        }
    }

    private static String match(List<Rule> rules, Path path) {
        String absolute = "/" + path.getPath();
        for (Rule rule : rules) {
            Matcher m = rule.regex.matcher(absolute);
            if (m.lookingAt() && (m.end() == absolute.length() || absolute.charAt(m.end()) == '/'
                    || absolute.charAt(m.end() - 1) == '/')) {
                return name(rule.name, m);
            }
        }
        return null;
    }

    private static String name(String template, Matcher m) {
        StringBuffer sb = new StringBuffer();
        Matcher g = Pattern.compile("\\$\\{(\\d+)\\}").matcher(template);
        while (g.find()) {
            int group = Integer.parseInt(g.group(1));
            String value = group <= m.groupCount() && m.group(group) != null ? m.group(group) : "";
            g.appendReplacement(sb, Matcher.quoteReplacement(value));
        }
        g.appendTail(sb);
        return sb.toString();
    }

    private static final class Rule {
        final Pattern regex;
        final String name;

        Rule(Pattern regex, String name) {
            this.regex = regex;
            this.name = name;
        }
    }
}
