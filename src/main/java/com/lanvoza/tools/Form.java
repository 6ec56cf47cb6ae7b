/*
 * Validates username, email and password with static checks that return false on bad input; a null
 * argument throws, since each check calls equals on it.
 */
package com.lanvoza.tools;

import android.util.Patterns;

import java.util.regex.Pattern;

public class Form {

    public static boolean isValidUsername(String username){
        // Needs at least two characters, each a letter, digit, underscore, dot or hyphen; the
        // length check caps it at 40.
        Pattern specialCharPattern = Pattern.compile("^[\\p{L}\\p{N}_.-][\\p{L}\\p{N}_.-]+$");
        Pattern letterPattern = Pattern.compile("(\\p{L}|\\p{N})"); // contient au moins une lettre ou un chiffre



        return !username.equals("") && username.length() <= 40 && letterPattern.matcher(username).find() && specialCharPattern.matcher(username).find();
    }

    public static boolean isValidEmail(String email){

        return !email.equals("") && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    public static boolean isValidPassword(String password){

        // E.g. "abc" fails and "abcd" passes; only length is checked.
        return !password.equals("") && password.length() >= 4;
    }
}
