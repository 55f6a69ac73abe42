/*
 * Builds an HTML document as a tree of Html nodes and writes it out recursively. The root is made
 * with text only and has no tag; write then emits the doctype and a head whose title is that text,
 * and wraps the children in a body. Each create call appends a child to the node it is called on
 * and returns the child, so callers chain calls to nest elements. write emits children in creation
 * order. Text and attributes are written as given, without escaping.
 */
package com.zalsara.moneyTrial;

import android.util.Log;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.Vector;

public class Html {

  private static final String LOG = "Html";

  public static String HTML_EMPTY = "&nbsp;";

  public static int HTML_LEFT = 0;
  public static int HTML_RIGHT = 1;
  public static int HTML_SHOW_EMPTY_CELLS = 1;
  public static int HTML_HIDE_EMPTY_CELLS = 0;

  private String tag;
  private String attrib;
  private String text;
  private Vector<Html> list;

  public Html(String text) {
    this.text = text;
  }

  public Html(String tag, String attrib, String text) {
    this.tag = tag;
    this.attrib = attrib;
    this.text = text;
  }

  public Html create(String tag, String attrib, String text) {
    if (list == null) {
      list = new Vector<Html>();
    }
    Html h = new Html(tag, attrib, text);
    list.add(h);
    return h;
  }

  public Html createH1(String text) {
    return create("h1", null, text);
  }

  public Html createH2(String text) {
    return create("h2", null, text);
  }

  public Html createH3(String text) {
    return create("h3", null, text);
  }

  public Html createP(String text) {
    return create("p", null, text);
  }

  public Html createTable(int emptyCells) {
    // Returns the tbody, not the table, so rows created on the result land inside the table body.
    return create("table",
                  "border=\"1\" cellpadding=\"2\" cellspacing=\"2\" style=\"empty-cells:"
                  + (emptyCells == HTML_SHOW_EMPTY_CELLS ? "show" : "hide") + ";\"", null)
        .create("tbody", null, null);
  }

  public Html createTR(int align) {
    return create("tr", null, null);
  }

  public Html createTH(String text) {
    return createTH(HTML_LEFT, text);
  }

  public Html createTH(int align, String text) {
    // Heading over one column
    return create("th", align == HTML_RIGHT ? "align=right" : null, text);
  }

  public Html createTH(String text, int span) {
    // Heading over several columns
    return create("th", span > 1 ? "colspan=\"" + span + "\"" : null, text);
  }

  public Html createTD(String text) {
    return createTD(HTML_LEFT, text);
  }

  public Html createTD(int align, String text) {
    return create(
        "td",
        align == HTML_RIGHT ? "valign=top" + " align=right" : "valign=top",
        text);
  }

  public Html createTDimg(String name) {
    // Relies on the text being written unescaped: the img markup becomes the cell's content, with
    // name used as both src and alt at 50 by 50.
    return create(
        "td",
        "valign=top",
        "<img src=\""
            + name
            + "\" alt=\""
            + name
            + "\" align=\"default\""
            + " border=\"0\" height=\"50\" hspace=\"0\" vspace=\"0\" width=\"50\">");
  }

  public void write(BufferedWriter out) throws IOException {
    if (tag == null) {
      out.write("<!DOCTYPE html PUBLIC \"-//W3C//DTD HTML 4.01//EN\" \"http://www.w3.org/TR/html4/strict.dtd\">\n");
      out.write("<html><head><meta content=\"text/html; charset=utf-8\" http-equiv=\"content-type\">\n");
      out.write("<title>");
      out.write(text);
      out.write("</title></head><body>\n");
    }
    else {
      out.write("<");
      out.write(tag);
      if (attrib!=null) {
        out.write (" "); out.write (attrib);
      }
      out.write(">");
      if (text!=null) {
        out.write(text);
      }
    }
    if (list!=null) {
      for (Html sub : list) {
        sub.write(out);
      }
      // Logs the tag with the first child's text after all children are written.
      Log.d(LOG, tag+" "+list.elementAt (0).text);
    }
    if (tag==null) {
      out.write("</body></html>\n");
    }
    else {
      out.write("</");
      out.write(tag);
      out.write(">\n");
    }
  }

}
