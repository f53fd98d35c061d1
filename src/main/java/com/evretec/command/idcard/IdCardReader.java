/*
 * Sends two-byte E1 commands to a card reader over the serial link and turns the replies into byte
 * arrays, booleans or IDCardInfo objects. Each public method builds its parameter bytes and calls
 * SerialCommand.getInstance().sendCommand. A response code of "00" means the exchange succeeded;
 * any other code is thrown as an SDKException carrying that code. readCard and readCardInfo pass
 * their payload to parseCardInfo. parseCardInfo decodes the photo through IDCReaderSDK, reads the
 * resulting bitmap back from external storage as PNG bytes, then splits a 256-byte UTF-16LE block
 * into the text fields.
 */
package com.evretec.command.idcard;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Log;

import com.ivsign.android.IDCReader.IDCReaderSDK;
import com.evretec.command.BaseCommand;
import com.evretec.command.RespResult;
import com.evretec.command.SerialCommand;
import com.evretec.entity.IDCardInfo;
import com.evretec.exception.SDKException;
import com.evretec.utils.ByteUtil;
import com.evretec.utils.LengthUtil;
import com.evretec.utils.StringUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

/**
 * Singleton command set; every method talks to the shared SerialCommand instance, so calls from
 * different threads go through the same serial channel.
 */
public class IdCardReader extends BaseCommand {

    /**
     * Private so instances come only from getInstance.
     */
    private IdCardReader() {

    }

    /**
     * Lazily created shared instance; set back to null by clearInstance.
     */
    private static IdCardReader instance = null;

    /**
     * Creates the instance on first call and returns the same object afterwards. There is no
     * synchronization around the null check.
     */
    public static IdCardReader getInstance() {
        if (instance == null)
            instance = new IdCardReader();
        return instance;
    }

    /**
     * Only resets the static field, so the next getInstance builds a fresh object; references
     * already handed out keep working.
     */
    public void clearInstance() {
        instance = null;
    }

    /**
     * Reports availability unconditionally, without querying the device.
     */
    @Override
    public boolean isAvailable() {
        return true;
    }

    /**
     * 功能描述：发送 E1 01 指令，返回应答数据。
     */
    public byte[] readDataBlock(byte cardType) throws SDKException {
        // Single parameter byte is the card type; the wait uses the inherited TIMEOUT.
        byte[] cmd = {(byte) 0xE1, 0x01};

        byte[] params = new byte[]{cardType};
        RespResult respResult = SerialCommand.getInstance().sendCommand(cmd, params, TIMEOUT);

        // The constant is on the left, so a null response code goes to the else branch instead of
        // raising a NullPointerException.
        if ("00".equals(respResult.getRespCode())) {
            return respResult.getParams();
        } else {
            throw new SDKException(respResult.getRespCode());
        }
    }

    /**
     * 功能描述：发送 E1 03 指令，返回应答数据。
     */
    public byte[] readInfoBlock(byte cardType) throws SDKException {
        byte[] cmd = {(byte) 0xE1, 0x03};
        byte[] params = new byte[]{cardType};
        RespResult respResult = SerialCommand.getInstance().sendCommand(cmd, params, TIMEOUT);
        if ("00".equals(respResult.getRespCode())) {
            return respResult.getParams();
        } else {
            throw new SDKException(respResult.getRespCode());
        }
    }

    /**
     * 功能描述：发送 E1 04 指令设置选项，成功返回 true。
     */
    public boolean setOption(byte cardType) throws SDKException {
        // Never returns false: the result is either true or an SDKException.
        byte[] cmd = {(byte) 0xE1, 0x04};

        byte[] params = new byte[]{cardType};

        RespResult respResult = SerialCommand.getInstance().sendCommand(cmd, params, TIMEOUT);

        if ("00".equals(respResult.getRespCode())) {
            return true;
        } else {
            throw new SDKException(respResult.getRespCode());
        }
    }

