/*
 * Renders Markdown into a themed LinearLayout with MarkdownRenderer.render and checks the result
 * two ways. Plain text becomes a single TextView, whose string and spans are checked; fenced code
 * splits the output into separate child rows, which are checked as views. The copy callback adds
 * copied code to a list, so the code block's button can be checked.
 */
package com.belvatia.remote;

import static com.belvatia.remote.ChatScreenTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Typeface;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.LeadingMarginSpan;
import android.text.style.QuoteSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.text.style.TypefaceSpan;
import android.text.style.URLSpan;
import android.view.ContextThemeWrapper;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The Markdown rules, read off the views that the renderer builds. */
@RunWith(RobolectricTestRunner.class)
public class MarkdownRendererTest {
    final LinearLayout container = new LinearLayout(
            new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.Theme_BelvaTia));
    final List<String> copied = new ArrayList<>();

    @Test
    public void blocksKeepTheirKindsAndSpacing() {
        // A "#" with no space stays plain text. An indented dash is a nested bullet, and "3)"
        // becomes "3.". A spaced row of asterisks becomes a rule. Blocks are separated by a blank
        // line, while adjacent bullets and plain lines join with a single newline.
        Spanned text = render("# Grand\n## Moyen\n#tag\n- a\n  - b\n\n- c\n3) trois\n> cité\n* * *\nfin\nsuite");
        assertEquals("Grand\n\nMoyen\n\n#tag\n\n•  a\n•  b\n\n•  c\n\n3.  trois\n\ncité\n\n──────────\n\nfin\nsuite",
                text.toString());
        // "Grand" takes offsets 0 to 5 and "Moyen" 7 to 12, after the blank line; "#tag" at 14 to
        // 18 has no size span.
        RelativeSizeSpan[] sizes = text.getSpans(0, 5, RelativeSizeSpan.class);
        assertEquals(1.30f, sizes[0].getSizeChange(), 0.001f);
        assertEquals(1.18f, text.getSpans(7, 12, RelativeSizeSpan.class)[0].getSizeChange(), 0.001f);
        assertEquals(Typeface.BOLD, text.getSpans(0, 5, StyleSpan.class)[0].getStyle());
        assertEquals(0, text.getSpans(14, 18, RelativeSizeSpan.class).length);
        int b = text.toString().indexOf("•  b");
        LeadingMarginSpan nested = text.getSpans(b, b + 1, LeadingMarginSpan.class)[0];
        // The nested bullet is indented 14 on its first line and 30 on the lines after; the
        // ordered item continues at 22.
        assertEquals(14, nested.getLeadingMargin(true));
        assertEquals(30, nested.getLeadingMargin(false));
        int three = text.toString().indexOf("3.");
        assertEquals(22, text.getSpans(three, three + 1, LeadingMarginSpan.class)[0].getLeadingMargin(false));
        int quote = text.toString().indexOf("cité");
        assertEquals(1, text.getSpans(quote, quote + 1, QuoteSpan.class).length);
    }

    @Test
    public void inlineMarkupBecomesSpans() {
        // Inline code is padded with thin spaces and keeps its asterisks literal. The link keeps
        // both its URL and the surrounding bold. Underscores inside a word do not make italics.
        Spanned text = render("Voir `a*b*c` et **gras [doc](https://exemple.org)**, *pense* _ici_ snake_case_name");
        assertEquals("Voir \u2009a*b*c\u2009 et gras doc, pense ici snake_case_name", text.toString());
        int code = text.toString().indexOf("a*b*c");
        assertEquals("monospace", text.getSpans(code, code + 1, TypefaceSpan.class)[0].getFamily());
        int link = text.toString().indexOf("doc");
        assertEquals("https://exemple.org", text.getSpans(link, link + 1, URLSpan.class)[0].getURL());
        assertEquals(Typeface.BOLD, text.getSpans(link, link + 1, StyleSpan.class)[0].getStyle());
        int italic = text.toString().indexOf("pense");
        assertEquals(Typeface.ITALIC, text.getSpans(italic, italic + 1, StyleSpan.class)[0].getStyle());
        int snake = text.toString().indexOf("case");
        assertEquals(0, text.getSpans(snake, snake + 1, StyleSpan.class).length);
        // A link makes the view clickable. Rendering again replaces the earlier child, and text
        // without a link leaves that movement method off.
        assertTrue(((TextView) container.getChildAt(0)).getMovementMethod() instanceof LinkMovementMethod);

        render("sans lien");
        assertFalse(((TextView) container.getChildAt(0)).getMovementMethod() instanceof LinkMovementMethod);
    }

    @Test
    public void fencedCodeBlocksAreTheirOwnRows() {
        // A fence line with a language inside an open block stays as code, so the block ends only
        // at the bare fence. The unclosed last block runs to the end and is labelled code, because
        // it has no language.
        MarkdownRenderer.render(container, "avant\n```kotlin\nval a = 1\n```java\n# pas un titre\n```\napres\n```\nouvert",
                copied::add);
        assertEquals(4, container.getChildCount());
        assertEquals("avant", text(container.getChildAt(0)));
        assertEquals("kotlin\nCopier le code\nval a = 1\n```java\n# pas un titre", text(container.getChildAt(1)));
        assertEquals("apres", text(container.getChildAt(2)));
        assertEquals("code\nCopier le code\nouvert", text(container.getChildAt(3)));
        container.getChildAt(1).findViewById(R.id.copyCode).performClick();
        // The copy button passes only the block's code, without the label or the fences.
        assertEquals(List.of("val a = 1\n```java\n# pas un titre"), copied);
    }

    Spanned render(String markdown) {
        MarkdownRenderer.render(container, markdown, copied::add);
        // Requiring one child checks that text without fences yields a single TextView.
        assertEquals(1, container.getChildCount());
        return (Spanned) ((TextView) container.getChildAt(0)).getText();
    }
}
