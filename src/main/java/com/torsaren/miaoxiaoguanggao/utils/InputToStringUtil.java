/*
 * Reads a stream to its end in 1 KB chunks, closes it, and decodes the collected bytes using the
 * platform default charset.
 */
package com.torsaren.miaoxiaoguanggao.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class InputToStringUtil {
    public static String inputToString(InputStream inputStream) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] buff = new byte[1024];
        int len = 0;
        while ((len = inputStream.read(buff)) != -1) {
            baos.write(buff, 0, len);
        }
        inputStream.close();
        baos.close();
        return baos.toString();
    }
}
