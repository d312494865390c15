package e.a.a;

import java.io.Serializable;

import e.a.a.b0.j;
import e.a.a.x.d_2;

public final class b_2
        extends d_2
        implements q, Serializable {

    public static b_2 l() {
        return new b_2();
    }

    public static b_2 a(String str, e.a.a.b0.b_2 formatter) {
        return formatter.a(str);
    }

    public static b_2 b(String str) {
        return a(str, j.c().d());
    }

    public b_2() {
        super();
    }

    public b_2(f_2 zone) {
        super(zone);
    }

    public b_2(long instant) {
        super(instant);
    }

    public b_2(long instant, f_2 zone) {
        super(instant, zone);
    }

    public b_2(long instant, a_2 chronology) {
        super(instant, chronology);
    }

    public b_2(Object instant, f_2 zone) {
        super(instant, zone);
    }

    public b_2(int year,
                     int monthOfYear,
                     int dayOfMonth,
                     int hourOfDay,
                     int minuteOfHour,
                     int secondOfMinute,
                     int millisOfSecond,
                     a_2 chronology) {
        super(year, monthOfYear, dayOfMonth, hourOfDay, minuteOfHour, secondOfMinute, millisOfSecond, chronology);
    }

    /**
     * Returns this instance if the value is unchanged, otherwise a copy with the new value.
     */
    public b_2 d(long newMillis) {
        return newMillis == d() ? this : new b_2(newMillis, e());
    }

    /**
     * Returns this instance if the normalized chronology is unchanged, otherwise a copy using it.
     */
    public b_2 c(a_2 chronology) {
        chronology = e_2.a(chronology);
        return chronology == e() ? this : new b_2(d(), chronology);
    }

    /**
     * Keeps the same millisecond value and only swaps in the chronology for newZone; c() returns
     * this when it is unchanged.
     */
    public b_2 b(f_2 newZone) {
        a_2 oldChrono = e();
        a_2 chronology = oldChrono.a(newZone);
        return c(chronology);
    }

    @Override
    public b_2 a(f_2 newZone) {
        newZone = e_2.a(newZone);
        // The zone is normalized first and compared by identity, so the same zone returns this
        // instance.
        return a() == newZone ? this : super.a(newZone);
    }

    public b_2 e(int years) {
        // Like the other adders, goes through d(long), which returns this when the value is
        // unchanged.
        return d(e().u().b(d(), years));
    }

    public b_2 f(int weeks) {
        return d(e().z().b(d(), weeks));
    }

    public b_2 b(int days) {
        // A zero amount returns this without going through the chronology.
        if (days == 0) {
            return this;
        }
        long instant = e().v().a(d(), days);
        return d(instant);
    }

    public b_2 a(int hours) {
        if (hours == 0) {
            return this;
        }
        long instant = e().h().a(d(), hours);
        return d(instant);
    }

    public b_2 d(int seconds) {
        return d(e().s().b(d(), seconds));

    }

    public b_2 c(int minutes) {
        return d(e().n().b(d(), minutes));
    }

    @Override
    public b_2 f() {
        return this;
    }

    public m j() {
        return new m(d(), e());
    }

    public b_2 k() {
        return j().a(a());
    }
}
