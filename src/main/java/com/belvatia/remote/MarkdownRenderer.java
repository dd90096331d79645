/*
 * Turns a Markdown string into child views of a LinearLayout in two passes. parse splits the text
 * line by line into a flat list of typed blocks. render then walks that list and merges
 * consecutive non-code blocks into one styled SpannableStringBuilder. That builder becomes a
 * single selectable TextView whenever a fenced code block interrupts it or the input ends. Each
 * code block becomes its own inflated row with a language label and a copy button. Inline code,
 * bold, italic and links are turned into spans by one combined regex, and a flag makes link clicks
 * active only in text that has links.
 */
package com.belvatia.remote;

import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.LeadingMarginSpan;
import android.text.style.QuoteSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.text.style.TypefaceSpan;
import android.text.style.URLSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Small renderer for a subset of Markdown: paragraphs, headings, lists,
 * quotes, rules, links, inline code and fenced code blocks. The raw source
 * remains unchanged; this class only builds a read-only Android view hierarchy.
 */
public final class MarkdownRenderer {

    /**
     * Receives the text of a code block, without its fence lines, when that block's copy button is
     * tapped.
     */
    public interface CopyHandler { void copy(String text); }

    /**
     * BLANK produces no output, but render records it as the previous kind, so list items
     * separated by an empty line get paragraph spacing instead of a single newline.
     */
    private enum Kind { HEADING, PARAGRAPH, BULLET, NUMBERED, QUOTE, RULE, CODE, BLANK }

    private static final class Block {
        /**
         * level is the heading depth (1–6) for headings, the nesting depth for list items and 0
         * otherwise; marker holds the bullet glyph, the "N." label, or the fence language for
         * CODE.
         */
        final Kind kind; final String text; final int level; final String marker;
        Block(Kind kind, String text, int level, String marker) {
            this.kind = kind; this.text = text; this.level = level; this.marker = marker;
        }
    }

    /**
     * Whitespace is required after the hashes, so "#tag" and a line of seven hashes followed by
     * text stay paragraph text.
     */
    private static final Pattern HEADING = Pattern.compile("^(#{1,6})\\s+(.*)$");
    /**
     * Group 1 captures the indentation, which parse turns into a nesting level.
     */
    private static final Pattern BULLET = Pattern.compile("^(\\s*)[-*+]\\s+(.*)$");
    /**
     * Accepts both "1." and "1)" forms, and the digits are kept exactly as written.
     */
    private static final Pattern NUMBERED = Pattern.compile("^(\\s*)(\\d+)[.)]\\s+(.*)$");
    /**
     * Only quotes starting in column 0 match, and a single optional space after ">" is dropped; in
     * ">> x" the second ">" stays in the text.
     */
    private static final Pattern QUOTE = Pattern.compile("^>\\s?(.*)$");
    /**
     * The backreference forces all markers to be the same character, with spaces allowed between
     * them: "- - -" and "***" match, but "-*-" does not.
     */
    private static final Pattern RULE = Pattern.compile("^\\s*([-*_])(\\s*\\1){2,}\\s*$");
    /**
     * The optional language may contain word characters and + # . -, so "```c++" yields "c++"; a
     * bare fence yields an empty group 1.
     */
    private static final Pattern FENCE = Pattern.compile("^\\s*```\\s*([\\w+#.-]*)\\s*$");
    /**
     * The alternatives are tried in order. Groups: 1 inline code, 2 **bold**, 3 __bold__, 4
     * *italic*, 5 _italic_, 6 and 7 link text and an http(s) URL. Because the code alternative
     * comes first, markup inside backticks stays literal. The lookarounds stop italic markers from
     * matching inside words, next to another marker, or around leading or trailing spaces, so
     * snake_case_name stays plain.
     */
    private static final Pattern INLINE = Pattern.compile(
            "`([^`\\n]+)`|\\*\\*(.+?)\\*\\*|__(.+?)__|(?<![\\w*])\\*(?!\\s)([^*\\n]+?)(?<!\\s)\\*(?![\\w*])|" +
            "(?<![\\w_])_(?!\\s)([^_\\n]+?)(?<!\\s)_(?![\\w_])|\\[([^\\]\\n]+)\\]\\((https?://[^)\\s]+)\\)");

