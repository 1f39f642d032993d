/*
 * Turns a LocalDate into Chinese lunar text through ICU's ChineseCalendar, as month and day only
 * or with the cycle year name in front.
 */
package app.widget;

import android.icu.util.ChineseCalendar;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;

/** Chinese lunar date text, e.g. "甲辰年 腊月初八" or, compact, "腊月初八". */
public final class LunarCalendar {
    static final String STEMS = "甲乙丙丁戊己庚辛壬癸", BRANCHES = "子丑寅卯辰巳午未申酉戌亥";
    static final String[] MONTHS = {"正", "二", "三", "四", "五", "六", "七", "八", "九", "十", "冬", "腊"};
    static final String[] DIGITS = {"", "一", "二", "三", "四", "五", "六", "七", "八", "九", "十"};

    public static String toLunarText(LocalDate date) {
        return formatLunar(date, true);
    }

    public static String formatLunar(LocalDate date, boolean compact) {
        // The date is read at local noon, so the instant stays inside that calendar day.
        ChineseCalendar cc = new ChineseCalendar(Date.from(date.atTime(12, 0).atZone(ZoneId.systemDefault()).toInstant()));
        int month = cc.get(ChineseCalendar.MONTH), day = cc.get(ChineseCalendar.DAY_OF_MONTH);
        // ICU's MONTH counts from zero, so 0 maps to 正.
        String text = (cc.get(ChineseCalendar.IS_LEAP_MONTH) == 1 ? "闰" : "") + MONTHS[month] + "月" + dayName(day);
        if (compact) return text;
        // YEAR is the year within the 60-year cycle, 1 being 甲子.
        int cycleYear = cc.get(ChineseCalendar.YEAR) - 1;
        // For YEAR 41, cycleYear 40 gives stem 40 % 10 = 0 (甲) and branch 40 % 12 = 4 (辰), so 甲辰年.
        return "" + STEMS.charAt(cycleYear % 10) + BRANCHES.charAt(cycleYear % 12) + "年 " + text;
    }

    /**
     * Days 1-10 read 初一 to 初十, 11-19 十一 to 十九 and 21-29 廿一 to 廿九; 8 gives 初八.
     */
    static String dayName(int day) {
        if (day <= 10) return "初" + DIGITS[day];
        if (day < 20) return "十" + DIGITS[day - 10];
        if (day == 20) return "二十";
        if (day < 30) return "廿" + DIGITS[day - 20];
        return "三十";
    }
}