    /**
     * 功能描述：按 类型 + 长度(2 字节) + 数据 的格式发送 E1 05 指令；
     * 应答首字节为状态，状态为 0 时其余数据作为结果参数。
     */
    public RespResult transmitData(byte cardType, byte[] sourceData) throws SDKException {
        byte[] cmd = {(byte) 0xE1, 0x05};

        // Three header bytes: card type plus a two-byte length from LengthUtil.len2LLVAR. Example:
        // 5 data bytes give an 8-byte params array [type, L0, L1, d0..d4].
        int len = 3;
        int i = 0;

        if (sourceData != null) {
            len += sourceData.length;
        }

        byte[] params = new byte[len];
        params[i++] = cardType;

        if (sourceData != null) {
            byte[] lengthBytes = LengthUtil.len2LLVAR(sourceData.length);
            params[i++] = lengthBytes[0];
            params[i++] = lengthBytes[1];
            System.arraycopy(sourceData, 0, params, i, sourceData.length);
        } else {
            // With no source data the length field is written as zero and params stays 3 bytes
            // long.
            params[i++] = 0x00;
            params[i++] = 0x00;
        }

        RespResult respResult = SerialCommand.getInstance().sendCommand(cmd, params, TIMEOUT);

        if ("00".equals(respResult.getRespCode())) {
            byte[] resultData = respResult.getParams();
            RespResult result = new RespResult();
            // Concatenating a byte with "" yields its signed decimal text, so 0x00 becomes "0" and
            // 0xFF becomes "-1", never a two-digit hex code like "00".
            result.setRespCode(resultData[0] + "");
            // Only status 0 gets a payload; for any other status the returned RespResult carries
            // just the status text and params is not set here.
            if (result.getRespCode().equals("0")) {
                // Strips the leading status byte, so a 6-byte reply yields 5 bytes of data.
                byte[] resultTxt = new byte[resultData.length - 1];
                System.arraycopy(resultData, 1, resultTxt, 0, resultTxt.length);
                result.setParams(resultTxt);
            }
            return result;
        } else {
            throw new SDKException(respResult.getRespCode());
        }
    }

    /**
     * 功能描述：在给定的秒数内（最大 255）读卡，并解析身份证信息。
     */
    public IDCardInfo readCard(int timeout) throws SDKException {
        // The timeout argument is in seconds and is sent to the device as one byte.
        byte[] cmd = {(byte) 0xE1, 0x06};
        // Caps at 255 so the value fits the parameter byte. Example: 300 becomes 255, the device
        // gets 0xFF, and the host waits 255*1000+2000 = 257000 ms.
        if (timeout > 255) {
            timeout = 0xFF;
        }

        byte[] params = new byte[]{(byte) timeout};

        // The extra 2000 ms makes the host wait longer than the device-side timeout, so a late
        // reply still arrives.
        RespResult respResult = SerialCommand.getInstance().sendCommand(cmd, params, timeout * 1000 + 2000);

        if ("00".equals(respResult.getRespCode())) {
            // Photo decoding is requested, so this path depends on IDCReaderSDK and external
            // storage.
            return parseCardInfo(respResult.getParams(), false, true);
        } else {
            throw new SDKException(respResult.getRespCode());
        }
    }

    /**
     * Sends card type, timeout and length-prefixed data with E1 07 and returns the raw reply
     * payload.
     */
    public byte[] transceive(byte cardType, byte timeout, byte[] sourceData) throws SDKException {
        byte[] cmd = {(byte) 0xE1, 0x07};

        // Four header bytes: card type, timeout, and the two-byte length.
        int len = 4;
        int i = 0;

        if (sourceData != null) {
            len += sourceData.length;
        }

        byte[] params = new byte[len];
        params[i++] = cardType;
        params[i++] = timeout;

        if (sourceData != null) {
            byte[] lengthBytes = LengthUtil.len2LLVAR(sourceData.length);
            params[i++] = lengthBytes[0];
            params[i++] = lengthBytes[1];
            System.arraycopy(sourceData, 0, params, i, sourceData.length);
        } else {
            params[i++] = 0x00;
            params[i++] = 0x00;
        }

        // Masking with 0xFF reads the timeout byte as unsigned, so (byte) 0xC8 waits 200*1000+2000
        // = 202000 ms instead of going negative.
        RespResult respResult = SerialCommand.getInstance().sendCommand(cmd, params, (timeout & 0xFF) * 1000 + 2000);

        if ("00".equals(respResult.getRespCode())) {
            return respResult.getParams();
        } else {
            throw new SDKException(respResult.getRespCode());
        }
    }

