/*
 * Plain JUnit checks, without Robolectric, of MetarCard.zulu on times parsed by Wx.iso and of
 * Wx.favouredRunway on runways parsed from JSON, with wind built by the wind helper.
 */
package com.bravovan.app.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

/** The rules the METAR card rests on: its UTC labels and the favoured runway on its dial. */
public class MetarCardTest {

    @Test public void zuluIsUtcHoursAndMinutesOrADash() {
        // Seconds are dropped (14:30:59 gives 1430Z) and an offset is converted: 05:30 at +05:30
        // is 00:00 UTC, so 0000Z; a time of 0 gives a dash.
        assertEquals("1430Z", MetarCard.zulu(Wx.iso("2026-12-16T14:30:59Z")));
        assertEquals("0000Z", MetarCard.zulu(Wx.iso("2026-12-17T05:30:00+05:30")));
        assertEquals("—", MetarCard.zulu(0));
    }

    private static Wx.Metar wind(int dir, int kt, boolean variable) {
        Wx.Metar m = new Wx.Metar();
        m.windDir = dir;
        m.windKt = kt;
        m.variable = variable;
        return m;
    }

    private static List<Wx.Runway> runways(String json) throws Exception {
        return Wx.parseRunways(new JSONObject(json));
    }

    @Test public void favouredRunwayTakesTheMostHeadwindOfTheOpenEnds() throws Exception {
        List<Wx.Runway> rw = runways("{\"runways\":[{\"le_ident\":\"05\",\"he_ident\":\"23\"},"
                + "{\"le_ident\":\"09\",\"he_ident\":\"27\",\"closed\":true}]}");
        // Wind 270 at 20 kt is 40° off runway 23: head 20·cos 40 ≈ 15.3, cross 20·sin 40 ≈ 12.9
        // from the right; the closed 09/27 is skipped although 27 faces the wind.
        Wx.Favoured f = Wx.favouredRunway(rw, wind(270, 20, false));
        assertEquals("23", f.ident);
        assertEquals(15.3, f.head, 0.1);
        assertEquals(12.9, f.cross, 0.1);
        assertEquals("right", f.crossFrom);
        assertEquals("left", Wx.favouredRunway(rw, wind(190, 20, false)).crossFrom);
        // Variable or calm wind: the first open end, with no components.
        Wx.Favoured vrb = Wx.favouredRunway(rw, wind(270, 20, true));
        assertEquals("05", vrb.ident);
        assertEquals(0, vrb.head, 0);
        // With every runway closed no runway is favoured.
        assertNull(Wx.favouredRunway(runways("{\"runways\":[{\"le_ident\":\"09\",\"he_ident\":\"27\",\"closed\":true}]}"),
                wind(270, 20, false)));
    }
}
