/*
 * Turns li tags seen by Html.fromHtml into bullet lines. An opening tag first breaks the line
 * unless the output is empty or already ends in one, then writes a bullet; a closing tag ends the
 * line.
 */
package com.belledor.textxposed.core.helper;

import android.text.Editable;
import android.text.Html;

import org.xml.sax.XMLReader;

public class TagHandler implements Html.TagHandler {

    @Override
    public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
        if (tag.equalsIgnoreCase("li")) {
            if (opening && output.length() > 0 && output.charAt(output.length() - 1) != '\n') {
                output.append("\n");
            }
            output.append(opening ? "\u2022 " : "\n");
        }
    }
}
