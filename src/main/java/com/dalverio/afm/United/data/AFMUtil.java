/*
 * Static helpers that map 1-based indices to and from string-array resources, and convert integer
 * readings to and from display units. They also decode BLE notification packets into BluetoothData
 * and encrypt strings with AES/CBC under a 32-character key derived from the caller's key.
 * checkDataResult reads the extended-protocol flag from the BLE service held by App, so a service
 * must be set before it is called.
 */
package com.dalverio.afm.United.data;

import android.content.Context;
import android.util.Base64;

import com.dalverio.afm.United.application.App;
import com.dalverio.alcofindUnited.R;
import com.melvidex.sunlib.Log.Log;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AFMUtil {
    /**
     * Convert a language name to its index in the language list
     * @param language strings
     * @param context context
     * @return 1-based index, 0 if not found
     */
    public static int convertLanguageStringToIndex(String language, Context context){
        String sort_list[] = context.getResources().getStringArray(R.array.language);
        for(int i=0;i<sort_list.length;i++){
            if(language.equalsIgnoreCase(sort_list[i])){
                return i+1;
            }
        }
        return 0;
    }
    /**
     * This is the inverse of convertLanguageStringToIndex: 1 maps to the first entry, while 0 or
     * an index past the end gives ""; a negative index throws.
     */
    public static String convertLanguageIndexToString(int index, Context context){
        String sort_list[] = context.getResources().getStringArray(R.array.language);
        if(index == 0 || index > sort_list.length)return "";
        return sort_list[index-1];
    }
    /**
     * The first parameter is compared case-insensitively against the unit entries; the result is
     * 1-based, and 0 means no match.
     */
    public static int convertUnitStringToIndex(String language, Context context){
        String sort_list[] = context.getResources().getStringArray(R.array.unit);
        for(int i=0;i<sort_list.length;i++){
            if(language.equalsIgnoreCase(sort_list[i])){
                return i+1;
            }
        }
        return 0;
    }
    public static String convertUnitIndexToString(int index, Context context){
        String sort_list[] = context.getResources().getStringArray(R.array.unit);
        if(index == 0 || index > sort_list.length)return "";
        return sort_list[index-1];
    }
    public static String convertServerIndexToString(int index, Context context){
        String sort_list[] = context.getResources().getStringArray(R.array.server);
        if(index == 0 || index > sort_list.length)return "";
        return sort_list[index-1];
    }
    public static String convertRestCategoryIndexToString(int index, Context context){
        String sort_list[] = context.getResources().getStringArray(R.array.rest_category);
        if(index == 0 || index > sort_list.length)return "";
        return sort_list[index-1];
    }

    /**
     * Scales a raw reading for display. For example, 800 with BAC gives 0.08, shown as "0.080".
     * 500 with UG_L and ug_denom 2.1 gives 238.09…, shown as "238". 500 with MG_L gives 5/21,
     * shown as "0.238". Any unit not listed prints the integer unchanged.
     */
    public static String convertValueToUnitString(int unitType, int value, float ug_denom){
        String value_string="";
        switch(unitType){
            case Consts.SETTING_UNIT_TYPE_BAC: {
                value_string = String.valueOf((float) value / (float) 10000);
                // BigDecimal parses the float's decimal text, including the exponent form
                // Float.toString uses for small values; 5 with BAC becomes "5.0E-4", which rounds
                // half-up to "0.001".
                value_string = new BigDecimal(value_string).setScale(3, RoundingMode.HALF_UP).toString();
                break;
            }
            case Consts.SETTING_UNIT_TYPE_PROMILLE: {
                value_string = String.valueOf((float) value / (float) 1000);
                value_string = new BigDecimal(value_string).setScale(3, RoundingMode.HALF_UP).toString();
                break;
            }
            case Consts.SETTING_UNIT_TYPE_UG_L: {
                value_string = String.valueOf(value / ug_denom);
                value_string = new BigDecimal(value_string).setScale(0, RoundingMode.HALF_UP).toString();
                break;
            }
            case Consts.SETTING_UNIT_TYPE_MG_L: {
                value_string = String.valueOf(((float) value / (float) 100) / (ug_denom * (float)10));
                value_string = new BigDecimal(value_string).setScale(3, RoundingMode.HALF_UP).toString();
                break;
            }
            case Consts.SETTING_UNIT_TYPE_MG_100ML: {
                value_string = String.valueOf((float) value / (float) 10);
                value_string = new BigDecimal(value_string).setScale(0, RoundingMode.HALF_UP).toString();
                break;
            }
            default: {
                value_string = String.valueOf(value);
                value_string = new BigDecimal(value_string).setScale(0, RoundingMode.HALF_UP).toString();
                break;
            }
        }
        value_string = value_string.replace(",", ".");

        return value_string;
    }

    /**
     * Roughly the inverse of convertValueToUnitString, but UG_L uses a fixed factor of 2 instead
     * of a denominator. For example, 0.8 with PROMILLE gives 800, and 0.238 with MG_L gives
     * 0.238*100*21 = 499.8, which the int cast truncates to 499. An unknown unit returns 0.
     */
    public static int convertUnitToValue(int unitType, float value){
        float factor = 1;
        switch(unitType){
            case Consts.SETTING_UNIT_TYPE_BAC: {
                factor = 10000;
                break;
            }
            case Consts.SETTING_UNIT_TYPE_PROMILLE: {
                factor = 1000;
                break;
            }
            case Consts.SETTING_UNIT_TYPE_UG_L: {
                factor = 2;
                break;
            }
            case Consts.SETTING_UNIT_TYPE_MG_L: {
                value *= 100;
                factor = 21;
                break;
            }
            case Consts.SETTING_UNIT_TYPE_MG_100ML: {
                factor = 10;
                break;
            }
            default: {
                return 0;
            }
        }
        return (int)(value * factor);
    }

    /**
     * Divides by the same factors as convertUnitToValue; for example, 500 with MG_L gives
     * (500/100)/21 ≈ 0.238. An unknown unit returns the value unchanged rather than 0.
     */
    public static float convertValueToUnit(int unitType, int value){
        float factor = 1;
        switch(unitType){
            case Consts.SETTING_UNIT_TYPE_BAC: {
                factor = 10000;
                break;
            }
            case Consts.SETTING_UNIT_TYPE_PROMILLE: {
                factor = 1000;
                break;
            }
            case Consts.SETTING_UNIT_TYPE_UG_L: {
                factor = 2;
                break;
            }
            case Consts.SETTING_UNIT_TYPE_MG_L: {
                return ((float) value / 100) / 21;
            }
            case Consts.SETTING_UNIT_TYPE_MG_100ML: {
                factor = 10;
                break;
            }
            default: {
                return value;
            }
        }
        return value/factor;
    }


    /**
     * Returns null for a unit outside the five listed, so callers must check, as
     * getGraphCellDistance does.
     */
    public static String[] getUnitStepList(int unit, Context context){
        switch(unit){
            case Consts.SETTING_UNIT_TYPE_BAC: {
                return context.getResources().getStringArray(R.array.unit_bac);
            }
            case Consts.SETTING_UNIT_TYPE_PROMILLE: {
                return context.getResources().getStringArray(R.array.unit_promille);
            }
            case Consts.SETTING_UNIT_TYPE_UG_L: {
                return context.getResources().getStringArray(R.array.unit_ug_l);
            }
            case Consts.SETTING_UNIT_TYPE_MG_L: {
                return context.getResources().getStringArray(R.array.unit_mg_l);
            }
            case Consts.SETTING_UNIT_TYPE_MG_100ML: {
                return context.getResources().getStringArray(R.array.unit_mg_100ml);
            }
        }
        return null;
    }

    public static float getGraphCellDistance(int unit, Context context){
        String[] stepList = getUnitStepList(unit, context);
        if(stepList != null){
            // The step size is the gap between the first two entries, so the array needs at least
            // two numeric strings; for entries "0.00" and "0.02" it is 0.02.
            return Float.parseFloat(stepList[1]) - Float.parseFloat(stepList[0]);
        }
        return 0;
    }

    /**
     * Fields filled by checkDataResult; ugL_denominator stays 0 until a packet sets it.
     */
    public static class BluetoothData{
        public int status;
        public int battery;
        public int usedCount;
        public String recent_day;
        public String recent_day_time;
        public int waitingTime;
        public boolean camera;
        public int density;
        public int error;
        public float ugL_denominator = 0;
        public int dDay;
        public int[] arrSingleData;
        public String serialId = "";
    }

    /**
     * Single-test packets return early with status set and readings filled. Any other packet needs
     * at least 16 bytes or the method returns null.
     */
    public static BluetoothData checkDataResult(int uuid, byte[] data){

        // This throws if no BLE service has been stored in App yet.
        boolean useExtendedProtocol = App.getInstance().getBLEService().mUseExtendedProtocol;

        BluetoothData bluetoothData = new BluetoothData();
        //Single test
        if(uuid == Consts.BLE_STATUS_SINGLE_TEST_DATA){
            bluetoothData.status = Consts.BLE_STATUS_SINGLE_TEST_DATA;
            // A packet shorter than 2 bytes returns with arrSingleData left null.
            if(data.length < 2) return bluetoothData;
            if (useExtendedProtocol){
                // little-endian count in the first two bytes
                int count = data[0] & 0xff;
                count = count | ((data[1] & 0xff) << 8);
                bluetoothData.arrSingleData = new int[count];
                for (int i = 0; i < count; i++) {
                    // The loop stops when the bytes run out, so a short packet leaves the
                    // remaining readings at 0 in the count-sized array.
                    if(i * 2 + 2 >= data.length)break;
                    if(i * 2 + 2 + 1 >= data.length)break;
                    int singleData = (data[i * 2 + 2] & 0xff) << 8;
                    singleData = singleData | (data[i * 2 + 2 + 1] & 0xff);
                    bluetoothData.arrSingleData[i] = singleData;
                }

                // Any bytes after the count*2+2 reading bytes are decoded as a UTF-8 serial id;
                // with count 2 and 10 bytes, bytes 6 to 9 form the id.
                if (data.length > count * 2 + 2) {
                    final byte[] newData = Arrays.copyOfRange(data,
                            count * 2 + 2, data.length);
                    String idStr = new String(newData, StandardCharsets.UTF_8);
                    bluetoothData.serialId = idStr;
                }
                else{
                    bluetoothData.serialId = "";
                }

                Log.d("sunLog", "Received serialId : " + bluetoothData.serialId);
            }
            else{
                // The legacy format has no count: the first two bytes are skipped and the rest are
                // read as pairs, so 7 bytes give 2 readings and the odd last byte is ignored.
                int count = (data.length - 2) / 2;
                bluetoothData.arrSingleData = new int[count];

                for (int i = 0; i < count; i++) {
                    // & binds tighter than |, so each byte is masked before the OR, which removes
                    // sign extension; byte 0x9C becomes 0x9C00 here rather than a negative int.
                    int singleData = 0xFF00 & (data[i * 2 + 2] << 8);
                    singleData = singleData | 0x00FF & data[i * 2 + 2 + 1];
                    bluetoothData.arrSingleData[i] = singleData;
                }

                bluetoothData.serialId = "";
            }

            return bluetoothData;
        }


        if(data.length < 16) return null;

        //status
        switch (data[0]) {
            case 0x01: {
                bluetoothData.status = Consts.BLE_STATUS_PAIRING_START;
                break;
            }
            case 0x05: {
                bluetoothData.status = Consts.BLE_STATUS_WARM_UP_TIME;
                break;
            }
            case 0x06: {
                bluetoothData.status = Consts.BLE_STATUS_WAIT_BLOW;
                break;
            }
            case 0x07: {
                bluetoothData.status = Consts.BLE_STATUS_BLOWING;
                break;
            }
            case 0x08: {
                bluetoothData.status = Consts.BLE_STATUS_ANALYZING;
                break;
            }
            case 0x09: {
                bluetoothData.status = Consts.BLE_STATUS_RESULT_DENSITY;
                break;
            }
            case 0x0A: {
                bluetoothData.status = Consts.BLE_STATUS_START_TEST;
                break;
            }
            // The cast is needed because 0x81 (129) lies outside the signed byte range that a
            // switch on a byte can match.
            case (byte) 0x81: {
                bluetoothData.status = Consts.BLE_STATUS_ERROR;
                break;
            }
        }
        //battery
        switch (data[1]) {
            case 0x01: {
                bluetoothData.battery = 0;
                break;
            }
            case 0x02: {
                bluetoothData.battery = 1;
                break;
            }
            case 0x03: {
                bluetoothData.battery = 2;
                break;
            }
            case 0x04: {
                bluetoothData.battery = 3;
                break;
            }
        }
        //usedCount
        bluetoothData.usedCount = 0xFF00 & (data[2] << 8);
        bluetoothData.usedCount = bluetoothData.usedCount | 0x00FF & data[3];
        //recentDay
        int year = 0xFF00 & (data[4] << 8);
        year = year | 0x00FF & data[5];
        int month = 0x00FF & data[6];
        int day = 0x00FF & data[7];
        int hour = 0x00FF & data[8];
        int min = 0x00FF & data[9];
        Log.w("sunLog", year + "년" + month + "월" + day + "일" + hour + "시" + min + "분");

        // recent_day carries ":00" seconds, while recent_day_time stops at minutes.
        bluetoothData.recent_day = year + "-" + String.format("%02d", month) + "-" + String.format("%02d", day) + " " + String.format("%02d", hour) + ":" + String.format("%02d", min)+":00";
        bluetoothData.recent_day_time = year + "-" + String.format("%02d", month) + "-" + String.format("%02d", day) + " " + String.format("%02d", hour) + ":" + String.format("%02d", min);

        Date currentDate = new Date();
        Calendar current = Calendar.getInstance();
        current.setTime(currentDate);
        Calendar recent = Calendar.getInstance();
        boolean isNullDate = false;
        // An all-zero date and a complete date both enable the d-day calculation; a partly zero
        // date gives dDay 0. With no date, recent is now plus one year, so dDay is about -365.
        if (year == 0 && month == 0 && day == 0) {
            recent.setTime(currentDate);
            recent.add(Calendar.YEAR, 1);
            isNullDate = true;
        }
        else if(year != 0 && month != 0 && day != 0) {
            // Calendar months are 0-based, hence month - 1; the time of day stays at now because
            // only year, month and day are set. If the last test was 30 days ago, dDay is about
            // -335.
            recent.set(year, month - 1, day);
            recent.add(Calendar.YEAR, 1);
            isNullDate = true;
        }

        if (isNullDate) {
            // Dividing epoch milliseconds by a day's length counts whole days since the epoch, so
            // the difference is in days.
            long current_day = current.getTimeInMillis() / (24 * 60 * 60 * 1000);
            long recent_day = recent.getTimeInMillis() / (24 * 60 * 60 * 1000);
            bluetoothData.dDay = (int) (current_day - recent_day);
        }
        else {
            bluetoothData.dDay = 0;
        }

        //waiting
        bluetoothData.waitingTime = 0xFF00 & (data[10] << 8);
        bluetoothData.waitingTime = bluetoothData.waitingTime | 0x00FF & data[11];
        // Only in the legacy protocol is a warm-up status with zero waiting time reported as
        // warm-up complete.
        if (!useExtendedProtocol && bluetoothData.status == Consts.BLE_STATUS_WARM_UP_TIME && bluetoothData.waitingTime == 0) {
            bluetoothData.status = Consts.BLE_STATUS_WARM_UP_TIME_COMPLETE;
        }
        //camera
        bluetoothData.camera = (data[12] & 0x00FF) == 1;
        //density
        bluetoothData.density = 0xFF00 & (data[13] << 8);
        bluetoothData.density = bluetoothData.density | 0x00FF & data[14];
        //error
        bluetoothData.error = 0x00FF & data[15];

        //ug/l denominator
        if (useExtendedProtocol && data.length > 16) {
            int denominator = 0x00FF & data[16];
            if (denominator == 0x00) {
                bluetoothData.ugL_denominator = 2.0f;
            }
            else if (denominator == 0x01) {
                bluetoothData.ugL_denominator = 2.1f;
            }
            else if (denominator == 0x02) {
                bluetoothData.ugL_denominator = 2.2f;
            }
            else {
                bluetoothData.ugL_denominator = 2.0f;
            }
        }
        else {
            bluetoothData.ugL_denominator = 2.1f;
        }

        // signed d-day: top bit of data[18] is the sign
        if (useExtendedProtocol && data.length > 19) {
            int dday = 0x7F00 & (data[18] << 8);
            dday = dday | 0x00FF & data[19];

            if((data[18] & 0x80) > 0) {
                bluetoothData.dDay = -dday;
            }
            else {
                bluetoothData.dDay = dday;
            }
        }

        return bluetoothData;
    }

    /**
     * AESEnc and AESDec derive the key and IV from inputKey the same way, so decrypting needs only
     * the same inputKey; the output is Base64 without line breaks.
     */
    public static String AESEnc(String sourceData, String inputKey) throws UnsupportedEncodingException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException {
        String key = generateSecretkey(inputKey);
        byte[] iv = generateIv(key);

        //암호화할 내용
        byte[] pText = sourceData.getBytes(StandardCharsets.UTF_8);

        IvParameterSpec ivParamSpec = new IvParameterSpec(iv);
        // The 32-character key gives 32 UTF-8 bytes (AES-256) only when it is ASCII; a multi-byte
        // character makes the key length invalid and init throws InvalidKeyException.
        SecretKeySpec skeySpec = new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES");

        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, skeySpec, ivParamSpec);

        byte[] encryptedData = cipher.doFinal(pText);

        String encText = Base64.encodeToString(encryptedData, Base64.NO_WRAP);
        return encText;
    }

    public static String AESDec(String sourceData, String inputKey) throws UnsupportedEncodingException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException {
        String key = generateSecretkey(inputKey);
        byte[] iv = generateIv(key);

        //복호화 할 내용
        byte[] pText = Base64.decode(sourceData, Base64.DEFAULT);

        IvParameterSpec ivParamSpec = new IvParameterSpec(iv);
        SecretKeySpec skeySpec = new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES");

        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, skeySpec, ivParamSpec);

        String decText = new String(cipher.doFinal(pText), StandardCharsets.UTF_8);
        return decText;
    }

    /**
     * Doubles the key, then truncates or right-pads with '0' to exactly 32 characters; "abc"
     * becomes "abcabc" followed by 26 zeros, and a 20-character key keeps the first 32 of its 40
     * doubled characters.
     */
    private static String generateSecretkey(String key) {
        // 초기 키 길이 조절
        String returnKey = key + key;
        if (returnKey.length() > 32)
            returnKey = returnKey.substring(0, 32);

        if (returnKey.length() < 32) {
            int returnLen = 32 - returnKey.length();
            for (int i = returnLen; i > 0; i--) {
                returnKey += "0";
            }
        }

        return returnKey;
    }

    /**
     * Callers here pass the 32-character derived key, so the IV is its first 16 characters; for
     * "abc" that is "abcabc0000000000".
     */
    private static byte[] generateIv(String key) {
        String iv = key;
        if (iv.length() >= 16) {
            iv = iv.substring(0, 16);
        }
        return iv.getBytes(StandardCharsets.UTF_8);
    }

}
