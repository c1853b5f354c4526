/*
 * Reads an XML feed through SAX and turns each item element into an insert for the social media
 * table. parse resets the shared mBatch, decodes the stream as UTF-8 and hands it to an inner
 * Parser subclass. That subclass relies on the fields current, parent and content, which the
 * base-class callbacks maintain. Opening an item creates a new builder; inside the item, title
 * text becomes the description and pubDate becomes the time in milliseconds, and closing the item
 * adds the built operation to mBatch. A SAX or IO error is logged, and the items completed before
 * it are returned.
 */
package com.valvanex.android.io;

import android.content.ContentProviderOperation;
import android.util.Xml;

import com.valvanex.android.provider.ValvanexContract;
import com.valvanex.android.utils.Lists;
import com.valvanex.android.utils.LogUtils;
import com.valvanex.android.utils.Parser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class LinkedInXmlFeedHandler extends SimpleXmlHandler {

    /**
     * Filled by the inner parser during Xml.parse and reset at the start of every parse call.
     */
    private ArrayList<ContentProviderOperation> mBatch;

    @Override
    public ArrayList<ContentProviderOperation> parse(InputStream is) {

        // Stays null when the stream is null, so callers get null rather than an empty list.
        ArrayList<ContentProviderOperation> batch = null;
        mBatch = Lists.newArrayList();

        if (is == null) {
            LogUtils.LOGE(TAG, "[Input stream is null]");
        } else {
            LinkedInFeedParser feedParser = new LinkedInFeedParser();
            try {
                // The stream is always decoded as UTF-8.
                Xml.parse(new InputStreamReader(is, "utf-8"), feedParser);
            } catch (SAXException e) {
                LogUtils.LOGE(TAG, "SAX Exception", e);
            } catch (IOException e) {
                LogUtils.LOGE(TAG, "IO Exception", e);
            }

            // Reached after an exception too, so partial results are returned.
            batch = mBatch;
        }

        return batch;
    }

    private class LinkedInFeedParser extends Parser {

        private ContentProviderOperation.Builder mFeedInsert;
        /**
         * An English-style RFC 822 date, parsed with English day and month names whatever the
         * device's language.
         */
        private SimpleDateFormat mDateFormat = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss z", Locale.US);

        public LinkedInFeedParser() {
        }

        @Override
        public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
            // The base class runs first, so current names the element that just opened.
            super.startElement(namespaceURI, localName, qName, atts);

            LogUtils.LOGD(SimpleXmlHandler.TAG, "[Current]: " + current);
            // Initial tag verification
            if (current.equals("item")) {
                // Each item gets a fresh builder. Text outside an item is ignored because
                // characters checks the parent.
                mFeedInsert = ContentProviderOperation.newInsert(ValvanexContract.SocialMedia.CONTENT_URI);
            }
        }

        @Override
        public void characters(char[] ch, int start, int length) {
            super.characters(ch, start, length);

            if (parent.equals("item")) {
                if (current.equals("title")) {
                    LogUtils.LOGD(SimpleXmlHandler.TAG, "[CHARACTERS]: " + content);
                    mFeedInsert.withValue("description", content);
                }

                // A pubDate that fails to parse is logged, and the item is kept without a time.
                if (current.equals("pubDate")) {
                    try {
                        Date d = mDateFormat.parse(content);
                        mFeedInsert.withValue("time", d.getTime());
                    } catch (ParseException e) {
                        LogUtils.LOGE(SimpleXmlHandler.TAG, "Date parse exception", e);
                    }
                }

                // Written on every text callback inside an item; the repeated writes store the
                // same value.
                mFeedInsert.withValue("type", 0);
            }

        }

        @Override
        public void endElement(String namespaceURI, String localName, String qName) throws SAXException {

            // Checked before the base call. When an item closes, its builder is built and added,
            // and it is reused only until the next item opens.
            if (current.equals("item")) {
                mBatch.add(mFeedInsert.build());
            }

            super.endElement(namespaceURI, localName, qName);
        }

    }

}