    /**
     * 功能描述：发送 E1 08 指令，超时为 timeout 秒再加 2 秒。
     */
    public byte[] readChannelData(byte timeout) throws SDKException {
        byte[] cmd = {(byte) 0xE1, 0x08};

        // Converts the byte through StringUtil.byteToInt and caps the result at 255 before casting
        // back for the parameter byte.
        int seconds = StringUtil.byteToInt(new byte[]{timeout});
        if (seconds > 255) {
            seconds = 255;
        }
        timeout = (byte) seconds;
        byte[] params = new byte[]{timeout};

        // The host wait is the device timeout in milliseconds plus a 2000 ms margin, as in
        // readCard.
        RespResult respResult = SerialCommand.getInstance().sendCommand(cmd, params, seconds * 1000 + 2000);

        if ("00".equals(respResult.getRespCode())) {
            return respResult.getParams();
        } else {
            throw new SDKException(respResult.getRespCode());
        }
    }

    /**
     * 功能描述：发送 E1 09 指令，应答首字节为 0 时返回 true。
     */
    public boolean checkCardPresent() throws SDKException {
        // No parameters; the answer is the first payload byte.
        byte[] cmd = {(byte) 0xE1, 0x09};

        RespResult respResult = SerialCommand.getInstance().sendCommand(cmd, null, TIMEOUT);

        if ("00".equals(respResult.getRespCode())) {
            // A successful exchange with no payload is reported as SDK error "21" rather than as
            // absent or present.
            if (respResult.getParams() == null) {
                throw new SDKException("21");
            }
            if (respResult.getParams()[0] == 0) {
                return true;
            }
            return false;
        } else {
            throw new SDKException(respResult.getRespCode());
        }
    }

    /**
     * 功能描述：发送 E1 0A 指令，应答首字节为 0 时返回 true。
     */
    public boolean isSamReady() throws SDKException {
        // Same pattern as checkCardPresent, but a null or empty payload is rejected with "21"
        // before byte 0 is read.
        byte[] cmd = {(byte) 0xE1, 0x0A};

        RespResult respResult = SerialCommand.getInstance().sendCommand(cmd, null, TIMEOUT);

        if ("00".equals(respResult.getRespCode())) {
            byte[] result = respResult.getParams();
            if (result != null && result.length > 0) {
                if (result[0] == 0) {
                    return true;
                }
                return false;
            } else {
                throw new SDKException("21");
            }
        } else {
            throw new SDKException(respResult.getRespCode());
        }
    }

    /**
     * 功能描述：发送 E1 0F 指令，应答首字节为 0 时返回 true。
     */
    public boolean isReaderReady() throws SDKException {
        // Identical reply handling to isSamReady; only the command byte differs.
        byte[] cmd = {(byte) 0xE1, 0x0F};

        RespResult respResult = SerialCommand.getInstance().sendCommand(cmd, null, TIMEOUT);

        if ("00".equals(respResult.getRespCode())) {
            byte[] result = respResult.getParams();
            if (result != null && result.length > 0) {
                if (result[0] == 0) {
                    return true;
                }
                return false;
            } else {
                throw new SDKException("21");
            }
        } else {
            throw new SDKException(respResult.getRespCode());
        }
    }

    /**
     * 功能描述：发送 E1 0E 指令，应答首字节为 0 时返回 true。
     */
    public boolean isModuleReady() throws SDKException {
        // Identical reply handling to isSamReady; only the command byte differs.
        byte[] cmd = {(byte) 0xE1, 0x0E};

        RespResult respResult = SerialCommand.getInstance().sendCommand(cmd, null, TIMEOUT);

        if ("00".equals(respResult.getRespCode())) {
            byte[] result = respResult.getParams();
            if (result != null && result.length > 0) {
                if (result[0] == 0) {
                    return true;
                }
                return false;
            } else {
                throw new SDKException("21");
            }
        } else {
            throw new SDKException(respResult.getRespCode());
        }
    }

