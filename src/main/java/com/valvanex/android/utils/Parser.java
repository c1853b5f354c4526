package com.valvanex.android.utils;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import java.util.ArrayList;

/**
 * SAX handler that tracks where the parse is: current is the open element, parent the element
 * around it, and content the text read inside current so far.
 */
public class Parser extends DefaultHandler {

    protected String current = "";
    protected String parent = "";
    protected String content = "";

    private final ArrayList<String> mOpen = Lists.newArrayList();

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        // Uses the local name when namespace processing supplies one, otherwise the qualified
        // name.
        mOpen.add(localName != null && localName.length() > 0 ? localName : qName);
        locate();
        // Text is reset on every start and end, so after endElement it no longer holds the closed
        // element's text. An override must read content before calling super.
        content = "";
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        // One text node may come in several chunks, so the chunks are appended.
        content = content + new String(ch, start, length);
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        // An end without a matching start leaves the stack empty instead of throwing.
        if (!mOpen.isEmpty()) {
            mOpen.remove(mOpen.size() - 1);
        }
        locate();
        content = "";
    }

    private void locate() {
        int size = mOpen.size();
        current = size > 0 ? mOpen.get(size - 1) : "";
        parent = size > 1 ? mOpen.get(size - 2) : "";
    }
}
