/*
 * Html.fromHtml calls handleTag for each tag it does not handle itself. Two parallel stacks track
 * the open lists: one holds the list kind, the other the next number. This lets nested lists be
 * indented and numbered independently; an ol with two items gives "1. " and "2. " on separate
 * lines.
 */
package com.dorvalix.hpsmarts;

import android.text.Editable;
import android.text.Html;

import org.xml.sax.XMLReader;

import java.util.Locale;
import java.util.Stack;

/**
 * Adds the list tags that Html.fromHtml ignores: "ul" items get a bullet,
 * "ol" items a number, each item on its own line.
 */
public class HtmlTagHandler implements Html.TagHandler {

    private Stack<String> lists = new Stack<String>();
    private Stack<Integer> counters = new Stack<Integer>();

    @Override
    public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
        // Locale.US keeps the lower-casing, and so the tag comparisons, independent of the device
        // language.
        tag = tag.toLowerCase(Locale.US);
        if (tag.equals("ul") || tag.equals("ol")) {
            if (opening) {
                lists.push(tag);
                counters.push(1);
            } else if (!lists.isEmpty()) {
                lists.pop();
                counters.pop();
            }
            newLine(output);
        } else if (tag.equals("li")) {
            if (opening) {
                newLine(output);
                // Adds four spaces for each level below the outermost list; items of the outermost
                // list get no indent.
                for (int i = 1; i < lists.size(); i++) {
                    output.append("    ");
                }
                // An li outside any list falls through to the bullet branch.
                if (!lists.isEmpty() && lists.peek().equals("ol")) {
                    int number = counters.pop();
                    output.append(number + ". ");
                    counters.push(number + 1);
                } else {
                    output.append("\u2022 ");
                }
            } else {
                newLine(output);
            }
        }
    }

    /**
     * Adds a line break only when there is text and it does not already end in one, so adjacent
     * tags never leave blank lines.
     */
    private void newLine(Editable output) {
        if (output.length() > 0 && output.charAt(output.length() - 1) != '\n')
            output.append("\n");
    }
}
