/*
 * Static helpers used across the test cases for device state, string handling and formatting; the
 * class holds no state beyond constants. Several methods read system values such as properties
 * (through a shell command or reflection), telephony, connectivity, storage, accounts and
 * settings. Many catch their own exceptions, log them and return a fallback such as "", -1, false
 * or null instead of throwing. ActivationRemovedTest relies on hasAccount, and
 * getTotalInternalMemorySize relies on formatSize for its rounding.
 */
package com.quanonix.functiontest.utility.assistant;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.security.MessageDigest;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Locale;
import java.util.TimeZone;

public class Assistant {
    private static final String TAG = Assistant.class.getSimpleName();
    private static final String GOOGLE_ACCOUNT_TYPE = "com.google";
    private static final String SAMSUMG_ACCOUNT_TYPE = "com.osp.app.signin";
    /**
     * Runs the shell getprop command and returns only its first output line. The value stays "" on
     * IOException, and readLine gives null when the command prints nothing.
     */
    public static String getprop(String propertyName){
        String result = "";
        try {
            java.lang.Process process = Runtime.getRuntime().exec("getprop " + propertyName);
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            result =bufferedReader.readLine();
            bufferedReader.close();
            process.destroy();
        } catch (IOException e) {
            e.printStackTrace();
        }
        Logger.d(TAG, "getprop(), propertyName="+propertyName+", result=" + result);
        return result;
    }
    /**
     * Digit table indexed by a nibble value from 0 to 15.
     */
    private final static String HEX = "0123456789ABCDEF";
    public static String getMD5string(String string) {
        byte[] hash;
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(string.getBytes());
            hash = md.digest();
            StringBuilder hex = new StringBuilder(hash.length * 2);
            for (byte b : hash) {
                // Masking before the shift keeps the sign of a negative byte out of the index: for
                // b = -1, (b & 0xF0) >> 4 is 15 and b & 0x0F is 15, giving "FF". A 16-byte MD5
                // digest becomes 32 uppercase hex characters.
                hex.append(HEX.charAt((b & 0xF0) >> 4)).append(HEX.charAt((b & 0x0F)));
            }
            return hex.toString();
        } catch (Exception e) {
            Logger.e(TAG,"getMD5Sstring:");
        }
        // Reached only when hashing throws, so callers get "" instead of a hash.
        return "";
    }
    public static String getAppVersion(Context context) {
        String appVersion = "";
        try {
            String packageName = context.getPackageName();
            PackageInfo pinfo = context.getPackageManager().getPackageInfo(packageName, 0);
            appVersion =pinfo.versionName;
            Logger.d(TAG, "package: " + packageName + ", version: " + pinfo.versionName );

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return appVersion;
    }
    /**
     * Treats the literal text "null" the same as a null reference, so both come back as "".
     */
    public static String preventNull(String str){
        if(str!=null && !str.equals("null")) {
            return str;
        }
        return "";
    }
    /**
     * Base64-encodes the span from the first startstr up to, but not including, the last endstr.
     * For "a[xy]b" with "[" and "]", istart is 1, iend is 4 and the span is "[xy". That span is
     * replaced by its encoding plus a space, and the "]b" tail stays. A missing marker or an empty
     * span returns str unchanged.
     */
    public static String encodeSubString(String str, String startstr, String endstr) {
        try {
            int istart = str.indexOf(startstr), iend = str.lastIndexOf(endstr);
            if (istart >= 0 && iend >= 0 && istart <= iend && iend <= str.length() && istart!=iend) {
                String substr =str.substring(istart, iend);
                // replace swaps every occurrence of the span, not only the one found by indexOf.
                str = str.replace(substr, encode(substr)+" ");
            }

        } catch (Exception  e) {
            e.printStackTrace();
        }
        return str;
    }
    public static boolean isBase64String(String str){
        boolean result=false;
        try{
            // Decodes with the same URL_SAFE and NO_WRAP flags as decode. Only an
            // IllegalArgumentException from decoding makes the result false.
            new String(Base64.decode(str, Base64.NO_WRAP | Base64.URL_SAFE));
            result=true;
        }
        catch(IllegalArgumentException e){
            result=false;
        }
      return result;
    }
    /**
     * encode and decode share one flag pair, so output from encode round-trips through decode.
     * getBytes and new String both use the platform default charset.
     */
    public static String encode(String str){
        return Base64.encodeToString(str.getBytes(), Base64.NO_WRAP | Base64.URL_SAFE);
    }
    public static String decode(String str){
        return new String(Base64.decode(str, Base64.NO_WRAP | Base64.URL_SAFE));
    }
    /**
     * Returns the average round-trip time from a single ping, truncated to an int. It returns -1
     * when host is null, the command throws IOException, or no summary line appears.
     */
    public static int getResponseTime(String host) {
        int responseTime = -1;
        if (host != null) {
            Runtime runtime = Runtime.getRuntime();
            try {
                String ping_cmd = "ping -c 1 " + host;
                Process ping = runtime.exec(ping_cmd);
                BufferedReader in = new BufferedReader(new InputStreamReader(ping.getInputStream()));
                String inputLine;
                String pingtime = "";
                while (((inputLine = in.readLine()) != null)) {
                    // Lines are joined without separators, so the search below runs on one long
                    // string.
                    pingtime = pingtime + inputLine;
                }
                in.close();
                int mdevIndex = pingtime.indexOf("min/avg/max/mdev");
                if (mdevIndex != -1) {
                    String avgIndex = pingtime.substring(mdevIndex);
                    // For "min/avg/max/mdev = 10.1/12.7/15.0/0.4 ms", the part after "=" splits on
                    // "/" into " 10.1", "12.7" and so on. Element 1 is the average, 12.7, which
                    // the cast truncates to 12.
                    String[] avgs = avgIndex.split("=");
                    avgIndex = avgs[1];
                    avgs = avgIndex.split("/");
                    double avgtime = Double.valueOf(avgs[1]);
                    responseTime = (int) avgtime;
                }

            } catch (IOException e) {
                Logger.e(TAG, "getResponseTime error, " + e.toString());
            }

        }
        Logger.d(TAG, "getResponseTime: " + responseTime);
        return responseTime;
    }
    public static boolean isNullOrEmpty(String str) {
        return TextUtils.isEmpty(str);
    }

    public static boolean isSIMCardExist(Context context) {
        boolean isExist = false;
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        int simState = telephonyManager.getSimState();
        // Any state other than absent counts as present, including unknown or locked states.
        if (simState != TelephonyManager.SIM_STATE_ABSENT) {
            isExist = true;
        }
        return isExist;
    }

    public static boolean isTrue(String value) {
        if (value != null) {
            // Only these three spellings count; "yes" or "tRue" return false.
            if (value.equals("true") || value.equals("True") || value.equals("TRUE")) {
                return true;
            }
        }

        return false;
    }

    @SuppressLint("SimpleDateFormat")
    public static String getISOTime() {
        TimeZone tz = TimeZone.getTimeZone("UTC");
        // Minute precision with a numeric offset; because the zone is set to UTC, the offset is
        // always +0000.
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mmZ");
        df.setTimeZone(tz);
        String nowAsISO = df.format(new Date());

        return nowAsISO;
    }

    public static String getEsnNum(Context context) {
        String esnNum = "";
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Falls back to "" when getDeviceId returns null.
        if (tm.getDeviceId() != null) {
            esnNum = tm.getDeviceId();
        }
        return esnNum;
    }

    public static String getMACAddress(Context context) {
        String mac = null;
        // Above LOLLIPOP_MR1 the address comes from the network interface list; older releases
        // read it from WifiInfo.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            try {
                OUTER:
                for (Enumeration<NetworkInterface> ifaces = NetworkInterface.getNetworkInterfaces(); ifaces.hasMoreElements(); ) {
                    NetworkInterface iface = ifaces.nextElement();
                    byte[] macBytes = iface.getHardwareAddress();
                    if (macBytes == null || macBytes.length == 0) continue;
                    StringBuilder buf = new StringBuilder();
                    for (byte b : macBytes) {
                        // %02X prints each byte as two uppercase hex digits, so bytes 0x02 and
                        // 0xAB become "02:AB" once the trailing colon is removed.
                        buf.append(String.format("%02X:", b));
                    }
                    if (buf.length() > 0)
                        buf.deleteCharAt(buf.length() - 1);
                    String macAddress = buf.toString();
                    // Only the interface named wlan0 is returned; others are formatted and
                    // discarded. If none matches, the result stays null.
                    if (iface.getName().equals("wlan0")) {
                        Logger.d("mac", "interfaceName=" + iface.getName() + ", mac=" + macAddress);
                        mac = macAddress;
                        break OUTER;
                    }

                }
            } catch (SocketException e) {
                e.printStackTrace();
            }
        } else {
            WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wm.getConnectionInfo();
            mac = wifiInfo.getMacAddress();
        }
        Logger.d(TAG, "getMACAddress= " + mac);
        return mac;
    }

    public static boolean checkNetwork(Context context) {
        ConnectivityManager connMgr = (ConnectivityManager) context.getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();

        // Requires an active network that reports itself connected; no active network gives false.
        if (networkInfo != null && networkInfo.isConnected()) {
            return true;
        }
        return false;
    }

    public static String getTotalInternalMemorySize() {
        String resultSize = "";
        StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
        long blockSize = 0;
        long totalBlocks = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            blockSize = stat.getBlockSizeLong();
            totalBlocks = stat.getBlockCountLong();
        } else {
            blockSize = stat.getBlockSize();
            totalBlocks = stat.getBlockCount();
        }
        // Total bytes of the data partition, before formatSize turns them into a GB label.
        long memorySize = blockSize * totalBlocks;
        try {
            resultSize = formatSize(memorySize);
        } catch (NumberFormatException e) {
            e.getStackTrace();
        }


        Logger.d(TAG, "getTotalInternalMemorySize, resultSize= " + resultSize);
        return resultSize;
    }

    /**
     * Turns a byte count into a label of a power of two in gigabytes, with 2 as the minimum. For
     * 30 GB the loop passes 2, 4, 8 and 16 and stops at 32, giving "32GB". Exactly 64 stops at 64,
     * and 0.5 gives "2GB".
     */
    private static String formatSize(long size) throws NumberFormatException {
        int shiftTime = 0;
        // The two-decimal text uses US symbols so Double.parseDouble always sees a dot as the
        // decimal separator; a comma from another locale would throw NumberFormatException.
        String result = "";
        //Size in GB
        double myCapsacity = Double.parseDouble(new DecimalFormat("#.##", DecimalFormatSymbols.getInstance(Locale.US)).format(size / 1073741824.0));
        //Round up to the next power of two
        while ((2 << shiftTime) < myCapsacity) {
            shiftTime++;
        }

        // 2 << shiftTime equals 2 raised to shiftTime + 1.
        result = String.valueOf((Double.valueOf(2 << shiftTime).intValue())) + "GB";
        return result;

    }

    public static File getTempFile(Context context, String suffix) {
        File file = null;
        File dirPath = context.getCacheDir();
        try {
            // createTempFile inserts generated characters between "temp" and the suffix, using
            // ".tmp" when suffix is null. The file stays in the cache directory, and null is
            // returned if creation fails.
            file = File.createTempFile("temp", suffix, dirPath);
        } catch (IOException e) {
            Logger.e(TAG, "getTempFile error= " + e);
        }
        Logger.d(TAG, "getTempFile= " + (file != null ? file.getAbsolutePath() : null));
        return file;
    }

    public static boolean hasAccount(Context context) {
        Account[] accounts = AccountManager.get(context).getAccounts();
        for (Account account : accounts) {
            // Only the account type is compared, so a single account of either listed type is
            // enough; accounts of other types are ignored.
            if (account.type.equals(GOOGLE_ACCOUNT_TYPE)  || account.type.equals(SAMSUMG_ACCOUNT_TYPE) ) {
                return true;
            }
        }
        return false;
    }
    public static float convertDpToPixel(float dp, Context context) {
        // Multiplies dp by the display density, so at density 2.0, 16 dp is 32 px;
        // convertPixelToDp divides by the same factor.
        return dp * getDensity(context);
    }
    public static float convertPixelToDp(float px, Context context) {
        return px/getDensity(context);
    }
    private static float getDensity(Context context) {
        return context.getResources().getDisplayMetrics().density;
    }
    public static boolean hasMobileData(Context context){
        int networkType = ((TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE)).getNetworkType();
        Logger.d(TAG, "hasMobileData, type= " + networkType);

        // True for any known network type, whether or not data is actually connected.
        return networkType != TelephonyManager.NETWORK_TYPE_UNKNOWN;
    }
    @SuppressLint("NewApi")
    public static boolean isAirplaneModeOn(Context context) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {

            /* Settings.System.AIRPLANE_MODE_ON is deprecated */
            try {
                // A missing Global setting is treated as airplane mode off.
                return  Settings.Global.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON) == 1;
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
                return false;
            }

        } else {

            // Older releases read the System setting with a default of 0, so a missing value also
            // means off.
            return Settings.System.getInt(context.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0) != 0;

        }
    }
    public static String getSerialNumber() {
        // The property lookup runs only when Build.MANUFACTURER matches this value, ignoring case;
        // every other device gets Build.SERIAL.
        if (Build.MANUFACTURER.equalsIgnoreCase("samsung")) {
            return getManufacturerSerialNumber();
        } else {
            return Build.SERIAL;
        }
    }

    private static String getManufacturerSerialNumber() {

        String serial = null;
        try {
            // SystemProperties is reached by reflection; get(key, default) hands back the given
            // default, "unknown", when the key is missing.
            Class<?> c = Class.forName("android.os.SystemProperties");
            Method get = c.getMethod("get", String.class, String.class);
            serial = (String) get.invoke(c, "ril.serialnumber", "unknown");
            // A value starting with "00000" is handled like a missing one, so the second property
            // is tried.
            if (serial.equals("unknown") || serial.startsWith("00000")) {
                serial =  (String) get.invoke(c, "sys.serialnumber", "unknown");
            }
            if (serial.equals("unknown")) {
                serial = Build.SERIAL;
            }

        } catch (Exception e) {
            // keep whatever serial was read so far
        }
        return serial;
    }
    public static void playSound(Context context) {
        try {
            Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            Ringtone r = RingtoneManager.getRingtone(context.getApplicationContext(), notification);
            r.play();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    public static boolean isQRCodeOK(String qrCodeContent) {
        boolean isOK = false;
        // Accepts only content that starts with "http" and contains "sessionid" anywhere in it.
        if (qrCodeContent.startsWith("http")) {
            if (qrCodeContent.contains("sessionid")) {
                isOK = true;
            }
        }

        return isOK;
    }

    public static boolean is720PDevice() {
        boolean result = false;
        int osVersion = Build.VERSION.SDK_INT;
        int lolipop = Build.VERSION_CODES.LOLLIPOP;
        // Decided by OS version alone: any release at or below LOLLIPOP counts, and the screen is
        // never examined.
        if (osVersion <= lolipop) {
            result = true;
        }
        Logger.d(TAG, "is720PDevice, " + result);
        return result;
    }

}
