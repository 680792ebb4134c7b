/*
 * Converts markdown to HTML in a single pass over the lines. toHtml sorts each line into one of
 * these kinds: code fence, blank, heading, rule, list item, quote or plain text. Plain text
 * gathers in a paragraph buffer that flushParagraph writes out. The open list tag is held in a
 * local and closed by closeList whenever another kind of block starts. Block text goes through
 * inline, which splits off backtick code, escapes the rest and hands it to spans for images,
 * links, strong and emphasis. Quote blocks are rendered by calling toHtml again.
 */
package com.velradex.engine.meta;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Turns markdown text into HTML (the "downmark" request): headings, paragraphs, block quotes,
 * bullet and numbered lists, fenced code blocks, rules, and inline code, strong, emphasis, links
 * and images. The output is well-formed XHTML; all text is escaped.
 */
public class MarkdownRenderer {

    /**
     * The count of leading # gives the level, and trailing # marks are dropped, so "## Title ##"
     * becomes <h2>Title</h2>.
     */
    private static final Pattern HEADING = Pattern.compile("^(#{1,6})\\s+(.*?)\\s*#*\\s*$");
    /**
     * Three or more of the same mark, with spaces allowed between them, as in "- - -" or "***".
     */
    private static final Pattern RULE = Pattern.compile("^\\s*([-*_])(\\s*\\1){2,}\\s*$");
    private static final Pattern BULLET = Pattern.compile("^\\s*[-*+]\\s+(.*)$");
    private static final Pattern NUMBERED = Pattern.compile("^\\s*\\d+[.)]\\s+(.*)$");
    private static final Pattern QUOTE = Pattern.compile("^\\s*>\\s?(.*)$");
    private static final Pattern IMAGE = Pattern.compile("!\\[([^\\]]*)\\]\\(([^)\\s]*)\\)");
    private static final Pattern LINK = Pattern.compile("\\[([^\\]]+)\\]\\(([^)\\s]*)\\)");
    /**
     * Group 1 holds the ** form and group 2 the __ form. The __ form must not touch word
     * characters, so names like a__b__c are left alone.
     */
    private static final Pattern STRONG = Pattern.compile("\\*\\*(?=\\S)(.+?)(?<=\\S)\\*\\*|(?<!\\w)__(?=\\S)(.+?)(?<=\\S)__(?!\\w)");
    private static final Pattern EMPHASIS = Pattern.compile("\\*(?=\\S)(.+?)(?<=\\S)\\*|(?<!\\w)_(?=\\S)(.+?)(?<=\\S)_(?!\\w)");

    /**
     * @param text markdown text, may be null
     * @return the HTML of the text
     */
    public static String toHtml(String text) {
        StringBuilder html = new StringBuilder();
        if (text == null) {
            return "";
        }
        // CRLF and lone CR both become LF. The -1 limit keeps trailing empty lines.
        String[] lines = text.replace("\r\n", "\n").replace('\r', '\n').split("\n", -1);
        StringBuilder paragraph = new StringBuilder();
        String list = null;
        int i = 0;
        while (i < lines.length) {
            String line = lines[i];
            Matcher m;
            // The lines up to the next fence are escaped and kept verbatim. With no closing fence
            // the block runs to the end of the text. The closing fence itself is skipped by the
            // i++ at the bottom of the loop.
            if (line.trim().startsWith("```")) {
                flushParagraph(html, paragraph);
                list = closeList(html, list);
                html.append("<pre><code>");
                i++;
                boolean first = true;
                while (i < lines.length && !lines[i].trim().startsWith("```")) {
                    html.append(first ? "" : "\n").append(escape(lines[i]));
                    first = false;
                    i++;
                }
                html.append("</code></pre>");
            } else if (line.trim().length() == 0) {
                flushParagraph(html, paragraph);
                list = closeList(html, list);
            } else if ((m = HEADING.matcher(line)).matches()) {
                flushParagraph(html, paragraph);
                list = closeList(html, list);
                int level = m.group(1).length();
                html.append("<h" + level + ">").append(inline(m.group(2))).append("</h" + level + ">");
            } else if (RULE.matcher(line).matches()) {
                flushParagraph(html, paragraph);
                list = closeList(html, list);
                html.append("<hr/>");
            } else if ((m = BULLET.matcher(line)).matches() || (m = NUMBERED.matcher(line)).matches()) {
                flushParagraph(html, paragraph);
                String tag = BULLET.matcher(line).matches() ? "ul" : "ol";
                // Moving from a bullet list to a numbered list closes the old list before opening
                // the new one.
                if (!tag.equals(list)) {
                    closeList(html, list);
                    html.append("<" + tag + ">");
                    list = tag;
                }
                html.append("<li>").append(inline(m.group(1))).append("</li>");
            } else if ((m = QUOTE.matcher(line)).matches()) {
                flushParagraph(html, paragraph);
                list = closeList(html, list);
                StringBuilder quote = new StringBuilder(m.group(1));
                // Consecutive quote lines are merged without their markers and rendered
                // recursively, so a quote may hold headings, lists or nested quotes.
                while (i + 1 < lines.length && (m = QUOTE.matcher(lines[i + 1])).matches()) {
                    quote.append("\n").append(m.group(1));
                    i++;
                }
                html.append("<blockquote>").append(toHtml(quote.toString())).append("</blockquote>");
            } else {
                // A plain text line ends any open list. Paragraph lines are trimmed and joined
                // with "\n".
                list = closeList(html, list);
                paragraph.append(paragraph.length() > 0 ? "\n" : "").append(line.trim());
            }
            i++;
        }
        flushParagraph(html, paragraph);
        closeList(html, list);
        return html.toString();
    }

