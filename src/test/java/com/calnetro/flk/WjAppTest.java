/*
 * After a sign-in, calls wjApp's server helpers directly and checks their effects in the database,
 * through name() and plain statements. RunCommand reports success as a boolean. RunSQL returns an
 * RSQLData holding the result rows with a row cursor (cno), typed getters, row edits and an RCode
 * that is non-zero on failure. The last test shows GetCacheSQLDATA answering from a named cache
 * until a new login screen clears it.
 */
package com.calnetro.flk;

import static org.junit.Assert.*;

import com.calnetro.flk.wj_api.RSQLData;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.sql.ResultSet;

/** Server commands, result sets and the query cache. */
@RunWith(RobolectricTestRunner.class)
public class WjAppTest {
    @Before
    public void setUp() throws Exception {
        AppHost.start();
        AppHost.open(MainActivity.class, AppHost.signIn("1001", "abc"));
    }

    @After
    public void tearDown() throws Exception {
        AppHost.stop();
    }

    /**
     * Reads a person's name straight from the database, bypassing the app.
     */
    private static String name(int id) throws Exception {
        ResultSet rs = AppHost.server.db.createStatement().executeQuery("select name from h_psn where id=" + id);
        rs.next();
        return rs.getString(1);
    }

    @Test
    public void runCommandExecutesOnTheServer() throws Exception {
        assertTrue(wjApp.RunCommand("update h_psn set name='张三丰' where id=1001"));
        assertEquals("张三丰", name(1001));
        assertFalse(wjApp.RunCommand("update no_such_table set x=1"));
    }

    @Test
    public void resultSetReadsTypedValuesAndEditsRows() throws Exception {
        // Gives row 1 (order 2002) a null date. Both GetInt calls below must fail: on the missing
        // column, and on the date text in row 0.
        AppHost.server.db.createStatement().execute("update mp_wkflm set dlv_date=null where id=2002");
        // One-argument getters read the current row, which starts at 0. The two-argument forms
        // take an explicit row index.
        RSQLData d = wjApp.RunSQL("select id,qty,size_remark,dlv_date,cast(qty as decimal(10,2)) as price from mp_wkflm order by id");
        assertEquals(0, d.RCode);
        assertEquals(2, d.RowCount);
        assertEquals(2001, d.GetInt("id"));
        assertEquals("规格 80x40", d.GetString("size_remark", 1));
        assertEquals(50.0, d.GetDouble("qty", 1), 0);
        assertEquals("2026-12-31 00:00:00.000000", d.GetString("dlv_date"));
        for (String bad : new String[]{"nope", "dlv_date"}) {
            try {
                d.GetInt(bad);
                fail(bad);
            } catch (Exception expected) {
            }
        }
        // Two Next calls from row 0 stop at the last row, 2002, instead of moving past the end.
        d.Next();
        d.Next();
        assertEquals(2002, d.GetInt("id"));
        d.Prev();
        assertEquals(2001, d.GetInt("id"));
        d.Last();
        assertEquals(1, d.cno);
        // SetCurrentVal edits the current row, which is row 1 after Last.
        assertTrue(d.SetCurrentVal("dlv_date", "2027-01-31 00:00:00"));
        assertEquals("2027-01-31 00:00:00", d.GetString("dlv_date", 1));

        // New starts a pending row filled by SetNewVal, and non-numeric text for qty is refused.
        // Post appends it as row 2. A second Post with nothing pending returns false. The unset
        // date column reads back as a fixed default text.
        assertTrue(d.New());
        assertTrue(d.SetNewVal("id", 2003));
        assertTrue(d.SetNewVal("size_remark", "新"));
        assertFalse(d.SetNewVal("qty", "x"));
        assertTrue(d.SetNewVal("price", 2.5));
        assertTrue(d.Post());
        assertFalse(d.Post());
        assertEquals(3, d.RowCount);
        assertEquals("新", d.GetString("size_remark", 2));
        assertEquals(2.5, d.GetDouble("price", 2), 0);
        assertEquals("1900-01-01 00:00:00", d.GetString("dlv_date", 2));

        // Delete removes by index and refuses index 5, which is out of range. After row 0 goes,
        // the rows are 2002 and the new one, so First lands on 2002.
        assertTrue(d.Delete(0));
        assertFalse(d.Delete(5));
        assertEquals(2, d.RowCount);
        d.First();
        assertEquals(2002, d.GetInt("id"));

        // A failing query gives RCode 1 and shows one error dialog, answered by the queued OK.
        AppHost.then(AppHost.ok());
        RSQLData bad = wjApp.RunSQL("select nope from h_psn");
        assertEquals(1, bad.RCode);
        assertEquals(1, AppHost.shown.size());
    }

    @Test
    public void aReplyWithoutCountOrTextFieldsIsWholeAndABrokenOneIsAnError() throws Exception {
        // A reply with a null count and no rows still lets a row be added, posted and read at
        // index 0. A truncated reply yields a non-zero RCode rather than an exception.
        RSQLData d = new RSQLData("{\"rcode\":0,\"colcnt\":1,\"cols\":[{\"Name\":\"id\",\"Type\":4}],\"cnt\":null}");
        assertTrue(d.New());
        assertTrue(d.SetNewVal("id", 7));
        assertTrue(d.Post());
        assertEquals(7, d.GetInt("id", 0));
        assertNotEquals(0, new RSQLData("{\"rcode\":0,").RCode);
    }

    @Test
    public void cachedQueryIsReadFromTheCacheUntilTheLoginScreenClearsIt() throws Exception {
        wjApp app = (wjApp) RuntimeEnvironment.getApplication();
        String sql = "select name from h_psn where id=1002";
        // The first call fetches from the server and stores the result under "psn". The update
        // stays invisible until creating NesLogin clears the cache.
        assertEquals("李四", app.GetCacheSQLDATA("psn", sql).GetString("name"));
        AppHost.server.db.createStatement().execute("update h_psn set name='李四娘' where id=1002");
        assertEquals("李四", app.GetCacheSQLDATA("psn", sql).GetString("name"));
        Robolectric.buildActivity(NesLogin.class).setup();
        assertEquals("李四娘", app.GetCacheSQLDATA("psn", sql).GetString("name"));
    }
}
