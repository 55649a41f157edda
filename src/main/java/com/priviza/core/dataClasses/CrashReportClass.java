/*
 * Plain holder of a crash report's date, message and stack trace text.
 */
package com.priviza.core.dataClasses;

import java.util.Date;

public class CrashReportClass {
    public Date date;
    public String message;
    public String stackTrace;
}