    private static void flushParagraph(StringBuilder html, StringBuilder paragraph) {
        if (paragraph.length() > 0) {
            html.append("<p>").append(inline(paragraph.toString())).append("</p>");
            paragraph.setLength(0);
        }
    }

    /**
     * Returns null so that a caller can close the list and reset its list variable in one
     * assignment.
     */
    private static String closeList(StringBuilder html, String list) {
        if (list != null) {
            html.append("</" + list + ">");
        }
        return null;
    }

    /**
     * Inline markup; text between backticks is code and taken as it is.
     */
    private static String inline(String text) {
        StringBuilder out = new StringBuilder();
        // Odd parts lie between backticks: "a `b` c" splits into "a ", "b", " c". An unmatched
        // last backtick, as in "a `b", leaves index 1 last, so the backtick is put back and the
        // text is rendered normally.
        String[] parts = text.split("`", -1);
        for (int i = 0; i < parts.length; i++) {
            if (i % 2 == 1 && i < parts.length - 1) {
                out.append("<code>").append(escape(parts[i])).append("</code>");
            } else {
                out.append(i % 2 == 1 ? "`" : "").append(spans(escape(parts[i])));
            }
        }
        return out.toString();
    }

    private static String spans(String text) {
        // Runs on text that is already escaped. Images are handled before links, so "![x](y)" is
        // not read as a link with a leading "!". Strong is handled before emphasis, so ** is not
        // taken as two single stars.
        String result = IMAGE.matcher(text).replaceAll("<img src=\"$2\" alt=\"$1\"/>");
        Matcher link = LINK.matcher(result);
        StringBuffer linked = new StringBuffer();
        while (link.find()) {
            // quoteReplacement keeps any $ or \ in the link text from being read as group
            // references.
            link.appendReplacement(linked, Matcher.quoteReplacement("<a href=\"" + safeUrl(link.group(2)) + "\">" + link.group(1) + "</a>"));
        }
        link.appendTail(linked);
        result = linked.toString();
        result = replace(STRONG, result, "strong");
        return replace(EMPHASIS, result, "em");
    }

    private static String replace(Pattern pattern, String text, String tag) {
        Matcher m = pattern.matcher(text);
        StringBuffer out = new StringBuffer();
        while (m.find()) {
            String inner = m.group(1) != null ? m.group(1) : m.group(2);
            m.appendReplacement(out, Matcher.quoteReplacement("<" + tag + ">" + inner + "</" + tag + ">"));
        }
        m.appendTail(out);
        return out.toString();
    }

    private static String safeUrl(String url) {
        // Control characters and spaces are removed and the text lowercased before the scheme
        // test. For example, " Java Script:x" becomes "javascript:x" and maps to "#". Any other
        // url is returned unchanged.
        String scheme = url.replaceAll("[\\x00-\\x20]", "").toLowerCase(Locale.ROOT);
        if (scheme.startsWith("javascript:") || scheme.startsWith("vbscript:") || scheme.startsWith("data:")) {
            return "#";
        }
        return url;
    }

    private static String escape(String text) {
        // Quotes are escaped as well, so text placed in the src, alt and href attributes stays
        // inside its quotes.
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
