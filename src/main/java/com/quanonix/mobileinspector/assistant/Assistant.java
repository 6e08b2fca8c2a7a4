/*
 * Static helpers for device, network and text work, with no shared state apart from the TAG passed
 * to Logger. Some helpers run shell commands (getprop, ping) and parse their output text. Others
 * query Android system services or settings and branch on SDK_INT for older releases.
 * Logger.encryptPolicy calls encodeSubString, and through it encode, on every log message.
 */
package com.quanonix.mobileinspector.assistant;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.security.MessageDigest;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

public class Assistant {

    private static final String TAG = Assistant.class.getSimpleName();

    /**
     * Returns the first output line of the getprop command, "" when an IOException occurs, and
     * null when the command prints nothing, because readLine() then returns null.
     */
    public static String getprop(String propertyName) {
        String result = "";
        try {
            Process process = Runtime.getRuntime().exec("getprop " + propertyName);
            BufferedReader bufferedReader = new BufferedReader(
                    new InputStreamReader(process.getInputStream()));
            try {
                result = bufferedReader.readLine();
            } finally {
                // The nested finally makes process.destroy() run even when close() throws.
                try {
                    bufferedReader.close();
                } finally {
                    process.destroy();
                }
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
        Logger.d(TAG, "getprop(), propertyName=" + propertyName + ", result=" + result);
        return result;
    }


    private final static String HEX = "0123456789ABCDEF";
    /**
     * Hashes the platform-default-charset bytes of text and returns 32 uppercase hex characters,
     * two per digest byte. Any exception, including one from a null text, yields "".
     */
    public static String getMD5string(String text)
    {
        String digetString;
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(text.getBytes());
            byte[] digestByte = md.digest();

            StringBuffer sb = new StringBuffer(digestByte.length * 2);
            for (int i=0; i<digestByte.length; i++) {
                byte b = digestByte[i];
                // The mask undoes sign extension. Byte 0xA3 is -93, and -93 >> 4 is -6; -6 & 0x0f
                // is 10, which picks 'A'. The low nibble is 3, which picks '3'.
                sb.append(HEX.charAt((b >> 4) & 0x0f));
                sb.append(HEX.charAt(b & 0x0f));
            }

            digetString = sb.toString();

        } catch (Exception e) {
            Logger.e(TAG,"getMD5Sstring:");
            digetString = "";
        }

        return(digetString);

    }

    /**
     * Returns this app's own versionName, or "" when the package manager cannot find the package.
     */
    public static String getAppVersion(Context context) {
        String version = "";
        try {
            String packageName = context.getPackageName();
            PackageInfo info = context.getPackageManager().getPackageInfo(packageName, 0);
            version = info.versionName;
            Logger.d(TAG, "package: " + packageName + ", version: " + info.versionName);

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return version;

    }

    /**
     * Treats the literal text "null" like a real null, so both become "".
     */
    public static String preventNull(String str) {
        return (str == null || str.equals("null")) ? "" : str;
    }

    public static String encodeSubString(String message, String replacePatternStart, String replacePatternEnd) {
        String result = message;
        String substring, encodedString;
        try {
            int posStart = message.indexOf(replacePatternStart);
            int posEnd = message.lastIndexOf(replacePatternEnd);
            // The message comes back unchanged when either pattern is missing, when the last end
            // lies before the first start, or when both are at the same index, which would give an
            // empty span.
            if(!(posStart>=0 && posEnd>=0 && posStart<=posEnd && posEnd<=message.length() && posStart!=posEnd))    return result; // invalid substring condition

            substring = message.substring(posStart, posEnd);
            encodedString = encode(substring)+" ";  // add a trailing "space"
            // replace() swaps every occurrence of the span in the message, not just the one that
            // was located.
            result = message.replace(substring, encodedString);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * URL_SAFE uses '-' and '_' in place of '+' and '/', and NO_WRAP keeps the output on one line.
     * decode() uses the same flags to match.
     */
    public static String encode(String string) {
        return Base64.encodeToString(string.getBytes(), Base64.URL_SAFE|Base64.NO_WRAP);
    }
    /**
     * Throws IllegalArgumentException for text that is not valid Base64. Unlike encodeSubString,
     * it catches nothing.
     */
    public static String decode(String string) {
        byte[] decodeString;
        decodeString = Base64.decode(string, Base64.URL_SAFE|Base64.NO_WRAP);
        return new String(decodeString);
    }

    /**
     * Sends one ping and returns the average round-trip time, truncated to an int. It returns -1
     * when hostIP is null, the summary is missing or an IOException occurs. Other exceptions, such
     * as a NumberFormatException from unexpected output, reach the caller.
     */
    public static int getResponseTime(String hostIP) {

        int responseTime = -1;
        if(hostIP != null) {
            try {

                String cmd = "ping -c 1 " + hostIP;
                String message = "";
                Process process = Runtime.getRuntime().exec(cmd);

                BufferedReader stdInput = new BufferedReader(new InputStreamReader(process.getInputStream()));

                String temp;
                while ((temp = stdInput.readLine()) != null) {
                    // Lines are joined without separators. Only the text after "min/avg/max/mdev"
                    // is parsed, so that text is all that matters here.
                    message += temp;
                }
                stdInput.close();

                int pos = message.indexOf("min/avg/max/mdev");
                if (pos != -1) {
                    String rttInfo = message.substring(pos);
                    // For "min/avg/max/mdev = 10.1/12.7/15.0/0.0 ms", element [1] after "=" is "
                    // 10.1/12.7/15.0/0.0 ms". Its second "/" field is "12.7", which gives 12.
                    String[] rttList = rttInfo.split("=");
                    String[] avgRttList = rttList[1].split("/");
                    responseTime = Double.valueOf(avgRttList[1]).intValue();
                }


            } catch (IOException io) {
            }
        }

        Logger.d(TAG, "getResponseTime: " + responseTime);

        return responseTime;

    }

    public static boolean isNullOrEmpty(String text){
        return TextUtils.isEmpty(text);
    }
    public static boolean isSIMCardExist(Context context) {
        TelephonyManager telMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Every state other than SIM_STATE_ABSENT counts as a SIM being present, including unknown
        // and locked states.
        return (telMgr.getSimState() == TelephonyManager.SIM_STATE_ABSENT) ? false: true;
    }

    public static boolean isTrue(String condition)
    {
        // Only these three exact spellings return true. "tRue", " true" and null all return false.
        return (condition != null && (condition.equals("true") || condition.equals("True") || condition.equals("TRUE")));
    }


    /**
     * Returns the current UTC time to the minute. The Z pattern adds a numeric offset, which for
     * UTC is always +0000.
     */
    public static String getISOTime(){
        TimeZone tz = TimeZone.getTimeZone("UTC");
        DateFormat df;
        df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mmZ");
        df.setTimeZone(tz);
        return df.format(new Date());
    }

    public static String getEsnNum(Context context){
        String esnNum;
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        esnNum = tm.getDeviceId();


        // A null device ID is reported as the fixed text below instead of null.
        if(tm.getDeviceId() != null){
            esnNum = tm.getDeviceId();
        }else{
            esnNum = "not avaliable";
        }
        return esnNum;
    }


    /**
     * Above SDK 22, it returns the MAC of the interface named wlan0 as colon-separated uppercase
     * hex, or null when there is no such interface. On older releases, it reads the MAC from
     * WifiManager's current connection info.
     */
    public static String getMACAddress(Context context) {
        String address = null;
        // on newer releases the MAC is read from the wlan0 network interface
        if (Build.VERSION.SDK_INT > 22) {
            try {
                List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
                Iterator<NetworkInterface> iter = interfaces.iterator();


                while (iter.hasNext()) {
                    NetworkInterface ni = iter.next();
                    byte[] macBytes = ni.getHardwareAddress();
                    if (macBytes != null && macBytes.length != 0) {
                        StringBuilder res1 = new StringBuilder();
                        for (byte b : macBytes) {
                            // Each byte becomes two uppercase hex digits and a colon, so bytes
                            // 0x0A and 0x1B give "0A:1B:". The trailing colon is removed next.
                            res1.append(String.format("%02X:",b));
                        }

                        if (res1.length() > 0) {
                            res1.deleteCharAt(res1.length() - 1);
                        }
                        String mac = res1.toString();
                        if(ni.getName().equals("wlan0")) {
                            Logger.d("mac", "interfaceName=" + ni.getName() + ", mac=" + mac);
                            address = mac;
                            break;
                        }
                    }
                }
            } catch (SocketException e) {
                e.printStackTrace();
            }

        }else {

            WifiManager wifiMan = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInf = wifiMan.getConnectionInfo();
            address = wifiInf.getMacAddress();
        }
        Logger.d(TAG, "getMACAddress= " + address);
        return address;

    }

    public static boolean checkNetwork(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
        // return true : if network exist
        // return false : if no network data

        return activeNetInfo != null && activeNetInfo.isConnectedOrConnecting();

    }

    public static boolean hasMobileData(Context context){
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        int type = telephonyManager.getNetworkType();
        Logger.d(TAG, "hasMobileData, type= " + Integer.toString(type));
        // Any reported network type other than NETWORK_TYPE_UNKNOWN counts as mobile data. Only
        // the type is read.
        return (type == TelephonyManager.NETWORK_TYPE_UNKNOWN)? false:true;
    }

    public static boolean isAirplaneModeOn(Context context) {
        boolean isEnabled = false;

        // From API 17 it reads Settings.Global, and a missing setting leaves false. Older releases
        // read Settings.System with a default of 0.
        if (Build.VERSION.SDK_INT >= 17) {
            try {
                isEnabled = Settings.Global.getInt(context.getContentResolver(),Settings.Global.AIRPLANE_MODE_ON) == 1;
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
            }
        }else{
            isEnabled = Settings.System.getInt(context.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0) != 0;
        }


        return isEnabled;
    }

}
