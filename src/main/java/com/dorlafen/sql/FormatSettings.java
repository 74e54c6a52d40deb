/*
 * Holds the locale, the patterns for dates, times, timestamps and decimals, and optional decimal
 * symbols, which FormattedColumnBase.applyFormat reads to build column formatters; loadFrom
 * overwrites them from Properties.
 */
package com.dorlafen.sql;

import com.dorlafen.global.ValueConverter;

import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.Properties;

public class FormatSettings {
    public Locale locale = null;
    public String dateFormat = "yyyy-MM-dd";
    public String timeFormat = "HH:mm:ss";
    public String timestampFormat = "yyyy-MM-dd HH:mm:ss";

    public String decimalFormat = null;
    public DecimalFormatSymbols decimalSymbols = null;

    public FormatSettings() {
    }

    public FormatSettings(FormatSettings p2) {
        this.locale = p2.locale;
        this.dateFormat = p2.dateFormat;
        this.timeFormat = p2.timeFormat;
        this.timestampFormat = p2.timestampFormat;
        this.decimalFormat = p2.decimalFormat;
        // DecimalFormatSymbols is mutable and loadFrom changes its separators in place, so the
        // copy gets its own clone rather than sharing the source's instance.
        this.decimalSymbols = p2.decimalSymbols == null ? null : (DecimalFormatSymbols) p2.decimalSymbols.clone();
    }

    public void loadFrom(Properties p) {
        String val = p.getProperty("locale");
        // The locale and the three date patterns need at least two characters, so a one-character
        // value keeps the current setting; decimalFormat accepts any non-empty value.
        if (val != null && val.length() > 1) {
            locale = ValueConverter.localeFromName(val);
        }
        val = p.getProperty("dateFormat");
        if (val != null && val.length() > 1)
            dateFormat = val;
        val = p.getProperty("timeFormat");
        if (val != null && val.length() > 1)
            timeFormat = val;
        val = p.getProperty("timestampFormat");
        if (val != null && val.length() > 1)
            timestampFormat = val;

        val = p.getProperty("decimalFormat");
        if (val != null && val.length() > 0)
            decimalFormat = val;
        val = p.getProperty("decimalSeparator");
        // Symbols are created on first need from the locale loaded above, so the locale must be
        // read first; symbols that already exist keep their own locale. Only a one-character
        // separator is applied.
        if (val != null && val.length() == 1) {
            if (decimalSymbols == null) {
                if (locale == null)
                    decimalSymbols = new DecimalFormatSymbols();
                else
                    decimalSymbols = new DecimalFormatSymbols(locale);
            }
            decimalSymbols.setDecimalSeparator(val.charAt(0));
        }
        val = p.getProperty("groupingSeparator");
        if (val != null && val.length() == 1) {
            if (decimalSymbols == null) {
                if (locale == null)
                    decimalSymbols = new DecimalFormatSymbols();
                else
                    decimalSymbols = new DecimalFormatSymbols(locale);
            }
            decimalSymbols.setGroupingSeparator(val.charAt(0));
        }
    }
}
