package com.dorvalix.hpsmarts;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** \class HTMLParser
 This class is used as a utility helper for parsing HTML
 */
public class HTMLParser {

    /**! @function public static String parseHTML(String htmlStr, String cssFilePath)
     @abstract A help class for parsing HTML string with custom CSS style
     @param htmlStr - the HTML string that need to parse
     @param cssFilePath - the CSS file path that will embed to newly generated HTML
            String.
     @result The modified HTML that is parsed with some cutome rules and properly embeded with
        custom CSS style.
     */

    public static String parseHTML(String htmlStr, String cssFilePath) {
        // Convert all image path that start with "assets" to the link of the web site
        Pattern p = Pattern.compile("src=\"assets");
        Matcher m = p.matcher(htmlStr);
        while (m.find())
        {
            htmlStr = m.replaceAll("src=\"https://www.partnerportal.example/assets");
        }

        // Remove any height parameter in the html tags
        htmlStr = removeHeightElement(htmlStr);

        // For a HTML image tag can take the full width of the screen (except the padding of the page)
        p = Pattern.compile("width=\"\\d+\"");
        // Any numeric width, not only those in img tags, is replaced, e.g. width="640" becomes
        // width="100%".
        m = p.matcher(htmlStr);
        while (m.find())
        {
            htmlStr = m.replaceAll("width=\"100%\"");
        }

        // Removing height element of HTMl image tags
        p = Pattern.compile("(<img[^>]*?)height=\"\\d+\"");
        m = p.matcher(htmlStr);
        while (m.find())
        {
            htmlStr = m.replaceAll("$1");
        }

        // Fixing the internal asset links of the web site
        p = Pattern.compile("href=\"/assets");
        m = p.matcher(htmlStr);
        while (m.find())
        {
            htmlStr = m.replaceAll("href=\"https://www.partnerportal.example/assets");
        }

        // Fixing the internal links of web news articles
        p = Pattern.compile("app#/[a-z]+/news/");
        m = p.matcher(htmlStr);
        while (m.find())
        {
            htmlStr = m.replaceAll("com.dorvalix.hpsmarts://launch-article/");
        }

        // Remove all Style elements from the HMTL
        p = Pattern.compile("style=\"[^\"]*;\"");
        // Only style values ending in ";" are removed: style="color:red;" goes, but
        // style="color:red" stays.
        m = p.matcher(htmlStr);
        while (m.find())
        {
            htmlStr = m.replaceAll("");
        }

        // Change h1 tag to h3 tag, otherwise the title too big
        p = Pattern.compile("h1>");
        // Matching "h1>" changes both <h1> and </h1>.
        m = p.matcher(htmlStr);
        while (m.find())
        {
            htmlStr = m.replaceAll("h3>");
        }

        // Removing height element of HTMl tag to honour the max size of the app
        p = Pattern.compile("(<img[^>]*?)height=\"\\d+\"");
        m = p.matcher(htmlStr);
        while (m.find())
        {
            htmlStr = m.replaceAll("$1");
        }

        // Fixing the internal links of box com in <a> tags with the box-link class
        p = Pattern.compile("<a class=\"box-link\"[^>]*?href=\"");
        m = p.matcher(htmlStr);
        while (m.find())
        {
            htmlStr = m.replaceAll("$0https://app.box.com/");
        }

        // Wrap all <p> with className=\"disclaimer\" in <small>
        p = Pattern.compile("<p class=\\\"disclaimer\\\">.*?</p>");
        // Without DOTALL, "." stops at line breaks, so a disclaimer split over several lines is
        // not wrapped. The same holds for the span pass below.
        m = p.matcher(htmlStr);
        while (m.find())
        {
            htmlStr = m.replaceAll("<small>$0</small>");
        }

        // Wrap all <span> with className=\"disclaimer\" in <small>
        p = Pattern.compile("<span class=\\\"disclaimer\\\">.*?</span>");
        m = p.matcher(htmlStr);
        while (m.find())
        {
            htmlStr = m.replaceAll("<small>$0</small>");
        }

        // With a null CSS path, the fragment is returned without the html, head and body wrapper.
        if (cssFilePath != null) {
            // Embedding custom css style link
            String addBefore = "<html>" +
                    "<head>" +
                    "<link href=\"" + cssFilePath + "\" type=\"text/css\" rel=\"stylesheet\"/>" +
                    "</head>" +
                    "<body>";
            htmlStr = addBefore + htmlStr + "</body></html>";
        }

        return htmlStr;
    }

    /**
     * The greedy ".*" runs to the last height="n" on a line, so on each line only that one is
     * removed, and only if it comes after "<img class". The img-height passes in parseHTML remove
     * any others left inside img tags.
     */
    static String removeHeightElement(CharSequence htmlString) {
        Pattern patt = Pattern.compile("(<img class.*)(height=\"\\d+\")");
        Matcher m = patt.matcher(htmlString);
        StringBuffer sb = new StringBuffer(htmlString.length());
        while (m.find()) {
            String text = m.group(1);
            m.appendReplacement(sb, Matcher.quoteReplacement(text));
        }
        m.appendTail(sb);
        return sb.toString();
    }

}