    private MarkdownRenderer() { }

    public static void render(LinearLayout container, String markdown, CopyHandler copyHandler) {
        Context context = container.getContext();
        // Clears old children first, so calling render again replaces earlier output; null
        // markdown therefore leaves the container empty.
        container.removeAllViews();
        SpannableStringBuilder pending = new SpannableStringBuilder();
        boolean linksPending = false;
        Kind previous = null;

        for (Block block : parse(markdown == null ? "" : markdown)) {
            if (block.kind == Kind.CODE) {
                // Pending text is emitted before the code row so the views follow source order,
                // and a new builder is started so later blocks are not added to text already given
                // to a TextView.
                flush(container, pending, linksPending);
                pending = new SpannableStringBuilder();
                linksPending = false;
                container.addView(codeView(context, block, copyHandler));
                previous = block.kind;
                continue;
            }
            // Blank lines add nothing, but they change previous, which breaks a tight run of list
            // items or quotes.
            if (block.kind == Kind.BLANK) {
                previous = block.kind;
                continue;
            }
            // A separator goes only between blocks, never before the first. Same-kind bullets,
            // numbered items or quotes are joined by one newline; all other pairs get a blank
            // line. For example, bullet, bullet, paragraph gives "a\nb\n\nc".
            if (pending.length() > 0) {
                boolean tight = previous == block.kind
                        && (block.kind == Kind.BULLET || block.kind == Kind.NUMBERED || block.kind == Kind.QUOTE);
                pending.append(tight ? "\n" : "\n\n");
            }
            // Once any block in the current run has a link, the flag stays set until the next
            // flush.
            linksPending |= appendBlock(context, pending, block);
            previous = block.kind;
        }
        flush(container, pending, linksPending);
    }

    private static List<Block> parse(String markdown) {
        List<Block> blocks = new ArrayList<>();
        // CRLF is normalised to LF, and the -1 limit keeps trailing empty strings, which become
        // BLANK blocks. A non-null code means a fence is open.
        String[] lines = markdown.replace("\r\n", "\n").split("\n", -1);
        StringBuilder paragraph = new StringBuilder();
        StringBuilder code = null;
        String language = "";

        for (String line : lines) {
            Matcher fence = FENCE.matcher(line);
            if (code != null) {
                // Inside a fence every line is copied raw, even lines that look like headings.
                // Only a fence with no language closes the block, so "```java" inside a block is
                // kept as code.
                if (fence.matches() && fence.group(1).isEmpty()) {
                    blocks.add(new Block(Kind.CODE, trimTrailingNewline(code), 0, language));
                    code = null;
                } else {
                    code.append(line).append('\n');
                }
                continue;
            }
            if (fence.matches()) {
                flushParagraph(blocks, paragraph);
                code = new StringBuilder();
                language = fence.group(1);
                continue;
            }
            // Lines of only whitespace count as blank and end any open paragraph.
            if (line.trim().isEmpty()) {
                flushParagraph(blocks, paragraph);
                blocks.add(new Block(Kind.BLANK, "", 0, ""));
                continue;
            }
            Matcher heading, bullet, numbered, quote;
            // The order of checks matters: RULE is tested before BULLET, so "* * *" becomes a rule
            // rather than a bullet whose text is "* *".
            if ((heading = HEADING.matcher(line)).matches()) {
                flushParagraph(blocks, paragraph);
                blocks.add(new Block(Kind.HEADING, heading.group(2), heading.group(1).length(), ""));
            } else if (RULE.matcher(line).matches()) {
                flushParagraph(blocks, paragraph);
                blocks.add(new Block(Kind.RULE, "", 0, ""));
            } else if ((bullet = BULLET.matcher(line)).matches()) {
                flushParagraph(blocks, paragraph);
                // The nesting level is the indent length halved with integer division: four spaces
                // gives 2, three gives 1, and a single tab gives 0.
                blocks.add(new Block(Kind.BULLET, bullet.group(2), bullet.group(1).length() / 2, "•"));
            } else if ((numbered = NUMBERED.matcher(line)).matches()) {
                // Ordered Markdown remains ordered; we do not convert it to bullets.
                flushParagraph(blocks, paragraph);
                // The marker is the written number plus ".", so "3)" is shown as "3."; items are
                // never renumbered.
                blocks.add(new Block(Kind.NUMBERED, numbered.group(3), numbered.group(1).length() / 2,
                        numbered.group(2) + "."));
            } else if ((quote = QUOTE.matcher(line)).matches()) {
                flushParagraph(blocks, paragraph);
                blocks.add(new Block(Kind.QUOTE, quote.group(1), 0, ""));
            } else {
                // Continuation lines are joined with '\n', so line breaks inside a paragraph are
                // kept in the rendered text.
                if (paragraph.length() > 0) paragraph.append('\n');
                paragraph.append(line);
            }
        }
        flushParagraph(blocks, paragraph);
        // A fence still open at the end of the input is emitted as a code block with whatever it
        // collected.
        if (code != null) blocks.add(new Block(Kind.CODE, trimTrailingNewline(code), 0, language));
        return blocks;
    }

