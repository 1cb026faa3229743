package com.elteren.zebrarelay;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.time.ZonedDateTime;

import org.junit.Test;

public class FirstDcaPolicyTest {
    private static long madrid(String text) {
        return ZonedDateTime.parse(text + "+01:00[Europe/Madrid]").toInstant().toEpochMilli();
    }

    @Test
    public void windowIsWeekdayMorningsOnly() {
        assertTrue(FirstDcaPolicy.allowed(madrid("2026-12-23T07:00:00")));
        assertTrue(FirstDcaPolicy.allowed(madrid("2026-12-23T09:59:00")));
        assertFalse(FirstDcaPolicy.allowed(madrid("2026-12-23T10:00:00")));
        assertFalse(FirstDcaPolicy.allowed(madrid("2026-12-23T06:59:00")));
        assertFalse(FirstDcaPolicy.allowed(madrid("2026-12-26T08:00:00")));
    }

    @Test
    public void limitAfterFridayNamesMonday() {
        assertTrue(FirstDcaPolicy.dailyLimitNotice("2026-12-25").contains("lunes 28 de diciembre"));
    }
}
