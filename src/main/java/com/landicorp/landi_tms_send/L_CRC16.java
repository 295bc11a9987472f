/*
 * Computes a 16-bit CRC over a byte array, most significant bit first, with generator 0x1021,
 * start value 0xFFFF and no final inversion, returned as a signed short.
 */
package com.landicorp.landi_tms_send;

public class L_CRC16 {

    /**
     * 生成多项式:x^16 + x^12 + x^5 + 1.
     */
    private int gPloy = 0x1021;

    public short getCrc(byte[] buf) {
        short sCrc = (short) 0xFFFF; // 余数的初始值
        for (int i = 0; i < buf.length; i++) {
            // 产生16个校验位
            sCrc ^= buf[i] << 8;
            for (int j = 0; j < 8; j++) {
                if ((sCrc & 0x8000) != 0) {
                    sCrc <<= 1;
                    sCrc ^= gPloy;
                } else
                    sCrc <<= 1;
            }
        }
        return (sCrc);
    }

}
