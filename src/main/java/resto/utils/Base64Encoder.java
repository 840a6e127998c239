package resto.utils;

import java.io.UnsupportedEncodingException;

import org.apache.commons.codec.binary.Base64;
import org.jetbrains.annotations.NotNull;

import resto.RestoException;

/**
 * Класс для работы с Base64
 */
public class Base64Encoder {

    /**
     * Кодировщик из массива байт в строку в формате Base64
     * @param data исходный массив байт
     * @return строка в формате Base64
     */
    public static String bytesToBase64String(@NotNull byte[] data){
        try {
            return new String(Base64.encodeBase64(data), US_ASCII_CHARSET);
        } catch (UnsupportedEncodingException e) {
            throw RestoException.rethrow(e);
        }
    }

    /**
     * Декодировщик из строки в формате Base64 в массив байт
     * @param s строка в формате Base64
     * @return массив байт
     */
    public static byte[] base64StringToBytes(@NotNull String s) {
        try {
            return Base64.decodeBase64(s.getBytes(US_ASCII_CHARSET));
        } catch (UnsupportedEncodingException e) {
            throw RestoException.rethrow(e);
        }
    }

    public final static String US_ASCII_CHARSET = "US-ASCII";
}
