/*
 * Turns function-test configuration into data in two ways. parse reads XML from the given stream
 * and closes it in any case, and readXML walks the children of the function_test root:
 * readFunction turns each function element into a map of its TEST_CASE constant and test flag, and
 * skip passes over any other element. parseConfig instead reads the stored config text through
 * FileAccess and splits it on commas.
 */
package com.quanonix.mobileinspector.filesystem;

import android.content.Context;
import android.util.Xml;

import com.quanonix.functiontest.utility.assistant.FileUtils;
import com.quanonix.functiontest.utility.assistant.Logger;
import com.quanonix.functiontest.testcase.testcase.TestCaseManager;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ConfigParser {

    public static final String GREENT = "GreenT";
    private static final String ns = null;
    private static final String TAG = "ConfigParser";

    public List<HashMap<String,Object>> parse(InputStream in) throws XmlPullParserException, IOException {
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(in, null);
            parser.nextTag();
            return readXML(parser);
        } finally {
            in.close();
        }
    }

    private List<HashMap<String,Object>> readXML(XmlPullParser parser) throws XmlPullParserException, IOException {
        List<HashMap<String,Object>> entries = new ArrayList<>();

        parser.require(XmlPullParser.START_TAG, ns, "function_test");
        // The loop ends at the root's end tag, because every child is consumed through to its own
        // end tag by readFunction or skip.
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            // Only function tags are read
            if (name.equals("function")) {
                entries.add(readFunction(parser));
            } else {
                skip(parser);
            }
        }

        return entries;
    }

    private void skip(XmlPullParser parser) throws XmlPullParserException, IOException {
        // Entered on a start tag and counts nesting, so for <a><b/></a> depth goes 1, 2, 1, 0 and
        // stops on a's end tag.
        int depth = 1;
        while (depth != 0) {
            switch (parser.next()) {
                case XmlPullParser.END_TAG:
                    depth--;
                    break;
                case XmlPullParser.START_TAG:
                    depth++;
                    break;
            }
        }
    }

    private HashMap<String,Object> readFunction(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, ns, "function");
        String tag = parser.getName();
        String name = parser.getAttributeValue(null, "name");
        HashMap<String,Object> item = null;
        Logger.d(TAG, "readFunction, name= "+name);
        if (tag.equals("function")) {
            item = new HashMap<>();

            // Enum.valueOf throws if the name attribute is absent or is not a TEST_CASE constant,
            // which ends the whole parse.
            item.put("test_case", TestCaseManager.TEST_CASE.valueOf(name));
            item.put("test", Boolean.parseBoolean(parser.getAttributeValue(null, "test")));
            parser.nextTag();
        }
        // The function element must hold no child elements, because nextTag has to land on its own
        // end tag, as in <function name="X" test="true"/>.
        parser.require(XmlPullParser.END_TAG, ns,"function");
        return item;
    }

    public String[] parseConfig(Context context) throws FileNotFoundException {
        String configStr = null;
        FileInputStream inputStream;
        try {
            inputStream = FileAccess.readFile(context, FileAccess.CONFIGURE_FILE);
            configStr = FileUtils.convertStreamToString(inputStream);
            String[] config= null;
            // An empty file yields null rather than an empty array, while "a,b" gives {"a","b"}.
            if(configStr.length() > 0) {
                config = configStr.split(",");
            }
            inputStream.close();
            return config;
        }catch (Exception e){
            e.printStackTrace();
        }

        return null;
    }
}
