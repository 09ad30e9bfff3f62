/*
 * Android helpers: one returns the application-level context for any given context, and the other
 * tests whether a string holds only digits and dots.
 */
package com.ixvodor.ixvodor_lock_service.Utils;

import android.app.Application;
import android.content.Context;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CommonUtil {

    public static Context getApplicationContext(Context ctx) {
        Context context = null;
        if(ctx!=null) {
            // An Application is already the application context; any other context is asked for
            // its own. Null input, or an exception thrown by that call, gives null.
            if (ctx instanceof Application) {
                context = ctx;
            } else {
                try {
                    context = ctx.getApplicationContext();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return context;
    }


    public static boolean isNumeric(String str) {
        if (str == null || str.equals("")) {
            return false;
        }
        for (char c : str.toCharArray()) {
            // Each character is tested on its own, so any mix of digits and dots passes; for
            // example, "1.2.3" and "." give true, while "-1" gives false.
            Matcher isNum = Pattern.compile("[0-9.]*").matcher(c + "");
            if (!isNum.matches()) {
                return false;
            }
        }
        return true;
    }

}