    /**
     * 功能描述：读取卡片信息
     * <p>
     * 应答格式：状态(1BYTE: 0x00) 长度(2BYTE) 身份证数据；状态非 0 或长度不大于 0 时返回 null。
     */
    public IDCardInfo readCardInfo() throws SDKException {
        // Reply layout is status, two length bytes, then card data.
        byte[] cmd = {(byte) 0xE1, 0x0B};
        RespResult respResult = SerialCommand.getInstance().sendCommand(cmd, null, TIMEOUT);

        if ("00".equals(respResult.getRespCode())) {
            byte[] result = respResult.getParams();
            // Fewer than 3 bytes cannot hold status and length, so null is returned.
            if (result.length < 3) {
                return null;
            }
            if (result[0] != 0x00) {
                return null;
            }
            // The length field only decides between parsing and returning null; the copy below
            // uses a fixed size instead.
            int len = LengthUtil.llvar2Len(result[1], result[2]);
            System.out.println("len = " + len);
            if (len > 0) {
                // 256*5+5 = 1285 bytes are copied from offset 3, so the reply must hold at least
                // 1288 bytes. 1285 also exactly fills parseCardInfo's photo buffer after its
                // 10-byte header (10 + 1285 = 1295).
                byte[] params = new byte[256 * 5 + 5];
                System.arraycopy(result, 3, params, 0, params.length);
                return parseCardInfo(params, false, true);
            }
        } else {
            throw new SDKException(respResult.getRespCode());
        }
        // Reached when the length field is zero or less.
        return null;
    }

    /**
     * 返回应答中的长度字段（2 字节）及随后的数据
     */
    public byte[] readPhotoData() throws SDKException {
        // Returns the two length bytes plus the data, dropping the status byte.
        byte[] cmd = {(byte) 0xE1, 0x0C};
        RespResult respResult = SerialCommand.getInstance().sendCommand(cmd, null, TIMEOUT);

        if ("00".equals(respResult.getRespCode())) {
            byte[] result = respResult.getParams();
            if (result.length < 3) {
                return null;
            }
            if (result[0] != 0x00) {
                System.out.println("result[0] = " + result[0]);
                return null;
            }
            // Example: a length of 1024 gives a 1026-byte array copied from reply offset 1, so the
            // caller can re-read the length itself.
            int len = LengthUtil.llvar2Len(result[1], result[2]);
            System.out.println("len = " + len);
            if (len > 0) {
                byte[] params = new byte[len + 2];
                System.arraycopy(result, 1, params, 0, params.length);
                return params;
            }
        } else {
            throw new SDKException(respResult.getRespCode());
        }
        return null;
    }

    /**
     * 功能描述：发送 E1 0D 指令，成功返回 true。
     */
    public boolean enableReader() throws SDKException {
        // Like setOption, either returns true or throws.
        byte[] cmd = {(byte) 0xE1, 0x0D};
        RespResult respResult = SerialCommand.getInstance().sendCommand(cmd, null, TIMEOUT);

        if ("00".equals(respResult.getRespCode())) {
            return true;
        } else {
            throw new SDKException(respResult.getRespCode());
        }
    }


