package com.quanonix.functiontest.utility.assistant;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URL;
import java.security.MessageDigest;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

/**
 * Static helpers for device facts, Base64 text encoding, network checks and unit conversion. The
 * only mutable state is the cached UUID.
 */
public class Assistant {

    private static final String TAG = Assistant.class.getSimpleName();
    private static final String SAMSUMG_ACCOUNT_TYPE = "com.osp.app.signin";
    private static final String GOOGLE_ACCOUNT_TYPE = "com.google";
    private static final String HEX = "0123456789ABCDEF";
    /**
     * Filled lazily by getUUID and kept for the life of the process until resetUUID sets it back
     * to null.
     */
    private static String uuid;

    /**getproop
     *
     * @param propertyName String, property name
     * @return String, property value
     */
    public static String getprop(String propertyName) {
        String result = "";
        try {
            Process process = Runtime.getRuntime().exec("getprop " + propertyName);
            BufferedReader brout = new BufferedReader(new InputStreamReader(process.getInputStream()));
            // Only the first output line is read. readLine gives null when the command prints
            // nothing, so callers can get null as well as the "" left by an IOException.
            try {
                result = brout.readLine();
            } finally {
                brout.close();
                process.destroy();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        Logger.d(TAG, "getprop(), propertyName=" + propertyName + ", result=" + result);
        return result;
    }

    /**getMD5string
     *
     * @param text String, input text
     * @return String, output MD5 string
     */
    public static String getMD5string(String text) {
        String s;
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            // A null text throws inside the try, so it yields "" just as a missing MD5 provider
            // does.
            md.update(text.getBytes());
            byte[] md5bytes = md.digest();
            StringBuilder result = new StringBuilder();
            for (byte b : md5bytes) {
                // The 0xf mask is needed because bytes are signed: for 0xFF, b>>4 is -1 and only
                // the mask turns it into 15, giving "FF". The output is always 32 upper-case hex
                // digits.
                result.append(HEX.charAt((b>>4)&0xf)).append(HEX.charAt(b&0xf));
            }
            s = result.toString();
        } catch (Exception e) {
            Logger.e(TAG, "getMD5Sstring:");
            s = "";
        }
        return s;
    }

    /**getAppVersion
     *
     * @param context Context, current context
     * @return String, get app versionName of this application
     */
    public static String getAppVersion(Context context) {
        // Stays "" when the package lookup fails.
        String result = "";

        try {
            String packageName = context.getPackageName();
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
            result = packageInfo.versionName;

            Logger.d(TAG, "package: " + packageName + ", version: " + packageInfo.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**preventNull
     *
     * @param str String, input string
     * @return String, empty string if input is null or "null", else the input string
     */
    public static String preventNull(String str) {
        // The literal text "null" is treated the same as a null reference.
        return ((str == null) || (str.equals("null"))) ? "" : str;
    }

    /**encodeSubString
     *
     * @param str                     String, input string
     * @param replacePatternStart     String, input start point
     * @param replacePatternEnd       String, input end point
     * @return String, with the sub string between the start and end patterns encoded
     */
    public static String encodeSubString(String str, String replacePatternStart, String replacePatternEnd){
        String result = str;
        try {
            int start = result.indexOf(replacePatternStart);
            int end = result.lastIndexOf(replacePatternEnd);
            // start != end rules out an empty span. Replacing "" would insert the encoded text
            // between every character.
            if     (start >= 0 && end >= 0 && start<=end && end <= result.length()&& (start != end)){
                String replacePattern = result.substring(start, end);
                // replace() swaps every copy of the span, not just the first, and appends a space
                // after each encoded copy.
                result = result.replace(replacePattern, encode(replacePattern) + " ");
            }
        }
        catch (Exception e){
            // On any failure, including a null str, the input comes back unchanged.
            e.printStackTrace();
        }
        return result;
    }

    /**isBase64String
     *
     * @param str String, input string
     * @return boolean, true if input is base64 formate
     */
    public static boolean isBase64String(String str) {
        boolean bBase64 = true;
        try {
            // Uses the same flags as decode, so only text that decode accepts counts as Base64. An
            // empty string counts.
            new String(Base64.decode(str, 10));
        } catch (IllegalArgumentException e) {
            bBase64 = false;
        }
        return bBase64;
    }

    /**encode
     *
     * @param str String, input string
     * @return String, encoded string by base64
     */
    public static String encode(String str) {
        // Flag 10 is NO_WRAP | URL_SAFE: no line breaks, and '-' and '_' in place of '+' and '/'.
        // encode, decode and isBase64String must keep the same flags. Bytes use the platform
        // default charset on both sides.
        return Base64.encodeToString(str.getBytes(), 10);
    }

    /**decode
     *
     * @param str String, input string
     * @return String, decoded string by base64
     */
    public static String decode(String str) {
        return new String(Base64.decode(str, 10));
    }

    /**getResponseTime
     *
     * @param hostIP String, host ip address
     * @return int,  get ping response time
     */
    public static int getResponseTime(String hostIP) {
        // -1 means no answer: a null host, a failed command, or no summary line in the output.
        int responseTime = -1;
        try {
            if (hostIP != null) {
                String pingCmd = "ping -c 1 " + hostIP;
                String pingResult = "";
                Runtime r = Runtime.getRuntime();
                Process p = r.exec(pingCmd);
                BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
                String inputLine;
                while ((inputLine = in.readLine()) != null) {
                    // Lines are joined without separators. The parse below only needs the summary
                    // line to stay intact.
                    pingResult += inputLine;
                }
                in.close();

                int i = pingResult.indexOf("min/avg/max/mdev");
                if (i != -1) {
                    // For "min/avg/max/mdev = 1.2/5.7/9.0/0.5 ms", the text after "=" is split on
                    // "/" and index 1 is the average, 5.7. The int cast truncates it to 5.
                    double output = Double.valueOf(pingResult.substring(i).split("=")[1].split("/")[1]);
                    responseTime = (int) output;
                }
            }
        } catch (IOException e) {
            Logger.e(TAG, "getResponseTime error, " + e.toString());
        }

        Logger.d(TAG, "getResponseTime: " + responseTime);
        return responseTime;
    }

    /**
     * isNullOrEmpty
     *
     * @param str input string
     * @return String, if input string is null or empty string, then true
     */
    public static boolean isNullOrEmpty(String str) {
        return TextUtils.isEmpty(str);
    }

    /**isSIMCardExist
     *
     * @param ctx Context, current context
     * @return boolean, sim exist
     */
    public static boolean isSIMCardExist(Context ctx) {
        TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
        // Every state except ABSENT counts as present, including unknown or locked states.
        return tm.getSimState() != TelephonyManager.SIM_STATE_ABSENT;
    }

    /**
     *
     * @param input  String, input string
     * @return  boolean, true if input String is true, True or TRUE
     */
    public static boolean isTrue(String input) {
        // Only these three exact spellings match. "tRUE" and " true" do not.
        return (input != null) && ((input.equals("true")) || (input.equals("True")) || (input.equals("TRUE")));
    }

    /**getISOTime
     *
     * @return String, get UTC time ISO formate string
     */
    public static String getISOTime() {
        TimeZone tz = TimeZone.getTimeZone("UTC");
        // Precision is minutes only. With the zone fixed to UTC, the Z field always prints
        // "+0000".
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mmZ");
        df.setTimeZone(tz);
        return df.format(new Date());
    }

    /**getEsnNum
     *
     * @param context Context, current context
     * @return String, phone's ESN number
     */
    public static String getEsnNum(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // A null device id is returned as "".
        return (telephonyManager.getDeviceId() != null) ? telephonyManager.getDeviceId() : "";
    }

    /**getMACAddress
     *
     * @return String, MAC address string
     */
    public static String getMACAddress(Context context) {
        String mMac = null;
        // From API 23 the MAC is taken from the wlan0 network interface rather than from WifiInfo.
        // The method returns null when no interface is named wlan0.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {

            try {
                List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
                for (NetworkInterface iF : interfaces) {
                    byte[] addr = iF.getHardwareAddress();
                    if (addr == null || addr.length == 0) {
                        continue;
                    }
                    StringBuilder buf = new StringBuilder();
                    for (byte b : addr) {
                        // Each byte becomes two upper-case hex digits and a colon. For example,
                        // {0x0A, 0x1B} gives "0A:1B:" before the trailing colon is removed.
                        buf.append(String.format("%02X:", b));
                    }
                    if (buf.length()>0) {
                        buf.deleteCharAt(buf.length()-1);
                    }
                    String mac = buf.toString();
                    String interfaceName = iF.getName();
                    if (interfaceName.equals("wlan0")) {
                        Logger.d("mac", "interfaceName=" + interfaceName + ", mac=" + mac);
                        mMac = mac;
                        break;
                    }
                }
            } catch (SocketException e) {
                e.printStackTrace();
            }
        }
        else {
            WifiManager manager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = manager.getConnectionInfo();
            mMac = info.getMacAddress();
        }
        Logger.d(TAG, "getMACAddress= " + mMac);
        return mMac;
    }

    /**checkNetwork
     *
     * @param context Context
     * @return boolean, check network available
     */
    public static boolean checkNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // Requires a connected network. One that is only connecting returns false.
        return (activeNetwork != null) && activeNetwork.isConnected();
    }

    /**getTotalInternalMemorySize
     *
     * @return String, get internal memory size
     */
    public static String getTotalInternalMemorySize(){
        File path = Environment.getDataDirectory();
        StatFs stat = new StatFs(path.getPath());
        long blockSize;
        long totalBlocks;
        String resultSize;
        // The long getters exist from API 18, and older releases only have the int versions. The
        // product is computed in long either way.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            blockSize = stat.getBlockSizeLong();
            totalBlocks = stat.getBlockCountLong();
        }
        else {
            blockSize = stat.getBlockSize();
            totalBlocks = stat.getBlockCount();
        }
        try {
            resultSize = formatSize(totalBlocks * blockSize);

        }
        catch (NumberFormatException e) {
             e.getStackTrace();
            // formatSize throws when its two-decimal text cannot be parsed back, and the size is
            // then reported as "".
            resultSize = "";
        }
        Logger.d(TAG, "getTotalInternalMemorySize, resultSize= " + resultSize);
        return resultSize;
    }

    // Rounds the size in GB up to the next power of two
    private static String formatSize(long size) throws NumberFormatException {
        String suffix = "GB";
        double newsize = (double) size / (1024 * 1024 * 1024);
        // DecimalFormat uses US symbols so that parseDouble below can read the text back whatever
        // the default locale is.
        DecimalFormat df = new DecimalFormat("#.##", DecimalFormatSymbols.getInstance(Locale.US));
        String result = df.format(newsize);

        double tempSize = Double.parseDouble(result);
        int degree = 0;

        // The candidates start at 2: 29.12 GB tries 2, 4, 8, 16, 32 and gives "32GB". Exactly 32.0
        // stays "32GB" because the test is strict, and anything up to 2 gives "2GB".
        while(2<<degree< tempSize){
            degree++;
        }
        String output = String.valueOf(2 << degree);
        return output + suffix;
    }

    /**
     * @return temp file in the cache directory
     */
    public static File getTempFile(Context ctx, String ext) {
        File outputFile = null;
        // The file is created in the app's cache directory with the name "temp" plus a generated
        // part plus ext, or ".tmp" when ext is null.
        File outputDir = ctx.getCacheDir(); // context being the Activity pointer
        try {
            outputFile = File.createTempFile("temp", ext, outputDir);
        } catch (IOException e) {
            Logger.e(TAG, "getTempFile error= " + e);
        }
        Logger.d(TAG, "getTempFile= " + (outputFile != null ? outputFile.getAbsolutePath() : null));
        return outputFile;
    }

    /**interface for getLongURL
     *
     */
    public interface ServerResult {
        /**
         * Called on the worker thread started by getLongUrl, not on the caller's thread.
         */
        void onLongURLResult(String _longUrl);
    }

    /**getLongUrl
     *
     * @param shortUrl String, input short URL
     * @param callback interface, interface for result
     * @throws IOException IOException
     */
    public static void getLongUrl(final String shortUrl, final ServerResult callback) throws IOException {
        // Network I/O runs on a new thread. The method returns at once, and the result arrives
        // only through the callback.
        Runnable run = new Runnable() {
            @Override
            public void run() {
                String result = shortUrl;
                HttpURLConnection conn = null;
                try {
                    URL url = new URL(result);
                    // Redirects are off so the Location header of the first response can be read
                    // instead of followed. setFollowRedirects changes the default for every
                    // HttpURLConnection created later in the process.
                    HttpURLConnection.setFollowRedirects(false);
                    conn = (HttpURLConnection) url.openConnection();
                    conn.setInstanceFollowRedirects(false);
                    conn.setRequestMethod("GET");
                    conn.connect();
                    int code =conn.getResponseCode();
                    String location = conn.getHeaderField("location");
                    Logger.d(TAG, "getLongUrl, code= "+code+", location= "+location);
                    // Without a Location header, the short URL itself is passed on.
                    if (location != null) {
                        result = location;
                    }
                    conn.disconnect();
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
                if (conn != null) {
                    conn.disconnect();
                }

                // Everything from the first "download_app" on is dropped, so "a/b/download_app/c"
                // becomes "a/b/". Without the marker, the result goes out unchanged.
                if (result.contains("download_app")) {
                    result = result.split("download_app")[0];
                    Logger.d(TAG, "getLongUrl, output= " + (result.split("download_app"))[0]);
                }
                else {
                    Logger.e(TAG, "error result" + result);
                }
                // Also reached after an IOException, so the caller still gets an answer.
                callback.onLongURLResult(result);

            }
        };

        Thread thread = new Thread(run);
        thread.start();

    }

    /**hasAccount
     *
     * @param context Context, current context
     * @return boolean, whether google account or samsung account exist on the phone
     */
    public static boolean hasAccount (Context context) {
        boolean result = false;
        AccountManager manager = AccountManager.get(context);
        Account[] accounts = manager.getAccounts();
        for (Account account : accounts) {
            // True if at least one account of either type exists. Other account types are ignored.
            if (account.type.equals(GOOGLE_ACCOUNT_TYPE) || account.type.equals(SAMSUMG_ACCOUNT_TYPE)) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * This method converts dp unit to equivalent pixels, depending on device density.
     *
     * @param dp      A value in dp (density independent pixels) unit. Which we need to convert into pixels
     * @param context Context to get resources and device specific display metrics
     * @return A float value to represent px equivalent to dp depending on device density
     */
    public static float convertDpToPixel(float dp, Context context) {
        float density = getDensity(context);
        // For example, at density 2.0, 16 dp becomes 32 px.
        return dp * density;
    }

    /**
     * This method converts device specific pixels to density independent pixels.
     *
     * @param px      A value in px (pixels) unit. Which we need to convert into db
     * @param context Context to get resources and device specific display metrics
     * @return A float value to represent dp equivalent to px value
     */
    public static float convertPixelToDp(float px, Context context) {
        float density = getDensity(context);
        return px / density;
    }

    /**
     * This method get device specific pixels to density independent pixels.
     *
     * @param context Context
     * @return A float value to represent density
     */
    private static float getDensity(Context context) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        return metrics.density;
    }

    /**
     * This method check Mobile data network available or not.
     *
     * @param context Context
     * @return boolean, true if the mobile network type is known
     */
    public static boolean hasMobileData (Context context) {
        TelephonyManager mTelMgr = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        int type = mTelMgr.getNetworkType();
        Logger.d(TAG, "hasMobileData, type= " + type);
		// Only the reported network type is checked, and any known type counts as mobile data.
		return type != TelephonyManager.NETWORK_TYPE_UNKNOWN;
    }

    /**
     * This method check Airplane mode on this device.
     *
     * @param context Context
     * @return boolean, whether airplane mode is on.
     */
    @SuppressLint("NewApi")
	public static boolean isAirplaneModeOn(Context context) {

        boolean isEnabled = false;

        // Android 4.2 or newer
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // If the setting is missing, the result stays false.
            try {
				isEnabled = Settings.Global.getInt(context.getContentResolver(),
						Settings.Global.AIRPLANE_MODE_ON) == 1;

			} catch (Settings.SettingNotFoundException e) {
				e.printStackTrace();
			}
        }
        else {
            // Older releases keep this setting in Settings.System. A missing value defaults to 0,
            // meaning off.
            isEnabled = Settings.System.getInt(
                    context.getContentResolver(),
                    Settings.System.AIRPLANE_MODE_ON, 0) == 0 ? false : true;
        }

        return isEnabled;

    }

	/**
	 * This method get serial number, check whether samsung or not.
	 *
	 * @return String, serial number string
	 */
	public static String getSerialNumber() {
		// Samsung devices take the serial from system properties. All others use Build.SERIAL.
		return Build.MANUFACTURER.equalsIgnoreCase("samsung") ? getManufacturerSerialNumber() : Build.SERIAL;
	}

	/**
	 * This method get samsung serial number.
	 *
	 * @return String, samsung serial number string
	 */
	private static String getManufacturerSerialNumber() {
		String serial = null;

		try {

			// SystemProperties is not in the public SDK, so it is reached by reflection. Any
			// failure returns whatever serial holds, which is null if the first read never
			// happened.
			Class<?> c = Class.forName("android.os.SystemProperties");
			Method get = c.getMethod("get", String.class, String.class);

			serial = (String) (get.invoke(c, "ril.serialnumber", "unknown"));
			// The order is: ril.serialnumber first; sys.serialnumber when that is "unknown" or
			// starts with "00000"; then Build.SERIAL when the second is also "unknown".
			if (serial.equals("unknown") || serial.startsWith("00000")) {
				serial = (String) (get.invoke(c, "sys.serialnumber", "unknown"));
				if (serial.equals("unknown")) {
					serial = Build.SERIAL;
				}
			}
		} catch (Exception e) {
			// Ignore
		}

		return serial;
	}

	/**
	 * @param input String
	 * @return boolean, result of QR code scan to QR login
	 */
	public static boolean isQRCodeOK(String input){
		boolean result = true;
		// Both checks must pass: the text must start with "http" and contain "sessionid" anywhere.
		if (!input.startsWith("http")){
			result = false;
		}
		if (!input.contains("sessionid")){
			result = false;
		}
		return result;
	}

	/**
	 * @return  String, a UUID generated once and cached
	 */
	public static String getUUID() {
		if (uuid == null) {
			// A random UUID with the dashes removed, giving 32 hex characters.
			uuid = UUID.randomUUID().toString().replace("-", "");
			Logger.d(TAG, "New UUID generated:" + uuid);
		}
		return uuid;
	}

	/**
	 * Clears the cached UUID so that a new one is generated.
	 */
	public static void resetUUID() {
		uuid = null;
	}

}
