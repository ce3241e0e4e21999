/*
 * Checks that JFreeChartBlock draws images whose pixels depend on which stored rows of measurement
 * 7 fall between start and stop. Before each test ten rows are stored one minute apart, and images
 * are compared pixel for pixel, so two windows holding the same rows must give equal arrays and
 * different rows must not.
 */
package net.java.valnelio.jmdi.fblock;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.util.Arrays;

import org.jfree.chart.ChartUtilities;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

public class JFreeChartBlockTest {

    /** 2020-01-01 00:00:00 GMT; rows of mid 7 every minute from T0 to T0 + 540 */
    static final long T0 = 1577836800L;
    JFreeChartBlock blk;

    @BeforeAll
    static void headless() {
        // Set before any AWT class is loaded so that charts can be rendered on a machine without a
        // display.
        System.setProperty("java.awt.headless", "true");
    }

    @BeforeEach
    void start() throws Exception {
        TestNcap.start();
        DbConMgrBlock db = (DbConMgrBlock)TestNcap.get("DbConMgr");
        Connection con = db.getConnection();
        PreparedStatement ps = con.prepareStatement("insert into measdata (mid, time, value) values (?, ?, ?)");
        // Example: i = 3 stores time (T0 + 180) * 1000 ms and value 3 % 4 = 3; the values run
        // 0,1,2,3,0,1,2,3,0,1.
        for (int i = 0; i < 10; i++) {
            ps.setLong(1, 7);
            ps.setTimestamp(2, new Timestamp((T0 + i * 60) * 1000));
            ps.setDouble(3, i % 4);
            ps.executeUpdate();
        }
        ps.close();
        // Given back to the pool, so readValues may reuse this connection.
        db.returnConnection(con);
        blk = (JFreeChartBlock)TestNcap.get("JFreeChartBlock");
    }

    /** The pixels of an image of the asked size, checked to go out as JFreeChartServlet sends it. */
    static int[] pixels(BufferedImage img, int w, int h) throws Exception {
        assertEquals(w, img.getWidth());
        assertEquals(h, img.getHeight());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ChartUtilities.writeBufferedImageAsJPEG(out, img);
        assertTrue(out.size() > 0);
        // With scansize w, the array holds w * h pixels row by row, so Arrays.equals compares
        // whole images.
        return img.getRGB(0, 0, w, h, null, 0, w);
    }

    int[] chart(long start, long stop) throws Exception {
        return pixels(blk.drawMeasurements(7, "t", "v", "h", 320, 240, start, stop), 320, 240);
    }

    int[] histogram(long start, long stop) throws Exception {
        return pixels(blk.drawHistogram(7, "t", "v", "h", 200, 150, start, stop), 200, 150);
    }

    @Test
    void chartsOfStoredValues() throws Exception {
        int[] all = chart(T0, T0 + 540);
        // An hour later no rows match, and the chart without data must differ from the one with
        // data.
        assertFalse(Arrays.equals(all, chart(T0 + 3600, T0 + 7200)));
        assertFalse(Arrays.equals(histogram(T0, T0 + 540), histogram(T0 + 3600, T0 + 7200)));
    }

    @Test
    void startAndStopSelectTheRows() throws Exception {
        assertArrayEquals(chart(T0, T0 + 540), chart(T0 - 60, T0 + 600));
        // Stopping one second early drops the row at T0 + 540 and starting one second late drops
        // the row at T0, so both bounds include a row lying exactly on them.
        assertFalse(Arrays.equals(chart(T0, T0 + 540), chart(T0, T0 + 539)));
        assertFalse(Arrays.equals(chart(T0, T0 + 540), chart(T0 + 1, T0 + 540)));
    }
}
