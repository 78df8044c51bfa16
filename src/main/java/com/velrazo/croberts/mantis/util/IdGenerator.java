/*
 * Builds string ids from 15 random letters or digits, the current epoch time in milliseconds and a
 * process-wide counter, joined by underscores.
 */
package com.velrazo.croberts.mantis.util;

import java.util.Random;

public class IdGenerator {
    private static Random random = new Random();
    private static int counter = 0;

    /**
     * The counter starts at 0 and grows by one per call, so two ids made in the same millisecond
     * still differ.
     */
    public static String nextId() {
        String id = randomString(15) + "_" + System.currentTimeMillis() + "_" + counter;
        counter++;

        return id;
    }

    public static String randomString(int length) {
        String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++)
            sb.append(chars.charAt(random.nextInt(chars.length())));

        return sb.toString();
    }
}
