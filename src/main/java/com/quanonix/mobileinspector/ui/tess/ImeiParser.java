package com.quanonix.mobileinspector.ui.tess;

import android.util.Log;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Pulls IMEI candidates out of recognised-text XML. Every text node is listed in document order,
 * and the text after an IMEI label is gathered into one entry of at least 15 characters.
 */
public class ImeiParser {
    private final String TAG = getClass().getSimpleName() ;

    /**
     * Returns whatever FindImei returns. That may be an empty or partial digit string, not only a
     * valid IMEI.
     */
    public String parse(String data){
        String result;

        List<String> detected_text = parseXml(data);
        result = FindImei(detected_text);

        Log.d(TAG, "Find IMEI:" + result);
        return result;

    }

    /**
     * On a parse or read error, the texts collected up to that point are still returned; the
     * result is never null.
     */
    public List<String> parseXml(String sxml)
    {
        List<String> detected_text = new ArrayList<String>();

        try {
            // init pull parser
            XmlPullParserFactory pullParserFactory;
            XmlPullParser parser = null;
            pullParserFactory = XmlPullParserFactory.newInstance();
            pullParserFactory.setNamespaceAware(true);
            parser = pullParserFactory.newPullParser();

            parser.setInput(new StringReader(sxml));
            int eventType = parser.getEventType();
            // start parsing ...
            Boolean EVENT_START_TAG = false;
            // matches() needs the whole text to equal one of the two labels, so "IMEI:" or " IMEI"
            // is listed as ordinary text.
            Pattern reg_EI_MEI_IMEI = Pattern.compile("IIVIEI|IMEI");

            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        break;
                    case XmlPullParser.TEXT:
                        Log.d(TAG, "Text " + parser.getText());
                        if (reg_EI_MEI_IMEI.matcher(parser.getText()).matches()) {
                            detected_text.add ( parser.getText());
                            // This inner loop consumes events itself, so the outer switch never
                            // sees the texts it reads. Only the label and the gathered result are
                            // added.
                            int event = parser.next();
                            StringBuilder build_text = new StringBuilder();
                            build_text.append("");

                            // Collect the following texts until 15 characters are gathered
                            while (event != XmlPullParser.END_DOCUMENT) {
                                if (event == XmlPullParser.TEXT)
                                {
                                    // A single text of exactly 15 characters is taken whole, even
                                    // if it holds letters, and anything gathered so far is
                                    // dropped.
                                    if (parser.getText().length() == 15) {
                                        detected_text.add ( parser.getText());
                                        //Surely, its IMEI
                                        break;
                                    }
                                    else if (parser.getText().equals(" ") || parser.getText().equals("")){
                                        ;
                                    }
                                    else{
                                        build_text.append(parser.getText());
                                        // Gathering stops once 15 or more characters are
                                        // collected; pieces of 6, 5 and 5 characters give one
                                        // 16-character entry.
                                        if  (build_text.length() >= 15) {
                                            detected_text.add ( build_text.toString());
                                            break;
                                        }
                                    }
                                }
                                event = parser.next();
                            }
                        }
                        else {
                            detected_text.add (parser.getText());
                        }

                        break;
                    default:
                        break;
                }
                // After the inner loop breaks, this steps past the 15-character text it stopped
                // on.
                eventType = parser.next();
            }
            Log.d(TAG, "End document");

        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return detected_text;
    }

    /*
   * Find the IMEI by concatenating consecutive digit-only texts and checking
   * the 15-digit result with the Luhn algorithm.
   * @param c: the list for recognized texts; a found IMEI is appended to it
   * @return: the IMEI number if found, otherwise the digits collected so far.
   * @r_check set when the collected 15 digits pass the Luhn check
   */
   public String FindImei(List<String> c) {
        // s holds the last 15 digits of the run of consecutive all-digit texts; any other text
        // empties it.
        String s = "";
        // Each piece must be 1 to 15 ASCII digits, so an empty string or one with spaces breaks
        // the run.
        String re = "\\d{1,15}";
        Pattern reg_digit_15 = Pattern.compile(re);
        Pattern reg_EI_MEI_IMEI = Pattern.compile("IIVIEI|IMEI");
        Boolean r_check = false;
        Boolean bAfterLabel = false;
        for (String string : c) {
            Boolean bEI_MEI = false;
            if (reg_EI_MEI_IMEI.matcher(string).matches())
                bEI_MEI = true;

            if (bAfterLabel) {
                //IMEI might be there
                string = string.replace('i', '1').replace('o', '0').replace('O', '0');
            }
            bAfterLabel = bEI_MEI;

            if (reg_digit_15.matcher(string).matches()){
                s += string;
                if (s.length() > 15)
                    s = s.substring(s.length() - 15);
            }
            else
                s = "";

            // The check happens only at exactly 15. A run that overshoots keeps only its last 15
            // digits.
            if (s.length() == 15) {
                int sum = 0;
                int value = 0;
                Boolean error = false;

                for (int i = 0; i <= 14; i++) {
                    int j = s.charAt(i);

                    if ((j < 48) || (j > 57)) {
                        error = true;
                        break;
                    } else {
                        // Maps the character codes of '0'..'9' to digit values.
                        switch (j) {
                            case 48:
                                j = 0;
                                break;
                            case 49:
                                j = 1;
                                break;
                            case 50:
                                j = 2;
                                break;
                            case 51:
                                j = 3;
                                break;
                            case 52:
                                j = 4;
                                break;
                            case 53:
                                j = 5;
                                break;
                            case 54:
                                j = 6;
                                break;
                            case 55:
                                j = 7;
                                break;
                            case 56:
                                j = 8;
                                break;
                            case 57:
                                j = 9;
                                break;
                        }

                        //++ LUHN formula
                        if ((i + 1) % 2 == 0)
                            value = 2 * j;
                        else
                            value = j;

                        // Every second digit from the left (positions 2, 4 ... 14) was doubled; 7
                        // becomes 14, counted as 1 + 4 = 5. 490154203237518 sums to 60 and passes.
                        int q_dev = value / 10;
                        int r_mod = value % 10;
                        sum += q_dev + r_mod;
                        //-- LUHN formula
                    }
                }

                if (!error && sum % 10 == 0)
                    r_check = true;
            }

            if (r_check) {
                // The break right after add() must stay. Continuing the for-each after changing c
                // would throw ConcurrentModificationException.
                c.add (s);
                break;
            }
        }

        return s;
    }

}