    /**
     * Does nothing when the builder is empty, and otherwise resets it so the same builder collects
     * the next paragraph.
     */
    private static void flushParagraph(List<Block> blocks, StringBuilder paragraph) {
        if (paragraph.length() > 0) {
            blocks.add(new Block(Kind.PARAGRAPH, paragraph.toString(), 0, ""));
            paragraph.setLength(0);
        }
    }

    /**
     * Removes only the one newline appended after the last code line: "a\nb\n" becomes "a\nb", and
     * an empty block gives "".
     */
    private static String trimTrailingNewline(StringBuilder code) {
        String text = code.toString();
        return text.endsWith("\n") ? text.substring(0, text.length() - 1) : text;
    }

    private static boolean appendBlock(Context context, SpannableStringBuilder out, Block block) {
        // start marks where this block begins in the shared builder, so each span covers only this
        // block. The return value tells whether inline parsing produced a link.
        int start = out.length();
        boolean links = false;
        switch (block.kind) {
            case HEADING:
                links = appendInline(context, out, block.text);
                // Level 1 scales the text by 1.30, level 2 by 1.18, and levels 3–6 by 1.06.
                float factor = block.level <= 1 ? 1.30f : block.level == 2 ? 1.18f : 1.06f;
                out.setSpan(new RelativeSizeSpan(factor), start, out.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                out.setSpan(new StyleSpan(Typeface.BOLD), start, out.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                break;
            case BULLET:
            case NUMBERED:
                // The marker is followed by two spaces and drawn in the muted colour, for example
                // "•  " or "12.  ".
                String marker = block.marker + "  ";
                out.append(marker);
                out.setSpan(new ForegroundColorSpan(color(context, R.color.nb_muted)), start,
                        start + marker.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                links = appendInline(context, out, block.text);
                // The first line is indented 14dp per nesting level. Wrapped lines get an extra
                // 22dp for numbered items or 16dp for bullets, so a level-1 numbered item starts
                // at 14dp and wraps at 36dp.
                int indent = dp(context, 14 * block.level);
                int offset = dp(context, block.kind == Kind.NUMBERED ? 22 : 16);
                out.setSpan(new LeadingMarginSpan.Standard(indent, indent + offset),
                        start, out.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                break;
            case QUOTE:
                links = appendInline(context, out, block.text);
                out.setSpan(new QuoteSpan(color(context, R.color.nb_outline)), start, out.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                out.setSpan(new ForegroundColorSpan(color(context, R.color.nb_muted)), start, out.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                break;
            case RULE:
                // A rule is always ten box-drawing characters, whatever the width of the view.
                out.append("──────────");
                out.setSpan(new ForegroundColorSpan(color(context, R.color.nb_outline)), start, out.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                break;
            // Only PARAGRAPH blocks reach here, because render handles CODE and BLANK before
            // calling appendBlock.
            default:
                links = appendInline(context, out, block.text);
                break;
        }
        return links;
    }

    private static boolean appendInline(Context context, SpannableStringBuilder out, String raw) {
        // Text between matches is copied as written and the markers themselves are dropped. Bold
        // recurses, so it can hold code, italic or links, while italic content is appended
        // literally. The result is true if any link appeared, including one nested in bold.
        boolean hasLinks = false;
        Matcher matcher = INLINE.matcher(raw);
        int cursor = 0;
        while (matcher.find()) {
            out.append(raw, cursor, matcher.start());
            int start = out.length();
            if (matcher.group(1) != null) {
                // Thin spaces pad the inline code so its background does not touch the glyphs; all
                // three spans cover the padding too.
                out.append('\u2009').append(matcher.group(1)).append('\u2009');
                out.setSpan(new TypefaceSpan("monospace"), start, out.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                out.setSpan(new BackgroundColorSpan(color(context, R.color.nb_inline_code)),
                        start, out.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                out.setSpan(new RelativeSizeSpan(0.92f), start, out.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else if (matcher.group(2) != null || matcher.group(3) != null) {
                // start is taken before the recursive call, so the bold span covers all the nested
                // output and any spans inside it.
                hasLinks |= appendInline(context, out, matcher.group(2) != null ? matcher.group(2) : matcher.group(3));
                out.setSpan(new StyleSpan(Typeface.BOLD), start, out.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else if (matcher.group(4) != null || matcher.group(5) != null) {
                out.append(matcher.group(4) != null ? matcher.group(4) : matcher.group(5));
                out.setSpan(new StyleSpan(Typeface.ITALIC), start, out.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else if (matcher.group(6) != null) {
                out.append(matcher.group(6));
                // A URLSpan only responds to taps when its TextView has LinkMovementMethod, so
                // hasLinks is set here for flush to enable it.
                out.setSpan(new URLSpan(matcher.group(7)), start, out.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                out.setSpan(new ForegroundColorSpan(color(context, R.color.nb_link)), start, out.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                hasLinks = true;
            }
            cursor = matcher.end();
        }
        // Appends the text after the last match; with no matches this copies the whole raw string.
        out.append(raw, cursor, raw.length());
        return hasLinks;
    }

    private static void flush(LinearLayout container, SpannableStringBuilder text, boolean links) {
        // An empty run creates no view.
        if (text.length() == 0) return;
        Context context = container.getContext();
        TextView row = new TextView(context);
        row.setText(text);
        row.setTextColor(color(context, R.color.nb_on_surface));
        row.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15.5f);
        row.setLineSpacing(dp(context, 3), 1.0f);
        row.setTextIsSelectable(true);
        // The link movement method is set only when the run contains a link.
        if (links) row.setMovementMethod(LinkMovementMethod.getInstance());
        container.addView(row, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
    }

    private static View codeView(Context context, Block block, CopyHandler copyHandler) {
        // The row is inflated without a parent, so its layout params, including the 6dp top and
        // bottom margins, are set here. copyHandler is called directly on tap, so callers must
        // pass one that is not null.
        View row = LayoutInflater.from(context).inflate(R.layout.item_code_block, null, false);
        ((TextView) row.findViewById(R.id.language)).setText(block.marker.isEmpty() ? "code" : block.marker);
        ((TextView) row.findViewById(R.id.code)).setText(block.text);
        row.findViewById(R.id.copyCode).setOnClickListener(v -> copyHandler.copy(block.text));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.topMargin = dp(context, 6);
        params.bottomMargin = dp(context, 6);
        row.setLayoutParams(params);
        return row;
    }

    private static int color(Context context, int id) { return ContextCompat.getColor(context, id); }

    /**
     * Converts dp to pixels with rounding: 14dp at density 2.75 is 38.5, which rounds to 39.
     */
    private static int dp(Context context, int value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }
}
