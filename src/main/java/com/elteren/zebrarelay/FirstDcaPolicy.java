/*
 * Applies time rules in the Europe/Madrid zone: activation is allowed Monday to Friday from 07:00
 * to 09:59, days are keyed as ISO dates, and the limit notice names the next weekday in Spanish.
 */
package com.elteren.zebrarelay;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

final class FirstDcaPolicy
{
    static final ZoneId ZONE = ZoneId.of("Europe/Madrid");

    /**
     * ISO yyyy-MM-dd date of the instant in Madrid time.
     */
    static String day(long milliseconds)
    {
        return Instant.ofEpochMilli(milliseconds).atZone(ZONE).toLocalDate().toString();
    }

    static String dailyLimitNotice(String day)
    {
        LocalDate next = LocalDate.parse(day).plusDays(1);
        // getValue is 6 for Saturday and 7 for Sunday, so a Friday key moves ahead to Monday.
        while (next.getDayOfWeek().getValue() > 5)
        {
            next = next.plusDays(1);
        }

        return "Una activación al día por usuario.\n\n"
            + "Podrás volver a activarlo el "
            + next.format(DateTimeFormatter.ofPattern(
                "EEEE d 'de' MMMM", new Locale("es", "ES")))
            + ", de 07:00 a 10:00 (hora peninsular).";
    }

    static boolean allowed(long milliseconds)
    {
        ZonedDateTime local = Instant.ofEpochMilli(milliseconds).atZone(ZONE);

        // Hour 10 is excluded, so 09:59 is allowed and 10:00 is not.
        return local.getDayOfWeek().getValue() <= 5
            && local.getHour() >= 7
            && local.getHour() < 10;
    }
}