    /**
     * 解析身份证基本信息；isHex 为 true 时同时解码照片
     */
    private IDCardInfo parseCardInfo(byte[] data, boolean isSearched, boolean isHex) throws SDKException {
        // The isSearched argument does not affect parsing; isHex alone decides whether the photo
        // is decoded.
        IDCardInfo cardInfo = new IDCardInfo();
        byte[] baseMsg = null;
        byte[] imgData = null;
        byte[] mResultlen;

        // Rejected input is reported as "21", the same code the status queries use for a missing
        // payload.
        if (ByteUtil.isNullOrZero(data)) {
            throw new SDKException("21");
        }
        // Text fields start 4 bytes into the data and span 256 bytes, so data needs at least 260
        // bytes.
        int offset = 4;
        baseMsg = new byte[256];
        System.arraycopy(data, offset, baseMsg, 0, 256);

        if (isHex) {   //解码照片
            // The photo buffer is a fixed 10-byte header followed by the whole data array.
            // data.length therefore may not exceed 1285, or the copy overflows the 1295 bytes.
            imgData = new byte[1295];
            mResultlen = StringUtil.hexStr2Bytes("AAAAAA96690508000090");
            System.arraycopy(mResultlen, 0, imgData, 0, 10);
            System.arraycopy(data, 0, imgData, 10, data.length);
            try {
                // The SDK must be initialised before unpack; a non-zero result aborts with "23".
                if (IDCReaderSDK.Init() != 0) {
                    Log.i("", "2照片解码异常");
                    throw new SDKException("23");
                }
                int authenticateFingerprint = 1;
                // Only the first 1295 bytes are filled by the loop below; the remaining bytes of
                // the 1384-byte buffer stay zero.
                byte[] BusinessLicenceData = new byte[1384];
                byte[] PHOTO = new byte[]{0x05, 0x00, 0x01, 0x00, 0x5B, 0x03, 0x33, 0x01, 0x5A, (byte) 0xB3, 0x1E, 0x00};

                for (int i = 0; i < 1295; i++) {
                    BusinessLicenceData[i] = imgData[i];
                }
                // The unpack result must equal 1 (authenticateFingerprint) for decoding to count
                // as successful.
                int authenticate = IDCReaderSDK.unpack(BusinessLicenceData, PHOTO); // 照片解压缩

                if (authenticate != authenticateFingerprint) {
                    Log.i("", "1照片解码异常");
                    throw new SDKException("23");
                }
                Log.i("", "读卡成功");
                try {
                    // The decoded bitmap is read from this fixed path under external storage. A
                    // missing file maps to "24", and other I/O errors map to "98".
                    String wltPath = Environment.getExternalStorageDirectory() + "/wltlib/zp.bmp";
                    FileInputStream fis = new FileInputStream(wltPath);
                    Bitmap bmp = BitmapFactory.decodeStream(fis);
                    fis.close();
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    // PNG is lossless, so the quality argument 100 has no effect. The bitmap is
                    // recycled once its bytes are captured.
                    bmp.compress(Bitmap.CompressFormat.PNG, 100, stream);
                    bmp.recycle();
                    byte[] imgBytes = stream.toByteArray();
                    stream.close();
                    cardInfo.setPhoto(imgBytes);

                    // Deleting the file means a later read cannot pick up this card's photo.
                    File file = new File(wltPath);
                    if (file.exists() && file.isFile()) {
                        file.delete();
                    }
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    throw new SDKException("24");
                } catch (IOException e) {
                    e.printStackTrace();
                    throw new SDKException("98");
                }
            } catch (Exception e) {
                Log.i("", "3照片解码异常");
                throw new SDKException(e.getMessage());
            }
        }
        try {
            // Fixed byte offsets in UTF-16LE (2 bytes per char): name 0-29 (15 chars), gender
            // 30-31, nation 32-35, birthday 36-51, address 52-121, number 122-157, authority
            // 158-187, and validity dates 188-203 and 204-219. Bytes 220-255 are not read.
            cardInfo.setName(new String(baseMsg, 0, 30, "UTF-16LE").trim());
            String sex = new String(baseMsg, 30, 2, "UTF-16LE");
            // Only the exact text "1" maps to 男; any other value, including blanks, becomes 女.
            if (sex.equals("1")) {
                sex = "男";
            } else {
                sex = "女";
            }
            cardInfo.setGender(sex);
            String nation = new String(baseMsg, 32, 4, "UTF-16LE");
            // The two-char code is parsed as a decimal integer, e.g. "01" becomes 1 and then 汉.
            // Non-numeric text makes parseInt throw, and the nation is left empty.
            try {
                nation = getNationName(Integer.parseInt(nation));
            } catch (Exception ex) {
                nation = "";
            }
            cardInfo.setNation(nation);
            cardInfo.setBirthday(new String(baseMsg, 36, 16, "UTF-16LE").trim());
            cardInfo.setAddress(new String(baseMsg, 52, 70, "UTF-16LE").trim());
            cardInfo.setCardNum(new String(baseMsg, 122, 36, "UTF-16LE").trim());
            cardInfo.setRegistInstitution(new String(baseMsg, 158, 30, "UTF-16LE").trim());
            cardInfo.setValidStartDate(new String(baseMsg, 188, 16, "UTF-16LE").trim());
            cardInfo.setValidEndDate(new String(baseMsg, 204, 16, "UTF-16LE").trim());
            return cardInfo;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // Reached only if the UTF-16LE charset is unsupported, in which case null is returned
        // instead of a partial IDCardInfo.
        return null;
    }

    /**
     * Maps numeric codes 1 to 56, 97 and 98 to names; any other code, including 0 and negatives,
     * yields an empty string.
     */
    private String getNationName(int code) {
        String name = "";
        switch (code) {
            case 1:
                name = "汉";
                break;
            case 2:
                name = "蒙古";
                break;
            case 3:
                name = "回";
                break;
            case 4:
                name = "藏";
                break;
            case 5:
                name = "维吾尔";
                break;
            case 6:
                name = "苗";
                break;
            case 7:
                name = "彝";
                break;
            case 8:
                name = "壮";
                break;
            case 9:
                name = "布依";
                break;
            case 10:
                name = "朝鲜";
                break;
            case 11:
                name = "满";
                break;
            case 12:
                name = "侗";
                break;
            case 13:
                name = "瑶";
                break;
            case 14:
                name = "白";
                break;
            case 15:
                name = "土家";
                break;
            case 16:
                name = "哈尼";
                break;
            case 17:
                name = "哈萨克";
                break;
            case 18:
                name = "傣";
                break;
            case 19:
                name = "黎";
                break;
            case 20:
                name = "傈僳";
                break;
            case 21:
                name = "佤";
                break;
            case 22:
                name = "畲";
                break;
            case 23:
                name = "高山";
                break;
            case 24:
                name = "拉祜";
                break;
            case 25:
                name = "水";
                break;
            case 26:
                name = "东乡";
                break;
            case 27:
                name = "纳西";
                break;
            case 28:
                name = "景颇";
                break;
            case 29:
                name = "柯尔克孜";
                break;
            case 30:
                name = "土";
                break;
            case 31:
                name = "达斡尔";
                break;
            case 32:
                name = "仫佬";
                break;
            case 33:
                name = "羌";
                break;
            case 34:
                name = "布朗";
                break;
            case 35:
                name = "撒拉";
                break;
            case 36:
                name = "毛南";
                break;
            case 37:
                name = "仡佬";
                break;
            case 38:
                name = "锡伯";
                break;
            case 39:
                name = "阿昌";
                break;
            case 40:
                name = "普米";
                break;
            case 41:
                name = "塔吉克";
                break;
            case 42:
                name = "怒";
                break;
            case 43:
                name = "乌孜别克";
                break;
            case 44:
                name = "俄罗斯";
                break;
            case 45:
                name = "鄂温克";
                break;
            case 46:
                name = "德昂";
                break;
            case 47:
                name = "保安";
                break;
            case 48:
                name = "裕固";
                break;
            case 49:
                name = "京";
                break;
            case 50:
                name = "塔塔尔";
                break;
            case 51:
                name = "独龙";
                break;
            case 52:
                name = "鄂伦春";
                break;
            case 53:
                name = "赫哲";
                break;
            case 54:
                name = "门巴";
                break;
            case 55:
                name = "珞巴";
                break;
            case 56:
                name = "基诺";
                break;
            case 97:
                name = "其他";
                break;
            case 98:
                name = "外国血统中国籍人士";
                break;
            default:
                name = "";
                break;
        }
        return name;
    }
}
